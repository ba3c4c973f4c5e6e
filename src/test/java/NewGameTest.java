/*
 * Chooses НОВАЯ ИГРА, confirms it in menu 8 and checks that a progress bar labelled УРОВЕНЬ 1
 * shows while loading. It then checks that level 1 starts with the player standing, on full health
 * and with a zero score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsLevelOneBehindTheProgressBar() {
        final GameScreen g = Phone.toMenu();
        Phone.choose(1);
        assertEquals("ВЫ УВЕРЕНЫ?", GameUi.menuLabels[GameUi.menuTable[8][1]]);
        final boolean[] seen = new boolean[1];
        // A watcher thread polls every millisecond until play starts, because the label can be
        // seen only while loading lasts; the one-element array lets it report back.
        Thread watch = new Thread() {
            public void run() {
                while (!g.running) {
                    seen[0] |= g.loading && "УРОВЕНЬ 1".equals(GameUi.progressLabel);
                    Phone.sleep(1);
                }
            }
        };
        watch.start();
        Phone.choose(8);
        Phone.playing();
        assertTrue("the progress bar showed УРОВЕНЬ 1", seen[0]);
        assertEquals(1, g.currentLevel);
        assertTrue(Phone.standing());
        assertEquals(100, Phone.player()[3]);
        assertEquals(37, g.healthBarWidth);
        assertNotNull(g.digitsImage);
        // Eight zero digits show the score starts at 0.
        assertArrayEquals(new byte[8], g.scoreDigits);
        assertEquals(2, g.itemTotal);
    }
}
