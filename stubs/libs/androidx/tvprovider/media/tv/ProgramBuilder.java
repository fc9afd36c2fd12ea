// Stand-in for androidx.tvprovider's program builders: the columns preview and Watch Next programs share.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

@SuppressWarnings("unchecked")
abstract class ProgramBuilder<B extends ProgramBuilder<B>> {
    final ContentValues values = new ContentValues();

    B put(String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Long) values.put(column, (Long) value);
        else if (value instanceof Integer) values.put(column, (Integer) value);
        else values.put(column, value.toString());
        return (B) this;
    }

    public B setId(long id) { return put(PreviewPrograms._ID, id); }
    public B setType(int type) { return put(PreviewPrograms.COLUMN_TYPE, type); }
    public B setTitle(String title) { return put(PreviewPrograms.COLUMN_TITLE, title); }
    public B setDescription(String description) { return put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description); }
    public B setPosterArtUri(Uri uri) { return put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri); }
    public B setPosterArtAspectRatio(int ratio) { return put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio); }
    public B setContentId(String id) { return put(PreviewPrograms.COLUMN_CONTENT_ID, id); }
    public B setInternalProviderId(String id) { return put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); }
    public B setIntent(Intent intent) { return put(PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME)); }
}
