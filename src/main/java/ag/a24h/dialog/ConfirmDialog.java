/*
 * Shows a full-screen confirmation without a title bar, built from dialog_confirm, and fills in
 * the title, message and button labels on each call. Callers read isCancel after the dialog closes
 * to learn which choice was made.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A question with cancel and OK buttons. isCancel stays true unless OK closes the dialog, so Back
 * counts as cancel.
 */
public class ConfirmDialog extends EventDialog {
    public boolean isCancel = true;

    public ConfirmDialog(EventsHandler activity) {
        super(activity);
    }

    public void show(String title, String message, String cancel, String ok) {
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        init();
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }
        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);
        // A null or empty title hides the title view instead of leaving an empty line.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.description)).setText(message);

        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setText(cancel);
        cancelButton.setOnClickListener(v -> dismiss());
        Button okButton = findViewById(R.id.btnOk);
        okButton.setText(ok);
        okButton.setOnClickListener(v -> {
            isCancel = false;
            dismiss();
        });
        show();
        // Focus moves to OK only after show() has created the window, so OK is the choice a remote
        // press confirms first.
        okButton.requestFocus();
    }
}
