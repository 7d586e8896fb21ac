/*
 * Builds an SWT widget for an Action, plus a create-invisible flag.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;

import org.eclipse.swt.widgets.Widget;

public interface WidgetFactory {

    Widget createWidget(Action action);

    boolean isCreateInvisible();
}
