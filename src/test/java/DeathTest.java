/*
 * Lets an arrow trap use up the spare life and then kill the player. It then checks that the level
 * reloads with the player at its start, on full health and in game mode 0, and that walking works
 * again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {

    @Test
    public void withNoLivesLeftTheLevelReloadsFromItsCheckpoint() {
        final GameScreen g = Phone.toMenu();
        Phone.newGame();
        // player() returns the live sprite array, so a copy keeps the start position.
        final int[] start = (int[]) Phone.player().clone();
        Phone.overWall();
        // Standing in the arrow trap spends the life from the pickup, then the player dies.
        Phone.walkTo(402);
        Phone.waitUntil("death", 30000, new Phone.Cond() {
            public boolean ok() {
                return !g.alive;
            }
        });
        assertEquals(0, g.lives);
        assertEquals(12, Phone.player()[12]);
        Phone.waitUntil("the reload", 10000, new Phone.Cond() {
            public boolean ok() {
                // The reload is done only when the player sprite is back, the game runs and
                // loading has ended.
                return g.alive && Phone.player()[0] == 0 && g.running && !g.loading;
            }
        });
        int[] p = Phone.player();
        assertEquals(start[1], p[1]);
        assertEquals(start[2], p[2]);
        assertEquals(100, p[3]);
        assertEquals(0, g.gameMode);
        Phone.walkTo(60);
        assertTrue("play goes on", Phone.player()[1] >= 60);
    }
}
