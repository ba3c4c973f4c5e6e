/*
 * Opens ПОМОЩЬ from main menu entry 5 and checks that it holds more lines than fit. A '#' followed
 * quickly by '8' is swallowed as a key sequence, while a later '8' scrolls down one line and '2'
 * scrolls back up. '5' closes the view to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpOpensScrollsAndCloses() {
        final GameScreen g = Phone.toMenu();
        Phone.choose(5);
        Phone.waitUntil("the help view", 5000, new Phone.Cond() {
            public boolean ok() {
                return g.inOverlay && GameUi.textChars != null;
            }
        });
        assertEquals("ПОМОЩЬ", new String(GameUi.textChars, GameUi.lineTable[0][1], GameUi.lineTable[0][2] - GameUi.lineTable[0][1] + 1));
        // The number of lines that fit is textHeight divided by the line pitch, which is
        // fontHeight plus 3.
        assertTrue("help is longer than the view", GameUi.pageSize > GameUi.textHeight / (GameUi.fontHeight + 3));
        // '#' then '8' starts a key sequence, which the view swallows.
        Phone.tap(35);
        Phone.tap(56);
        Phone.sleep(300);
        assertEquals("no scroll on a swallowed key", 1, GameUi.currentLine);
        // Waiting 1100 ms lets the sequence lapse, so the next '8' scrolls.
        Phone.sleep(1100);
        Phone.tap(56);
        Phone.waitUntil("a scroll down", 3000, new Phone.Cond() {
            public boolean ok() {
                return GameUi.currentLine == 2 && !GameUi.scrolling;
            }
        });
        // The short pause gives the view time before the scroll up.
        Phone.sleep(100);
        Phone.tap(50);
        Phone.waitUntil("a scroll up", 3000, new Phone.Cond() {
            public boolean ok() {
                return GameUi.currentLine == 1;
            }
        });
        Phone.tap(53);
        Phone.waitUntil("the menu again", 5000, new Phone.Cond() {
            public boolean ok() {
                return !g.inOverlay && Phone.inMenu();
            }
        });
    }
}
