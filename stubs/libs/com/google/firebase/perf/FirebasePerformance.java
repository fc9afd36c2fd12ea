// Stand-in for firebase-perf FirebasePerformance: holds the collection switch and the global attributes; nothing is sent anywhere.
package com.google.firebase.perf;

import java.util.HashMap;
import java.util.Map;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    private final Map<String, String> attributes = new HashMap<>();
    private volatile boolean collectionEnabled = true;

    public static FirebasePerformance getInstance() { return INSTANCE; }

    /** A copy of the global attributes (none are set by this app). */
    public Map<String, String> getAttributes() { return new HashMap<>(attributes); }

    public void setPerformanceCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
}
