package ag.common.models;

/**
 * A plain list item (on-screen keyboard keys, digit pads): an id and a label.
 */
public class Simple extends JObject {
    public long id;
    public String name;

    public Simple() {
    }

    @Override
    public long getId() {
        return id;
    }
}
