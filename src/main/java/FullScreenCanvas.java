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
     * Always reports 208, not the real screen height, so all height-based layout uses 208.
     */
    public int getHeight() {
        return 208;
    }
    
    /**
     * Negative values are device-specific key codes, unlike MIDP's positive standard keypad codes.
     */
    static final int keyMenu = -60 ;
    static final int keyCode61 = -61 ;
    static final int keyCode62 = -62 ;
    static final int keyUp = -1 ; 
    static final int keyRight = -4 ; 
    static final int keyCode26 = -26 ;    
    static final int keyCode59 = -59 ;
}
