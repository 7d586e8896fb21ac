/*
 * Edits the parent reference string of a `PageLayouts` value. The editor is a file dialog cell
 * editor limited to page layout resources. Its validator is built from the same file filter and
 * from the `PageLayouts` value of the parent row.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutFileDialogCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutValidator;
import de.dorrevia.mtext.tonic.workbench.common.properties.ParentLayoutsFileFilter;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Value object for a {@link PageLayouts} parent
 * 
 */
public class PageLayoutsParentValueObject extends PropertyValueObject<String>
{

	public PageLayoutsParentValueObject(PropertyValueObjectParent parent, String value, String name)
	{
		super(parent, value, name);
	}

	/**
	 * A new filter, validator and editor are built on each call.
	 */
	public CellEditor constructCellEditor(Composite parent)
	{
		ParentLayoutsFileFilter filter = new ParentLayoutsFileFilter();

		PropertyValueObjectParent parentPropertyObject = this.getParent();
		PageLayouts pageLayouts = null;

		// When the parent is not a `PageLayoutsPropertyObject`, the validator receives null
		// instead of a `PageLayouts` value.
		if (parentPropertyObject instanceof PageLayoutsPropertyObject)
			pageLayouts = ((PageLayoutsPropertyObject)parentPropertyObject).getValue();

		ParentLayoutValidator validator = new ParentLayoutValidator(filter, pageLayouts);

		ParentLayoutFileDialogCellEditor result = new ParentLayoutFileDialogCellEditor(parent,
				new WorkbenchResourceType[] { WorkbenchResourceType.PAGE_LAYOUT }, true, false, false, filter)
		{

			@Override
			protected Object doGetValue()
			{
				Object value = super.doGetValue();

				// an empty text resets the parent reference, so it is returned as null

				if (value != null)
					if (((String)value).isEmpty())
						value = null;

				return value;

			}

		};

		// The validator is attached after construction, so entered values are checked against the
		// same filter the dialog uses.
		result.setValidator(validator);
		return result;
	}

	// this property cannot be deleted
	@Override
	public boolean canDelete()
	{
		return false;
	}

}
