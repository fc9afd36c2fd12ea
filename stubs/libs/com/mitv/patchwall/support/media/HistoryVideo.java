// Stand-in for the PatchWall launcher's HistoryVideo: one "continue watching" row for the launcher's provider.
package com.mitv.patchwall.support.media;

import android.content.ContentValues;

public final class HistoryVideo {
    final ContentValues values;

    private HistoryVideo(ContentValues values) { this.values = values; }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder(String id, String appLink, String age) {
            values.put(PatchWallUtils.ID, id);
            values.put("app_link", appLink);
            values.put("age", age);
        }
        public Builder setTitle(String title) { values.put("title", title); return this; }
        public Builder setVerticalPoster(String url) { values.put("vertical_poster", url); return this; }
        public Builder setHorizontalPoster(String url) { values.put("horizontal_poster", url); return this; }
        public Builder setEpisodeId(String id) { values.put("episode_id", id); return this; }
        public Builder setCP(int cp) { values.put("cp", cp); return this; }
        public Builder setPosition(long position) { values.put("position", position); return this; }
        public Builder setDuration(long duration) { values.put("duration", duration); return this; }
        public HistoryVideo build() { return new HistoryVideo(new ContentValues(values)); }
        @Override public String toString() { return values.toString(); }
    }
}
