/*
 * Adds a CSV delimiter to the JSON schema data source definition. When the selected file is
 * accepted as a CSV file, a label and a one-character text field are added to the main composite,
 * and they are removed again for any other file type. The delimiter comes from the field if it
 * exists, otherwise from a default read from the resource properties under the prefix plus
 * ".CSV_DELIMETER", with a comma as the fallback. Edits to the field are written to those
 * properties and reported through fireConfigChanged. createDataSource passes the delimiter on,
 * wrapped in a CSVDataSource.Data.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CSVDataSourceDefinition extends JSONSchemaDataSourceDefinition {
	private static String	CSV_DELIMETER_PROPERTY	= ".CSV_DELIMETER";

	private Text	mTextCSVDelimeter;

	private Label	mLabel;

	private char	mDefaultDelimeter	= ',';

	
	/**
	 * For CSV files the given data is ignored: a delimiter other than '\0' is wrapped in
	 * CSVDataSource.Data, and an empty field hands null to the superclass. For other files the
	 * data passes through unchanged.
	 */
	@Override
	public DataSource createDataSource(Object data) throws Exception {
		boolean isCSV = isCSV();
		if (isCSV) {
			char delimeter = getCSVDelimeter();
			if (delimeter != '\0') {
				return super.createDataSource(new CSVDataSource.Data(delimeter));
			}
			
			return super.createDataSource(null);
		}

		return super.createDataSource(data);
	}

	private boolean isCSV() {
		return acceptFile(WorkbenchResourceType.CSV_FILE);
	}

	/**
	 * After the superclass builds the main composite, the CSV controls are added or removed and
	 * the file-name handling runs. For CSV files the field is then reset to the default delimiter,
	 * and setText fires the modify listener again.
	 */
	public Composite createPartControl(Composite parent) {
		super.createPartControl(parent);
		showHideControls();
		
		boolean isCSV = isCSV();
		
		onFileNameChanged();
		
		if (isCSV) {
			if ( mDefaultDelimeter != '\0') {
				mTextCSVDelimeter.setText(String.valueOf(mDefaultDelimeter));
			}
		}
		return getMainComposite();
	}

	@Override
	protected int getMainCompositeColumnCount() {
		return 5;
	}

	
	@Override
	public void loadDefaultConfigValues(String prefix, IProperties properties) {
		super.loadDefaultConfigValues(prefix, properties);
		
		IProperties resourceProperties = getResourceProperties();
		if (resourceProperties != null ) {
			String propertyName = getCSVDelimeterPropertyName() ;
			String delimeter = (String)resourceProperties.getProperty(propertyName);
			// Only the first character of the stored value is used, so a stored ";|" gives ';'. An
			// empty value resets the default to a comma, and without resource properties the
			// previous default stays.
			mDefaultDelimeter = !StringUtilities.isEmpty(delimeter)  ? delimeter.charAt(0) : ',';
		}
		
	}
		
	/**
	 * The property is written only when it differs from the stored value, but listeners are
	 * notified on every non-empty edit. Clearing the field stores nothing and notifies no one.
	 */
	private void onDelimeterChanged() {
		String delimeter = mTextCSVDelimeter.getText();
		
		if (!StringUtilities.isEmpty(delimeter)) {
			String delimeterPropertyName = getCSVDelimeterPropertyName();
			String  propertyValue = (String)getResourceProperties().getProperty(delimeterPropertyName);
			
			if (!delimeter.equals(propertyValue)) {
				getResourceProperties().setProperty(delimeterPropertyName, null, delimeter);
			}
			
			fireConfigChanged();
		}
	}

	/**
	 * For a named CSV file the field is enabled and the current delimiter is stored and announced,
	 * and the superclass handling is skipped. All other cases go to the superclass.
	 */
	@Override
	protected void onFileNameChanged() {
		showHideControls();

		String filename = getFileName();

		if (!StringUtilities.isEmpty(filename)) {
			boolean isCSV = isCSV();

			if (isCSV) {
				mTextCSVDelimeter.setVisible(true);
				mTextCSVDelimeter.setEnabled(true);
				onDelimeterChanged();
				return;
			}
		}

		super.onFileNameChanged();
	}

	/**
	 * A null mLabel marks that the CSV controls don't exist. Both branches re-lay out the whole
	 * shell so that the grid reflows after controls are disposed or created.
	 */
	private void showHideControls() {
		boolean isCSV = isCSV();
		FormToolkit formToolkit = getFormToolkit();

		if (mLabel != null && !isCSV) {
			mLabel.dispose();
			mLabel = null;
			mTextCSVDelimeter.dispose();
			mTextCSVDelimeter = null;

			Composite mainComposite = getMainComposite();
			mainComposite.getShell().layout(true, true);
		}

		if (mLabel == null && isCSV) {

			Composite mainComposite = getMainComposite();
			mLabel = formToolkit.createLabel(mainComposite,
					Messages.getString("CSV_DATA_SOURCE_DEF_DELIMETER_ELEMENT"));

			mTextCSVDelimeter = formToolkit.createText(mainComposite, String.valueOf(mDefaultDelimeter));

			GridData textCSVDelimeterLayoutData = new GridData();
			textCSVDelimeterLayoutData.minimumWidth = 20;

			mTextCSVDelimeter.setLayoutData(textCSVDelimeterLayoutData);
			// The one-character limit matches getCSVDelimeter, which reads only the first
			// character. The field stays disabled until onFileNameChanged enables it for a named
			// CSV file.
			mTextCSVDelimeter.setTextLimit(1);
			mTextCSVDelimeter.setEnabled(false);
			mTextCSVDelimeter.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					onDelimeterChanged();
				}
			});

			mainComposite.getShell().layout(true, true);
		}
	}

	/**
	 * Without the field the loaded default is returned. An empty field gives '\0', which
	 * createDataSource treats as no delimiter.
	 */
	private char getCSVDelimeter() {
		if (mTextCSVDelimeter != null) {
			String delimeter = mTextCSVDelimeter.getText();
			return StringUtilities.isEmpty(delimeter) ? '\0' : delimeter.charAt(0);
		}
		
		return mDefaultDelimeter ;
	}


	private String getCSVDelimeterPropertyName() {
		// For example, the prefix "ds1" gives the property name "ds1.CSV_DELIMETER".
		return getPropertiesPrefix() + CSV_DELIMETER_PROPERTY;
	}	
}
