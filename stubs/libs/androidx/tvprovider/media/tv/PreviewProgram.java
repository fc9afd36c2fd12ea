// Stand-in for androidx.tvprovider PreviewProgram: a row of TvContract.PreviewPrograms as ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public final class PreviewProgram {
    private final ContentValues values;

    private PreviewProgram(ContentValues values) { this.values = values; }

    public ContentValues toContentValues() { return new ContentValues(values); }

    public static final class Builder extends ProgramBuilder<Builder> {
        public Builder setChannelId(long channelId) { return put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId); }
        public Builder setWeight(int weight) { return put(PreviewPrograms.COLUMN_WEIGHT, weight); }
        public Builder setEpisodeNumber(int number) { return put(PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(number)); }
        public Builder setLogoUri(Uri uri) { return put(PreviewPrograms.COLUMN_LOGO_URI, uri); }
        public PreviewProgram build() { return new PreviewProgram(new ContentValues(values)); }
    }
}
