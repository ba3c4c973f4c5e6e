/*
 * Choosing main menu entry 7 must end the game thread and clear MainMidlet.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheGameThreadAndTheMidlet() {
        final GameScreen g = Phone.toMenu();
        Phone.choose(7);
        Phone.waitUntil("the game thread to end", 10000, new Phone.Cond() {
            public boolean ok() {
                return !g.gameThread.isAlive();
            }
        });
        assertNull(MainMidlet.instance);
    }
}
