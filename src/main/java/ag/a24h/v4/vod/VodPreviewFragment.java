/*
 * Shows a thumbnail of the video at the position the user is seeking to. Each "seekChanged" event
 * stores the target in nLastUpdate and posts mSeekRunnable, which calls imageLoad. imageLoad
 * builds a JPEG URL from the stream's img base, its img_times entry or the DRM thumbUrl template,
 * broadcasts "previewSeek" and fetches the image with the shared AsyncHttpClient. Only one request
 * runs at a time, and its callbacks start the newest queued position. Other events fit the image
 * margins to the video's aspect ratio, and they hide the view on hide events or once playback
 * passes the previewed position.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

public class VodPreviewFragment extends Base24hFragment {
    private static final String TAG = VodPreviewFragment.class.getSimpleName();

    /**
     * mSeekRunnable reads nLastUpdate when it runs, not when it is posted, so a run always loads
     * the newest requested position.
     */
    private final Handler mSeekHandler = new Handler();
    /**
     * Last requested preview position: milliseconds rounded to 10 s for plain streams, or an index
     * into img_times when the stream uses positions.
     */
    private long nLastUpdate = 0;
    private final Runnable mSeekRunnable = () -> imageLoad(nLastUpdate);
    private ImageView mImage;

    private final AsyncHttpClient client = new AsyncHttpClient();
    private boolean isLoading = false;

    private long nextTime = -1;
    private long startTime = 0;
    private boolean isSeek = false;

    private RequestHandle requestHandle;
    private long previewSeekStart = 0;
    /**
     * Value of the last "seekFocus" event; a loaded image makes the view visible only when it is
     * 1.
     */
    private long nSeekFocus = 0;
    /**
     * True between "seek" and "seekData"; while it is set, "vodProgress" does not hide the
     * preview.
     */
    private boolean bSeekPlayData = false;


    private void imageLoad(final long nTime) {
        String sImgUrl;
        // Rounds milliseconds to the nearest 10 s, expressed in seconds: 23456 gives 2.3456, which
        // rounds to 2, then 20, so sTime is "20".
        long time10s = Math.round(nTime / 10000f);
        time10s = Math.round(10f * time10s);
        String sTime = String.valueOf(time10s);
        String sImgBaseUrl = VodPlayerBase.stream.img;

        if ( VodPlayerBase.stream.drm == null ) {
            // With positions nTime is an index into img_times; an index past the end returns
            // before any broadcast or request, and otherwise the URL uses that entry's text as the
            // time.
            if( VodPlayerBase.stream.withPosition() )
                if( nTime >= VodPlayerBase.stream.img_times.length)
                    return;
                else {
                    sTime = String.valueOf(VodPlayerBase.stream.img_times[(int) nTime]);
                }
            // Without an image base URL the position is still broadcast, so listeners keep
            // tracking it, but nothing is fetched.
            if( VodPlayerBase.stream.img == null || VodPlayerBase.stream.img.isEmpty() ) {
                action( "previewSeek",  nTime );
                return;
            }
            sImgUrl = sImgBaseUrl + sTime + ".jpg";
        } else {
            Log.i(TAG, "position: " + sTime);
            // The DRM template takes the rounded seconds even when the stream uses positions,
            // because img_times is only read in the branch above.
            sImgUrl = VodPlayerBase.stream.drm.thumbUrl.replace("{TIME}", String.valueOf(sTime));
        }
        Log.i(TAG, sTime +"   SeekImage:" + sImgUrl);

        // The broadcast happens before the in-flight check, so every requested position is
        // reported, including ones that are never loaded.
        action( "previewSeek",  nTime );
        // Only one request is in flight. A newer time overwrites nextTime, so intermediate
        // positions are dropped; -1 means nothing is pending.
        if (isLoading) {
            nextTime = nTime;
            return;
        }
        isLoading = true;
        nextTime = -1;
        Log.i(TAG, "Preview url:" + sImgUrl);
        try {
            startTime = System.currentTimeMillis();
            client.setTimeout(1001);
            client.setResponseTimeout(1001);
            client.setConnectTimeout(1001);

            requestHandle = client.get(getContext(), sImgUrl, null, "image/jpeg", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int code, Header[] arg1, byte[] arg2) {
                    try {
                        // The view is only made visible here, on a successful load, and only while
                        // the seek bar reports focus 1.
                        if( nSeekFocus == 1) {
                            mMainView.setVisibility(View.VISIBLE);
                        }
                        Bitmap bmp = BitmapFactory.decodeByteArray(arg2, 0, arg2.length);
                        Log.i(TAG, "Preview image url: " + sImgUrl + " time:" + nTime);
                        mImage.setImageBitmap(bmp);

                    } catch (OutOfMemoryError er) { // обработка ошибки переполнения памяти

                        Log.i(TAG, "OutOfMemoryError");
                        // Retries the newest position after 50 ms; isLoading is cleared below
                        // before that, so the retry can start its own request.
                        new Handler().postDelayed(() -> imageLoad(nLastUpdate), 50);
                    }

                    // The flag must be cleared before loading the queued time, or that call would
                    // just queue itself again.
                    isLoading = false;
                    if (nextTime != -1) {
                        imageLoad(nextTime);
                    }
                    Log.i(TAG, "Preview url:" + sImgUrl + " OK");
                }

                @Override
                public void onFailure(int errorCode, Header[] arg1, byte[] arg2, Throwable arg3) {
                    Log.i(TAG, "Preview: error " + errorCode);
                    Log.i(TAG, "SeekImage:null url:" + sImgUrl );
                    isLoading = false;
                    // A queued newer position takes precedence over any error handling.
                    if (nextTime != -1) {
                        imageLoad(nextTime);
                    } else {
                        // 404 and 415 end without retrying; any other error loads the newest
                        // position, if it is not the one that failed.
                        if (errorCode == 404) {
                            Log.i(TAG, "Preview url:" + sImgUrl + " error: " + errorCode);
                        } else if (errorCode != 415 && nLastUpdate != nTime) {
                            imageLoad(nLastUpdate);
                        }
                        Log.i(TAG, "Preview url:" + sImgUrl + " error: " + errorCode);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_vod_preview, container, false);
        init();
        // These 1000 ms limits apply until the first imageLoad, which sets 1001 ms before each
        // request.
        client.setTimeout(1000);
        client.setConnectTimeout(1000);
        client.setResponseTimeout(1000);
        mImage = mMainView.findViewById(R.id.preview);
        return mMainView;
    }


    @Override
    protected void onEvent(String event, long param, Intent data) {
        super.onEvent(event, param, data);
        switch (event) {
            case "resize":
                Log.i(TAG, "Resize:" + param);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImage.getLayoutParams();
                // param is width/height times 1000 inside a 1280×720 frame. For 2000, the height
                // is 640, giving margins of 40 top and bottom. For 1333, the width is 960, giving
                // margins of 160 at the sides. Exactly 1778 gives no margins.
                if (param > 1778) {
                    int margin = (720 - Math.round(1280 * 1000.f / param)) / 2;
                    margin = GlobalVar.scaleVal(margin);
                    lp.setMargins(0, margin, 0, margin);
                } else if (param < 1778) {
                    int margin = (1280 - Math.round(720.f * param / 1000)) / 2;
                    margin = GlobalVar.scaleVal(margin);
                    Log.i(TAG, "margin:" + margin);
                    lp.setMargins(margin, 0, margin, 0);
                } else {
                    lp.setMargins(0, 0, 0, 0);
                }
                break;
            case "seek":
                // A seek has started and its play data has not arrived yet, which blocks the
                // progress-based hide below.
                isSeek = true;
                bSeekPlayData = true;
                break;
            case "seekData":
                bSeekPlayData = false;
                break;
            case "previewSeek":
                // Holds the last broadcast preview position, an index or rounded milliseconds, as
                // sent by imageLoad.
                previewSeekStart = param;
                break;
            case "vodProgress":
                if( mMainView.getVisibility() == View.VISIBLE ) {
                   // Hides 200 ms after playback passes the previewed position, with getPosition
                   // turning it into milliseconds, and only once "seekData" has cleared
                   // bSeekPlayData after a "seek".
                   if( !bSeekPlayData && isSeek && param > VodPlayerBase.stream.getPosition(previewSeekStart)) {
                       isSeek = false;
                       new Handler().postDelayed(this::hide, 200);
                   }
                }
                break;

            case "hidePreview":
            case "hideSeek":
                Log.i(TAG, "hidePreview");
                new Handler().postDelayed(this::hide, 1000);
                break;
            case "vodVideo":
                hide();
                break;
            case "seekFocus":
                nSeekFocus = param;
                break;
            case "seekChanged":
                if( VodPlayerBase.stream == null ) break;
                // For plain streams this skips only when param rounds to the same whole second as
                // nLastUpdate: 20300 skips after 20000 was loaded, but 23000 goes on and rounds
                // back to 20000.
                if (Math.round(param / 1000f) ==  nLastUpdate/1000 && !VodPlayerBase.stream.withPosition())
                    break;
                // Rounds to the nearest 10 s: 23456 gives 20000 and 25000 gives 30000.
                if( !VodPlayerBase.stream.withPosition() )
                    nLastUpdate = Math.round(param / 10000f) * 10000L;
                else
                    nLastUpdate = param;
                // Removing before posting keeps at most one pending run; a delay of 0 runs it on
                // the next pass of the main loop.
                mSeekHandler.removeCallbacks(mSeekRunnable);
                mSeekHandler.postDelayed(mSeekRunnable, 0);
                break;
        }

    }

    /**
     * Clearing the bitmap stops a stale frame from appearing when the view is shown again.
     */
    private void hide(){
        Log.i(TAG, "hide");
        mMainView.setVisibility(View.GONE);
        mImage.setImageDrawable(null);
    }
}
