/*
 * A grid preference page where each source check, and each unpaired nesting command, gets a marker
 * severity of none, warning or error, plus one deprecation checkbox. While the page is open,
 * propertyChange records the first old value and the latest new value of every edited field. On
 * OK, performOk compares the two, and if any field really ended on a different value, it asks the
 * user whether the workspace should get a clean build. A yes schedules that build as a background
 * job. The values are stored by the superclass in every case.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SourceMarkersPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage 
{
	/**
	 * Each row pairs a localized label with the stored value, which is the MarkerType's string
	 * form.
	 */
	private static final String[][] MARKER_TYPE_COMBO_NAMES_AND_VALUES = {
            {Messages.getString("SourceMarkersPreferencePage.MARKER_TYPE_NONE"), MarkerType.NONE.toString()},
            {Messages.getString("SourceMarkersPreferencePage.MARKER_TYPE_WARNING"), MarkerType.WARNING.toString()},
            {Messages.getString("SourceMarkersPreferencePage.MARKER_TYPE_ERROR"), MarkerType.ERROR.toString()}
    };

	/**
	 * Keyed by the string form of the event source. putIfAbsent keeps only the first old value, so
	 * a field changed from A to B and back to A compares equal and triggers no rebuild.
	 */
	private Map<String, Object> mOriginalProperties;
	/**
	 * Holds the most recent new value for each key.
	 */
	private Map<String, Object> mChangedProperties;

	public SourceMarkersPreferencePage() {
		super(GRID);
		setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
		setDescription(Messages.getString("SourceMarkersPreferencePage.SOURCE_MARKERS_PREFERENCES_DESCRIPTION"));
  	}

	protected void createFieldEditors() 
	{
		Composite parent = getFieldEditorParent();
		addField(new ComboFieldEditor("deprecatedCommandsMarker", 
				Messages.getString("SourceMarkersPreferencePage.DEPRECATED_COMMANDS_MARKER_TYPE"), 
				MARKER_TYPE_COMBO_NAMES_AND_VALUES, parent));
		addField(new ComboFieldEditor("unsupportedCommandsMarker", 
				Messages.getString("SourceMarkersPreferencePage.UNSUPPORTED_COMMANDS_MARKER_TYPE"), 
				MARKER_TYPE_COMBO_NAMES_AND_VALUES, parent));
		addField(new ComboFieldEditor("unknownDataProviderMarker", 
				Messages.getString("SourceMarkersPreferencePage.UNKNOWN_DATA_PROVIDER_MARKER_TYPE"), 
				MARKER_TYPE_COMBO_NAMES_AND_VALUES, parent));
		addField(new ComboFieldEditor("modelNotFoundMarker", 
				Messages.getString("SourceMarkersPreferencePage.MODEL_NOT_FOUND_MARKER_TYPE"), 
				MARKER_TYPE_COMBO_NAMES_AND_VALUES, parent));
		addField(new ComboFieldEditor("deprecatedResourcesMarker", 
				Messages.getString("SourceMarkersPreferencePage.DEPRECATED_RESOURCES_MARKER_TYPE"), 
				MARKER_TYPE_COMBO_NAMES_AND_VALUES, parent));
		addField(new BooleanFieldEditor("checkDeprecationIfDeprecated", 
				Messages.getString("SourceMarkersPreferencePage.CHECK_DEPRECATION_IF_DEPRECATED"), parent));

		// Only the first FontData entry of the parent font is used; the title gets the same name
		// and height in bold.
		FontData fontData = parent.getFont().getFontData()[0];
		FontDescriptor titleFontDesc = FontDescriptor.createFrom(fontData.getName(), fontData.getHeight(), SWT.BOLD);
		// span(2, 1) stretches the title across both grid columns, and the 10-pixel top indent
		// separates it from the fields above.
		final GridDataFactory titleStyler = GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).indent(0, 10).grab(true, false).span(2, 1);

		Label unpairedCommandsTitle = new Label(parent, SWT.NONE);
		unpairedCommandsTitle.setText(Messages.getString("SourceMarkersPreferencePage.UNPAIRED_COMMANDS_TITLE"));
		unpairedCommandsTitle.setLayoutData(titleStyler.create());
		unpairedCommandsTitle.setFont(ResourceHelper.getFont(titleFontDesc));

		// One severity combo is added per nesting command, keyed by the preference name
		// PreferenceConstants derives for it.
		for (MTextCommand cmd : PreferenceConstants.NESTING_MARKERS) {
			addField(new ComboFieldEditor(PreferenceConstants.getNestingMarkerPreferenceName(cmd), 
					MessageFormat.format(Messages.getString("SourceMarkersPreferencePage.UNPAIRED_COMMAND_MARKER"), cmd), 
					MARKER_TYPE_COMBO_NAMES_AND_VALUES, parent));
		}
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() 
	{
		boolean doRebuild = false;
		// Null maps mean nothing was edited since the last reset, so no rebuild is offered.
		if ((mChangedProperties != null) && (mOriginalProperties != null)) {
			for (Map.Entry<String, Object> changedProperty : mChangedProperties.entrySet()) {
				String propertyName = changedProperty.getKey();
				if (mOriginalProperties.containsKey(propertyName)) {
					Object originalValue = mOriginalProperties.get(changedProperty.getKey());
					if (!Objects.equals(originalValue, changedProperty.getValue())) {
						// We can stop if the rebuild flag becomes set
						doRebuild = true;
						// The maps are reset only once a rebuild is offered. Without a real
						// difference they keep their entries, and later edits are still compared
						// against the first old values.
						mChangedProperties = null;
						mOriginalProperties = null;
						break;
					}
				}
			}
		}
		if (doRebuild) {
			// The maps are already cleared, so answering no drops these changes from any later
			// rebuild prompt.
			if (CommonPlugin.questionYesNoMessage(Messages.getString("CommonPlugin.REBUILD_REQUIRED_TITLE"), Messages.getString("CommonPlugin.REBUILD_REQUIRED_MESSAGE"))) {
				Job job = new Job(Messages.getString("CommonPlugin.BUILDING_WORKSPACE")) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						try {
							// Cleans and rebuilds every project in the workspace. A CoreException
							// is logged and ends the job with CANCEL_STATUS.
							ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
						} catch (CoreException e) {
							CommonPlugin.logError(getClass(), e.getLocalizedMessage());
							return Status.CANCEL_STATUS;
						}
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}		
		}
		// Stores the field values whether or not a rebuild was triggered or accepted.
		return super.performOk();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (mOriginalProperties == null) {
			mOriginalProperties = new HashMap<String, Object>();
		}
		if (mChangedProperties == null) {
			mChangedProperties = new HashMap<String, Object>();
		}
		// Both maps are created lazily and filled under the same key, so every changed key also
		// has an original entry.
		mOriginalProperties.putIfAbsent(String.valueOf(event.getSource()), event.getOldValue());
		mChangedProperties.put(String.valueOf(event.getSource()), event.getNewValue());
		// Still delegated so the superclass keeps its validity and value handling for the page.
		super.propertyChange(event);
	}

	@Override
	protected Label createDescriptionLabel(Composite parent) {
		Label result = super.createDescriptionLabel(parent);
		// The page description is shown in a bold version of the parent's font at the same height.
		FontData parentFontData = parent.getFont().getFontData()[0];
		FontData fontData = new FontData(parentFontData.getName(), parentFontData.getHeight(), SWT.BOLD);
		result.setFont(ResourceHelper.getFont(result, fontData));
		return result;
	}
}
