/*
 * Each static method here passes its arguments unchanged to the AbstractCuaMap method of the same
 * name, with the fixed value 1 added as the first argument. Callers can therefore register preview
 * actions, buttons, menus, popup menus, options and UI elements, and query, change or list labels,
 * without passing that value themselves.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.Option;

import java.io.PrintStream;

/**
 * Only the action parameters are narrowed to PreviewAction. Labels, params and options reach the
 * shared registry exactly as given.
 */
public class PreviewCuaMap extends CuaMap
{
    static void add(String label, PreviewAction action)
    {
        AbstractCuaMap.add(1, label, action);
    }

    static void add(String label, PreviewAction action, Object param)
    {
        AbstractCuaMap.add(1, label, action, param);
    }

    static void addButton(String label, PreviewAction action)
    {
        AbstractCuaMap.addButton(1, label, action);
    }

    static void addButton(String label, PreviewAction action, Object param)
    {
        AbstractCuaMap.addButton(1, label, action, param);
    }

    static void addMenu(String label, PreviewAction action)
    {
        AbstractCuaMap.addMenu(1, label, action);
    }

    static void addMenu(String label, PreviewAction action, Object param)
    {
        AbstractCuaMap.addMenu(1, label, action, param);
    }

    static void addPopupMenu(String label, PreviewAction action)
    {
        AbstractCuaMap.addPopupMenu(1, label, action);
    }

    static void addPopupMenu(String label, PreviewAction action, Object param)
    {
        AbstractCuaMap.addPopupMenu(1, label, action, param);
    }

    static void addOption(String label, String substorageName, Option option)
    {
        AbstractCuaMap.addOption(1, label, substorageName, option);
    }

    static void addUIElement(String label)
    {
        AbstractCuaMap.addUIElement(1, label);
    }

    /**
     * The boolean result is whatever AbstractCuaMap.showCuaLabel returns for the value 1, so its
     * meaning is defined there.
     */
    static boolean showCuaLabel(AbstractWindow window, String label, boolean show)
    {
        return AbstractCuaMap.showCuaLabel(1, window, label, show);
    }

    static boolean setCuaProperty(AbstractWindow window, String name, String property, Object newValue)
    {
        return AbstractCuaMap.setCuaProperty(1, window, name, property, newValue);
    }

    static void list(AbstractWindow window, PrintStream out)
    {
        AbstractCuaMap.list(1, window, out);
    }
}
