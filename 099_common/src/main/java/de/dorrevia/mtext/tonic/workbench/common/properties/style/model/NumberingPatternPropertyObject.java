/*
 * Shows a `NumberingPattern` property in the style tree. Its cell editor is obtained from
 * `CellEditorFactories` for the `NumberingPattern` type, with settings that carry the project
 * passed to the constructor.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactorySettings;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Property object for a {@link NumberingPattern}.
 * 
 */
public class NumberingPatternPropertyObject extends PropertyObject<NumberingPattern>
{
	/**
	 * Project handed to the cell editor factory settings each time an editor is built.
	 */
	private final IProject mProject;


	public NumberingPatternPropertyObject(IProject project, IStyleObject parent, Property property, NumberingPattern propertyValue)
	{
		super(parent, property, propertyValue);
		mProject = project;
	}


	@Override
	protected CellEditor constructCellEditor(Composite parent)
	{
		// New settings are created on every call, from the stored project and two fixed false
		// flags. The last factory argument is passed as null.
		CellEditorFactorySettings settings = new CellEditorFactorySettings(mProject, false, false);
		return CellEditorFactories.createCellEditor(NumberingPattern.class, parent, settings, null);
	}

}
