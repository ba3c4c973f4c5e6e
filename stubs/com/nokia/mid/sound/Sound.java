// Stand-in for Nokia's sound API: the phone's speaker is a device, not rebuilt; the calls are
// taken and nothing is heard.
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
