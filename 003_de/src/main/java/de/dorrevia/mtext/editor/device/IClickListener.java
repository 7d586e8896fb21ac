/*
 * Callback that receives the widget that was clicked.
 */
package de.dorrevia.mtext.editor.device;

public interface IClickListener
{
    void clickPerformed(IWidget widget);
}
