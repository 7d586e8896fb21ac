/*
 * Value object that edits a `NumberingPattern` below a `PropertyValueObjectParent`. Its cell
 * editor comes from `CellEditorFactories`, using settings built from the project given at
 * construction.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactorySettings;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Value object for a {@link NumberingPattern}.
 * 
 */
public class NumberingPatternValueObject extends PropertyValueObject<NumberingPattern>
{
	/**
	 * Project used only to build the cell editor factory settings.
	 */
	private final IProject mProject;


	public NumberingPatternValueObject(PropertyValueObjectParent parent, NumberingPattern value, String name, IProject project)
	{
		super(parent, value, name);

		mProject = project;
	}


	@Override
	protected CellEditor constructCellEditor(Composite parent)
	{
		// Mirrors the property object variant: the same factory call with the same fixed flags and
		// a null last argument.
		CellEditorFactorySettings settings = new CellEditorFactorySettings(mProject, false, false);
		return CellEditorFactories.createCellEditor(NumberingPattern.class, parent, settings, null);
	}

}
