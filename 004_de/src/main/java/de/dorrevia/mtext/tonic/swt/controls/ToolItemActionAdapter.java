/*
 * Binds a toolbar action to an SWT ToolItem. The nested factory appends push or check items to a
 * ToolBar, and the adapter copies the action's name, enabled and selected state and its two small
 * icons onto that item, looking the item up from the widget each time. A static helper walks up to
 * the enclosing Shell, and FocusLostDisposer closes and disposes a given shell once the control it
 * listens on loses focus.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class ToolItemActionAdapter extends
        AbstractWidgetActionAdapter {
    
    public static class ToolItemWidgetFactory extends AbstractWidgetActionAdapter.AbstractToolbarWidgetFactory {
    
        ToolItemWidgetFactory(Toolbar toolbar, ToolBar swtToolbar, int controlStyle) {
            super(toolbar, swtToolbar, controlStyle);
        }
    
        /**
         * The index is ignored, so each item is appended at the end of the toolbar in the order
         * the factory is asked for widgets.
         */
        Widget createWidget(ToolBar swtToolbar, int controlStyle, int index) {
            return new ToolItem(swtToolbar, controlStyle);
        }
    }
    
    public ToolItemActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
        super(widgetFactory, action, resourceAccessor);
    }                               
    
    protected void initUI() {
        super.initUI();
        // Icons are applied only when a widget was created: the disabled small icon becomes the
        // ToolItem's disabled image and the small icon its normal image.
        if( getWidget() != null ) {
            Action action = getAction();
            applyIcon(action.getProperty(Action.SMALL_ICON), false);
            applyIcon(action.getProperty(Action.DISABLED_SMALL_ICON), true);
        }
    }

    /*NOT PRIVATE*/ ToolItem getToolItem() {
        return findWidgetClass(getWidget(), ToolItem.class);
    }
    
    <T extends Widget> Class<T> getWidgetClass()  {
        // The double cast through raw Class lets the fixed ToolItem class be returned as whatever
        // Class<T> the caller expects.
        return (Class<T>)(Class)ToolItem.class;
    }

    protected void applyName(String value) {
        ToolItem toolItem = getToolItem();
        // The lookup can yield null, and then the name is simply not shown anywhere.
        if( toolItem != null ) {
            toolItem.setText(value);
        }
    }
    
    protected void applyEnabled(boolean value) {
        ToolItem toolItem = getToolItem();
        if( toolItem != null ) {
            getToolItem().setEnabled(value);
        }
    }
    
    protected void applySelected(boolean value) {
        ToolItem toolItem = getToolItem();
        if( toolItem != null ) {
            getToolItem().setSelection(value);
        }
    }
    
    /*NOT PRIVATE*/ void applyIcon(String path, boolean disabled) {
        Image icon = getImageResource(path);
        if (disabled) {
            getToolItem().setDisabledImage(icon);
        } else {
            getToolItem().setImage(icon);
        }
    }
    
    static Shell findParentShell(Control relativeTo) {
        // Walks the parent chain starting at the given control and returns the first Shell found,
        // which is the control itself if it is one, or null when the chain ends without a Shell.
        while( relativeTo != null ) {
            if( relativeTo instanceof Shell ) {
                return (Shell)relativeTo;
            }
            relativeTo = relativeTo.getParent();
        }
        return null;
    }
    
    static class FocusLostDisposer extends FocusAdapter {
        Shell mShell;
    
        public FocusLostDisposer( Shell shell ) {
            mShell = shell;
        }
        
        public void focusLost(FocusEvent e) {
            // close and dispose the shell asynchronously when focus is lost
            Display.getCurrent().asyncExec( new Runnable() {
                public void run() {
                    Shell window = mShell;
                    // The field is cleared before closing, so any further queued run finds null
                    // and does nothing; the isDisposed check covers a shell already disposed
                    // elsewhere.
                    mShell = null;
                    if( window != null && !window.isDisposed() ) {
                        window.close();
                        window.dispose();
                    }
                }
            });

        }
    }
}
