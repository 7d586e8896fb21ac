/*
 * Registers document-list window entries (keyed actions, buttons, menu items, popup menu items,
 * options and UI elements) in the shared AbstractCuaMap registry, and lets callers query or list
 * them for a window. Every method is a static one-line forwarder that adds the same fixed first
 * argument, 2, before the caller's arguments. Callers in this package therefore never pass that
 * value themselves, and all entries made through this class share it.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.Option;

import java.io.PrintStream;

/**
 * CuaMap for the document list window.
 *
 * Use this when defining resource bundle events for the document list window.
 */
public class DocumentListCuaMap extends CuaMap {

    /**
     * Each overload pair differs only in whether actionData is forwarded; the shorter form calls
     * the AbstractCuaMap variant that takes no action data.
     */
    static void add(String key, DocumentListAction action) {
        AbstractCuaMap.add(2, key, action);
    }

    static void add(String key, DocumentListAction action, Object actionData) {
        AbstractCuaMap.add(2, key, action, actionData);
    }

    static void addButton(String key, DocumentListAction action) {
        AbstractCuaMap.addButton(2, key, action);
    }

    static void addButton(String key, DocumentListAction action, Object actionData) {
        AbstractCuaMap.addButton(2, key, action, actionData);
    }

    static void addMenu(String key, DocumentListAction action) {
        AbstractCuaMap.addMenu(2, key, action);
    }

    static void addMenu(String key, DocumentListAction action, Object actionData) {
        AbstractCuaMap.addMenu(2, key, action, actionData);
    }

    static void addPopupMenu(String key, DocumentListAction action) {
        AbstractCuaMap.addPopupMenu(2, key, action);
    }

    static void addPopupMenu(String key, DocumentListAction action, Object actionData) {
        AbstractCuaMap.addPopupMenu(2, key, action, actionData);
    }

    static void addOption(String key, String subStorage, Option option) {
        AbstractCuaMap.addOption(2, key, subStorage, option);
    }

    static void addUIElement(String key) {
        AbstractCuaMap.addUIElement(2, key);
    }

    /**
     * Returns whatever AbstractCuaMap reports for this window and key; the fixed first argument
     * scopes the lookup to entries added through this class.
     */
    static boolean showCuaLabel(AbstractWindow window, String cuaKey, boolean value) {
        return AbstractCuaMap.showCuaLabel(2, window, cuaKey, value);
    }

    static boolean setCuaProperty(AbstractWindow window, String cuaKey, String propertyName,
            Object propertyValue) {
        return AbstractCuaMap.setCuaProperty(2, window, cuaKey, propertyName,
                propertyValue);
    }

    static void list(AbstractWindow window, PrintStream out) {
        AbstractCuaMap.list(2, window, out);
    }

}
