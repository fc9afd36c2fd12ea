/*
 * Customizes the shared application class. It seeds parental-control preferences at startup,
 * forces parental control on for each new device, and picks default stream and player settings
 * before the base stream setup. It also restarts the app through an alarm.
 */
package ag.net1;

import ag.a24h.Login2Activity;
import ag.a24h.api.Device;
import ag.a24h.api.models.Channel;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class a24hApplication extends ag.a24h.a24hApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Each flag is written back as true only when it is unset or already true, so a stored
        // false is left alone. ageAccess is seeded only while parental controls are on.
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", true)) {
            GlobalVar.GlobalVars().setPrefBoolean("settings_restrictions_parent_controls", true);
            if (GlobalVar.GlobalVars().getPrefBoolean("ageAccess", true)) {
                GlobalVar.GlobalVars().setPrefBoolean("ageAccess", true);
            }
        }
    }
    @Override
    public void newDevice(Device device) {
        super.newDevice(device);
        // Runs after the base handling, so parental control ends up enabled whatever
        // super.newDevice set.
        device.getSettings().parentalControl = true;
    }

    @Override
    protected void initStreams() {
        // A stream_type of -1 means none is stored, so type 1 is chosen before super.initStreams
        // runs.
        if ( GlobalVar.GlobalVars().getPrefInt("stream_type", -1) == -1 )
            Channel.Stream.setStreamType(1L);
        if ( !GlobalVar.GlobalVars().isSetPrefBoolean("player_type") )
            GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
        super.initStreams();
    }
    @Override
    public void restart() {
        // Schedules Login2Activity to start 100 ms from now through AlarmManager, then ends the
        // process. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
        // code.
        Intent restartIntent = new Intent(WinTools.CurrentActivity(), Login2Activity.class);
        PendingIntent intent = PendingIntent.getActivity(WinTools.CurrentActivity(), 123456, restartIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) WinTools.CurrentActivity().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC,
                System.currentTimeMillis() + 100, intent);
        System.exit(0);
    }
}
