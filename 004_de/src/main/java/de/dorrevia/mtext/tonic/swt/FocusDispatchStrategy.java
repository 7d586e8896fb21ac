/*
 * Abstraction for requesting focus and registering SWT controls.
 */
package de.dorrevia.mtext.tonic.swt;

import org.eclipse.swt.widgets.Control;

public interface FocusDispatchStrategy
{
    boolean setFocus();
    
    void addControl(Control control);

}
