/*
 * Sets up a text cell editor for region names so that bad input is rejected and reported. A
 * validator refuses names with a space and names equal to the non-empty name of any listed region.
 * A listener copies the editor's error message into the active part's status line and clears it on
 * cancel or apply. The call chain at the start needs an active window, page and part.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveRegionProperties;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.PartSite;

public class RegionNameCellEditorInitializer
{
	/**
	 * Static helper method providing a cell editor for editing the name of the region.
	 * It provides a validator to assure the new value contains no space and is unique within the grid regions.
	 * @param cellEditor	a cell editor
	 * @param gridRegions region model of the region instances
	 */
	public static void initRegionNameCellEditor(final TextCellEditor cellEditor, final List<ResponsiveRegionModel> gridRegions)
	{
		IWorkbenchPartSite site = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite();
		// The status line is only reached when the site is a PartSite; otherwise this is null and
		// each listener call skips it.
		final IStatusLineManager statusLineManager = site instanceof PartSite ? ((PartSite)site).getActionBars().getStatusLineManager() : null;
		cellEditor.addListener(new ICellEditorListener()
		{
			public void editorValueChanged(boolean oldValidState, boolean newValidState)
			{
				if (statusLineManager != null)
				{
					if (!newValidState)
						statusLineManager.setErrorMessage(cellEditor.getErrorMessage());
					else
						statusLineManager.setErrorMessage("");
				}
			}

			public void cancelEditor()
			{
				if (statusLineManager != null)
					statusLineManager.setErrorMessage("");
			}

			public void applyEditorValue()
			{
				if (statusLineManager != null)
					statusLineManager.setErrorMessage("");
			}
		});
		cellEditor.setValidator(new ICellEditorValidator()
		{
			public String isValid(Object value)
			{
				// Values that are not Strings fall through to null and count as valid.
				if (value instanceof String)
				{

					// Any space rejects the name, so "main area" fails and the message shows the
					// entered text.
					if (((String) value).contains(" "))
					{
						return MessageFormat.format(Messages.getString("RegionNameCellEditor.InvalidRegionNameSpace"),
								value);
					}
					
					// The match is exact and case-sensitive; regions with a null or empty name are
					// skipped.
					for (ResponsiveRegionModel gridRegion : gridRegions)
					{
						String regionName = (String)gridRegion.get(ResponsiveRegionProperties.NAME);
						if (Utils.isNotEmpty(regionName) && regionName.equals(value))
						{
							return MessageFormat.format(Messages.getString("RegionNameCellEditor.DuplicateRegionName"),
									value);

						}
					}
				}
				return null;
			}
		});
	}
}
