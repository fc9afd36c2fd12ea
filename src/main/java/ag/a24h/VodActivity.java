package ag.a24h;

import ag.a24h.filters.BrowserFilterActivity;

import android.os.Bundle;

/**
 * Video catalogue of a video filter, opened with its id in the extra "filter". It is not the
 * player (v4.vod.VodActivity).
 */
public class VodActivity extends BrowserFilterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("filter_id", getIntent().getLongExtra("filter", 0)).putExtra("filter_type", "video");
        super.onCreate(savedInstanceState);
    }
}
