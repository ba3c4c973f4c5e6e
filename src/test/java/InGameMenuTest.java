import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {

    static void open() {
        Phone.tap(35);
        Phone.waitUntil("the in-game menu", 5000, new Phone.Cond() {
            public boolean ok() {
                return Phone.game().inGameMenu && GameUi.isPanelSettled() && GameUi.panelItems != null;
            }
        });
    }

    /** Opens the in-game menu, moves down to row and chooses it. */
    static void choose(int row) {
        open();
        for (int i = 0; i < row; i++) {
            Phone.tap(56);
        }
        assertEquals(row, GameUi.selectedRow);
        Phone.tap(53);
    }

    static void waitPlay() {
        Phone.waitUntil("play", 10000, new Phone.Cond() {
            public boolean ok() {
                return Phone.game().running && !Phone.game().inGameMenu && !Phone.game().loading;
            }
        });
    }

    @Test
    public void continueSoundSaveLoadRestartMenu() {
        final GameScreen g = Phone.toMenu();
        Phone.newGame();
        g.invincible = true;
        final int[] p = Phone.player();
        // ПРОДОЛЖИТЬ, and '#' again, return to play.
        choose(0);
        waitPlay();
        open();
        assertEquals("ЗВУК ВКЛ", GameUi.panelItems[1]);
        Phone.tap(35);
        waitPlay();
        // ЗВУК toggles sound and its label and keeps the panel open.
        choose(1);
        assertFalse(g.soundEnabled);
        assertEquals("ЗВУК ВЫКЛ", GameUi.panelItems[1]);
        assertTrue(g.inGameMenu);
        Phone.tap(53);
        assertTrue(g.soundEnabled);
        assertEquals("ЗВУК ВКЛ", GameUi.panelItems[1]);
        Phone.tap(-7);
        waitPlay();
        // СОХРАНИТЬ after the item; then ЗАГРУЗИТЬ brings that place back.
        Phone.walkTo(250);
        Phone.waitUntil("the item to land", 3000, new Phone.Cond() {
            public boolean ok() {
                return g.itemCount == 1;
            }
        });
        Phone.waitStanding();
        int savedX = p[1];
        choose(2);
        waitPlay();
        assertEquals(1, FinishTest.record("OPT")[1]);
        Phone.walk(52, new Phone.Cond() {
            public boolean ok() {
                return Phone.player()[1] < 60;
            }
        });
        choose(3);
        waitPlay();
        assertEquals(savedX, Phone.player()[1]);
        assertEquals(1, g.itemCount);
        assertEquals(5000L, GameScreen.totalScore);
        // ПЕРЕЗАПУСК respawns the level from its start with the scores it had on entry.
        choose(4);
        waitPlay();
        assertEquals(31, Phone.player()[1]);
        assertEquals(0, g.itemCount);
        assertEquals(0L, GameScreen.totalScore);
        assertTrue("the item is back", ObjectsTest.slot(11) > 0);
        // МЕНЮ saves and returns to the main menu, where ПРОДОЛЖИТЬ is enabled.
        choose(5);
        Phone.waitMenu();
        assertEquals(1, GameUi.menuTable[2][2]);
        // ВЫХОД from the in-game menu saves and ends the MIDlet.
        Phone.choose(2);
        Phone.playing();
        choose(6);
        Phone.waitUntil("the game thread to end", 10000, new Phone.Cond() {
            public boolean ok() {
                return !g.gameThread.isAlive();
            }
        });
        assertNull(MainMidlet.instance);
    }
}
