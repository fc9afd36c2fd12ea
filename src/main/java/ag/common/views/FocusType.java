package ag.common.views;

/**
 * Kind of event an ApiViewAdapter passes to its listener: an item gained focus or was clicked.
 */
public enum FocusType {
    focus,
    click
}
