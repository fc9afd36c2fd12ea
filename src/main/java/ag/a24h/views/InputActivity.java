/*
 * Name-edit screen with an on-screen keyboard. onCreate stores keyboard options in the intent
 * before inflating the layout, shows the profile icon, and loads the starting name. Keyboard
 * presses arrive as inputKey events in call, which edits value and redraws it. Next returns the
 * name under newName with change_name; Exit finishes without setting a result here.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.widgets.KeyboardFragment;
import ag.common.models.JObject;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class InputActivity extends EventsActivity {

    private String value;
    private View valueShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.page("input", init_count++);

        // keyboard layout depends on the default language
        switch (getString(R.string.default_language)) {

            // The useNum extra is 6 for RO, 5 for BG and 4 otherwise; onPostCreate later raises a
            // useNum action with 3.
            case "RO":
                getIntent().putExtra("useNum", 6);
                break;

            case "BG":
                getIntent().putExtra("useNum", 5);
                break;

            default:
                getIntent().putExtra("useNum", 4);
        }

        // The keyboard starts unshifted.
        getIntent().putExtra("shift", false);

        setContentView(R.layout.activity_input);

        if(findViewById(R.id.igView)!=null) {
            // When the layout has igView, the intent must carry a Serializable Profiles under
            // "profiles"; its icon URL is loaded with Picasso.
            String icoURL = ((Profiles)getIntent().getSerializableExtra("profiles")).icon ;
            Log.i(TAG, "profile img:"+icoURL);
            Picasso.get().load(icoURL).into(((ImageView)findViewById(R.id.igView)));
        }

        if(findViewById(R.id.mainTitle)!=null)
            ((TextView)findViewById(R.id.mainTitle)).setText(R.string.profile_edit_name);

        valueShow = findViewById(R.id.value);
        value = getIntent().getStringExtra("name");
        // EditText is a TextView subclass, so for an EditText both branches run and its text is
        // set twice.
        if(valueShow instanceof EditText) {
            ((EditText) valueShow).setText(value);
            valueShow.requestFocus();
        }
        if(valueShow instanceof TextView) {
            ((TextView) valueShow).setText(value);
        }

        findViewById(R.id.btnExit).setOnClickListener(l->finish());
        findViewById(R.id.btnNext).setOnClickListener(l->{
            Metrics.event("input_action_ok", 0);
            Intent intent = new Intent();
            // For an EditText both checks pass, and the second one replaces newName with the
            // edited text.
            if(valueShow instanceof TextView)  {
                intent.putExtra("newName", value);
            }
            if(valueShow instanceof EditText)  {
                intent.putExtra("newName", ((EditText) valueShow).getText().toString());
            }
            setResult(ActivityResult.change_name.index(), intent);
            finish();
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after creation and raises useNum with 3.
        action("useNum", 3);
    }

    @Override
    public void call(String event, long params, JObject data) {
        super.call(event, params, data);
        if ("inputKey".equals(event)) {
                // Delete removes the last character. Emptying the value raises shift_up.
                if(((KeyboardFragment.KeyView) data).code == KeyEvent.KEYCODE_DEL){
                    if (value.length()>0) {
                        value=value.substring(0, value.length()-1);
                        if (value.length() == 0)
                            action("shift_up", 0);
                    }
                }else {
                    String chr = ((KeyboardFragment.KeyView) data).showValue();
                    // A nonzero params uppercases the key's text. The result is kept only if it is
                    // shorter than 64 characters, so the name tops out at 63, and a kept character
                    // raises shift_down.
                    chr = value + ((params!=0) ? chr.toUpperCase() : chr);
                    if (chr.length() < 64) {
                        value = chr;
                        action("shift_down", 0);
                    }
                }
                showValue();
        }
    }

    /**
     * Redraws value in the field; this also covers an EditText, since it is a TextView.
     */
    private void showValue(){
        if(valueShow instanceof TextView)
            ((TextView) valueShow).setText(value);
    }
}
