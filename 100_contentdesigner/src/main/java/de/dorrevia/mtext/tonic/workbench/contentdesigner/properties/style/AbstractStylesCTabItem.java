/*
 * Shows one tab in an SWT CTabFolder, holding a column of style editing composites that a
 * subclass-supplied factory builds for the active element. The constructor sets the tab label and
 * makes a white single-column container the tab's control, then runs the factory; reload disposes
 * that container's children and runs the factory again. While it builds, the factory registers
 * composites and StyleInfo records in two ordered collections. The inner info provider reads those
 * collections, and for the APPLIED context it decides whether a property of a style or variant is
 * the one in effect for the active element.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleCompositesFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.InfoProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractStylesCTabItem extends CTabItem {
  /**
   * In DEFINED, isPropertyActive answers true for every property; only APPLIED checks the active
   * element and the registered composites.
   */
  public static enum StyleTabContext {
    APPLIED, DEFINED
  }

  protected StyleViewManager mStyleViewManager;
  /**
   * The order here matters: isPropertyActive scans front to back and returns on the first
   * composite that decides, so earlier composites override later ones.
   */
  private List<AbstractStyleComposite<StyleViewManager>> mStyleComposites = new ArrayList<>();
  /**
   * Insertion order is kept; storeStyleInfo replaces an entry only while its stored value is null,
   * so the first non-null info for a style wins.
   */
  private Map<Style<?>, StyleInfo> mStyleStyleInfoMap = new LinkedHashMap<>();
  protected Composite mTabComposite;
  protected StyleViewInfoProvider mInfoProvider;
  private FormToolkit mFormToolkit;

  public AbstractStylesCTabItem(CTabFolder parent, FormToolkit formToolkit, int style,
                                StyleViewManager manager, StyleTabContext context) {
    super(parent, style);
    mStyleViewManager = manager;
    mInfoProvider = new StyleViewInfoProvider(context);
    mFormToolkit = formToolkit;
    // init calls the abstract getTabLabel and createFactory while the superclass constructor is
    // still running, so subclass implementations cannot rely on their own instance fields being
    // set yet.
    init();
  }

  public AbstractStylesCTabItem(CTabFolder parent, FormToolkit formToolkit, int style,
                                StyleViewManager manager, StyleTabContext context, int index) {
    super(parent, style, index);
    mStyleViewManager = manager;
    mInfoProvider = new StyleViewInfoProvider(context);
    mFormToolkit = formToolkit;
    init();
  }

  protected void init() {
    setText(getTabLabel());
    // The container is created on the folder and set as this item's control, so it is shown only
    // while this tab is selected.
    mTabComposite = new Composite(getParent(), SWT.NONE);
    mTabComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    GridLayout appliedTabCompositeLayout = new GridLayout(1, false);
    appliedTabCompositeLayout.marginWidth = 1;
    mTabComposite.setLayout(appliedTabCompositeLayout);
    mTabComposite.setBackground(ResourceHelper.getColor(getParent(), new RGB(255, 255, 255)));
    getFormToolkit().adapt(mTabComposite);
    setControl(mTabComposite);
    createStyleComposites();
  }

  protected void createStyleComposites() {
    AbstractStyleCompositesFactory factory = createFactory();
    // The previous build's records are cleared before rebuilding; without this, reload would keep
    // composites whose widgets were already disposed, and isPropertyActive would scan them.
    clear();
    // A null factory leaves the tab empty, with both collections cleared.
    if (factory != null) {
      factory.createStyleComposites();
    }
  }

  private void clear() {
    mStyleComposites.clear();
    mStyleStyleInfoMap.clear();
  }

  protected abstract String getTabLabel();

  protected abstract AbstractStyleCompositesFactory createFactory();

  public List<AbstractStyleComposite<StyleViewManager>> getStyleComposites() {
    return mStyleComposites;
  }

  protected void storeStyleComposite(AbstractStyleComposite<StyleViewManager> styleComposite) {
    // The duplicate check uses equals with a linear scan, so the same composite is never
    // registered twice.
    if (!mStyleComposites.contains(styleComposite)) {
      mStyleComposites.add(styleComposite);
    }
  }

  public Map<Style<?>, StyleInfo> getStyleStyleInfoMap() {
    return mStyleStyleInfoMap;
  }

  public void storeStyleInfo(Style<?> style, StyleInfo info) {
    if (mStyleStyleInfoMap.get(style) == null) {
      mStyleStyleInfoMap.put(style, info);
    }
  }

  protected void reload() {
    // Old widgets are disposed first, then rebuilt, and requestLayout makes the parent recompute
    // sizes for the new children.
    for (Control control : mTabComposite.getChildren()) {
      control.dispose();
    }
    createStyleComposites();
    mTabComposite.requestLayout();
  }

  /**
   * This is a non-static inner class so that it can read the outer tab's maps, composite list and
   * manager directly.
   */
  public class StyleViewInfoProvider extends InfoProvider {
    StyleTabContext mContext;

    public StyleViewInfoProvider(StyleTabContext context) {
      mContext = context;
    }

    public StyleInfo getStyleInfo(Style<?> style) {
      // Answers null for any style that was not stored during the last build.
      return (StyleInfo) mStyleStyleInfoMap.get(style);
    }

    public StyleTabContext getContext() {
      return mContext;
    }

    public boolean isInDefinedContext() {
      return mContext.equals(StyleTabContext.DEFINED);
    }

    /**
     * Returns true on reaching the target's own composite if it is dynamic or its matcher accepts
     * the active element. It returns false if an earlier composite that applies sets the property
     * and so hides the target, or if the target is never found.
     */
    public boolean isPropertyActive(Property property, IStyleElement targetStyleElement) {
      if (getContext().equals(StyleTabContext.DEFINED)) {
        return true;
      } else {
        // A variant target is resolved through its parent style, so the active element is looked
        // up for the style that owns the variant.
        final ContentElement activeElement = (ContentElement) mStyleViewManager
                .getActiveElement(
                        targetStyleElement instanceof Style ? (Style) targetStyleElement : ((AbstractStyleVariant) targetStyleElement)
                                .getParent());
        Part parentPart = ElementFinder.getParentPart((Element) activeElement);
        PartInstanceIndex partInstanceIndex = activeElement.getPartInstanceIndex();
        // If no part instance index or no instance list is found, the property is reported as
        // inactive.
        if (partInstanceIndex == null) {
          return false;
        }
        List<AbstractPartInstance> partInstanceList = partInstanceIndex
                .getPartInstanceList(parentPart);
        if (partInstanceList == null || partInstanceList.isEmpty()) {
          return false;
        }
        // Only the first part instance of the parent part is used as the context for matching.
        AbstractPartInstance elementPartInstance = partInstanceList.get(0);
        // Matchers are evaluated with this path on the context stack; the pop in finally keeps the
        // stack balanced on every early return or exception.
        ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(elementPartInstance));
        try {
          for (AbstractStyleComposite<StyleViewManager> styleComposite : mStyleComposites) {
            if ((styleComposite instanceof StyleComposite)) {
              AbstractStyle<?> style = ((StyleComposite<?, ?>) styleComposite).getStyleElement();
              ElementMatcher elementMatcher = style.getElementMatcher();
              if (style.equals(targetStyleElement)) {
                if (((StyleComposite<?, ?>) styleComposite).isDynamic()) {
                  return true;
                }
                if (elementMatcher != null) {
                  return elementMatcher.matches(activeElement);
                }
                return true;
              }
              // Dynamic composites ahead of the target never hide it. A static style hides the
              // target when it sets the property locally and either has no matcher or its matcher
              // accepts the element. Example: an earlier style whose matcher matches and has a
              // local value gives false; if the matcher rejects the element, the scan continues.
              if (!((StyleComposite<?, ?>) styleComposite).isDynamic()) {
                if (elementMatcher != null) {
                  if ((!elementMatcher.matches(activeElement))
                          || (style.getLocalProperty(property) == null))
                    continue;
                  return false;
                }

                if (style.getLocalProperty(property) != null) {
                  return false;
                }
              }
            } else if ((styleComposite instanceof StyleVariantComposite)) {
              AbstractStyle<?> style = ((StyleVariantComposite<?, ?, ?>) styleComposite).getVariantStyle();
              AbstractStyleVariant<?, ?> styleVariant = (AbstractStyleVariant<?, ?>) ((StyleVariantComposite<?, ?, ?>) styleComposite)
                      .getStyleElement();
              ElementMatcher elementMatcher = style.getElementMatcher();
              // A target variant is active only in responsive page mode. It must be dynamic, or
              // its style must match the element with this variant currently chosen as the
              // manager's active variant.
              if (styleVariant.equals(targetStyleElement)) {
                if (!mStyleViewManager.isResponsivePageModeActive()) {
                  return false;
                }
                if (((StyleVariantComposite<?, ?, ?>) styleComposite).isDynamic()) {
                  return true;
                }
                if (style.matchesElement(activeElement)) {
                  AbstractStyleVariant<?, ?> activeVariant = (AbstractStyleVariant<?, ?>) mStyleViewManager
                          .getActiveStyleVariant(style);
                  if ((activeVariant != null) && (activeVariant.equals(styleVariant))) {
                    return true;
                  }
                }
                return false;
              }

              // Outside responsive page mode, and for dynamic variants, a non-target variant is
              // skipped and never hides the target.
              if ((!mStyleViewManager.isResponsivePageModeActive())
                      || (((StyleVariantComposite<?, ?, ?>) styleComposite).isDynamic()))
                continue;
              // With a matcher, the variant hides the target only if its style matches the
              // element. Without one, there is no element check. Either way, the variant must be
              // the active one and must set the property.
              if (elementMatcher != null) {
                if (style.matchesElement(activeElement)) {
                  AbstractStyleVariant<?, ?> activeVariant = (AbstractStyleVariant<?, ?>) mStyleViewManager
                          .getActiveStyleVariant(style);
                  if ((activeVariant != null)
                          && (activeVariant.equals(styleVariant))
                          && (styleVariant.getProperty(property) != null))
                    return false;
                }
              } else {
                AbstractStyleVariant<?, ?> activeVariant = (AbstractStyleVariant<?, ?>) mStyleViewManager
                        .getActiveStyleVariant(style);
                if ((activeVariant != null)
                        && (activeVariant.equals(styleVariant))
                        && (styleVariant.getProperty(property) != null)) {
                  return false;
                }
              }
            }
          }
        } finally {
          ContextRegistry.getInstance().pop(PartInstancePath.class);
        }
      }

      // Reached in APPLIED context when the scan ends without finding the target's composite.
      return false;
    }

    public boolean canBeEdited(Style<?> style) {
      StyleInfo styleInfo = getStyleInfo(style);
      // Styles coming from a locked default style collection are read-only; all others follow
      // InfoProvider's own rule.
      if ((styleInfo instanceof DefaultStyleCollectionStyleInfo)) {
        StyleCollection defaultStyleCollection = ((DefaultStyleCollectionStyleInfo) styleInfo)
                .getDefaultStyleCollection();
        if (mStyleViewManager.getController().isDefaultStyleCollectionLocked(
                defaultStyleCollection)) {
          return false;
        }
      }
      return super.canBeEdited(style);
    }
  }

  protected FormToolkit getFormToolkit() {
    return mFormToolkit;
  }
}
