/*
 * Base for the style-view tree composites that show a style element's properties in two editable
 * columns, name and value. Subclasses supply the element through getStyleElement, which the paint
 * listener, the active-property test and the dispose handler all read. In the APPLIED context,
 * rows of inactive properties are struck through as they are painted. On dispose, the expanded
 * tree paths are handed to the StyleViewManager so that a rebuilt tree can restore them. The
 * select methods find a property object in the tree input, reflow and scroll the manager's view
 * and select the row, and getStyleResource resolves the file that defines a given style.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleHelper;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyNameEditingSupport;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyNameLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyValueEditingSupport;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyValueLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeContentProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyValueObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractStyleViewStyleComposite<SE extends IStyleElement> extends AbstractStyleComposite<StyleViewManager>
{
    /**
     * Set once in the constructor and only read by isDynamic.
     */
    private boolean mDynamic = false;

    /**
     * Supplies the tab context and the active-property test; createListeners and the dispose
     * handler dereference it without a null check.
     */
    protected AbstractStylesCTabItem.StyleViewInfoProvider mInfoProvider;

    public AbstractStyleViewStyleComposite(Composite parent, FormToolkit formToolkit, StyleViewManager styleViewManager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider, int swtStyle, boolean dynamic)
    {
        super(parent, formToolkit, styleViewManager, swtStyle);
        mInfoProvider = infoProvider;
        mDynamic = dynamic;
    }

    /**
     * Called on each paint event in the APPLIED context and again on dispose, so it has to answer
     * for the element currently shown.
     */
    protected abstract SE getStyleElement();

    protected ITreeContentProvider getContentProvider()
    {
        return new StyleTreeContentProvider();
    }

    @Override
    protected void initTreeViewer(Composite composite, final TreeViewer treeViewer)
    {
        // Column 0 shows and edits property names and column 1 their values; index 1 is what
        // selectPropertyObject passes to editElement to open the value editor.
        TreeViewerColumn propertyColumnViewer = new TreeViewerColumn(treeViewer, SWT.NONE);
        StylePropertyNameEditingSupport styleNameEditingSupport = new StylePropertyNameEditingSupport(treeViewer);
        propertyColumnViewer.setEditingSupport(styleNameEditingSupport);
        final TreeColumn propertyColumn = propertyColumnViewer.getColumn();
        propertyColumn.setResizable(true);
        propertyColumnViewer.setLabelProvider(new StylePropertyNameLabelProvider());

        TreeViewerColumn valueColumnViewer = new TreeViewerColumn(treeViewer, SWT.NONE);
        StylePropertyValueEditingSupport stylePropertyValueEditingSupport = new StylePropertyValueEditingSupport(treeViewer);
        valueColumnViewer.setEditingSupport(stylePropertyValueEditingSupport);
        final TreeColumn valueColumn = valueColumnViewer.getColumn();
        valueColumn.setResizable(true);
        valueColumnViewer.setLabelProvider(new StylePropertyValueLabelProvider());

        TreeColumnLayout layout = new TreeColumnLayout();
        // Equal weights of 50 split the width evenly between the two columns, and the layout keeps
        // that split when the tree is resized.
        layout.setColumnData(propertyColumn, new ColumnWeightData(50));
        layout.setColumnData(valueColumn, new ColumnWeightData(50));

        composite.setLayout(layout);

        createContextMenu(treeViewer);
    }

    @Override
    protected void createListeners()
    {
        super.createListeners();
        // strike out the property (value) when the property is not active
        if (mInfoProvider.getContext().equals(AbstractStylesCTabItem.StyleTabContext.APPLIED))
        {
            // Registered only in the APPLIED context, so rows in other tabs are never struck
            // through.
            mStylesTree.addListener(SWT.PaintItem, new Listener()
            {
                @Override
                public void handleEvent(Event event)
                {
                    // A property row and its value rows resolve to the same Property, so the value
                    // children are struck through together with their parent; any other row leaves
                    // property null and is painted normally.
                    Widget item = (Widget)event.item;
                    Object data = item.getData();
                    Property property = null;
                    if (data instanceof PropertyObject)
                    {
                        PropertyObject propertyObject = (PropertyObject)data;
                        property = propertyObject.getProperty();
                    }
                    else if (data instanceof PropertyValueObject)
                    {
                        PropertyValueObject propertyValueObject = (PropertyValueObject)data;
                        property = propertyValueObject.getParentPropertyObject().getProperty();
                    }
                    if (property != null && !isPropertyActive(property))
                    {
                        // The line crosses the cell at half its height; for a cell at y 20 with
                        // height 18 it is drawn at y 29.
                        event.gc.drawLine(event.x, event.y + event.height / 2, event.x + event.width, event.y + event.height / 2);
                    }
                }
            });
        }
        this.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                // store the expanded tree paths to restore them when the styles tree is rebuilt
                ((StyleViewManager)mStyleManager).storeTreeState(getStyleElement(), StyleTreeUtils.getExpandedTreePaths(mStyleTreeViewer),
                    mInfoProvider.getContext());
            }
        });
    }

    /**
     * The decision belongs to the info provider, which weighs the property against the current
     * style element.
     */
    private boolean isPropertyActive(Property property)
    {
        return mInfoProvider.isPropertyActive(property, getStyleElement());
    }

    /**
     * The row is found by StyleTreeModelUtils from the property and a path into the input. Nothing
     * happens when the input is not an IStyleObject or no object matches.
     */
    public void selectPropertyObject(Property property, List<Integer> path, boolean activateCellEditor, boolean forceFocus)
    {
        Object input = mStyleTreeViewer.getInput();
        AbstractPropertyObject abstractPropertyObjectToSelect = null;
        if (input instanceof IStyleObject)
        {
            IStyleObject styleObject = (IStyleObject)input;
            abstractPropertyObjectToSelect = StyleTreeModelUtils.getAbstractPropertyObjectToSelect(property, styleObject, path);
            if (abstractPropertyObjectToSelect != null)
            {
                if (forceFocus)
                {
                    // force the focus on the styles view and the tree before the reflow
                    ((StyleViewComposite)mStyleManager.getStylesViewComposite()).forceFocus();
                    mStylesTree.forceFocus();
                }
                TreeItem item = (TreeItem)mStyleTreeViewer.testFindItem(abstractPropertyObjectToSelect);
                if (item != null && !item.getExpanded())
                {
                    // reflow needed only if formerly selected property object is not expanded yet
                    mStyleManager.reflow(true);
                }
                else
                {
                    // expand formerly selected property, to have all properties to select in tree
                    mStyleTreeViewer.expandToLevel(abstractPropertyObjectToSelect, 1);
                    // Laying out the parent before the reflow gives the newly expanded children
                    // room, and the item is looked up again afterwards.
                    this.getParent().layout(true);
                    mStyleManager.reflow(true);
                    item = (TreeItem)mStyleTreeViewer.testFindItem(abstractPropertyObjectToSelect);
                }
                // Scrolling comes after the reflow, so it works from the item's final position.
                mStyleManager.scrollToItem(mStylesTree, item);
                if (activateCellEditor)
                {
                    mStyleTreeViewer.editElement(abstractPropertyObjectToSelect, 1);
                }
                mStylesTree.setSelection(item);
            }
        }
    }

    /**
     * Returns true only when an additional property of that name was found and selected. If the
     * input is an IStyleObject but nothing matches, scrollToItem is still called, with a null
     * item.
     */
    public boolean selectAdditionalPropertyObject(String additionalPropertyName)
    {
        Object input = mStyleTreeViewer.getInput();
        AbstractPropertyObject abstractPropertyObjectToSelect = null;
        if (input instanceof IStyleObject)
        {
            IStyleObject styleObject = (IStyleObject)input;
            abstractPropertyObjectToSelect = StyleTreeModelUtils.getAdditionalPropertyObjectToSelectByName(additionalPropertyName, styleObject);
            if (abstractPropertyObjectToSelect != null)
            {
                mStylesTree.setFocus();
                TreeItem item = (TreeItem)mStyleTreeViewer.testFindItem(abstractPropertyObjectToSelect);
                // The item is looked up before the reflow, and that same item is then scrolled to
                // and selected.
                mStyleManager.reflow(true);
                mStyleManager.scrollToItem(mStylesTree, item);
                mStylesTree.setSelection(item);
                return true;
            }
            else
            {
                mStyleManager.scrollToItem(mStylesTree, null);
            }
        }
        return false;
    }

    /**
     * The default style collections of the element's root part are searched first, and a match
     * yields that collection's referenced file. Otherwise the file holding the element in the
     * active editor is returned, or null if neither applies.
     */
    public IFile getStyleResource(Style<?> style, Element element)
    {
        Root root = ElementFinder.getRoot(element);
        RootPart rootPart = root.getRootPart();

        for (StyleCollection styleCollection : rootPart.getDefaultStyles())
        {
            for (Iterator<Style> iter = styleCollection.getChildren().iterator(); iter.hasNext();)
            {
                Style defaultStyle = iter.next();
                // A default style matches when it equals the style or when StyleHelper.isDefinedIn
                // holds for the pair.
                if (defaultStyle.equals(style) || StyleHelper.isDefinedIn(defaultStyle, style))
                {
                    DefaultStyleCollectionObject defaultStyleCollectionObject =
                        (DefaultStyleCollectionObject)mStyleManager.getController().getDefaultStyleCollectionObjectMap().get(styleCollection);
                    // A match whose collection is missing from the controller's map does not end
                    // the search; later styles and collections are still checked.
                    if (defaultStyleCollectionObject != null)
                    {
                        return defaultStyleCollectionObject.getReferencedFile();
                    }
                }
            }
        }
        // execute method code below if not found in default style collection elements
        if (element != null)
        {
            // Without an active ContentDesigner the fallback is skipped and the method returns
            // null.
            ContentDesigner activeEditor = mStyleManager.getActiveEditor();
            if (activeEditor != null)
            {
                IFile mtextFile = ContentDesignerDOMUtils.findFile(element, activeEditor);
                if (mtextFile != null)
                {
                    return mtextFile;
                }
            }
        }
        return null;
    }

    public boolean isDynamic()
    {
        return mDynamic;
    }
}
