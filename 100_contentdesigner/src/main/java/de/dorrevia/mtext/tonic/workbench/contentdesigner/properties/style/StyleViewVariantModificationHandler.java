package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantOperation;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleVariantModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;

import java.util.List;

/**
 * Default implementation for change handling on variants.
 *
 */
public class StyleViewVariantModificationHandler<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> extends AbstractStyleVariantModificationHandler {

	private V mStyleVariant;
	private StyleViewManager mManager;
	private AbstractStylesCTabItem.StyleViewInfoProvider mInfoProvider;
	private S mStyle;
	
	public StyleViewVariantModificationHandler(V styleVariant, S style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		mStyleVariant = styleVariant;
		mStyle = style;
		mManager = manager;
		mInfoProvider = infoProvider;
	}
	
	/**
	 * Replaces the property value for the transmitted property by the new value and start an operation for the modification
	 * @param property the property 
	 * @param value the new local value 
	 * @param sourceObjectPath the path from the source tree object up to the root node 
	 */
	public <T, X extends PropertyGroup> void changeProperty(Property<T, X> property, T value, List<Integer> sourceObjectPath) {
		// When no style info is available for the style, the change is dropped silently and no
		// operation is created.
		StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
		if (styleInfo != null) {
			AbstractElement styleElement = styleInfo.getElement(); 
			// The current value is read before the operation is built, so the operation receives
			// both the old value and the new one.
			T propertyValue = mStyleVariant.getPropertyValue(property);
			StyleVariantOperation changeVariantPropertyOperation = mStyleVariant.changeStyleVariantProperty(mManager.getActiveElement(mStyle), mStyle, property, propertyValue, value, styleElement, sourceObjectPath);
			// page layouts and responsive layout references need an instantiating operation
			if (SectionProperties.PAGE_LAYOUTS.equals(property) || ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF.equals(property)) {
				changeVariantPropertyOperation.setInstantiate(true);
			}
			executeOperation(changeVariantPropertyOperation, styleInfo);
		}
	}

	/**
	 * Executes an insert property operation with the with the transmitted property and default value
	 * @param property the property which should be inserted
	 * @param defaultValue the default value
	 */
	public <T, X extends PropertyGroup> void insertNewProperty(Property<T, X> property, T defaultValue) {
		StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
		if (styleInfo != null) {
			AbstractElement styleElement = styleInfo.getElement(); 
			StyleVariantOperation insertVariantStylePropertyOperation = mStyleVariant.insertStyleVariantProperty(mManager.getActiveElement(), mStyle, property, defaultValue, styleElement);
			executeOperation(insertVariantStylePropertyOperation, styleInfo);
		}
	}
	
	/**
	 * Removes a property from the local property values and start an operation with the with the transmitted property
	 * @param property the property which should be removed 
	 */
	public <T, X extends PropertyGroup> void deleteProperty(Property<T, X> property, T value) {
		StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
		if (styleInfo != null) {
			AbstractElement styleElement = styleInfo.getElement(); 
			StyleVariantOperation deleteVariantStylePropertyOperation = mStyleVariant.deleteStyleProperty(mManager.getActiveElement(), mStyle, property, value, styleElement);
			executeOperation(deleteVariantStylePropertyOperation, styleInfo);
		}
	}	

	/**
	 * Executes a modify for min media width with the transmitted property and start the operation
	 * @param minMediWidth the new min media width
	 */
	public void changeMinMediaWidthProperty(PixelValue minMediWidth) {
		StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
		if (styleInfo != null) {
			AbstractElement styleElement = styleInfo.getElement(); 
			StyleVariantOperation deleteVariantStylePropertyOperation = mStyleVariant.changeMinMediaWidth(mManager.getActiveElement(), mStyle, minMediWidth, styleElement);
			executeOperation(deleteVariantStylePropertyOperation, styleInfo);			
		}
	}	
	/**
	 * Deletes the style variant and starts an operation
	 */
	public void deleteStyleVariant(){
		StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
		if (styleInfo != null) {
			AbstractElement styleElement = styleInfo.getElement(); 
			// A variant is removed through its owning style rather than the variant itself. The
			// resulting style operation is routed to the second executeOperation overload.
			AbstractStyle.StyleOperation deleteVariantStylePropertyOperation = mStyle.removeStyleVariant(mManager.getActiveElement(), mStyleVariant, styleElement);
			executeOperation(deleteVariantStylePropertyOperation, styleInfo);
		}
	}
	
	/**
	 * Runs a variant operation through the manager. Nothing happens without a manager, or when the
	 * current user's roles may not edit the style's element. The default style collection is
	 * passed only for DefaultStyleCollectionStyleInfo and is null otherwise.
	 */
	private void executeOperation(StyleVariantOperation<E, S, V> changeStylePropertyOperation, StyleInfo styleInfo) {
		if (mManager != null) {
			StyleCollection defaultStyleCollection = null;
			if (styleInfo instanceof DefaultStyleCollectionStyleInfo) {
				defaultStyleCollection  = ((DefaultStyleCollectionStyleInfo)styleInfo).getDefaultStyleCollection();
			}
			// Editability is checked against the user roles from the context at execution time.
			// This check is separate from canBeEdited(), which asks the info provider.
			if (styleInfo.getElement().canBeEdited(UserRolesContext.getUserRolesFromContext())) {
				mManager.executeStyleViewVariantOperation(changeStylePropertyOperation, defaultStyleCollection, mInfoProvider.getContext());
			}
		}
	}

	/**
	 * Same rules as the variant overload, but for style-level operations. The cast assumes every
	 * StyleOperation passed in is an AbstractStyleOperation; any other type throws
	 * ClassCastException.
	 */
	private void executeOperation(AbstractStyle.StyleOperation changeStylePropertyOperation, StyleInfo styleInfo) {
		if (mManager != null) {
			StyleCollection defaultStyleCollection = null;
			if (styleInfo instanceof DefaultStyleCollectionStyleInfo) {
				defaultStyleCollection  = ((DefaultStyleCollectionStyleInfo)styleInfo).getDefaultStyleCollection();
			}
			if (styleInfo.getElement().canBeEdited(UserRolesContext.getUserRolesFromContext())) {
				mManager.executeStyleViewOperation((AbstractStyleOperation)changeStylePropertyOperation, defaultStyleCollection, mInfoProvider.getContext());
			}
		}
	}

	/**
	 * Returns true if modifications are currently possible
	 * @return true if modifications are currently possible, otherwise false
	 */
	@Override
	public boolean canBeEdited() {
		// Decides only what the view offers for editing. The executeOperation methods still apply
		// their own role check before running anything.
		return mInfoProvider.canBeEdited(mStyle);
	}
}
