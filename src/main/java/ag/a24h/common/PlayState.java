package ag.a24h.common;

/**
 * Player state sent with the "playState" event as a number (getText) and read back with
 * fromString.
 */
public enum PlayState {
    PLAYING(1),
    PAUSED(2),
    BUFFERING(3);

    private final long value;

    PlayState(long value) {
        this.value = value;
    }

    public long getText() {
        return value;
    }

    /**
     * null for an unknown value.
     */
    public static PlayState fromString(long value) {
        for (PlayState state : values())
            if (state.value == value) return state;
        return null;
    }
}
