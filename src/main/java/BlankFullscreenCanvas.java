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

	static final int KEY_MENU = -60;
	static final int KEY_CODE_MINUS_61 = -61;
	static final int KEY_CODE_MINUS_62 = -62;
	static final int KEY_CODE_MINUS_1 = -1;
	static final int KEY_CODE_MINUS_4 = -4;
	static final int KEY_CODE_MINUS_26 = -26;
	static final int KEY_CODE_MINUS_59 = -59;
	
	/** 不繪製任何內容 */
	public void paint(Graphics g) {
	}
}
