/*
 * Builds the editor's toolbar area. createToolbars makes one locked CoolBar and, for each Toolbar
 * the UI supplies, a flat SWT ToolBar inside its own CoolItem. Each action in a toolbar gets an
 * adapter chosen by its role, and the four widget factories of a toolbar all share that ToolBar,
 * so widgets appear in iteration order. After filling, each ToolBar is packed and its size becomes
 * the CoolItem's preferred size.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ToolbarManager {

    private CoolItem createToolbar(CoolBar coolBar, Toolbar toolbar, Class resourceAccessor) {
        
        ToolBar swtToolBar = new ToolBar(coolBar, SWT.FLAT);

        // create widget factories for all roles
        ToolItemActionAdapter.ToolItemWidgetFactory buttonFactory =
            new ToolItemActionAdapter.ToolItemWidgetFactory(toolbar, swtToolBar, SWT.PUSH);
        // Push-style items serve both the BUTTON and TABLE_INSERTION_TOOL roles through
        // buttonFactory, while TOGGLE actions get check-style items, which keep a selected state.
        ToolItemActionAdapter.ToolItemWidgetFactory toggleFactory =
            new ToolItemActionAdapter.ToolItemWidgetFactory(toolbar, swtToolBar, SWT.CHECK);
        ComboActionAdapter.ToolbarComboWidgetFactory comboFactory =
            new ComboActionAdapter.ToolbarComboWidgetFactory(toolbar, swtToolBar);
        ToolbarSeparatorActionAdapter.ToolbarSeparatorWidgetFactory separatorFactory =
            new ToolbarSeparatorActionAdapter.ToolbarSeparatorWidgetFactory(toolbar, swtToolBar);

        for( Iterator iterator = toolbar.iterator(); iterator.hasNext(); ) {
            Action<Enum> action = (Action) iterator.next();
            
            // null => separator
            if( action == null ) {
                // A null entry yields a plain SWT separator appended at the end; unlike the
                // SEPARATOR role it gets no adapter, so it is never resized or hidden.
                new ToolItem(swtToolBar, SWT.SEPARATOR);
                continue;
            }
            
            // The adapter type follows the action's role, and each adapter is given the factory
            // matching that role's widget style.
            switch( action.getRole() ) {
                case BUTTON:
                    // this is a plain button
                    ToolItemActionAdapter buttonAdapter =
                        new ToolItemActionAdapter(
                            buttonFactory,
                            action,
                            resourceAccessor);
                    break;
                case TOGGLE:
                    // this is a toggle button
                    SelectableToolItemActionAdapter toggleAdapter =
                        new SelectableToolItemActionAdapter(
                            toggleFactory,
                            action,
                            resourceAccessor);
                    break;
                case LIST:
                    ComboActionAdapter comboActionAdapter =
                        new ComboActionAdapter(
                            comboFactory,
                            action,
                            resourceAccessor);
                    break;
                case TABLE_INSERTION_TOOL:
                    TableInsertionToolActionAdapter toolActionAdapter =
                        new TableInsertionToolActionAdapter(
                            buttonFactory,
                            action,
                            resourceAccessor);
                    break;
                case SEPARATOR:
                    // The separator adapter also receives the whole toolbar so it can listen to
                    // every action's visibility.
                    ToolbarSeparatorActionAdapter separatorAdapter =
                        new ToolbarSeparatorActionAdapter(
                            toolbar,
                            separatorFactory,
                            action,
                            resourceAccessor);
                    break;
                default:
                    // the exception is created but not thrown, so unsupported roles are skipped
                    new IllegalArgumentException("Unexpected role " + action.getRole());
                    break;
            }                
        }
        
        // The ToolBar must be packed before its size is read. That size, passed through
        // computeSize, gives the CoolItem room for the whole toolbar: a toolbar packed to 300 by
        // 24 yields a preferred size of 300 by 24 plus the CoolItem's own trim.
        swtToolBar.pack();
        Point size = swtToolBar.getSize();
        CoolItem item = new CoolItem(coolBar, SWT.NONE);
        item.setControl(swtToolBar);
        Point preferred = item.computeSize(size.x, size.y);
        item.setPreferredSize(preferred);

        return item;
    }
    
    public Composite createToolbars(Composite parent, AbstractDocumentEditorUI ui) {
        CoolBar coolbar = new CoolBar(parent, SWT.NONE);
        // Locking stops the user from dragging the cool items to new positions.
        coolbar.setLocked(true);

        Toolbars toolbars = ui.getToolbars();
        for( Toolbar t : toolbars ) {
            // The concrete UI class, not AbstractDocumentEditorUI, is handed down as the resource
            // accessor for every adapter on this toolbar.
            createToolbar(coolbar, t, ui.getClass());
        }

        // Packing the CoolBar after all items exist sizes it to fit the preferred sizes set above.
        coolbar.pack();
        return coolbar;
    }

}
