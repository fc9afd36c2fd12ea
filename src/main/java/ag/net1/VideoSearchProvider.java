/*
 * Answers the system's search-suggestion queries by calling the backend search and turning each
 * result into suggestion rows. A static UriMatcher maps incoming URIs to integer codes, and query
 * handles only the suggestion code. It passes the first selection argument to Api.searchDirect,
 * parses the JSON reply with Gson, and convert builds a MatrixCursor from it. getType reports MIME
 * types for the matched codes, while insert, update and delete store nothing.
 */
package ag.net1;

import ag.a24h.api.Api;
import ag.a24h.api.models.SearchResult;
import ag.common.tools.WinTools;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.Gson;

public class VideoSearchProvider extends ContentProvider{
    private static final int VIDEO = 1;
    private static final int VIDEO_WITH_CATEGORY = 2;
    private static final int SEARCH_SUGGEST = 3;
    private static final int REFRESH_SHORTCUT = 4;
    private static final int PROGRAM_WITH_ID = 5;

    /**
     * Built once when the class loads and shared by every query and getType call.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "ag.neterra";

        matcher.addURI(authority, "video", VIDEO);
        Log.i("SEARCH uri", authority+">video");
        matcher.addURI(authority, "video/*", VIDEO_WITH_CATEGORY);
        Log.i("SEARCH uri", authority+">video/*");
        matcher.addURI(authority, "program/*", PROGRAM_WITH_ID);
        Log.i("SEARCH uri", authority+">program/*");

        // Suggestion URIs match both with and without a trailing query segment, and both map to
        // SEARCH_SUGGEST.
        matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        Log.i("SEARCH uri", authority+">"+SearchManager.SUGGEST_URI_PATH_QUERY);
        matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        Log.i("SEARCH uri", authority+">"+SearchManager.SUGGEST_URI_PATH_QUERY + "/*");
        return matcher;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("SEARCH", uri.toString()+" SEARCH_SUGGEST:"+SEARCH_SUGGEST);
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case SEARCH_SUGGEST: {
                String row = "";
                // The search text comes only from selectionArgs[0]; with no arguments, row stays
                // empty.
                if ( selectionArgs != null && selectionArgs.length > 0 )
                    row = selectionArgs[0];

                if ( selectionArgs != null )
                    Log.i("SEARCH", "row:"+row + " args"+selectionArgs.length);
                // The provider's context is handed to WinTools first. Api.searchDirect returns the
                // JSON text directly, so the query blocks until the search completes.
                WinTools.setContext(getContext());
                return convert(new Gson().fromJson(Api.searchDirect(row), SearchResult[].class));
            }
            default:
                // Any other URI, including the video and program patterns, is rejected with
                // UnsupportedOperationException.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }
    /**
     * Each result adds zero, one or two rows: one for its program and one for its video. For
     * example, a result holding program 7 and video 9 yields a row with _ID 7 and intent data
     * program/7, then a row with _ID 9 and video/9. The shortcut id repeats the _ID.
     */
    private static  Cursor convert(SearchResult[] searchs){
        // This column order must match the value order in each addRow array below.
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH,
                SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT
                        });
        for ( SearchResult search: searchs) {
            // Programs use their cover image and videos their poster image; both report 1080 by
            // 810 in the video size columns.
            if (search.program != null)
                cursor.addRow(new Object[]{
                        String.valueOf(search.program.getId()),
                        search.program.name,
                        search.program.getImage("cover"),
                        search.program.description,
                        "program/"+search.program.getId(),
                        String.valueOf(search.program.getId()),
                        1080,
                        810,
                });
            if (search.video != null)
                cursor.addRow(new Object[]{
                        String.valueOf(search.video.getId()),
                        search.video.name,
                        search.video.getImage("poster"),
                        search.video.description,
                        "video/"+search.video.getId(),
                        String.valueOf(search.video.getId()),
                        1080,
                        810,
                });
        }
        return cursor;
    } 

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);

        // Video, category and program URIs share the one directory type from VideoContract, and
        // unmatched URIs throw.
        switch (match) {
            case VIDEO:
            case VIDEO_WITH_CATEGORY:
            case PROGRAM_WITH_ID:
                return VideoContract.VideoEntry.CONTENT_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return Uri.parse("");
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // A null selection is refused with an exception; any other selection deletes nothing and
        // reports 0 rows.
        if (null == s) {
            throw new UnsupportedOperationException("Cannot delete without selection specified.");
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        // Changes nothing and reports 0 rows.
        return 0;
    }
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Defers to ContentProvider's default, which calls insert once per value and returns the
        // number of values.
        return super.bulkInsert(uri, values);
    }
}
