/*
 * Applies edits from a style view to a single style. Each handler method fetches the style's
 * current StyleInfo from the info provider and does nothing if none is returned. Otherwise it asks
 * the style, or for deletion its StyleParent, to build a StyleOperation against the manager's
 * active element, then passes it to executeOperation. That method forwards the operation to the
 * manager, together with the default collection when the style lives in one, but only if the
 * owning element can be edited under the current user roles.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;

import java.util.List;

public class StyleViewStyleModificationHandler extends AbstractStyleModificationHandler {

    /**
     * The style every edit targets; fixed at construction.
     */
    private AbstractStyle mStyle;
    /**
     * Asked for the StyleInfo on every call, so each edit uses the style's parent and owning
     * element as they are at that moment.
     */
    private AbstractStylesCTabItem.StyleViewInfoProvider mInfoProvider;
    /**
     * Supplies the active element and runs the operations; when it is null, executeOperation drops
     * every operation.
     */
    private StyleViewManager mManager;

    public StyleViewStyleModificationHandler(AbstractStyle style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
        mStyle = style;
        mManager = manager;
        mInfoProvider = infoProvider;
    }

    @Override
    public <T, X extends PropertyGroup> void changeProperty(Property<T, X> property, T newPropertyValue, List<Integer> certainTypePath) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            // Reads only the value held locally by mStyle, not one it inherits.
            T currentPropertyValue = (T) mStyle.getLocalPropertyValues().get(property);
            AbstractStyle.StyleOperation changeStylePropertyOperation = mStyle.changeStyleProperty(mManager.getActiveElement(mStyle), mStyle, property, currentPropertyValue, newPropertyValue, styleElement, certainTypePath);
            if (SectionProperties.PAGE_LAYOUTS.equals(property) || ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF.equals(property)) {
                changeStylePropertyOperation.setInstantiate(true);
            }
            executeOperation((AbstractStyleOperation) changeStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public void changeParentStyle(Style newParentStyle) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            // The new parent is passed as the referenced style object.
            AbstractStyle.StyleOperation changeParentStylePropertyOperation = mStyle.changeReferencedStyle(mManager.getActiveElement(mStyle), (AbstractStyle) newParentStyle, false);
            executeOperation((AbstractStyleOperation) changeParentStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public void addParentStyleName(String parentStyleName) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            // Sets the parent by name only, without resolving it to a style here.
            AbstractStyle.StyleOperation changeParentStylePropertyOperation = mStyle.changeReferencedStyleName(mManager.getActiveElement(mStyle), parentStyleName);
            executeOperation((AbstractStyleOperation) changeParentStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public void changeStyleName(String styleName) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            // The owning element from the StyleInfo is passed so the rename is tied to where the
            // style lives.
            AbstractStyle.StyleOperation changeStyleNamePropertyOperation = mStyle.changeStyleName(mManager.getActiveElement(mStyle), styleName, styleInfo.getElement());
            executeOperation((AbstractStyleOperation) changeStyleNamePropertyOperation, styleInfo);
        }
    }

    @Override
    public void changeStyleTitle(Localizable localizedTitle) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            AbstractStyle.StyleOperation changeStyleTitlePropertyOperation = mStyle.changeStyleTitle(mManager.getActiveElement(mStyle), localizedTitle, styleElement);
            executeOperation((AbstractStyleOperation) changeStyleTitlePropertyOperation, styleInfo);
        }
    }

    @Override
    public void changeIndexProperty(String indexProperty) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            StyleParent styleParent = styleInfo.getStyleParent();
            AbstractElement styleElement = styleInfo.getElement();
            // The parent is passed only when it is itself a style; when the style sits in a
            // StyleCollection or has no parent, null is passed. The id, field-type and
            // numbering-level handlers below follow the same rule.
            AbstractStyle.StyleOperation changeParentStylePropertyOperation = mStyle.changeStyleIndexProperty(mManager.getActiveElement(mStyle), indexProperty, (styleParent instanceof AbstractStyle) ? (AbstractStyle) styleParent : null, styleElement);
            executeOperation((AbstractStyleOperation) changeParentStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public void changeIdProperty(String idProperty) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            StyleParent styleParent = styleInfo.getStyleParent();
            AbstractElement styleElement = styleInfo.getElement();
            AbstractStyle.StyleOperation changeParentStylePropertyOperation = mStyle.changeStyleIDProperty(mManager.getActiveElement(mStyle), idProperty, (styleParent instanceof AbstractStyle) ? (AbstractStyle) styleParent : null, styleElement);
            executeOperation((AbstractStyleOperation) changeParentStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public void changeFieldTypeProperty(InlineFieldType[] fieldTypeProperty) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            StyleParent styleParent = styleInfo.getStyleParent();
            AbstractElement styleElement = styleInfo.getElement();
            AbstractStyle.StyleOperation changeParentStylePropertyOperation = mStyle.changeStyleFieldTypeProperty(mManager.getActiveElement(mStyle), fieldTypeProperty, (styleParent instanceof AbstractStyle) ? (AbstractStyle) styleParent : null, styleElement);
            executeOperation((AbstractStyleOperation) changeParentStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public void changeHideInEditorProperty(Boolean hideInEditor) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            // Unlike most other handlers, no owning element or parent is passed.
            AbstractStyle.StyleOperation operation = mStyle.changeHideInEditorProperty(mManager.getActiveElement(mStyle), hideInEditor);
            executeOperation((AbstractStyleOperation) operation, styleInfo);
        }
    }

    @Override
    public void changeNumberingLevelProperty(Integer numberingLevel) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            StyleParent styleParent = styleInfo.getStyleParent();
            AbstractElement styleElement = styleInfo.getElement();
            AbstractStyle.StyleOperation operation = mStyle.changeNumberingLevelProperty(mManager.getActiveElement(mStyle), numberingLevel, (styleParent instanceof AbstractStyle) ? (AbstractStyle) styleParent : null, styleElement);
            executeOperation((AbstractStyleOperation) operation, styleInfo);
        }
    }

    @Override
    public <T, X extends PropertyGroup> void insertNewProperty(Property<T, X> property, T defaultPropertyValue) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            // Here and in deleteProperty the active element is fetched without the style argument,
            // unlike the other handlers.
            AbstractStyle.StyleOperation insertStylePropertyOperation = mStyle.insertStyleProperty(mManager.getActiveElement(), property, defaultPropertyValue, styleElement);
            executeOperation((AbstractStyleOperation) insertStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public <T, X extends PropertyGroup> void deleteProperty(Property<T, X> property, T currentPropertyValue) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            // The caller supplies the current value being removed; it is not read from the style
            // here.
            AbstractStyle.StyleOperation deleteStylePropertyOperation = mStyle.deleteStyleProperty(mManager.getActiveElement(), property, currentPropertyValue, styleElement);
            executeOperation((AbstractStyleOperation) deleteStylePropertyOperation, styleInfo);
        }
    }

    @Override
    public void addChildStyle(Style childStyle) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            // The child is added under mStyle with the same owning element.
            AbstractStyle.StyleOperation addChildStyleOperation = mStyle.addChildStyle(mManager.getActiveElement(mStyle), childStyle, styleElement);
            executeOperation((AbstractStyleOperation) addChildStyleOperation, styleInfo);
        }
    }

    @Override
    public void deleteStyle() {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            StyleParent styleParent = styleInfo.getStyleParent();
            // Removal is built by the style's parent, not by the style, so the StyleInfo must
            // carry a parent.
            AbstractStyleOperation<Style> removeChildStyleOperation = styleParent.removeChildStyle(mManager.getActiveElement(mStyle), mStyle, styleElement);
            executeOperation(removeChildStyleOperation, styleInfo);
        }
    }

    @Override
    public <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void addStyleVariant(V newStyleVariant) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            // The variant is attached to mStyle, scoped to the owning element.
            AbstractStyle.StyleOperation addChildStyleOperation = mStyle.addStyleVariant(mManager.getActiveElement(mStyle), newStyleVariant, styleElement);
            executeOperation((AbstractStyleOperation) addChildStyleOperation, styleInfo);
        }
    }

    /**
     * Only DefaultStyleCollectionStyleInfo carries a collection, so other styles pass null. When
     * the owning element cannot be edited under the current user roles, the operation is discarded
     * and the caller is not notified.
     */
    private void executeOperation(AbstractStyleOperation<Style> operation, StyleInfo styleInfo) {
        if (mManager != null) {
        	StyleCollection defaultStyleCollection = null;
        	if(styleInfo instanceof DefaultStyleCollectionStyleInfo) {
        		defaultStyleCollection = ((DefaultStyleCollectionStyleInfo)styleInfo).getDefaultStyleCollection();
        	}
            if(((AbstractElement)styleInfo.getElement()).canBeEdited(UserRolesContext.getUserRolesFromContext())) { 
	            mManager.executeStyleViewOperation(operation, defaultStyleCollection, mInfoProvider.getContext());
            }
        }
    }

    /**
     * Delegates to the info provider; it is separate from the user-role check that
     * executeOperation makes before running an edit.
     */
    public boolean canBeEdited() {
        return mInfoProvider.canBeEdited(mStyle);
    }
}
