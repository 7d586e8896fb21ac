/*
 * Binds an action to an SWT drop-down tool item. A click on the arrow asks the supplied
 * DropDownTool to open its popup at the item's place, while a click on the button body first
 * stores a parameter on the action and then runs the inherited selection handling.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Fields for a popup dialog are treated as dropdown buttons. The popup dialog can be controlled through the DropDownTool.
 */
public class DropdownButtonActionAdapter extends ToolItemActionAdapter {
    /**
     * show receives the tool bar that holds the item and the item's bounds, so an implementation
     * can place its popup next to the button.
     */
    public static interface DropDownTool {
        void show(Control parent, Rectangle bounds);
    }

    private final DropDownTool mTool;

    public static class DropdownButtonWidgetFactory extends AbstractWidgetFactory {
        DropdownButtonWidgetFactory(Composite container) {
            super(container);
        }

        Widget createWidget(Action action, Composite parent) {
            // Each item gets its own new ToolBar, because an SWT ToolItem can only live inside a
            // ToolBar; DROP_DOWN adds the separate arrow part.
            return new ToolItem(new ToolBar(parent, SWT.NONE), SWT.DROP_DOWN);
        }
    }

    public DropdownButtonActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor, DropDownTool tool) {
        super(widgetFactory, action, resourceAccessor);

        mTool = tool;
    }

    public void handleEvent(Event event) {
        switch (event.type) {
        case SWT.Selection:
        case SWT.DefaultSelection:
            // SWT sets detail to ARROW only for clicks on the arrow part; any other detail counts
            // as a click on the button itself.
            if (event.detail == SWT.ARROW) {
                // dropdown arrow was selected
                this.arrowSelected();
            }
            else {
                this.buttonSelected();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called if the dropdown arrow was selected for this button.
     */
    private void arrowSelected() {
        ToolItem button = this.getToolItem();
        mTool.show(button.getParent(), button.getBounds());
    }

    private void buttonSelected() {
        Action action = this.getAction();
        // Only Boolean.TRUE counts as selected, so a null or missing property reads as not
        // selected.
        boolean isSelected = Boolean.TRUE.equals(action.getProperty(AbstractAction.SELECTED));
        // retrieve the default property value and assign it to the parameter
        Object propertyValue = null;
        List<Object> values = action.getProperty(Action.VALUES);
        // Not selected with values present means the first value becomes the parameter; already
        // selected, or no values, leaves the parameter null.
        if (!isSelected && values != null && !values.isEmpty()) {
            propertyValue = ((UIPropertyValue) values.get(0)).getPropertyValue();
        }
        // The parameter must be set before super.widgetSelected so the inherited handling sees it.
        action.setProperty(Action.PARAMETER, propertyValue);
        super.widgetSelected();
    }
}
