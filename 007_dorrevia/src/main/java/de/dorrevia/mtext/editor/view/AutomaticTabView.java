/*
 * Tab view for a left-aligned tab stop at position x, passing the colors and both letters on to
 * TabView unchanged.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.TabStop;

public class AutomaticTabView extends TabView
{
    public AutomaticTabView(int x, Color[] colors, Letter letter,
        Letter renderedLetter)
    {
        super(new TabStop(x, TabStop.LEFT), colors, letter, renderedLetter);
    }
}
