/*
 * Renders the name column of the style property tree. Each cell's text comes from Messages under a
 * key built from the kind of element in the row. Rows whose item data is a type-list or
 * template-type-list property also get a flat insert button, held at the right edge of the cell by
 * a TreeEditor. The editor is remembered per TreeItem, so the repeated update calls attach at most
 * one button per item, and a dispose listener on the item frees the button and editor and forgets
 * the entry. Clicking the button either adds a child value directly or opens a menu of choices
 * that the property object fills in.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalCategory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ITemplateTypeListAbstractPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ITypeListAbstractPropertyObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A label provider for properties, which draws the name of the property.
 *
 */
public class StylePropertyNameLabelProvider extends StyledCellLabelProvider
{
    /**
     * Maps each TreeItem that already carries an insert button to its editor. update consults it
     * so repeated repaints do not stack buttons, and the item's dispose listener removes the
     * entry.
     */
    private Map<TreeItem, TreeEditor> mTreeItemEditorMap = new HashMap<>();

    public StylePropertyNameLabelProvider()
    {
        // With owner drawing off, the tree draws the cell text natively, and the style ranges set
        // in update are not rendered.
        setOwnerDrawEnabled(false);
    }

    @Override
    public void update(ViewerCell cell)
    {
        Object element = cell.getElement();

        final TreeItem item = (TreeItem)cell.getItem();

        // The test looks at the item's data rather than the cell element. The null lookup means a
        // button is attached only on the first update of a qualifying item.
        if ((item.getData() instanceof ITypeListAbstractPropertyObject || item.getData() instanceof ITemplateTypeListAbstractPropertyObject) &&
            mTreeItemEditorMap.get(item) == null)
        {
            attachTreeEditorToItem(cell, item);
        }

        StyledString text = getStyledText(element);
        cell.setStyleRanges(text.getStyleRanges());
        cell.setText(text.getString());
        super.update(cell);
    }

    /**
     * Creates the button as a child of the tree control and pins it, right-aligned, to this cell's
     * column of the item through a TreeEditor.
     */
    private void attachTreeEditorToItem(ViewerCell cell, final TreeItem item)
    {
        Composite cellControl = (Composite) cell.getControl();

        final Button btn;

        //the plus button inside the property name cell
        btn = new Button(cellControl, SWT.FLAT | SWT.NO_FOCUS);

        btn.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        Image image = TonicCommonPlugin.getImage("icons/insertBlack.gif");
        btn.setImage(image);
        // The button is sized exactly to its image, so it covers no more of the name text than the
        // icon needs.
        btn.setSize(image.getBounds().width, image.getBounds().height);

        SelectionAdapter btnListener = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // The item's data is read when the button is clicked, not when it was created, so
                // the click acts on whatever element the item shows at that moment.
                Object data = item.getData();
                if (data instanceof ITypeListAbstractPropertyObject)
                {
                    ITypeListAbstractPropertyObject listPropertyObject = (ITypeListAbstractPropertyObject)data;
                    listPropertyObject.addChildValue();
                }
                else if (item.getData() instanceof ITemplateTypeListAbstractPropertyObject)
                {
                    ITemplateTypeListAbstractPropertyObject listPropertyObject = (ITemplateTypeListAbstractPropertyObject)data;

                    final Menu menu = new Menu(btn);

                    // Places the popup just under the button. The button's bottom-left corner, in
                    // tree coordinates, is converted to display coordinates.
                    Rectangle rect = btn.getBounds ();
                    Point pt = new Point (rect.x, rect.y + rect.height);
                    pt = cellControl.toDisplay (pt);
                    listPropertyObject.createMenuItems(menu);
                    menu.setLocation (pt.x, pt.y);
                    MenuListener listener = new MenuListener()
                    {
                        @Override
                        public void menuShown(MenuEvent evt)
                        {
                        }

                        @Override
                        public void menuHidden(MenuEvent evt)
                        {
                            //dispose the menu asynchronously, so that pending events are handled first
                            Runnable r = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    menu.dispose();
                                }
                            };

                            Display.getDefault().asyncExec(r);
                        }
                    };

                    menu.addMenuListener(listener);
                    menu.setVisible(true);
                }
            }
        };

        btn.addSelectionListener(btnListener);

        final TreeEditor editor = new TreeEditor (item.getParent());
        editor.horizontalAlignment = SWT.RIGHT;
        // Two pixels wider than the button, so the editor never squeezes the icon.
        editor.minimumWidth = btn.getSize().x + 2;
        editor.setEditor(btn, item, cell.getColumnIndex());
        editor.layout ();

        // Ties the lifetime of the button and editor to the item. Without this, the map would keep
        // disposed items as keys and the widgets would outlive their row.
        item.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                btn.dispose();
                editor.dispose();
                mTreeItemEditorMap.remove(item);
            }
        });

        mTreeItemEditorMap.put(item, editor);
    }

    /**
     * Builds the message key from the element type. For a category string, everything from
     * "PropertyGroup" onward is cut off, so "FontPropertyGroup" gives "StyleView.FontCategory". A
     * property gives "StyleView.<name>Property", and an additional category gives
     * "StyleView.<categoryName>AdditionalCategory". Any other element gets empty text.
     */
    private StyledString getStyledText(Object element)
    {
        String text = "";
        if (element instanceof String)
        {
            String groupName = (String) element;
            int idx = groupName.indexOf("PropertyGroup");
            if (idx > -1)
                groupName = groupName.substring(0, idx);
            text = Messages.getString("StyleView." + groupName + "Category");
        } else if (element instanceof AbstractPropertyObject)
        {
            text = Messages.getString("StyleView." + ((AbstractPropertyObject)element).getName() + "Property");
        } else if (element instanceof AdditionalCategory)
        {
            text = Messages.getString("StyleView." + ((AdditionalCategory)element).categoryName() + "AdditionalCategory");
        }
        return new StyledString(text);
    }

}
