/*
 * Callback told which widget received a shortcut and which shortcut was used.
 */
package de.dorrevia.mtext.editor.device;

public interface IShortcutListener
{
    void clickPerformed(IWidget widget, Shortcut shortcut);
}
