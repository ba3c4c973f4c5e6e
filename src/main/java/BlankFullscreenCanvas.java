/*
 * Extends FullCn with a paint override that draws nothing, and declares a set of negative key-code
 * constants visible within its package.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

/**
 * 空白的全螢幕 Canvas。
 */
public class BlankFullscreenCanvas extends FullCn {

	static final int KEY_DOWN = -60;
	static final int KEY_LEFT = -61;
	static final int KEY_RIGHT = -62;
	static final int KEY_SOFT_LEFT = -1;
	static final int KEY_SOFT_RIGHT = -4;
	static final int KEY_SELECT = -26;
	static final int KEY_UP = -59;
	
	/** 不繪製任何內容 */
	public void paint(Graphics g) {
	}
}
