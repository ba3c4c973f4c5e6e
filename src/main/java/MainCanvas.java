/*
 * A Canvas subclass whose paint draws nothing; it holds static key-code constants, all negative,
 * for the arrow, soft and select keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {

	public void paint( Graphics g )
	{
	}

	// Device-specific key codes.
	static final int	KEY_DOWN = -60;
	static final int	KEY_LEFT = -61;
	static final int	KEY_RIGHT = -62;
	static final int	KEY_SOFT_LEFT = -1;
	static final int	KEY_SOFT_RIGHT = -4;
	static final int	KEY_SELECT = -26;
	static final int	KEY_UP = -59;
}
