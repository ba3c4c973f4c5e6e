/*
 * Checks that ПРОДОЛЖИТЬ is disabled on a first run and works after the game is saved by ВЫХОД and
 * started again on the same record stores. It then checks that the restored level keeps the
 * player's place, the item count and the score. It also checks the level select menu, where only
 * reached levels can be chosen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void continueAfterARestartAndLevelSelect() {
        GameScreen g = Phone.toMenu();
        // On a first run ПРОДОЛЖИТЬ is struck through and does nothing; level select is off.
        assertEquals(0, GameUi.menuTable[2][2]);
        assertEquals(0, GameUi.menuTable[3][3]);
        Phone.choose(2);
        // Choosing the disabled entry must leave the main menu showing.
        Phone.sleep(300);
        assertTrue(Phone.inMenu());
        Phone.newGame();
        // Invincibility keeps anything on the way from stopping the walk to the item.
        g.invincible = true;
        Phone.walkTo(250);
        Phone.waitUntil("the item to land", 3000, new Phone.Cond() {
            public boolean ok() {
                return Phone.game().itemCount == 1;
            }
        });
        Phone.waitStanding();
        // The x is read only after the item has landed and the player stands, so it is the place
        // the save records.
        int x = Phone.player()[1];
        // In-game row 6 is ВЫХОД, which saves and ends the MIDlet, leaving MainMidlet.instance
        // null.
        InGameMenuTest.choose(6);
        Phone.waitUntil("the end", 10000, new Phone.Cond() {
            public boolean ok() {
                return MainMidlet.instance == null;
            }
        });

        g = Phone.restart();
        // '5' answers the sound prompt of the new run.
        Phone.tap(53);
        Phone.waitMenu();
        assertEquals(1, GameUi.menuTable[2][2]);
        Phone.choose(2);
        Phone.playing();
        assertEquals(1, g.currentLevel);
        assertEquals(x, Phone.player()[1]);
        assertEquals(1, g.itemCount);
        // 5000 is the score for the one item taken.
        assertEquals(5000L, GameScreen.totalScore);
        assertEquals("the item stays taken", -1, ObjectsTest.slot(11));

        // ВЫБРАТЬ УРОВЕНЬ: level 1 enabled, level 2 struck through, НАЗАД goes back.
        InGameMenuTest.choose(5);
        Phone.waitMenu();
        assertEquals(1, GameUi.menuTable[3][3]);
        Phone.choose(3);
        // Menu 15 is the level list, with level 1 on row 16 and level 2 on row 17.
        assertEquals(15, GameUi.currentMenu);
        assertEquals(1, GameUi.menuTable[16][2]);
        assertEquals(0, GameUi.menuTable[17][2]);
        // Choosing the disabled row 17 stays in the menu.
        Phone.choose(17);
        Phone.sleep(300);
        assertTrue(Phone.inMenu());
        Phone.choose(9);
        assertEquals(0, GameUi.currentMenu);
        Phone.choose(3);
        Phone.choose(16);
        Phone.playing();
        assertEquals(1, g.currentLevel);
        // 31 is the player's x at the start of level 1.
        assertEquals(31, Phone.player()[1]);
    }
}
