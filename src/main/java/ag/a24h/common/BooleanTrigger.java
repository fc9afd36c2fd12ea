package ag.a24h.common;

/**
 * A boolean flag held by reference (e.g. "focus is in the channel list").
 */
public class BooleanTrigger {
    private boolean value;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
