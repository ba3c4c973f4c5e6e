/*
 * Takes the player over two walls to the first enemy of type 1, then faces it and strikes until it
 * dies. It checks the hit count and the score, then waits for the other enemies to strike and to
 * shoot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightingTest {

    @Test
    public void attacksKillEnemiesThatStrikeAndShoot() {
        final GameScreen g = Phone.toMenu();
        Phone.newGame();
        final int[] p = Phone.player();
        g.invincible = true;
        // Invincibility holds only while crossing the walls, so that later the enemies can hurt
        // the player.
        Phone.overWall();
        Phone.climbWall();
        g.invincible = false;
        // Walking stops once p[9] turns negative, which overWall also uses for stepping off a
        // wall's far side.
        Phone.walk(54, new Phone.Cond() {
            public boolean ok() {
                return p[9] < 0;
            }
        });
        Phone.waitStanding();
        final int enemy = ObjectsTest.slot(1);
        final int[] e = g.sprites[enemy];
        long total = GameScreen.totalScore;
        int hits = 0;
        // The loop gives up after 40 tries, or once the enemy's field 12 reads 12 or its type is
        // no longer 1.
        for (int i = 0; i < 40 && e[12] != 12 && e[0] == 1; i++) {
            // Face the enemy, then strike.
            if ((e[1] > p[1]) != (p[7] > 0)) {
                Phone.tap(e[1] > p[1] ? 54 : 52);
            }
            int hp = e[3];
            Phone.tap(53);
            Phone.sleep(300);
            // A hit is counted only when the enemy's health has dropped since before the strike.
            if (e[3] < hp) {
                hits++;
            }
            // If the enemy is more than 30 pixels away, the player walks until it is closer than
            // 25.
            if (Math.abs(e[1] - p[1]) > 30 && e[12] != 12) {
                Phone.walk(e[1] > p[1] ? 54 : 52, new Phone.Cond() {
                    public boolean ok() {
                        return Math.abs(e[1] - p[1]) < 25;
                    }
                });
            }
        }
        // 30 health taken 10 per strike needs exactly 3 hits.
        assertEquals("three strikes of 10 kill type 1 (health 30)", 3, hits);
        assertEquals(1000L, GameScreen.totalScore - total);
        Phone.waitUntil("the enemy to die", 3000, new Phone.Cond() {
            public boolean ok() {
                return e[0] == -1;
            }
        });
        Phone.waitUntil("a strike from the others", 15000, new Phone.Cond() {
            public boolean ok() {
                return p[3] < 100;
            }
        });
        // The player is made invincible before waiting for the shot, so the shooter cannot kill it
        // first.
        g.invincible = true;
        Phone.waitUntil("a shot from type 3", 15000, new Phone.Cond() {
            public boolean ok() {
                // The shot counts as fired once any sprite of type 20 exists.
                return ObjectsTest.slot(20) > 0;
            }
        });
    }
}
