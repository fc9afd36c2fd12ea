/*
 * Builds a full-screen action menu. Every item closes the dialog. The guide, home and settings
 * items then send a named event to the activity through action, and exit asks for an exit
 * confirmation. The title line shows the current channel's name and, once setProgress has run, the
 * playback position; it is redrawn on every progress update.
 */
package ag.a24h.dialog;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * Action menu of the live player (long press, or Back on first start): continue, guide, home,
 * settings or exit.
 */
public class MoreDialog extends EventDialog {
    private long progress; // ms

    public MoreDialog(PlayActivity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_more);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }
        init();
        ((TextView) findViewById(R.id.more_epg)).setText(R.string.teleprogram);
        ((TextView) findViewById(R.id.more_settings)).setText(R.string.label_settings);
        ((TextView) findViewById(R.id.more_exit)).setText(R.string.settings_title_exit);
        // Continue only closes the menu and sends no event.
        findViewById(R.id.more_continue).setOnClickListener(v -> dismiss());
        button(R.id.more_epg, "showEPG");
        button(R.id.more_home, "showMain");
        button(R.id.more_settings, "showSettings");
        // Exit closes the menu before asking for confirmation, so the confirmation is not stacked
        // on this dialog.
        findViewById(R.id.more_exit).setOnClickListener(v -> {
            dismiss();
            WinTools.exitConfirm();
        });
        // Continue gets focus first, so a plain OK press on the remote just closes the menu.
        findViewById(R.id.more_continue).requestFocus();
        showProgress();
    }

    /**
     * The dialog is dismissed before the event goes out with value 0, so the handler runs with the
     * menu already gone.
     */
    private void button(int id, String event) {
        findViewById(id).setOnClickListener(v -> {
            dismiss();
            action(event, 0L);
        });
    }

    /**
     * Playback position in ms, shown with the current channel.
     */
    public void setProgress(long progress) {
        this.progress = progress;
        showProgress();
    }

    private void showProgress() {
        TextView title = findViewById(R.id.title);
        // setProgress may be called before onCreate has set the layout. This check then skips
        // drawing, and the onCreate call to showProgress draws the stored value later.
        if (title == null) return;
        // With no current channel or no name, the text starts empty rather than failing.
        String text = Channel.current != null && Channel.current.name != null ? Channel.current.name : "";
        // Two spaces separate the name from the time only when both are present. With no name only
        // the time shows, and with a progress of zero or less only the name.
        if (progress > 0)
            text += (text.isEmpty() ? "" : "  ") + TimeFunc.timeShort().format(progress);
        title.setText(text);
    }
}
