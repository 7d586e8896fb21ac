/*
 * Forwards SWT focus gained and lost events to a FocusEventHandler, calling the matching method
 * without passing on any event data.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.editor.controller.FocusEventHandler;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;

public class FocusAdapter implements FocusListener
{

    private final FocusEventHandler mFocusHandler;

    public FocusAdapter(FocusEventHandler focusHandler)
    {
        mFocusHandler = focusHandler;
    }

    @Override
    public void focusGained(FocusEvent e)
    {
        mFocusHandler.focusGained();
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        mFocusHandler.focusLost();
    }
}
