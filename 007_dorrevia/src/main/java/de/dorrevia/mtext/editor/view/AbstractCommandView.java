/*
 * Wraps a model Command in an invisible view that can still be rendered, and reports that command
 * as the element this view stands for.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.Command;
import de.dorrevia.mtext.editor.model.Element;

abstract class AbstractCommandView extends InvisibleView implements Renderable
{
    final Command mCommand;

    AbstractCommandView(Command command, InfoTextView viewDelegate)
    {
        super(command, viewDelegate);
        mCommand = command;
    }

    @Override
    public Element getElement()
    {
        return mCommand;
    }
}
