/*
 * Launches the MIDlet headless with in-memory record stores, waits for the splash and then the
 * intro phase, and answers the start prompt: key 53 leaves sound on, and after a restart key 35
 * turns it off.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartTest {

    @Test
    public void splashIntroSoundPromptThenMainMenu() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        Phone.waitUntil("the splash", 5000, new Phone.Cond() {
            public boolean ok() {
                return Phone.game() != null && Phone.game().splashImage != null;
            }
        });
        Phone.waitUntil("the intro", 5000, new Phone.Cond() {
            public boolean ok() {
                return Phone.game().loadPhase == 1 && Phone.game().introImage != null;
            }
        });
        GameScreen g = Phone.start();
        Phone.tap(53);
        Phone.waitMenu();
        assertTrue(g.soundEnabled);
        // The splash flag must be cleared once the menu is shown.
        assertFalse(g.splashRunning);

        Phone.choose(7);
        g = Phone.restart();
        Phone.tap(35);
        Phone.waitMenu();
        assertFalse(g.soundEnabled);
    }
}
