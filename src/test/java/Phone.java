import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's window-less runner, in this JVM, as the phone would, and
 * drives it with key codes.
 */
final class Phone {

    interface Cond {
        boolean ok();
    }

    static GameScreen game() {
        return MainMidlet.game;
    }

    /** Starts the MIDlet and waits for the sound prompt. */
    static GameScreen start() {
        if (game() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        }
        return atPrompt();
    }

    /** Starts the MIDlet again in the same emulator, on the same record stores. */
    static GameScreen restart() {
        MainMidlet.game = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return atPrompt();
    }

    private static GameScreen atPrompt() {
        waitUntil("the sound prompt", 20000, new Cond() {
            public boolean ok() {
                return game() != null && game().splashRunning && game().loadPhase >= 2;
            }
        });
        return game();
    }

    /** Starts the game and answers yes to the sound prompt, then waits for the main menu. */
    static GameScreen toMenu() {
        start();
        tap(53);
        waitMenu();
        return game();
    }

    /** From the main menu: НОВАЯ ИГРА, ВЫ УВЕРЕНЫ?, and waits for play on level 1. */
    static GameScreen newGame() {
        choose(1);
        choose(8);
        return playing();
    }

    static GameScreen playing() {
        waitUntil("play", 20000, new Cond() {
            public boolean ok() {
                return game().running && !game().loading && game().sprites != null && game().sprites[0][9] >= 0;
            }
        });
        return game();
    }

    static int[] player() {
        return game().sprites[0];
    }

    static boolean standing() {
        return player()[9] >= 0 && game().playerState == 0 && Math.abs(player()[7]) == 1;
    }

    static void waitStanding() {
        waitUntil("the player standing", 5000, new Cond() {
            public boolean ok() {
                return standing();
            }
        });
    }

    /** Holds a direction key until the condition holds or the player stops moving. */
    static void walk(int key, Cond until) {
        game().keyPressed(key);
        int lastX = player()[1];
        long still = System.currentTimeMillis();
        while (!until.ok() && System.currentTimeMillis() - still < 600) {
            if (player()[1] != lastX) {
                lastX = player()[1];
                still = System.currentTimeMillis();
            }
            sleep(10);
        }
        game().keyReleased(key);
        sleep(100);
    }

    /** Walks right until the player's x reaches x, or a wall. */
    static void walkTo(final int x) {
        walk(54, new Cond() {
            public boolean ok() {
                return player()[1] >= x;
            }
        });
    }

    /** Walks right to the next wall, jumps to its ledge, hangs and climbs up. */
    static void climbWall() {
        walkTo(Integer.MAX_VALUE);
        tap(50);
        waitHang();
        tap(50);
        waitStanding();
    }

    /** Climbs the next wall and walks off its far side. */
    static void overWall() {
        climbWall();
        walk(54, new Cond() {
            public boolean ok() {
                return player()[9] < 0;
            }
        });
        waitStanding();
    }

    static void waitMenu() {
        waitUntil("the main menu", 10000, new Cond() {
            public boolean ok() {
                return inMenu();
            }
        });
    }

    static void waitHang() {
        waitUntil("a hang", 3000, new Cond() {
            public boolean ok() {
                return Math.abs(player()[7]) == 2;
            }
        });
    }

    static boolean inMenu() {
        return game().inMainMenu && !game().splashRunning && GameUi.menuTable != null && GameUi.splashStep == 0 && GameUi.slideFrames <= 0;
    }

    /** Moves the main menu to the entry with that row and chooses it. */
    static void choose(final int entry) {
        for (int i = 0; i < 12 && entryAt() != entry; i++) {
            menuKey(54);
        }
        if (entryAt() != entry) {
            throw new AssertionError("no menu entry " + entry);
        }
        menuKey(53);
    }

    private static int entryAt() {
        return GameUi.menuTable[GameUi.currentMenu][GameUi.selectedItem + 4];
    }

    static void menuKey(int key) {
        waitUntil("the menu at rest", 10000, new Cond() {
            public boolean ok() {
                return inMenu() && !game().inOverlay;
            }
        });
        tap(key);
    }

    static void waitUntil(String what, long ms, Cond c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A short press: the game acts on it once. */
    static void tap(int key) {
        game().keyPressed(key);
        sleep(40);
        game().keyReleased(key);
        sleep(150);
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int key, long ms) {
        game().keyPressed(key);
        sleep(ms);
        game().keyReleased(key);
    }
}
