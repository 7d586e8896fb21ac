/*
 * Provides a base section widget that shows one style element's properties as a two-column
 * name/value tree and keeps it in step with the shared DefaultStylesManager. Clicking the section
 * or focusing the tree makes the element the manager's preview, and the title colour reflects
 * preview state first and filter matches second. The select methods find a property object in the
 * tree input, lay out and reflow through the manager, optionally scroll to it, and select it. On
 * disposal the expanded tree paths are handed back to the manager, keyed by the style element.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyNameEditingSupport;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyNameLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyValueEditingSupport;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StylePropertyValueLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeContentProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.custom.CompositeTree;

import java.util.List;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractDefaultStyleComposite<SE extends IStyleElement> extends AbstractStyleComposite<DefaultStylesManager>
{
  /**
   * Used when this composite's element is the current preview. It takes precedence over the filter
   * colour.
   */
  private final Color mSectionColorShownInPreview = ResourceHelper.getColor(this, new RGB(26, 117, 255));
  private final Color mSectionColorMatchingFilter = ResourceHelper.getColor(this, new RGB(30, 16, 235));

  /**
   * Only changes the title colour. setMatchingFilter does not repaint, but selectionChanged does.
   */
  private boolean mMatchingFilter;

  public AbstractDefaultStyleComposite(Composite parent, FormToolkit formToolkit, DefaultStylesManager styleViewManager, int style)
  {
    super(parent, formToolkit, styleViewManager, style);
  }

  /**
   * The element returned here is the key for the preview checks and for storing the tree state.
   */
  protected abstract SE getStyleElement();

  @Override
  protected void init()
  {
    super.init();

    mStyleSection.titleBarTextMarginWidth = 0;
    // A mouse down on the section title always requests the preview, even when the element is
    // already previewed.
    mStyleSection.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent e)
      {
        mStyleManager.changePreview(getStyleElement());
      }
    });
    mStylesTree.addFocusListener(new FocusAdapter()
    {
      @Override
      public void focusGained(FocusEvent e)
      {
        SE styleElement = getStyleElement();
        // Acts only when the element is not already previewed, so refocusing the tree does not
        // re-trigger a preview change. Styles go to the closest supported style, variants are
        // previewed as they are, and other element types are ignored.
        if (!mStyleManager.isPreview(styleElement))
        {
          if (styleElement instanceof AbstractStyle)
          {
            mStyleManager.changePreviewToClosestSupportedStyle((AbstractStyle) styleElement);
          }
          else if (styleElement instanceof AbstractStyleVariant)
          {
            mStyleManager.changePreview(styleElement);
          }
        }
      }
    });
  }

  protected void initTreeViewer(Composite composite, TreeViewer treeViewer)
  {
    TreeViewerColumn propertyColumnViewer = new TreeViewerColumn(treeViewer, SWT.NONE);
    propertyColumnViewer.setEditingSupport(new StylePropertyNameEditingSupport(treeViewer));
    TreeColumn propertyColumn = propertyColumnViewer.getColumn();
    propertyColumn.setResizable(true);
    propertyColumnViewer.setLabelProvider(new StylePropertyNameLabelProvider());
    TreeViewerColumn valueColumnViewer = new TreeViewerColumn(treeViewer, SWT.NONE);
    valueColumnViewer.setEditingSupport(new StylePropertyValueEditingSupport(treeViewer));
    TreeColumn valueColumn = valueColumnViewer.getColumn();
    valueColumn.setResizable(true);
    valueColumnViewer.setLabelProvider(new StylePropertyValueLabelProvider());
    TreeColumnLayout layout = new TreeColumnLayout();
    // Equal weights of 50 and 50 split the available width evenly between the name column and the
    // value column.
    layout.setColumnData(propertyColumn, new ColumnWeightData(50));
    layout.setColumnData(valueColumn, new ColumnWeightData(50));
    composite.setLayout(layout);
    createContextMenu(treeViewer);
  }

  protected ITreeContentProvider getContentProvider()
  {
    return new StyleTreeContentProvider();
  }

  protected String getSectionTitle()
  {
    return mStyleSection.getText();
  }

  public void selectionChanged()
  {
    // Repaints the title so that the colour from getSectionTextColor is applied again after a
    // preview or filter change.
    mStyleSection.redraw();
    redraw();
  }

  @Override
  protected GridData getCompositeLayoutData()
  {
    CompositeTree compositeTree = CompositeTree.getOwnerCompositeTree(this);
    // A 12-pixel indent is added only when the composite is outside any CompositeTree and its
    // grandparent is not a DefaultStylesComposite. Otherwise the inherited layout data is used.
    if (compositeTree == null && !(getParent().getParent() instanceof DefaultStylesComposite))
    {
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
      layoutData.horizontalIndent = 12;
      layoutData.verticalIndent = 0;
      return layoutData;
    }
    else
    {
      return super.getCompositeLayoutData();
    }
  }

  protected int getSectionCompositeStyle()
  {
    // Double buffering avoids flicker when the section is redrawn on preview or selection changes.
    return SWT.DOUBLE_BUFFERED;
  }

  public void selectPropertyObject(Property property, List<Integer> path, boolean activateCellEditor, boolean autoScroll)
  {
    Object input = mStyleTreeViewer.getInput();
    AbstractPropertyObject abstractPropertyObjectToSelect = null;
    if (input instanceof IStyleObject)
    {
      // A null result means the property or path did not resolve, and then nothing is selected or
      // scrolled.
      abstractPropertyObjectToSelect = StyleTreeModelUtils.getAbstractPropertyObjectToSelect(property, (IStyleObject) input, path);
      if (abstractPropertyObjectToSelect != null)
      {
        mStylesTree.setFocus();
        TreeItem item = (TreeItem) mStyleTreeViewer.testFindItem(abstractPropertyObjectToSelect);
        // An existing but collapsed item is only relaid out. In the other case, where the item is
        // missing or already expanded, the element is expanded one level and looked up again,
        // because the expansion can create its TreeItem.
        if (item != null && !item.getExpanded())
        {
          // Layout and reflow run before scrolling so that the scroll target's position reflects
          // the current sizes.
          mStyleManager.layoutAll();
          mStyleManager.reflow(true);
        }
        else
        {
          mStyleTreeViewer.expandToLevel(abstractPropertyObjectToSelect, 1);
          mStyleManager.layoutAll();
          mStyleManager.reflow(true);
          item = (TreeItem) mStyleTreeViewer.testFindItem(abstractPropertyObjectToSelect);
        }
        if (autoScroll)
        {
          mStyleManager.scrollToItem(mStylesTree, item);
        }
        mStylesTree.setSelection(item);
        if (activateCellEditor)
        {
          // Column 1 is the value column, so the cell editor opens on the property's value rather
          // than its name.
          mStyleTreeViewer.editElement(abstractPropertyObjectToSelect, 1);
        }
      }
    }
  }

  public void selectAdditionalPropertyObject(String additionalPropertyName, boolean autoScroll)
  {
    Object input = mStyleTreeViewer.getInput();
    AbstractPropertyObject abstractPropertyObjectToSelect = null;
    if (input instanceof IStyleObject)
    {
      abstractPropertyObjectToSelect = StyleTreeModelUtils.getAdditionalPropertyObjectToSelectByName(additionalPropertyName,
          (IStyleObject) input);
      if (abstractPropertyObjectToSelect != null)
      {
        mStylesTree.setFocus();
        // Unlike selectPropertyObject, nothing is expanded here. The item is looked up as the tree
        // currently stands.
        TreeItem item = (TreeItem) mStyleTreeViewer.testFindItem(abstractPropertyObjectToSelect);
        mStyleManager.layoutAll();
        mStyleManager.reflow(true);
        if (autoScroll)
        {
          mStyleManager.scrollToItem(mStylesTree, item);
        }
        mStylesTree.setSelection(item);
      }
      else
      {
        if (autoScroll)
        {
          // When no additional property matches, scrollToItem still runs, receiving a null item.
          mStyleManager.scrollToItem(mStylesTree, null);
        }
      }
    }
  }

  @Override
  protected void createListeners()
  {
    super.createListeners();
    addDisposeListener(new DisposeListener() {

      @Override
      public void widgetDisposed(DisposeEvent e)
      {
        // Captures which nodes were expanded just as the widget goes away and passes them to the
        // manager under this element.
        mStyleManager.storeTreeState(getStyleElement(), StyleTreeUtils.getExpandedTreePaths(mStyleTreeViewer));
      }
    });
  }

  @Override
  public Color getSectionTextColor()
  {
    // Preview wins over filter. An element that is both previewed and matching the filter gets the
    // preview colour, and one that is neither falls back to the inherited colour.
    if (mStyleManager.isPreview(getStyleElement()))
    {
      return mSectionColorShownInPreview;
    }
    else if (mMatchingFilter)
    {
      return mSectionColorMatchingFilter;
    }
    return super.getSectionTextColor();
  }

  /**
   * Each subclass defines how its tree content is reloaded.
   */
  public abstract void refresh();

  public boolean isMatchingFilter()
  {
    return mMatchingFilter;
  }

  public void setMatchingFilter(boolean value)
  {
    mMatchingFilter = value;
  }
}
