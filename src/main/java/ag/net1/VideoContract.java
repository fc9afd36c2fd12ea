/*
 * Holds path names and a directory MIME type that VideoSearchProvider.getType returns for video
 * and program URIs.
 */
package ag.net1;

import android.provider.BaseColumns;

final class VideoContract {
    static final String PATH_VIDEO = "video";
    static final String PATH_PROGRAM = "program";

    private static final String CONTENT_AUTHORITY = "ag.net1";

    static final class VideoEntry implements BaseColumns {

        /**
         * Evaluates to vnd.android.cursor.dir/ag.net1.video.
         */
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/"+CONTENT_AUTHORITY + "." + PATH_VIDEO;
    }
}
