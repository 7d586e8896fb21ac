/*
 * Exposes a part's script-expression settings (visible-if, for-each script and alias, validation,
 * resolve-loop-on-edit and the two markers) as property values, and turns edits to them into
 * operations. getPropertyValue reads from the wrapped element, and applyPropertyValue builds an
 * operation through a private modify helper and passes it to changePropertyValue. Every modify
 * helper removes the element's entry from the editor's shared part-element-type map once the new
 * value is non-empty or non-null. Alias edits are wrapped so that "$" variable references inside
 * the element follow the alias on execute, redo and undo.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ForEachMarkerPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.VisibleIfMarkerPropertySource;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract wrapper object for elements providing script expressions.
 * 
 * @param <E>
 *            Type of element.
 */
public abstract class AbstractPartExpressionsObject<E extends AbstractPart> extends AbstractElementObject<E>
{
	/**
	 * Constructor.
	 * 
	 * @param element
	 *            The element.
	 * @param parent
	 *            The parent object.
	 * @param editor
	 *            The content designer.
	 */
	public AbstractPartExpressionsObject(E element, AbstractObject parent, ContentDesigner editor)
	{
		super(element, parent, editor);
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject#getPropertyValue(java.lang.Object)
	 */
	@Override
	public Object getPropertyValue(Object propertyId)
	{
		// Ids not handled here fall through to the superclass; null string settings are reported
		// as "" rather than null.
		if (PropertyDescriptors.VISIBLE_IF_PROPERTY.equals(propertyId))
		{
			String value = mElement.getVisibleIf();
			return value != null ? value : "";
		}
		else if (PropertyDescriptors.FOR_EACH_PROPERTY.equals(propertyId))
		{
			ForEach value = mElement.getForEach();
			// A part without a ForEach reports an empty script.
			return value != null ? value.getScript() : "";
		}
		else if (PropertyDescriptors.FOR_EACH_ALIAS_PROPERTY.equals(propertyId))
		{
			ForEach value = mElement.getForEach();
			// Reports "" when there is no ForEach or no explicit alias; the default alias derived
			// from the script is not returned here.
			return value != null && value.getAlias() != null ? value.getAlias() : "";
		}
		else if (PropertyDescriptors.VALIDATION_PROPERTY.equals(propertyId))
		{
			String value = mElement.getValidation();
			return value != null ? value : "";
		}
		else if (PropertyDescriptors.RESOLVE_LOOP_ON_EDIT_PROPERTY.equals(propertyId))
		{
			Boolean value = mElement.getResolveLoopOnEdit();
			// Unlike the string properties, a null Boolean is returned as is, meaning unset.
			return value;
		}
		else if (PropertyDescriptors.FOR_EACH_MARKER_PROPERTY.equals(propertyId))
		{
			ForEachMarker forEachMarker = mElement.getForEachMarker();
			// The marker is wrapped in a property source holding this object and the id so its own
			// fields can be shown as nested properties; a missing marker yields null.
			if (forEachMarker != null)
				return new ForEachMarkerPropertySource(forEachMarker, this, propertyId);
			else
				return forEachMarker;
		}
		else if (PropertyDescriptors.VISIBLE_IF_MARKER_PROPERTY.equals(propertyId))
		{
			VisibleIfMarker visibleIfMarker = mElement.getVisibleIfMarker();
			if (visibleIfMarker != null)
				return new VisibleIfMarkerPropertySource(visibleIfMarker, this, propertyId);
			else
				return visibleIfMarker;
		}
		else
			return super.getPropertyValue(propertyId);
	}

	/*
	 * (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject#applyPropertyValue(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void applyPropertyValue(Object id, Object value)
	{
		// The casts expect String for script properties, Boolean for resolve-loop-on-edit and
		// marker instances for markers; any other type throws ClassCastException.
		if (PropertyDescriptors.VISIBLE_IF_PROPERTY.equals(id))
			changePropertyValue(modifyVisibleIf((String) value));
		else if (PropertyDescriptors.FOR_EACH_PROPERTY.equals(id))
			changePropertyValue(modifyForEach((String) value));
		else if (PropertyDescriptors.FOR_EACH_ALIAS_PROPERTY.equals(id))
		{
			Operation modifyForEachAlias = modifyForEachAlias((String) value);
			changePropertyValue(modifyForEachAlias);
		}
		else if (PropertyDescriptors.VALIDATION_PROPERTY.equals(id))
			changePropertyValue(modifyValidation((String) value));
		else if (PropertyDescriptors.RESOLVE_LOOP_ON_EDIT_PROPERTY.equals(id))
			changePropertyValue(modifyResolveLoopOnEdit((Boolean) value));
		else if (PropertyDescriptors.FOR_EACH_MARKER_PROPERTY.equals(id))
			changePropertyValue(modifyForEachMarker((ForEachMarker) value));
		else if (PropertyDescriptors.VISIBLE_IF_MARKER_PROPERTY.equals(id))
			changePropertyValue(modifyVisibleIfMarker((VisibleIfMarker) value));
		else
			super.applyPropertyValue(id, value);
	}

	/**
	 * Clearing the script leaves the part-element-type map untouched; only a non-empty script
	 * removes the element's entry.
	 */
	private Operation modifyForEach(String value)
	{
		Operation result = mElement.setForEach(value);
		if (!Utils.isEmpty(value))
			getPartElementTypes().remove(mElement);
		return result;
	}

	/**
	 * Takes the text after the last dot and strips one leading $, e.g. "$order.items" gives
	 * "items" and "$items" gives "items" (lastIndexOf returns -1, so substring starts at 0); a
	 * null script gives null.
	 */
	private static String getDefaultForEachAlias(String forEachScript)
	{
		return forEachScript != null ? trimStartDollar(forEachScript
				.substring(forEachScript.lastIndexOf(".") + 1)) : null;
	}

	/**
	 * Trim the starting $.
	 * 
	 * @param value
	 *            The alias value.
	 * @return The alias value without start dollar.
	 */
	protected static String trimStartDollar(String value)
	{
		// Only one leading $ is removed, so "$$x" becomes "$x"; null stays null.
		String truncValue = value;
		if (value != null)
		{
			if (value.startsWith("$"))
				truncValue = value.substring(1);
		}

		return truncValue;
	}

	private Operation modifyForEachAlias(String value)
	{
		Operation operation = mElement.setForEachAlias(value);
		if (!Utils.isEmpty(value))
			getPartElementTypes().remove(mElement);

		// Only a SetPropertyOperation exposes the old and new values, so any other operation is
		// returned without renaming references.
		if (operation instanceof AbstractElement.SetPropertyOperation)
		{
			final AbstractElement.SetPropertyOperation propertyOperation = (AbstractElement.SetPropertyOperation) operation;
			String forEachScript = mElement.getForEach().getScript();

			// An empty old or new alias stands for the default alias, so clearing alias "it" on
			// script "$order.items" renames references from it to items.
			final String originalValue = !Utils.isEmpty((String) propertyOperation.getOriginalValue()) ? (String) propertyOperation
					.getOriginalValue() : getDefaultForEachAlias(forEachScript);
			final String newValue = !Utils.isEmpty((String) propertyOperation.getValue()) ? (String) propertyOperation
					.getValue() : getDefaultForEachAlias(forEachScript);

			// When the effective alias does not change, the plain operation is returned and no
			// references are rewritten.
			if (!originalValue.equals(newValue))
			{
				// Modify the variable references to the alias used.
				AbstractOperationDecorator decorator = new AbstractOperationDecorator<Operation>(operation)
				{
					@Override
					public TreePosition execute(Element dom) throws OperationFailedException
					{
						// The alias is set first, then "$"-prefixed variable names under the
						// element are renamed from the old alias to the new one.
						TreePosition result = super.execute(dom);

						Set<Element> changed = new HashSet<Element>();
						E element = getElement();
						Part.modifyVariableNames(element, changed, originalValue, newValue, "$", true);
						return result;
					}

					@Override
					public TreePosition redo(Element dom) throws OperationFailedException
					{
						// Redo repeats the same forward rename as execute.
						TreePosition result = super.redo(dom);

						Set<Element> changed = new HashSet<Element>();
						E element = getElement();
						Part.modifyVariableNames(element, changed, originalValue, newValue, "$", true);
						return result;
					}

					@Override
					public TreePosition undo(Element dom) throws OperationFailedException
					{
						// After the alias is restored, references are renamed back from the new
						// alias to the original so they match it again.
						TreePosition result = super.undo(dom);

						Set<Element> changed = new HashSet<Element>();
						E element = getElement();
						Part.modifyVariableNames(element, changed, newValue, originalValue, "$", true);
						return result;
					}
				};
				return decorator;
			}
		}
		return operation;
	}

	private Operation modifyVisibleIf(String value)
	{
		// Same pattern as the for-each script: only a non-empty condition removes the map entry.
		Operation result = mElement.setVisibleIf(value);
		if (!Utils.isEmpty(value))
			getPartElementTypes().remove(mElement);
		return result;
	}

	private Operation modifyValidation(String value)
	{
		// Only a non-empty validation script removes the element's map entry.
		Operation result = mElement.setValidation(value);
		if (!Utils.isEmpty(value))
			getPartElementTypes().remove(mElement);
		return result;
	}

	private Operation modifyResolveLoopOnEdit(Boolean value)
	{
		Operation result = mElement.setResolveLoopOnEdit(value);
		// Any non-null value, including false, counts as set and removes the map entry.
		if (value != null)
			getPartElementTypes().remove(mElement);
		return result;
	}

	private Operation modifyForEachMarker(ForEachMarker value)
	{
		// Setting a marker and clearing resolve-loop-on-edit are grouped in one ComplexOperation
		// so they are undone together.
		ComplexOperation result = new ComplexOperation(false);
		result.addOperation(mElement.setForEachMarker(value));
		// The reset is added only when the flag is currently set, so the group holds one or two
		// operations.
		if (mElement.getResolveLoopOnEdit() != null)
			result.addOperation(mElement.setResolveLoopOnEdit(null));
		if (value != null)
			getPartElementTypes().remove(mElement);
		return result;
	}

	private Operation modifyVisibleIfMarker(VisibleIfMarker value)
	{
		ComplexOperation result = new ComplexOperation(false);
		// Mirrors the for-each marker case: a visible-if marker also clears resolve-loop-on-edit
		// in the same grouped operation.
		result.addOperation(mElement.setVisibleIfMarker(value));
		if (mElement.getResolveLoopOnEdit() != null)
			result.addOperation(mElement.setResolveLoopOnEdit(null));
		if (value != null)
			getPartElementTypes().remove(mElement);
		return result;
	}

	private Map<Element, AbstractPartObject.PartObjectType> getPartElementTypes()
	{
		// The map belongs to the ContentDesigner, so removals here are seen by every object that
		// reads it from the same editor.
		return getEditor().getPartElementTypes();
	}
}
