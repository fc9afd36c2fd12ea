// Stand-in for androidx.tvprovider WatchNextProgram: a row of TvContract.WatchNextPrograms as ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;

public final class WatchNextProgram {
    private final ContentValues values;

    private WatchNextProgram(ContentValues values) { this.values = values; }

    public ContentValues toContentValues() { return new ContentValues(values); }

    public static final class Builder extends ProgramBuilder<Builder> {
        /** Sets the Watch Next type (e.g. WATCH_NEXT_TYPE_CONTINUE), not the program type. */
        @Override public Builder setType(int type) { return put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type); }
        public Builder setLastEngagementTimeUtcMillis(long time) { return put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, time); }
        public WatchNextProgram build() { return new WatchNextProgram(new ContentValues(values)); }
    }
}
