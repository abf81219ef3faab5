/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, the phone's vibrator and
 * backlight. There is no device here, so each call prints one line of what the device would do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void startVibra(int freq, long duration) {
    System.out.println("vibra " + duration + " ms");
  }

  public static void stopVibra() {
    System.out.println("vibra stop");
  }

  public static void setLights(int num, int level) {
    System.out.println("lights " + level);
  }
}
