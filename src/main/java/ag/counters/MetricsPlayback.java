/*
 * Keeps the one playback being watched, live channel or video, in the static field current and
 * raises milestone reports for it. Metrics.playback replaces current for start codes below 3. The
 * player then feeds positions into update, which reports each of six thresholds once through
 * Metrics.playback, using the timer's type (2 to 7) as the start code.
 */
package ag.counters;

public class MetricsPlayback {
    /**
     * type is the start code reported when the position passes time; use keeps a timer from firing
     * twice for the same MetricsPlayback.
     */
    class PlaybackTimer{
        long time;
        int type;
        boolean use;
        PlaybackTimer( long time, int type){
            this.time = time;
            this.type = type;
            this.use = false;
        }
    }
    private PlaybackTimer[] playbacks = new PlaybackTimer[]{
            new PlaybackTimer(120, 2),
            new PlaybackTimer(300, 3),
            new PlaybackTimer(600, 4),
            new PlaybackTimer(1200, 5),
            new PlaybackTimer(1800, 6),
            new PlaybackTimer(2400, 7)
};
    private long channel = 0;
    private long position = 0;
    private long program = 0;

    private long video = 0;
    private long episode = 0;

    private int playbackStart = 0;
    private String streamStat;

    public MetricsPlayback(long channel, long position, long program, int playbackStart, String service){
        this.channel = channel;
        this.position = position;
        this.program = program;
        this.streamStat = service;
        this.playbackStart=playbackStart;
    }

    /**
     * Video form: channel and program keep 0, and the position is the time given.
     */
    public MetricsPlayback(long videoResId, long time, long videoId, int playbackStart, String service, int video){
        this.video = videoResId;
        this.position = time;
        this.episode = videoId;
        this.streamStat = service;
        this.playbackStart=playbackStart;
    }

    private static MetricsPlayback current;

    public static void update(String service, long position){
        // Positions from another stream service are ignored, as are calls made before any playback
        // has been set.
        if (current == null || !current.streamStat.equals(service))
            return;
        for (PlaybackTimer  child: current.playbacks){
            // The position must be strictly greater, and timers fire in array order: a position of
            // 350 fires types 2 and 3, a later 610 fires 4, while exactly 120 fires nothing.
            if (!child.use && child.time < position) {
                child.use = true;
                Metrics.playback(current, child.type);
            }
        }
    }

    public long getChannel() {
        return channel;
    }

    public long getPosition() {
        return position;
    }

    public long getProgram() {
        return program;
    }

    public long  getVideo() {
        return video;
    }

    public long getEpisode() {
        return episode;
    }

    public int getPlaybackStart(){ return playbackStart;}

    public static void addPlayback(long channel, long time, long program, int playbackStart, String service) {
        setCurrent(new MetricsPlayback(channel, time, program, playbackStart, service));
    }

    public static void addPlaybackVideo(long videoResId, long time, long videoId, int playbackStart, String service) {
        setCurrent(new MetricsPlayback(videoResId, time, videoId, playbackStart, service, 1));
    }

    public static void setCurrent(MetricsPlayback playback) {
        current = playback;
    }
}
