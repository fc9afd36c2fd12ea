/*
 * Hosts the program detail layout for the id in the PROGRAM_ID extra. It logs the page view and
 * closes itself if inflating the layout fails. Its result is restore_focus by default; when a
 * child returns exit_to_play, it passes that value up and finishes, so the request to leave for
 * playback reaches the caller.
 */
package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;

public class ProgramActivity extends EventsActivity {
    public final static String PROGRAM_ID = "program_id";
    private long product_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The id is read before super.onCreate so the page metric has it; a missing extra gives 0.
        product_id = getIntent().getLongExtra( PROGRAM_ID, 0 );
        Metrics.page( "program_detail", product_id );
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_program);
        }catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
            this.finish();
            return;
        }catch (RuntimeException e){
            e.printStackTrace();
            this.finish();
            return;
        }
        setResult( ActivityResult.restore_focus.index());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( resultCode != ActivityResult.start_payment.index() )
            Metrics.back("program_detail", String.valueOf(product_id));
        super.onActivityResult(requestCode, resultCode, data);
        // Passing exit_to_play upward and finishing lets a chain of detail screens close back to
        // the caller in one step.
        if( ActivityResult.getValue( resultCode ) == ActivityResult.exit_to_play ) {
            setResult( ActivityResult.exit_to_play.index() );
            finish();
        }
    }
}
