/*
 * Lets a separator action act as a spacer in an SWT toolbar. When its parameter is Align.RIGHT,
 * the separator is widened to fill whatever width the other items leave free, which pushes the
 * items after it against the right edge. The width is recomputed when the ToolBar is resized and
 * when any action in the toolbar changes its VISIBLE property, since either changes the free
 * space. The nested factory inserts the separator ToolItem at the index it is given.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.PropertyChangeListener;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class ToolbarSeparatorActionAdapter extends
                                              AbstractWidgetActionAdapter {
    
    public static class ToolbarSeparatorWidgetFactory extends AbstractWidgetActionAdapter.AbstractToolbarWidgetFactory {
    
        ToolbarSeparatorWidgetFactory(Toolbar toolbar, ToolBar swtToolbar) {
            super(toolbar, swtToolbar, SWT.SEPARATOR|SWT.HORIZONTAL);
        }
    
        Widget createWidget(ToolBar swtToolbar, int controlStyle, int index) {
            // Unlike the push and check factory, this one honours the index, so the separator can
            // be inserted at a given position among existing items.
            return new ToolItem(swtToolbar, controlStyle, index);
        }
    }
    
    public ToolbarSeparatorActionAdapter(Toolbar toolbar, WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
        super(widgetFactory, action, resourceAccessor);
        
        PropertyChangeListener propListener = createPropListener();
        // register property change listener for any action in toolbar
        for( Action a : toolbar ) {
            a.addPropertyChangeListener(propListener);
        }
    }
    
    private PropertyChangeListener createPropListener() {
        return new PropertyChangeListener() {
            public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue,
                    T newValue) {
                if( UIElement.VISIBLE.equals(property)) {
                    computeSeparatorSize();
                }
            }
        };
    }
    
    protected void initUI() {
        super.initUI();
        if( getWidget() != null ) {
            Action action = getAction();
            Object alignment = action.getProperty(Action.PARAMETER);
            // Only right-aligned separators track resizing; other alignments keep the default
            // separator width.
            if( Align.RIGHT.equals(alignment) ) {
                ToolBar toolbar = getToolItem().getParent();
                toolbar.addControlListener(createResizeListener());
                // An initial computation sizes the separator before any resize event has fired.
                computeSeparatorSize();
            }
        }
    }
    
    protected void computeSeparatorSize() {
        ToolItem toolItem = getToolItem();
        if( toolItem != null ) {
            ToolBar tb = toolItem.getParent();
            int contentWidth = 0;
            boolean last = true;
            // Sums the widths of all other items, both before and after the separator. The flag
            // last ends true only when the separator is the final item, because any item after it
            // resets the flag to false.
            for( int i = 0; i < tb.getItemCount(); i++ ) {
                ToolItem next = tb.getItem(i);
                if( next != toolItem ) {
                    contentWidth += next.getWidth();
                    last = false;
                    continue;
                }
                last = true;
            }
            
            // A separator at the end has nothing to push to the right, so it is hidden instead of
            // widened.
            if( last ) {
                applyVisible(false);
            } else {
                // Example: a 400 wide toolbar whose other items measure 120 and 80 gives the
                // separator a width of 400 - 200 - 5 = 195.
                toolItem.setWidth(tb.getSize().x - contentWidth - 5);
            }
        }
    }
    
    protected ControlListener createResizeListener() {
        return new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                computeSeparatorSize();
            }
        };
        
    }

    /*NOT PRIVATE*/ ToolItem getToolItem() {
        return findWidgetClass(getWidget(), ToolItem.class);
    }
    
    <T extends Widget> Class<T> getWidgetClass()  {
        return (Class<T>)(Class)ToolItem.class;
    }

}
