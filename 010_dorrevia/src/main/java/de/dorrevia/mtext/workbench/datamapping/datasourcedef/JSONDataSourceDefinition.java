/*
 * File-based data source definition that, for a file accepted as a JSON file, reports a
 * configuration change as soon as a non-empty file name is set, instead of running the inherited
 * file-name handling; other files keep the base behaviour.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import org.eclipse.swt.widgets.Composite;

public class JSONDataSourceDefinition extends FileDataSourceDefinition
{
	public JSONDataSourceDefinition()
	{
	}

	@Override
	public Composite createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		// Runs the file-name check once the controls exist, so an already configured JSON file
		// fires a change right away.
		onFileNameChanged();
		return getMainComposite();
	}

	@Override
	protected void onFileNameChanged()
	{
		if (isJSON())
		{
			String fileName = getFileName();
			if (!StringUtilities.isEmpty(fileName))
			{
				fireConfigChanged();
			}
		}
		else
		{
			super.onFileNameChanged();
		}
	}

	private boolean isJSON()
	{
		return acceptFile(WorkbenchResourceType.JSON_FILE);
	}
}
