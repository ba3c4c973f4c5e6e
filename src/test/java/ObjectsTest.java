import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectsTest {

    static int slot(int type) {
        int[][] s = Phone.game().sprites;
        for (int i = 1; i < s.length; i++) {
            if (s[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void itemsPickupsTrapsLiftAndCrumblingBlock() {
        final GameScreen g = Phone.toMenu();
        Phone.newGame();
        final int[] p = Phone.player();
        // The item at column 12 flies to the top bar and counts.
        Phone.walkTo(250);
        assertEquals(5000L, GameScreen.totalScore);
        Phone.waitUntil("the item in the top bar", 3000, new Phone.Cond() {
            public boolean ok() {
                return g.itemCount == 1 && g.flyTimer == 0;
            }
        });
        assertEquals(0, g.collectedIds[0]);
        Phone.overWall();
        // A health pickup at full health gives a life.
        Phone.walkTo(355);
        assertEquals(1, g.lives);
        assertEquals(100, p[3]);
        // The arrow trap hurts; when health runs out the life refills it.
        Phone.walkTo(402);
        Phone.waitUntil("the trap to run health out", 15000, new Phone.Cond() {
            public boolean ok() {
                return g.lives == 0;
            }
        });
        assertTrue(g.alive);
        assertTrue(p[3] > 50);
        // The second pickup refills health.
        Phone.walkTo(435);
        assertEquals(100, p[3]);
        assertEquals(0, g.lives);
        // The lift carries the player up; stepping off at the top, the fall hurts.
        Phone.walkTo(490);
        final int lift = slot(8);
        Phone.waitUntil("a ride to the top", 15000, new Phone.Cond() {
            public boolean ok() {
                return g.grabbedSprite == lift && p[2] >= 165;
            }
        });
        Phone.walk(54, new Phone.Cond() {
            public boolean ok() {
                return g.grabbedSprite < 0;
            }
        });
        Phone.waitStanding();
        assertEquals(58, p[2]);
        assertEquals("fall damage", 65, p[3]);
        // Off the lift and onto the crumbling block over the pit: it sinks and gives way.
        Phone.walkTo(543);
        Phone.waitStanding();
        final int block = slot(9);
        final int top = g.sprites[block][2];
        Phone.waitUntil("the block to sink", 3000, new Phone.Cond() {
            public boolean ok() {
                return g.sprites[block][2] < top || g.sprites[block][0] != 9;
            }
        });
        Phone.waitUntil("the fall into the pit", 5000, new Phone.Cond() {
            public boolean ok() {
                return p[2] == 18 && Phone.standing();
            }
        });
        assertEquals(0, g.collision[2][27]);
        // Out of the pit, onto the spike trap.
        Phone.tap(50);
        Phone.waitUntil("out of the pit", 5000, new Phone.Cond() {
            public boolean ok() {
                return p[2] == 58 && Phone.standing();
            }
        });
        Phone.walkTo(603);
        final int hp = p[3];
        Phone.waitUntil("the spikes to hurt", 5000, new Phone.Cond() {
            public boolean ok() {
                return p[3] < hp;
            }
        });
    }
}
