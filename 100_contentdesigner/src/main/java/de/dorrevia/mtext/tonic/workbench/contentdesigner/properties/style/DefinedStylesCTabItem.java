/*
 * Builds the DEFINED-context style tab as a CompositeTree of style editors for whatever the style
 * view manager reports as active. A content element gets its dynamic style references, then its
 * own style with variants and child styles nested beneath it, and for a Document also every style
 * of the root part's collection. An image object with an inline chart gets the chart's entries
 * first, and a part object gets its collection styles. Each composite is registered with the outer
 * tab, so the registration order follows the tree's depth-first order, which is the order
 * isPropertyActive relies on.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleCompositesFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractImageObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.workbench.common.swt.custom.CompositeTree;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DefinedStylesCTabItem extends AbstractStylesCTabItem
{

  public DefinedStylesCTabItem(CTabFolder parent, FormToolkit formToolkit, int style, StyleViewManager manager)
  {
    super(parent, formToolkit, style, manager, AbstractStylesCTabItem.StyleTabContext.DEFINED);
  }

  protected String getTabLabel()
  {
    return Messages.getString("StyleView.TabDefinedStylesName");
  }

  protected AbstractStyleCompositesFactory createFactory()
  {
    return new DefinedStylesCompositesFactory();
  }

  private class DefinedStylesCompositesFactory extends AbstractStyleCompositesFactory
  {
    private CompositeTree mCompositeTree;

    private DefinedStylesCompositesFactory()
    {
    }

    public <E extends ContentElement, S extends AbstractStyle<E>> void createStyleComposites()
    {
      // A new tree is created inside the tab container on every build; reload has already disposed
      // the previous one.
      this.mCompositeTree = new CompositeTree(DefinedStylesCTabItem.this.mTabComposite, SWT.DOUBLE_BUFFERED, DefinedStylesCTabItem.this.getFormToolkit());
      this.mCompositeTree.setLayoutData(new GridData(GridData.FILL_BOTH));
      this.mCompositeTree.setBorderPosition(CompositeTree.BorderPosition.OUTTER_ITEM);
      this.mCompositeTree.setBorderType(CompositeTree.BorderType.NOTHING);
      this.mCompositeTree.setBorderColor(null);
      this.mCompositeTree.setLevelIndent(15);
      // The active object is preferred; the active element is used only when the object is not a
      // ContentElementObject.
      AbstractObject object = DefinedStylesCTabItem.this.mStyleViewManager.getActiveObject();
      S style = null;
      E contentElement = null;
      if ((object instanceof ContentElementObject))
      {
        style = (S) ((ContentElementObject<?>)object).getStyle();
        contentElement = (E) ((ContentElementObject<?>)object).getElement();
        // Chart composites are created before the image's own, so they come first in the tree and
        // in the registration list.
        if ((object instanceof AbstractImageObject))
        {
          Chart chart = ((AbstractImageObject)object).getInlineChartContentElement();
          if (chart != null) {
            createDynamicStyleRefComposites(chart, null);
            createStyleComposite((AbstractStyle) chart.getStyle(), (AbstractElement) chart, null);
          }
        }
      }
      else
      {
        AbstractElement element = DefinedStylesCTabItem.this.mStyleViewManager.getActiveElement();
        if ((element instanceof ContentElement)) {
          contentElement = (E) element;
          style = (S) contentElement.getStyle();
        }
      }
      // For a content element the order is dynamic references, then its own style, then the root
      // part's collection for a Document.
      if (contentElement != null) {
        createDynamicStyleRefComposites(contentElement, null);
        if (style != null) {
          createStyleComposite(style, (AbstractElement) contentElement, null);
        }
        if ((contentElement instanceof Document))
        {
          // The cast requires a Document's parent to be a RootPart.
          RootPart rootPart = (RootPart)((Document)contentElement).getParent();
          createStyleCollectionComposites(rootPart);
        }
      }
      else if ((object instanceof PartObject)) {
        createStyleCollectionComposites((Part)object.getElement());
      }
    }

    private void createStyleCollectionComposites(Part part)
    {
      StyleCollection styleCollection = part.getStyle();
      // Each collection style becomes a top-level item with the part as its element, which selects
      // StyleCollectionStyleComposite in createStyleComposite.
      for (Style<?> style : styleCollection.getChildren())
        createStyleComposite((AbstractStyle) style, (AbstractElement) part, null);
    }

    private void createDynamicStyleRefComposites(ContentElement contentElement, CompositeTree.Item parent)
    {
      List<DynamicStyleRef> dynamicStyleReferences = contentElement.getDynamicStyleReferences();
      // Nothing is created unless Utils.isNotEmpty accepts the list; each reference gets its own
      // item under parent.
      if (Utils.isNotEmpty(dynamicStyleReferences)) {
        for (DynamicStyleRef dynamicStyleRef : dynamicStyleReferences) {
          CompositeTree.Item item = createItem(parent);
          Composite composite = item.getComposite();
          DynamicStyleRefComposite dynamicStyleComposite = new DynamicStyleRefComposite(composite, DefinedStylesCTabItem.this.getFormToolkit(), dynamicStyleRef, DefinedStylesCTabItem.this.mStyleViewManager, DefinedStylesCTabItem.this.mInfoProvider, 536870912, contentElement);
          dynamicStyleComposite.setInput();
          DefinedStylesCTabItem.this.storeStyleComposite(dynamicStyleComposite);
          StyleSection styleSection = dynamicStyleComposite.getStyleSection();
          item.setBorderControl(styleSection.getClient());
        }
      }
    }

    private <E extends ContentElement, S extends AbstractStyle<E>> void createStyleComposite(S style, AbstractElement styleElement, CompositeTree.Item parent)
    {
      // The info is stored under the style before its composite exists; a style met again keeps
      // its first non-null info.
      StyleInfo styleInfo = StyleViewStyleHelper.findStyleInfo(style, styleElement);
      DefinedStylesCTabItem.this.storeStyleInfo(style, styleInfo);
      CompositeTree.Item item = createItem(parent);
      Composite composite = item.getComposite();
      StyleComposite styleComposite = null;
      // Styles whose element is a Part get the collection composite; all others get a plain
      // StyleComposite.
      if ((styleElement instanceof Part)) {
        styleComposite = new StyleCollectionStyleComposite(composite, DefinedStylesCTabItem.this.getFormToolkit(), DefinedStylesCTabItem.this.mStyleViewManager, style, DefinedStylesCTabItem.this.mInfoProvider, 536870912, false);
      }
      else
      {
        styleComposite = new StyleComposite(composite, DefinedStylesCTabItem.this.getFormToolkit(), DefinedStylesCTabItem.this.mStyleViewManager, style, DefinedStylesCTabItem.this.mInfoProvider, 536870912, false);
      }
      styleComposite.setInput();
      DefinedStylesCTabItem.this.storeStyleComposite(styleComposite);
      // Variants are added before child styles, both nested under this item, and the border
      // control is set only after the subtree is built.
      cresteStyleVariantsComposites(style, item);
      createChildStylesComposites(style, styleElement, item);
      item.setBorderControl(styleComposite.getStyleSection().getClient());
    }

    private <E extends ContentElement, S extends AbstractStyle<E>> void cresteStyleVariantsComposites(S style, CompositeTree.Item parentItem)
    {
      Iterable<AbstractStyleVariant<E, AbstractStyle<E>>> variants = style.getVariants();
      for (AbstractStyleVariant<E, AbstractStyle<E>> abstractStyleVariant : variants)
        createStyleVariantComposite(abstractStyleVariant, style, parentItem);
    }

    private <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void createStyleVariantComposite(V styleVariant, S style, CompositeTree.Item parentItem)
    {
      CompositeTree.Item item = createItem(parentItem);
      Composite composite = item.getComposite();
      StyleVariantComposite<E, S, V> styleVariantComposite = new StyleVariantComposite<E, S, V>(DefinedStylesCTabItem.this.mStyleViewManager, composite, DefinedStylesCTabItem.this.getFormToolkit(), styleVariant, style, DefinedStylesCTabItem.this.mInfoProvider, 536870912, false);
      styleVariantComposite.setInput();
      DefinedStylesCTabItem.this.storeStyleComposite(styleVariantComposite);
      item.setBorderControl(styleVariantComposite.getStyleSection().getClient());
    }

    private <E extends ContentElement, S extends AbstractStyle<E>> void createChildStylesComposites(S style, AbstractElement styleElement, CompositeTree.Item parentItem)
    {
      // Child styles follow the priority order of childElementsStylesByPriority. Each one recurses
      // with the same element, so the children of a part's style also get
      // StyleCollectionStyleComposite.
      Iterator iterator = style.childElementsStylesByPriority().iterator();
      while (iterator.hasNext()) {
        AbstractStyle<?> child = (AbstractStyle) iterator.next();
        createStyleComposite(child, styleElement, parentItem);
      }
    }

    protected CompositeTree.Item createItem(CompositeTree.Item parent)
    {
      // The parent is passed straight through; top-level callers pass null.
      CompositeTree.Item item = this.mCompositeTree.createItem(parent, SWT.DOUBLE_BUFFERED);
      return item;
    }
  }
}
