/*
 * Turns on free camera from the ОБ ИГРЕ view and checks that the world stops while the view pans.
 * Each tap moves the view 15 pixels and holding a key takes it to an edge of the map. '*' hands
 * the view back to the player and the world moves again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FreeCameraTest {

    @Test
    public void freeCameraFreezesTheWorldAndPansWithinTheMap() {
        final GameScreen g = Phone.toMenu();
        // '#','7','5' in ОБ ИГРЕ starts the next level in free camera.
        Phone.choose(6);
        Phone.waitUntil("the about view", 5000, new Phone.Cond() {
            public boolean ok() {
                return g.inOverlay;
            }
        });
        Phone.tap(35);
        Phone.tap(55);
        Phone.tap(53);
        Phone.newGame();
        assertTrue(g.freeCamera);
        // The lift is the first sprite of type 8, and its y shows whether the world moves.
        final int[] lift = g.sprites[ObjectsTest.slot(8)];
        final int liftY = lift[2];
        Phone.sleep(500);
        assertEquals("the world is frozen", liftY, lift[2]);
        int x = g.cameraX;
        Phone.tap(54);
        assertEquals(x + 15, g.cameraX);
        Phone.hold(54, 6000);
        // After a long hold cameraX stops at the map width minus the screen width.
        assertEquals(g.mapPixelWidth - g.screenWidth, g.cameraX);
        Phone.tap(57);
        // '9' leaves cameraX at the right edge.
        assertEquals(g.mapPixelWidth - g.screenWidth, g.cameraX);
        Phone.hold(50, 500);
        // Holding '2' takes cameraY to its largest value.
        assertEquals(g.mapPixelHeight - g.screenHeight, g.cameraY);
        Phone.tap(49);
        // '1' moves the view back 15 pixels from the right edge.
        assertEquals(g.mapPixelWidth - g.screenWidth - 15, g.cameraX);
        Phone.hold(52, 7000);
        Phone.hold(56, 500);
        assertEquals(0, g.cameraX);
        assertEquals(0, g.cameraY);
        // '*' again returns the view to the player, and the world moves on.
        Phone.hold(54, 1000);
        assertTrue(g.cameraX > 0);
        // '*' leaves free camera and puts cameraX back at 0, where the player is.
        Phone.tap(42);
        assertFalse(g.freeCamera);
        assertEquals(0, g.cameraX);
        Phone.waitUntil("the lift to move", 3000, new Phone.Cond() {
            public boolean ok() {
                return lift[2] != liftY;
            }
        });
    }
}
