package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.Option;

import java.io.PrintStream;

/**
 * An MText editor has an associated CuaMap, which defines labels to identify commands and CUI elements including
 * their associated events for menu, shortcuts, popup menu and text processing.
 * See especially the usage with {@link EditorAction} to define actions for specific commands.
 * For some items, especially menu entries, some properties can be set, such as to show (i.e. enable)
 * a menu item (see {@link #showCuaLabel(AbstractWindow, String, boolean)} and
 * {@link #setCuaProperty(AbstractWindow, String, String, Object)}).
 */
public class EditorCuaMap extends CuaMap {

    // methods delegate with the default version 0

    static void add(String label, EditorAction action) {
        // The overloads with a parameter pass that object through to AbstractCuaMap together with
        // the action.
        AbstractCuaMap.add(0, label, action);
    }

    static void add(String label, EditorAction action, Object parameter) {
        AbstractCuaMap.add(0, label, action, parameter);
    }

    static void addButton(String label, EditorAction action) {
        AbstractCuaMap.addButton(0, label, action);
    }

    static void addButton(String label, EditorAction action, Object parameter) {
        AbstractCuaMap.addButton(0, label, action, parameter);
    }

    static void addMenu(String label, EditorAction action) {
        AbstractCuaMap.addMenu(0, label, action);
    }

    static void addMenu(String label, EditorAction action, Object parameter) {
        AbstractCuaMap.addMenu(0, label, action, parameter);
    }

    static void addPopupMenu(String label, EditorAction action) {
        AbstractCuaMap.addPopupMenu(0, label, action);
    }

    static void addPopupMenu(String label, EditorAction action, Object parameter) {
        AbstractCuaMap.addPopupMenu(0, label, action, parameter);
    }

    static void addOption(String label, String substorageName, Option option) {
        // The option is registered under the given substorage name, still in version 0.
        AbstractCuaMap.addOption(0, label, substorageName, option);
    }

    static void addUIElement(String label) {
        // use default version
        AbstractCuaMap.addUIElement(0, label);
    }

    /**
     * Changes visibility of the menu item with the specified label.
     * @param editor the editor where to change the visibility
     * @param label the label used in the configuration
     * @param show the new visibility
     * @return false on unknown labels
     */
    static boolean showCuaLabel(AbstractWindow editor, String label, boolean show) {
        // Affects only the given editor, through the version-0 map shared by all methods here.
        return AbstractCuaMap.showCuaLabel(0, editor, label, show);
    }

    /**
     * Changes the specified property of the CUA label.
     * @param editor the editor where to changes the property
     * @param label the label used in the configuration
     * @param property the name of the property
     * @param value the new value of the property
     * @return false on unknown labels
     */
    static boolean setCuaProperty(AbstractWindow editor, String label, String property, Object value) {
        // The property name and value are forwarded unchanged. Unknown labels make this return
        // false.
        return AbstractCuaMap.setCuaProperty(0, editor, label, property, value);
    }

    /**
     * Lists all current events registered for the labels.
     * @param window the window whose events are listed
     * @param out the output stream
     */
    static void list(AbstractWindow window, PrintStream out) {
        // Writes to out for the version-0 map of this window.
        AbstractCuaMap.list(0, window, out);
    }
}
