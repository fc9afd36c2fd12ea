/*
 * Dialog showing a title, a description and one close button, with the texts supplied through
 * setData before it is shown. The one-argument constructor uses the alert layout in a window sized
 * to its content. The two-argument constructor takes a layout id and fills the screen.
 */
package ag.a24h.dialog;

import ag.a24h.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialog extends Dialog{

    private String title;
    private String subTitle;
    private String button;
    private boolean showBig = false;
    private int resID = R.layout.dialog_alert;

    /**
     * Call before the first show: onCreate reads all three strings, and it calls title.isEmpty(),
     * so title must be non-null.
     */
    public void setData(String title, String subTitle, String button){
        this.title = title;
        this.subTitle = subTitle;
        this.button = button;
    }

    AlertDialog(Activity activity) {
        super(activity,R.style.AppDialogTheme);
    }
    /**
     * The given layout must contain the title, description and btnClose ids that onCreate looks
     * up.
     */
    AlertDialog(Activity activity, int resID) {
        super(activity,R.style.full_screen_dialog);
        this.resID = resID;
        showBig = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(resID);

        // An empty title hides the title view entirely instead of leaving a blank line.
        if(title.isEmpty()){
            findViewById(R.id.title).setVisibility(View.GONE);
        } else {
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.title)).setText(title);
        }
        ((TextView)findViewById(R.id.description)).setText(subTitle);
        ((Button)findViewById(R.id.btnClose)).setText(button);
        findViewById(R.id.btnClose).setOnClickListener(v -> {
            dismiss();
        });
        Window window = getWindow();
        if (window != null) {
            if(showBig)
                window.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            else
                window.setLayout(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        findViewById( R.id.btnClose).requestFocus();
        // Focus is requested again once the dialog has settled
        new Handler().postDelayed(()->{
            findViewById( R.id.btnClose).requestFocus();
        },1000);

    }

}
