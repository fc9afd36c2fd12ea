package ag.a24h.settings2.models;

import ag.common.data.DataObject;

/**
 * One row of a settings menu: id (also the page it opens), preference key, title, HTML
 * description and how the row behaves.
 */
public class SettingsTypeMenu extends DataObject {
    public enum MenuType { SELECT, CHECKBOX, MORE, CLICK, TITLE, ATTENTION }

    public final int id;
    public final String key;
    public final String name;
    public final String description;
    public final MenuType type;

    public SettingsTypeMenu(int id, String key, String name, String description, MenuType type) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    /**
     * A row that leads to another page.
     */
    public SettingsTypeMenu(int id, String key, String name, String description) {
        this(id, key, name, description, MenuType.MORE);
    }

    @Override
    public long getId() {
        return id;
    }
}
