// Stand-in for Motorola's full-screen canvas, which no registry serves: a Canvas in full-screen
// mode.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected FullCn() {
        setFullScreenMode(true);
    }
}
