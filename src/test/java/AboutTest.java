/*
 * Checks the hidden key sequences typed into the ОБ ИГРЕ view: '#' then '8' sets invincibility,
 * '#' then '2' unlocks level select and every level row, and '#' then '7' starts the next level in
 * free camera. Each sequence opens the view from main menu entry 6, types two keys, closes it with
 * '5' and checks the game flags. A slow second key is checked last.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {

    @Test
    public void keySequencesInAboutTakeEffect() {
        GameScreen g = Phone.toMenu();
        assertEquals("level select is off on a first run", 0, GameUi.menuTable[3][3]);
        type(35, 56);
        assertTrue(g.invincible);
        assertFalse(g.levelsUnlocked);
        type(35, 50);
        assertTrue(g.levelsUnlocked);
        assertEquals(1, GameUi.menuTable[3][3]);
        for (int lvl = 1; lvl <= g.levelCount; lvl++) {
            // Each level has a row at 15 plus its number, so level 1 is row 16; column 2 is the
            // enabled flag.
            assertEquals(1, GameUi.menuTable[15 + lvl][2]);
        }
        type(35, 55);
        assertTrue(g.startWithFreeCamera);
        // A key too slow after '#' starts the sequence over.
        Phone.choose(6);
        waitView(true);
        Phone.tap(35);
        // The 1100 ms wait separates '#' from '8', and the test then expects invincible to read
        // false.
        Phone.sleep(1100);
        Phone.tap(56);
        Phone.tap(53);
        waitView(false);
        assertFalse(g.invincible);
    }

    private static void type(int first, int second) {
        Phone.choose(6);
        waitView(true);
        // lineTable[0] holds the title's first and last character indexes, and the last is
        // inclusive, hence the +1.
        assertEquals("ОБ ИГРЕ", new String(GameUi.textChars, GameUi.lineTable[0][1], GameUi.lineTable[0][2] - GameUi.lineTable[0][1] + 1));
        Phone.tap(first);
        Phone.tap(second);
        Phone.tap(53);
        waitView(false);
    }

    private static void waitView(final boolean open) {
        Phone.waitUntil("the about view", 5000, new Phone.Cond() {
            public boolean ok() {
                // The view counts as open only once its text is loaded, and as closed only once
                // the main menu is back at rest.
                return open ? Phone.game().inOverlay && GameUi.textChars != null : !Phone.game().inOverlay && Phone.inMenu();
            }
        });
    }
}
