/*
 * Turns a named style into the model tree that the style view edits: a StyleObject filled with
 * child property objects in a fixed order. The order is name, title, parent, one entry per
 * element-matcher condition, the hide-in-editor flag, and then one entry per local property value.
 * Each optional entry is added only when its source value is present. The StyleViewManager
 * supplies the active-style check and the current project, and the info provider supplies the
 * defined-context flag and the element whose named styles fill the parent choices.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.factories;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.matcher.AndElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.StylePropertyObjectFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalHideInEditorPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalNamePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalStyleParentPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AdditionalTitlePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewStyleHelper;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.StyleObject;

import java.util.Iterator;
import java.util.List;

/**
 * Factory for creating model style objects for editing 
 *
 */
public class StyleViewStylePropertyObjectFactory extends StylePropertyObjectFactory {

	/**
	 * Creates the model object tree for a style. The parent properties are not added to the tree.
	 * @param style the style
	 * @param manager the style view manager
	 * @param infoProvider the style view info provider
	 * @return the created IStyleObject
	 */
	public static IStyleObject createModelStyleObjectTree(Style style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		return createStyleObject(style, manager, infoProvider);
	}	

	private static IStyleObject createStyleObject(Style style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		StyleObject result = new StyleObject(style, manager, infoProvider);

		String styleName = style.getName();
		if (styleName != null) {
			// Only the name entry depends on the defined-context flag; it is skipped when the
			// style has no name.
			result.addPropertyObject(new AdditionalNamePropertyObject(result, "Name", styleName, infoProvider.isInDefinedContext()));
		}

		Localizable styleTitle = style.getTitle();
		if (styleTitle != null) {
			// The title entry is tied to the manager's current project and always gets a fixed
			// true flag.
			result.addPropertyObject(new AdditionalTitlePropertyObject(result, "Title", styleTitle, manager.getCurrentProject(), true));
		}

		String parentName = style.getParentName();
		boolean activeStyle = manager.isActiveStyle(style);
		// The parent entry is created when the parent name is non-empty, or when the style is the
		// manager's active style even with no parent name. For example, an active style with a
		// null parent name still gets the entry.
		if ((parentName != null && !parentName.isEmpty()) || activeStyle) {
			// The candidate parents are the named styles of the same class, found from the element
			// of this style's StyleInfo. This needs the info provider to return a non-null
			// StyleInfo here.
			List<Style> namedStyles = StyleViewStyleHelper.getNamedStyles(infoProvider.getStyleInfo(style).getElement(), style.getClass(), style);
			boolean showEmptyEntry = true;
			AdditionalStyleParentPropertyObject additionalPropertyStyleParent = new AdditionalStyleParentPropertyObject(result, "Parent", style.getParent(), style.getParentName(), namedStyles, showEmptyEntry);
			result.addPropertyObject(additionalPropertyStyleParent);
		}

		ElementMatcher elementMatcher = style.getElementMatcher();
		// An AND matcher is flattened, so each of its child matchers becomes its own entry. Any
		// other matcher is converted as a single entry, and a null result from the helper adds
		// nothing.
		if (elementMatcher instanceof AndElementMatcher) {
			AndElementMatcher andElementMatcher = (AndElementMatcher)elementMatcher;
			for (ElementMatcher elementMatcherChild : andElementMatcher.getMatchers()) {
				AdditionalPropertyObject child = createAdditionalMatcherProperty(elementMatcherChild, result);
				if (child != null) {
					result.addPropertyObject(child);
				}
			}
		} else {
			AdditionalPropertyObject child = createAdditionalMatcherProperty(elementMatcher, result);
			if (child != null) {
				result.addPropertyObject(child);
			}
		}

		// Only AbstractStyle instances carry the hide-in-editor flag; a null flag means it is
		// unset, so no entry is added.
		if (style instanceof AbstractStyle) {
			Boolean hideInEditor = ((AbstractStyle<?>)style).getHideInEditor();
			if (hideInEditor != null) {
				result.addPropertyObject(new AdditionalHideInEditorPropertyObject(result, "HideInEditor", hideInEditor));
			}
		}
		
		// Only the style's own local values are listed here. Keys for which the inherited
		// createPropertyObject returns null are left out.
		PropertyValues localPropertyValues = style.getLocalPropertyValues();
		Iterator<Property> keys = localPropertyValues.keys();
		while (keys.hasNext()) {
			Property next = keys.next();
			PropertyObject child = createPropertyObject(next, localPropertyValues, result);
			if (child != null) {
				result.addPropertyObject(child);
			}
		}

		return result;
	}	
}
