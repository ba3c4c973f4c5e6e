/*
 * Drives the game through the Phone helper to check that settings change and persist: it toggles
 * sound and menu entries 13 and 14, changes vibration and graphics from the help view, then
 * restarts and checks them again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void settingsToggleAndComeBackAfterARestart() {
        GameScreen g = Phone.toMenu();
        assertTrue(g.vibrationEnabled);
        assertFalse(g.fancyGraphics);
        Phone.choose(4);
        Phone.choose(12);
        assertFalse(g.soundEnabled);
        // Switching sound off also clears the shared static currentSound, and switching it back on
        // sets it again.
        assertNull(GameScreen.currentSound);
        Phone.choose(12);
        assertTrue(g.soundEnabled);
        assertNotNull(GameScreen.currentSound);
        Phone.choose(13);
        Phone.choose(14);
        assertEquals(1, GameUi.getMenuState((byte) 13));
        assertEquals(0, GameUi.getMenuState((byte) 14));
        Phone.choose(9);
        assertEquals(0, GameUi.currentMenu);
        // Opening help returns an action from the menu, which writes OPT.
        Phone.choose(5);
        Phone.waitUntil("the help view", 5000, new Phone.Cond() {
            public boolean ok() {
                return Phone.game().inOverlay;
            }
        });
        Phone.tap(53);
        Phone.menuKey(54);
        assertFalse(g.vibrationEnabled);
        assertTrue(g.fancyGraphics);

        Phone.choose(7);
        // Restart yields a new GameScreen, so g must be reassigned before reading the restored
        // flags.
        g = Phone.restart();
        assertFalse(g.vibrationEnabled);
        assertTrue(g.fancyGraphics);
        Phone.tap(-7);
        Phone.waitMenu();
        assertFalse(g.soundEnabled);
        assertEquals(1, GameUi.getMenuState((byte) 13));
        assertEquals(0, GameUi.getMenuState((byte) 14));
    }
}
