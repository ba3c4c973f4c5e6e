/*
 * Connects the MIDlet lifecycle to one GameScreen: the constructor creates it and stores itself in
 * a static field, startApp initialises the screen, and exitApp ends the app through that field.
 */
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{

	static GameScreen		game;
	static MainMidlet		instance;

	public MainMidlet( )
	{
		instance = this;
		game = new GameScreen();
	}

	public void destroyApp( boolean unconditional )
	{
		notifyDestroyed();
	}

	public void pauseApp()
	{
		notifyPaused();
	}

	public static void exitApp()
	{
		instance.destroyApp( true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startApp()
	{
		game.initScreen();
	}

}
