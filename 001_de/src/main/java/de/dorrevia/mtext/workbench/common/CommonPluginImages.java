/*
 * Holds plugin-relative paths of the GIF icons used by the workbench UI as string constants; the
 * class has no behavior of its own.
 */
package de.dorrevia.mtext.workbench.common;

public class CommonPluginImages {
    public static final String IMG_FOLDER_OPEN = "icons/folder_open.gif";

    public static final String IMG_ACTION_ADD = "icons/add.gif";
    public static final String IMG_ACTION_DELETE = "icons/delete.gif";
    public static final String IMG_ACTION_EDIT = "icons/edit.gif";
    public static final String IMG_ACTION_UP = "icons/up.gif";
    public static final String IMG_ACTION_DOWN = "icons/down.gif";
    public static final String IMG_ACTION_RENAME = "icons/rename.gif";

    /**
     * These object status icons point at the same files as the add, edit and delete actions, so
     * changing one path leaves its paired constant on the old file.
     */
    public static final String IMG_OBJ_ADDED = "icons/add.gif";
    public static final String IMG_OBJ_EDIT = "icons/edit.gif";
    public static final String IMG_OBJ_REMOVED = "icons/delete.gif";

    public static final String IMG_ARROW_FIRST = "icons/arrow_first.gif";
    public static final String IMG_ARROW_LAST = "icons/arrow_last.gif";
    public static final String IMG_ARROW_LEFT = "icons/arrow_left.gif";
    public static final String IMG_ARROW_RIGHT = "icons/arrow_right.gif";

    /**
     * These two small icons use separate 12x12 files, not the regular images.
     */
    public static final String IMG_CLEAR_ICON = "icons/delete_12x12.gif";
    public static final String IMG_BROWSE_ICON = "icons/browsebutton_12x12.gif";

    public static final String IMG_ACTION_SHOW_TREE_SEARCH = "icons/search.gif";

}
