/*
 * Shows a full-screen dialog that runs a download speed test against the configured network URL,
 * displays live percent and rate, and then recommends a stream quality. test replaces any running
 * DownloadSerialTest with a new one whose callbacks switch to the UI thread through the owning
 * activity. On completion, the median rate goes to showResult, which maps Mbit/s to a stream type
 * id. The user can cycle that choice with nameSpeed, and Ok saves the chosen id. A test starts by
 * itself 300 ms after creation, and the test buttons and stop buttons take turns being visible.
 */
package ag.a24h.speedTest;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.H24tvButton;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class SpeedTestDialog extends EventDialog {
    private static final String TAG = "SpeedTestDialog";

    private TextView speedText;
    private TextView progressText;
    private DownloadSerialTest downloadTest;
    private H24tvButton nameSpeed;
    /**
     * Null until showResult first runs, which is why the nameSpeed click returns early while it is
     * still null.
     */
    private Channel.Stream.StreamType streamType;

    public SpeedTestDialog(EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_test_dialog);

        Metrics.page("speed_test",0);

        progressText = findViewById(R.id.progress);
        speedText = findViewById(R.id.speed);
        nameSpeed = findViewById(R.id.nameSpeed);
        Window window = getWindow();
        if (window != null){
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.EpgDialogTheme;
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        // Fades the background view in to 0.8 alpha half a second after the dialog is created.
        new Handler().postDelayed(() -> {
            findViewById(R.id.out).animate().alpha(0.8f).setDuration(100).start();
        }, 500);

        // Any cancel of the dialog, including the one made by onError, also stops the running test
        // and records a cancel metric.
        setOnCancelListener(dialogInterface -> {
            if (downloadTest != null){
                downloadTest.cancel(false);
            }
            Metrics.event("cancel",0);
        });

        findViewById(R.id.btnCancel).setOnClickListener(view -> cancel());
        findViewById(R.id.btnRetest).setOnClickListener(view -> test());
        findViewById(R.id.btnOk).setOnClickListener(view -> {
            Channel.Stream.setStreamType(streamType.getId());
            dismiss();
        } );
        // cycles through the three stream qualities
        nameSpeed.setOnClickListener(view -> {
            if (streamType == null) return;
            // Cycles ids 1→2, 2→3 and 3→1 using id % 3 + 1.
            streamType = Channel.Stream.StreamType.get((int) (streamType.getId() % 3 + 1));
            nameSpeed.setText(streamType.humanName);
        });

        findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadTest != null)
                    downloadTest.cancel(true);
            }
        });



        // Starts the first test 300 ms after creation.
        new Handler().postDelayed(this::test, 300);

    }

    public void test() {
        Log.i(TAG, "StartTest");
        findViewById(R.id.button).setVisibility(View.GONE);

        // Stops the previous test before replacing it, so its callbacks no longer match the test
        // stored in downloadTest.
        if (downloadTest != null)
            downloadTest.cancel(true);

        toggleButtons(true);

        downloadTest = new DownloadSerialTest(new DownloadTest.DownloadTestEvents() {
            @Override
            public void onStar() {
                if (activity != null){
                    activity.getActivity().runOnUiThread(() -> {
                        progressText.setText("Старт");
                        speedText.setText("");
                    });
                }
            }

            @Override
            public void onProgress(DownloadProgress progress) {
                if (activity != null) {
                    // Percent is 100 × bytes / total, so 2,000,000 of 8,000,000 bytes gives 25.
                    String o = WinTools.getContext().getResources().getString(R.string.speed_test_percent, 100f * progress.getProgress() / progress.getTotal());
                    activity.getActivity().runOnUiThread(() -> {
                        speedText.setText(o);

                        if (progress.getCurrentTime() > 0) {
                            // Rate is bytes × 8 / 1,000,000 / time × 1000. For example, 1,250,000
                            // bytes with a time value of 1000 gives 10, which is shown as Mbit/s;
                            // results below 1 are multiplied by 1000 and shown as Kbit/s, so 0.5
                            // shows as 500.
                            float result = progress.getProgress() * 8f / 1000 / 1000 / progress.getCurrentTime() * 1000;
                            String speed;
                            if (result < 1) {
                                speed = WinTools.getContext().getResources().getString(R.string.speed_test_Kbits, result * 1000);
                            } else {
                                speed = WinTools.getContext().getResources().getString(R.string.speed_test_Mbits, result);
                            }
                            progressText.setText(speed);
                        }

                    });
                }
            }

            @Override
            public void onComplete(DownloadProgress progress) {
                toggleButtons(false);
                if (activity != null){
                    // The median from the serial test drives the display and the recommendation;
                    // the single-run rate in old is only logged.
                    float result = downloadTest.getMedianResults();
                    float old = progress.getProgress() * 8f / 1000 / 1000 / progress.getTotalTime() * 1000;
                    Log.i(TAG, "result: " + result + " old: " + old);
                    activity.getActivity().runOnUiThread(() -> {
                        if (activity.getActivity() == null) return;
                        // The value is scaled before the cast, so 2.7 Mbit/s is recorded as
                        // 2700.
                        Metrics.event("result", (int) (result * 1000));
                        String o;
                        if (result < 1) {
                            o = WinTools.getContext().getResources().getString(R.string.speed_test_Kbits, result * 1000);
                        } else {
                            o = WinTools.getContext().getResources().getString(R.string.speed_test_Mbits, result);
                        }
                        progressText.setText(o);
                        showResult(result);
                    });
                }
            }

            @Override
            public void onCancel(DownloadProgress progress) {
                toggleButtons(false);
                if (activity != null){
                    // A cancelled run reports this run's own rate rather than a median.
                    float result = progress.getProgress() * 8f / 1000 / 1000 / progress.getTotalTime() * 1000;
                    Log.i(TAG, "result: " + result);
                    activity.getActivity().runOnUiThread(() -> {
                        if (activity == null) return;
                        Metrics.event("result", (int) (result * 1000));
                        String o;
                        if (result < 1) {
                            o = WinTools.getContext().getResources().getString(R.string.speed_test_Kbits, result * 1000);
                        } else {
                            o = WinTools.getContext().getResources().getString(R.string.speed_test_Mbits, result);
                        }
                        progressText.setText(o);
                        showResult(result);
                    });
                }
            }

            @Override
            public void onError(Message message) {
                toggleButtons(false);
                // Shows the error through GlobalVar with 4, then cancels the dialog, which fires
                // the cancel listener.
                if (activity != null)
                    activity.getActivity().runOnUiThread(() -> GlobalVar.GlobalVars().error(message, 4));
                cancel();
            }
        });

        Log.i(TAG, "test:" + Users.network.speedTestUrl);
        // The test starts only when a speed-test URL is set.
        if (Users.network.speedTestUrl != null)
         downloadTest.execute(Users.network.speedTestUrl);
    }

    /**
     * true shows the stop buttons, hides the result buttons and focuses Stop after 10 ms; false
     * does the reverse. The null checks skip all of this when those views are not found.
     */
    private void toggleButtons(boolean progress) {
        if (activity != null)
            activity.getActivity().runOnUiThread(()-> {
                if (findViewById(R.id.stopButtons) == null) return;
                if (findViewById(R.id.button) == null) return;
                if (progress) {
                    findViewById(R.id.stopButtons).setVisibility(View.VISIBLE);
                    findViewById(R.id.button).setVisibility(View.GONE);

                    new Handler().postDelayed(() -> findViewById(R.id.stopButton).requestFocus(), 10);

                }
                else {
                    findViewById(R.id.stopButtons).setVisibility(View.GONE);
                    findViewById(R.id.button).setVisibility(View.VISIBLE);

                }
            });
    }

    private void showResult(float result) {
        // Begins from the current type and upgrades it by rate: 15 or more selects id 3, above 2
        // selects id 2, and anything else keeps the current type. For example, 10 gives 2, and
        // exactly 2 keeps the current type.
        streamType = Channel.Stream.StreamType.current();
        if (result >= 15) streamType = Channel.Stream.StreamType.get(3);
        else if (result > 2) streamType = Channel.Stream.StreamType.get(2);

        if (activity != null) {
            String o = WinTools.getContext().getResources().getString(R.string.speed_test_result, streamType.humanName);
            // The generic or "recommended" text set here is replaced below whenever the id is 1, 2
            // or 3.
            if (streamType.getId() != Channel.Stream.StreamType.current().getId()) {
                o = WinTools.getContext().getResources().getString(R.string.speed_test_recommended, streamType.humanName);
            }
            speedText.setText(o);

            if (streamType.getId() == 1)
                speedText.setText(WinTools.getContext().getResources().getString(R.string.speed_test_recommended1));
            if (streamType.getId() == 2)
                speedText.setText(WinTools.getContext().getResources().getString(R.string.speed_test_recommended2));
            if (streamType.getId() == 3) {
                speedText.setText(WinTools.getContext().getResources().getString(R.string.speed_test_recommended3_1));
                // For id 3, a rate of 40 or more picks a different text.
                if (result >= 40)
                    speedText.setText(WinTools.getContext().getResources().getString(R.string.speed_test_recommended3));
            }
        }
        nameSpeed.setText(streamType.humanName);
        findViewById(R.id.button).setVisibility(View.VISIBLE);
        // Focuses Ok after 200 ms so that a single press confirms the recommendation.
        new Handler().postDelayed(() -> findViewById(R.id.btnOk).requestFocus(), 200);
    }

    @Override
    public void dismiss() {
        // Starts a 50 ms fade-out of the background, then dismisses right away without waiting for
        // the fade to end.
        if (activity != null)
            activity.getActivity().runOnUiThread(() -> {
                findViewById(R.id.out).animate().alpha(0f).setDuration(50).start();
            });

        super.dismiss();
    }

    /**
     * Draws a filled bar from the left edge that is progress pixels wide and a scaled 10 units
     * tall; paintActive is set up in init but is not used in onDraw.
     */
    public class ProgressLineView extends View {
        Paint paint;
        Paint paintActive;
        long progress;

        public ProgressLineView(Context context) {
            super(context);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProgressLineView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            paint = new Paint();

            paint.setColor(Color.parseColor("#cc3f70aa"));
            paint.setStyle(Paint.Style.FILL);
            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#FFFFFF"));
        }

        void set(long progress) {
            this.progress = progress;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(0, 0, progress, GlobalVar.scaleVal(10), paint);

        }
    }
}
