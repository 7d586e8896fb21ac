package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.factories;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.StylePropertyObjectFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalMinMediaWidthProperty;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.StyleVariantObject;

import java.util.Iterator;

/**
 * Factory for creating the model style variant objects
 *
 */
public class StyleVariantPropertyObjectFactory extends StylePropertyObjectFactory {

	/**
	 * Creates the model object tree for a style variant. The parent properties are not added to the tree.
	 * @param styleVariant the style variant
	 * @param style the style of the style variant
	 * @param manager the style view manager
	 * @param infoProvider the style view info provider
	 * @return the created IStyleObject
	 */
	public static <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> IStyleObject createModelStyleObjectTree(V styleVariant, S style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		return createStyleObject(styleVariant, style, manager, infoProvider);
	}	

	/**
	 * Entry order is the min media width entry first, then one entry per local property, in the
	 * key order of the variant's PropertyValues.
	 */
	private static <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> IStyleObject createStyleObject(V styleVariant, S style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		StyleVariantObject result = new StyleVariantObject(styleVariant, style, manager, infoProvider); 

		MediaQuery mediaQuery = styleVariant.getMediaQuery();
		// A variant without a media query gets no min media width entry.
		if (mediaQuery != null) {
			AdditionalMinMediaWidthProperty additionalMinMediaWidthPropertyObject = new AdditionalMinMediaWidthProperty(result, "MinMediaWidth", mediaQuery.getMinMediaWidth());
			result.addPropertyObject(additionalMinMediaWidthPropertyObject);
		}

		PropertyValues localPropertyValues = styleVariant.getProperties();
		// Only values set on the variant itself are listed, not values it inherits.
		Iterator<Property> keys = localPropertyValues.keys();
		while (keys.hasNext()) {
			Property next = keys.next();
			PropertyObject child = createPropertyObject(next, localPropertyValues, result);
			// createPropertyObject may return null for a property; that property is left out of
			// the tree.
			if (child != null) {
				result.addPropertyObject(child);
			}
		}

		return result;
	}	
}
