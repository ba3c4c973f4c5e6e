public class EventPump implements Runnable {
  private GameScreen gameScreen;

  //the thread that drives this event pump 
  Thread thread;

  //running is true while the pump is doing its thing 
  static boolean running = false;
  static boolean active = false;
  static int frameCount = 0;

  static boolean paused = false;

  // Constructor, accepting the controller class reference 
  public EventPump(GameScreen g) {
    gameScreen = g;
    thread = new Thread(this);
    active = true;
    thread.start();
  }

  public EventPump() {}
  
  // Main process loop 
  public final void run() {

    //Mark the pump running 
    running = true;

    while (active) 
    {
        try
        {
	  Thread.currentThread().sleep( 30);
        } catch( Exception e) { }

	// this field is not exactly atomic, but it should be reasonably safe.
	if (gameScreen.pendingAction >= 0)
        {
  	    gameScreen.processAction(gameScreen.pendingAction);
	    gameScreen.pendingAction = -1;
	}
    }

    //Mark the pump NOT running 
    running = false;
  }
}
