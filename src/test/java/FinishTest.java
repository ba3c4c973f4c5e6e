/*
 * Plays level 1 and level 2 to their exits and checks the progress record saved between levels,
 * then the credits that follow the last level. record reads the first record of a named store, and
 * waitMode polls the game mode. A taken item first sets mode 1 while the camera pans and then mode
 * 0 again. Reaching an open exit sets mode 8, which '5' leaves.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FinishTest {

    static byte[] record(String name) {
        try {
            // The false argument means a missing store is not created, so its exception comes back
            // as a RuntimeException.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] r = rs.getRecord(1);
            rs.closeRecordStore();
            return r;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitMode(final int mode, long ms) {
        Phone.waitUntil("game mode " + mode, ms, new Phone.Cond() {
            public boolean ok() {
                return Phone.game().gameMode == mode;
            }
        });
    }

    @Test
    public void finishingBothLevelsRollsTheCredits() {
        final GameScreen g = Phone.toMenu();
        Phone.newGame();
        g.invincible = true;
        final int[] p = Phone.player();
        Phone.overWall();
        Phone.overWall();
        // The last item opens the exit: the camera pans to it and back.
        Phone.walkTo(880);
        // Mode 1 is the pan to the opened exit, and the return to mode 0 ends it.
        waitMode(1, 5000);
        waitMode(0, 10000);
        // A type of 0 shows the player sprite is still in play after the pan.
        assertEquals(0, p[0]);
        Phone.walkTo(Integer.MAX_VALUE);
        waitMode(8, 20000);
        Phone.tap(53);
        Phone.playing();
        assertEquals(2, g.currentLevel);
        assertEquals(2, g.unlockedLevel);
        byte[] opt = record("OPT");
        // Both bytes read 2, matching currentLevel and unlockedLevel after level 1 ends.
        assertEquals(2, opt[0]);
        assertEquals(2, opt[1]);
        // Level 2: the exit does nothing while its item is left.
        Phone.walkTo(250);
        assertEquals(0, g.gameMode);
        // This walk reaches the item, which opens the exit and starts the pan.
        Phone.walkTo(Integer.MAX_VALUE);
        waitMode(1, 5000);
        waitMode(0, 10000);
        // After the pan the player walks left until the game mode changes at the exit.
        Phone.walk(52, new Phone.Cond() {
            public boolean ok() {
                return g.gameMode != 0;
            }
        });
        waitMode(8, 20000);
        Phone.tap(53);
        // After the last level the credits roll by themselves, then the main menu.
        Phone.waitUntil("the credits", 10000, new Phone.Cond() {
            public boolean ok() {
                // The credits are the overlay while GameUi is busy.
                return g.inOverlay && GameUi.busy;
            }
        });
        Phone.waitUntil("the main menu after the credits", 60000, new Phone.Cond() {
            public boolean ok() {
                return !g.inOverlay && Phone.inMenu();
            }
        });
    }
}
