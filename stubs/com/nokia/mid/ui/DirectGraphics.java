// Stand-in for Nokia's UI API, which no registry serves: draws on the Graphics it was made for.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Manipulation 0 draws as Graphics.drawImage, FLIP_HORIZONTAL draws the image mirrored.
     * Anchor 0 means top left.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (manipulation == FLIP_HORIZONTAL) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }
}
