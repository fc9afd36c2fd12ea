package ag.a24h;

import ag.a24h.api.Profiles;
import ag.a24h.common.EventsActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.system.ActivityManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Target of the PREVIEW deep link, data .../program/{id} or .../episode/{id} (a programme
 * episode, which the content deep link also sends as program/{id}). It opens the programme card.
 * Opened from the login screen, before a profile is chosen, the app starts once the card closes.
 */
public class PreviewActivity extends EventsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = 0;
        Uri data = getIntent().getData();
        try {
            if (data != null && data.getLastPathSegment() != null)
                id = Long.parseLong(data.getLastPathSegment());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Intent card = new Intent(this, ActivityManager.programActivity);
        card.putExtra(ProgramActivity.PROGRAM_ID, id);
        startActivityForResult(card, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Profiles.current == null) {
            // The login screen counts no new login page for a start that follows a preview.
            Intent start = new Intent(this, ActivityManager.getStartActivity());
            start.putExtra("from_preview", true);
            startActivity(start);
        }
        setResult(resultCode);
        finish();
    }
}
