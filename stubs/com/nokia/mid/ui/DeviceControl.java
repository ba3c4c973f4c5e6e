// Stand-in for Nokia's UI API: the phone's vibrator is a device, not rebuilt; the call is taken
// and does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
