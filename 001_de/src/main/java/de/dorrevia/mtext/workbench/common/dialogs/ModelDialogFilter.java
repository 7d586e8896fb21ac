/*
 * Restricts a workspace file dialog to model resources by default. Unless implicit models are
 * requested, it also hides three fixed model files, but only after the base filter has already
 * accepted a file.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class ModelDialogFilter extends ResourceTypeFileDialogFilter
{
	private static final List<String> HIDDEN_MODELS = new ArrayList<String>();

	static
	{
		// Names are stored upper-cased and compared with the upper-cased file name, so "#sgn.Mtxm"
		// matches "#SGN.MTXM" regardless of case.
		HIDDEN_MODELS.add("#DOCUMENT_DEFAULTS.mtxm".toUpperCase());
		HIDDEN_MODELS.add("#SGNEND.mtxm".toUpperCase());
		HIDDEN_MODELS.add("#SGN.mtxm".toUpperCase());
	}

	private boolean mShowImplicitModels;

	public ModelDialogFilter(IProject rootProject, boolean showImplicitModels)
	{
		// Uses MODEL as the only allowed resource type.
		this(rootProject, showImplicitModels, new WorkbenchResourceType[] { WorkbenchResourceType.MODEL });
	}

	public ModelDialogFilter(IProject rootProject, boolean showImplicitModels, WorkbenchResourceType[] allowedTypes)
	{
		super(rootProject, allowedTypes);
		mShowImplicitModels = showImplicitModels;
	}

	@Override
	public boolean accept(IFile file)
	{
		boolean result = super.accept(file);
		if (result && !mShowImplicitModels)
		{
			if (HIDDEN_MODELS.contains(file.getName().toUpperCase()))
			{
				return false;
			}
		}
		return result;
	}
}
