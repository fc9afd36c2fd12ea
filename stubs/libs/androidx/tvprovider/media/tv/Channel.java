// Stand-in for androidx.tvprovider Channel: a TV provider channel row kept as ContentValues.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

public final class Channel {
    private static final String[] COLUMNS = {TvContract.Channels._ID, TvContract.Channels.COLUMN_TYPE,
            TvContract.Channels.COLUMN_DISPLAY_NAME, TvContract.Channels.COLUMN_APP_LINK_INTENT_URI};
    private final ContentValues values;

    private Channel(ContentValues values) { this.values = values; }

    /** Reads the row the cursor stands on; only the columns this app writes are kept. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues v = new ContentValues();
        for (String column : COLUMNS) {
            int i = cursor.getColumnIndex(column);
            // Each kept column is stored as a String here, the row id included, and getId parses
            // it back with getAsLong; the androidx Channel reads the id with getLong instead.
            if (i >= 0 && !cursor.isNull(i)) v.put(column, cursor.getString(i));
        }
        return new Channel(v);
    }

    public long getId() {
        Long id = values.getAsLong(TvContract.Channels._ID);
        return id == null ? -1 : id;
    }

    /** Values for insert/update; the row id is left to the provider. */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues(values);
        v.remove(TvContract.Channels._ID);
        return v;
    }

    public static final class Builder {
        private final ContentValues values;

        public Builder() { values = new ContentValues(); }
        public Builder(Channel other) { values = new ContentValues(other.values); }

        public Builder setType(String type) { values.put(TvContract.Channels.COLUMN_TYPE, type); return this; }
        public Builder setDisplayName(String name) { values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name); return this; }
        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }
        public Builder setAppLinkIntent(Intent intent) { return setAppLinkIntentUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))); }
        public Channel build() { return new Channel(new ContentValues(values)); }
    }
}
