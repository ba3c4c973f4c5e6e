import static org.junit.Assert.*;

import org.junit.Test;

public class MovingTest {

    @Test
    public void walkSlopesWallLedgeHangClimbStepOffHopCrouch() {
        final GameScreen g = Phone.toMenu();
        Phone.newGame();
        g.invincible = true;
        final int[] p = Phone.player();
        assertEquals(58, p[2]);
        // Up in the open hops and lands again.
        Phone.tap(50);
        Phone.waitUntil("a hop", 2000, new Phone.Cond() {
            public boolean ok() {
                return p[2] > 58;
            }
        });
        Phone.waitStanding();
        assertEquals(58, p[2]);
        // Down on flat ground crouches while held.
        g.keyPressed(56);
        Phone.waitUntil("a crouch", 2000, new Phone.Cond() {
            public boolean ok() {
                return p[12] == 5 && g.crouching;
            }
        });
        g.keyReleased(56);
        Phone.waitUntil("standing up", 2000, new Phone.Cond() {
            public boolean ok() {
                return p[12] == 0 && !g.crouching;
            }
        });
        int cam = g.cameraX;
        Phone.walkTo(100);
        assertTrue(p[1] >= 100);
        assertTrue("the camera follows", g.cameraX > cam);
        // The slope carries the player up onto the plateau (surface 78) and down again.
        Phone.walkTo(170);
        assertEquals(78, p[2]);
        Phone.walkTo(230);
        Phone.waitStanding();
        assertEquals(58, p[2]);
        // The wall at column 14 stops the walk.
        Phone.walkTo(Integer.MAX_VALUE);
        assertEquals(13, p[10]);
        assertEquals(58, p[2]);
        // Up at the wall jumps to its ledge and hangs; up again climbs.
        Phone.tap(50);
        Phone.waitHang();
        Phone.sleep(300);
        assertEquals("still hanging", 2, p[7]);
        Phone.tap(50);
        Phone.waitStanding();
        assertEquals(118, p[2]);
        assertEquals(14, p[10]);
        // Down with the drop behind steps off into a hang; down again lets go.
        Phone.tap(56);
        Phone.waitHang();
        Phone.tap(56);
        Phone.waitStanding();
        assertEquals(58, p[2]);
    }
}
