/*
 * Binds one device record to a list row that shows its display name, either a last-login time or a
 * current-device label, and an icon chosen by device type. The adapter creates the row through the
 * ViewGroup constructor. draw then fills the views and stores them in fields that focus recolours
 * later, so draw must run before focus on each holder.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.models.DeviceList;
import ag.common.models.JObject;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceHolder extends JViewHolder {
    private ImageView icon;
    private TextView timeText;
    private TextView nameText;

    public DeviceHolder(View itemView) {
        super(itemView);
    }

    public DeviceHolder(ViewGroup parent, ApiViewAdapter adapter) {
        // A null parent passes a null view to the single-argument constructor instead of inflating
        // the row layout.
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_device, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        // Focused rows tint text and icon dark grey. Unfocused rows go back to the light tint that
        // draw also applies.
        if (focus) {
            nameText.setTextColor(Color.parseColor("#606060"));
            timeText.setTextColor(Color.parseColor("#606060"));
            icon.setColorFilter(Color.parseColor("#606060"));
        } else {
            nameText.setTextColor(Color.parseColor("#eeeeee"));
            timeText.setTextColor(Color.parseColor("#eeeeee"));
            icon.setColorFilter(Color.parseColor("#eeeeee"));
        }
    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);

        DeviceList item = (DeviceList) obj;

        // A null or empty name falls back to the vendor, so a device with name "" and vendor
        // "Apple" is shown as Apple.
        String name = item.name == null || item.name.length() == 0 ? item.vendor : item.name;
        nameText = itemView.findViewById(R.id.name);
        nameText.setText(name);

        timeText = itemView.findViewById(R.id.time);
        // The row whose id matches the global Device.device id gets the current-device string.
        // Every other row shows its loginAt, parsed and then formatted by TimeFunc.fullDay.
        if (Device.device != null && item.id.equals(Device.device.id))
            timeText.setText(timeText.getContext().getResources().getString(R.string.device_current));
        else
            timeText.setText(TimeFunc.fullDay().format(TimeFunc.parse(item.loginAt)));

        icon = itemView.findViewById(R.id.vImage);
        // A switch on a String throws NullPointerException when deviceType is null. Unknown types
        // get the generic icon, and phone and stb rows switch to an iOS variant only when the
        // vendor is exactly "Apple".
        switch (item.deviceType) {
            case "tablet":
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_android));
                break;
            case "pc":
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_pc));
                break;

            case "phone":
                if (item.vendor != null && item.vendor.equals("Apple")) {
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_phone_ios));
                } else {
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_phone));
                }
                break;
            case "stb":
                if (item.vendor != null && item.vendor.equals("Apple")) {
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_ios));
                } else {
                    icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_stb));
                }
                break;
            case "tv":
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_tv));
                break;
            default:
                icon.setImageDrawable(itemView.getResources().getDrawable(R.drawable.ic_device_noname));
                break;
        }
        // Each bind resets the icon tint to the unfocused colour.
        icon.setColorFilter(Color.parseColor("#eeeeee"));
    }
}
