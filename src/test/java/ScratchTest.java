import org.junit.Test;

public class ScratchTest {
    static void p(String s) {
        int[] pl = Phone.player();
        GameScreen g = Phone.game();
        System.out.println("@@ " + s + " x=" + pl[1] + " y=" + pl[2] + " hp=" + pl[3] + " col=" + pl[10] + " row=" + pl[11] + " act=" + pl[12] + " dir=" + pl[7] + " v=" + pl[8] + " gy=" + pl[9] + " st=" + g.playerState + " cam=" + g.cameraX + "," + g.cameraY + " score=" + g.score + " total=" + GameScreen.totalScore + " h=" + g.spriteTypes[0][6]);
    }
    @Test
    public void explore() {
        GameScreen g = Phone.toMenu();
        Phone.newGame();
        g.invincible = true;
        Phone.walkTo(170);
        p("170");
        g.keyPressed(54);
        for (int i = 0; i < 20; i++) { Phone.sleep(80); p("walk"); }
        g.keyReleased(54);
        for (int i = 0; i < 5; i++) { Phone.sleep(80); p("stop"); }
    }
}
