// Stand-in for the Amlogic (droidlogic) system control service: setProperty keeps the value as a process property (read back by System.getProperty).
package com.droidlogic.app;

import android.content.Context;

public class SystemControlManager {
    public SystemControlManager(Context context) { }

    public void setProperty(String key, String value) { System.setProperty(key, value); }
}
