/*
 * A preference page with a checkbox and a combo of rendering destinations; the combo lists only
 * destinations whose renderer MIME type is "application/X-mtext-intermediate-format". The
 * destination list is read once in the constructor from the formatter configuration.
 * propertyChange enables or disables the combo when the checkbox changes, and initialize applies
 * the stored checkbox state. If no destination is stored yet, initialize stores and loads the
 * first listed destination whose name starts with "oms", ignoring case.
 */
package de.dorrevia.mtext.workbench.common.preferences;

import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TestDestinationPage extends FieldEditorPreferencePage implements
IWorkbenchPreferencePage {

	private ComboFieldEditor mDestination;

	private BooleanFieldEditor mUseOmsDestionation;

	/**
	 * Rows of {label, value}, both set to the destination name as ComboFieldEditor expects.
	 */
	private String[][] mDestinationNames;

	public TestDestinationPage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(CommonPlugin.getInstance().getPreferenceStore());
		mDestinationNames = getDestinationNames();
	}

	public void init(IWorkbench workbench) {
	}

	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		mUseOmsDestionation = new BooleanFieldEditor("testDocumentUseOmsDestination", 
				Messages.getString("TestDestinationPage.USE_OMS_DESTINATION"), parent);
		addField(mUseOmsDestionation);
		mDestination = new ComboFieldEditor("testDocumentDestinationName",
				Messages.getString("TestDestinationPage.DESTINATION"),
				mDestinationNames, parent); 
		if (mDestinationNames.length == 0) {
			mDestination.setEnabled(false, parent);
		}
		addField(mDestination);
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		return CommonPlugin.getInstance().getPreferenceStore();
	}

	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() != null
				&& event.getSource() instanceof BooleanFieldEditor
				&& ((BooleanFieldEditor) event.getSource()).getPreferenceName()
				.equalsIgnoreCase("testDocumentUseOmsDestination")) {
			// The new value of a BooleanFieldEditor is a Boolean, so the cast and unboxing hold
			// here.
			mDestination.setEnabled((Boolean) event.getNewValue(),
					getFieldEditorParent());
		}
	}

	protected void initialize(){
		super.initialize();
		// super.initialize loads the stored values first, so getBooleanValue reflects the stored
		// checkbox state.
		mDestination.setEnabled(mUseOmsDestionation.getBooleanValue(),
				getFieldEditorParent());
		setDefaultValues();
	}

	private void setDefaultValues(){
		String destination = mDestination.getPreferenceStore().getString(
				"testDocumentDestinationName");
		// Runs only when nothing is stored, so a user's earlier choice is never replaced.
		if(destination == null || destination.length() == 0){
			// no previous value available
			for(String[] record: mDestinationNames){
				// Lower-casing lets a name such as "OMSPrint" match as well as "omsPrint".
				if(record[0].toLowerCase().startsWith("oms")){
					mDestination.getPreferenceStore().setValue(
							"testDocumentDestinationName",record[0]);
					// load copies the newly stored value into the combo, so the page shows it at
					// once.
					mDestination.load();
					return;
				}
			}
			// No oms destination found
		}
	}

	private String[][] getDestinationNames() {
		FormatterConfiguration config;
		try {
			// A RuntimeException here is treated as having no configuration, which yields an empty
			// list.
			config = UI.getInstance().getFormatterConfiguration(null);
		} catch (RuntimeException e) {
			config = null;
		}
		List<String[]> tempResult = new ArrayList<String[]>();
		if (config != null) {
			for (String name : config.getDestinationNames()) {
				try {
					Destination destination = config.getDestination(name);
					if (destination.getRendererMimeType().equals("application/X-mtext-intermediate-format")) {
						tempResult.add(new String[] { name, name });
					}
				} catch (ConfigurationException e) {
					// A destination whose configuration cannot be read is logged and left out; the
					// remaining names are still collected.
					CommonPlugin.logError(getClass(),
							"Unable to read rendering destination configuration " + name, e);
				}
			}
		}
		// Each row is copied into a fresh two-element array of the result.
		String[][] result = new String[tempResult.size()][2];
		int index = 0;
		for (String[] strings : tempResult) {
			result[index++] = new String[] { strings[0], strings[1] };
		}
		return result;
	}
	
}
