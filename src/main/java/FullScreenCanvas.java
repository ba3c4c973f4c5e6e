/*
 * Provides a full-screen MIDP canvas that paints nothing, reports a fixed height and holds key
 * codes that other code can compare against.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 全屏画布，定义按键值
 */
public class FullScreenCanvas extends Canvas {

    public FullScreenCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }

    /**
     * Overrides the real display height with a fixed 208 pixels, so any layout based on getHeight
     * uses that value.
     */
    public int getHeight() {
        return 208;
    }
    
    static final int keyDown = -60 ;
    static final int keyLeft = -61 ;
    static final int keyRight = -62 ;
    static final int keySoftLeft = -1 ; 
    static final int keySoftRight = -4 ; 
    static final int keySelect = -26 ;    
    static final int keyUp = -59 ;
}
