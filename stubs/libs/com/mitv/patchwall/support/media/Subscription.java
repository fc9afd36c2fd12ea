// Stand-in for the PatchWall launcher's Subscription: one subscription row for the launcher's provider.
package com.mitv.patchwall.support.media;

import android.content.ContentValues;

public final class Subscription {
    final ContentValues values;

    private Subscription(ContentValues values) { this.values = values; }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder(String id, String appLink) {
            values.put(PatchWallUtils.ID, id);
            values.put("app_link", appLink);
        }
        public Builder setTitle(String title) { values.put("title", title); return this; }
        public Builder setHorizontalPoster(String url) { values.put("horizontal_poster", url); return this; }
        public Builder setDescription(String description) { values.put("description", description); return this; }
        public Builder setCP(int cp) { values.put("cp", cp); return this; }
        public Subscription build() { return new Subscription(new ContentValues(values)); }
    }
}
