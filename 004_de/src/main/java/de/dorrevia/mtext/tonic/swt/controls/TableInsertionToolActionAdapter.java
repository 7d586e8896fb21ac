/*
 * A tool item that performs its action with a null parameter when pressed and then opens a
 * TableInsertionTool beside the item.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * ActionAdapter displaying a tool window for selecting the size
 * of a table that will then be inserted.
 */
public class TableInsertionToolActionAdapter extends ToolItemActionAdapter {
    /**
     * Created on the first press and reused afterwards.
     */
    TableInsertionTool mTool;

    public TableInsertionToolActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
        super(widgetFactory, action, resourceAccessor);
    }

    @Override
    protected void widgetSelected() {
        Action action = getAction();
        if (mTool == null) {
            mTool = new TableInsertionTool(action);
        }

        action.setProperty(Action.PARAMETER, null);
        action.perform();
        Rectangle bounds = getToolItem().getBounds();
        // The shift is the item's bottom-right corner relative to its toolbar, so the popup opens
        // just below and to the right of the item.
        mTool.show(getToolItem().getParent(), new Point(bounds.x + bounds.width, bounds.y + bounds.height));
    }
}
