/*
 * Shows an agreement text fetched from a URL and lets the user accept it or leave. onCreate takes
 * the URL from the url extra or the network's agreement field, loads the text and sets the title.
 * After five seconds it starts scrollText, which moves the text one pixel every 50 ms. D-pad up
 * and down reverse or stop that scrolling through dx. Accepting, or a failed download, finishes
 * with the login_next result.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

public class AgreementActivity extends EventsActivity {

	/**
	 * Scroll offset in pixels that scrollText keeps itself rather than reading it back from the
	 * view.
	 */
	private int LineNumber = 0;
	/**
	 * Scroll direction: 1 down, -1 up, 0 stopped.
	 */
	private int dx = 1;

	private TextView   mTextAgreement;
	private ScrollView scrollContainer;

	private final Handler  scrollHandler  = new Handler();
	private final Runnable scrollRunnable = this::scrollText;

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_agreement );
		Metrics.page( "agreement", init_count++ );

		String url = getIntent().getStringExtra( "url" );
		Log.i( TAG, "url:" + url );
		// Without a url extra the network's agreement URL is used, or an empty string when there
		// is no network, which skips the download.
		if( url == null ) {
			if( Users.network == null ) {
				url = "";
			}
			else
				url = Users.network.agreement;
		}

		mTextAgreement = findViewById( R.id.agreements );
		scrollContainer = findViewById( R.id.scrollContainer );

		String title = getIntent().getStringExtra( "title" );
		if( title == null ) {
			title = getString( R.string.settings_support_agreement );
		}
		TextView mainTitle = findViewById( R.id.mainTitle );
		mainTitle.setText( title );
		
		// загрузка
		if (!url.isEmpty() ) {
			new HTTPTransport().get( url, true, new ResponseObject.LoaderAll() {

                        @Override
                        public void onLoad( final String data ) {
                            final String[] temp_data;
                            String agreement;
                            // Text split into more pieces by CR than by LF uses bare CR line ends,
                            // which become CRLF; "a\rb\rc" gives 3 pieces against 1. CRLF text
                            // splits equally and is kept as is.
                            temp_data = data.split( "\r" );
                            if( temp_data.length > data.split( "\n" ).length ) {
                                agreement = data.replace( "\r", "\r\n" );
                            }
                            else
                                agreement = data;
                            // Adds a blank line above the text and two below it.
                            agreement = "\r\n" + agreement + "\r\n\r\n";
                            mTextAgreement.setText( agreement );

                        }

                        @Override
                        public void onError(int code, Message message) {
                            // A failed download goes on as if the user had accepted.
                            next();
                        }

			} );
		}
		findViewById( R.id.btnBack ).setOnClickListener( (v) -> {
			WinTools.exitConfirm();
		} );
		findViewById( R.id.btnOk ).setOnClickListener( (v) -> {
			next();
		} );

		scrollHandler.postDelayed( scrollRunnable, 5000 );
	}

	/**
	 * Закрываем окно с результатом login_next
	 */
	private void next(){
		Metrics.event( "next", 0 );
		Intent intent = new Intent();
		setResult( ActivityResult.login_next.index(), intent );
		finish();
	}

	private void scrollText() {
		// Clearing any pending post first keeps a key press from starting a second scroll loop.
		scrollHandler.removeCallbacks( scrollRunnable );
		if( scrollContainer == null ) {
			return;
		}
		// Scrolling down stops once the offset reaches the text view's height; scrolling up stops
		// at 0.
		if( dx > 0 )
			if( scrollContainer.getScrollY() < mTextAgreement.getHeight() ) {
				scrollContainer.scrollTo( 0, ++LineNumber );
			}
			else
				dx = 0;
		if( dx < 0){
			if( --LineNumber < 0 ) {
				LineNumber = 0;
			}
			scrollContainer.scrollTo( 0, LineNumber );
			if( LineNumber == 0) dx = 0;
		}
		// Only a moving direction posts the next step.
		if( dx != 0 ) {
			scrollHandler.postDelayed( scrollRunnable, 50 );
		}
	}

	@Override
	public boolean dispatchKeyEvent( final KeyEvent event ) {
		final int action = event.getAction();
		boolean ret = false;
		if( action == KeyEvent.ACTION_DOWN ) {
			int keyCode = event.getKeyCode();
			switch ( keyCode ) {
			// A press against the current direction stops the scroll; otherwise scrolling starts
			// or continues in the pressed direction.
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if( dx < 0 )
					dx = 0;
				else
					dx = 1;
				scrollText();
				ret = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if( dx > 0 )
					dx = 0;
				else
					dx = -1;
				scrollText();
				ret = true;
				break;
			}
		}
		// Only key-down events for up and down are consumed; all other events go to the default
		// handling.
		return ret || super.dispatchKeyEvent( event );
	}

	@Override
	public void onResume(){
	    super.onResume();
        findViewById( R.id.btnBack ).requestFocus();
    }

	@Override
	public void onDestroy(){
		// Drops pending scroll steps so scrollText cannot run after the activity is destroyed.
		scrollHandler.removeCallbacksAndMessages( null );
		super.onDestroy();
	}
}
