package de.dorrevia.mtext.workbench.doceditor.dialogs;

import de.dorrevia.mtext.compare.impl.ComparatorFactory;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.workbench.common.dialogs.StatusLineDialog;
import de.dorrevia.mtext.workbench.doceditor.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This is the dialog to set and display the settings to compare a document with its server version.
 *
 */
public class CompareWithServerDialog extends StatusLineDialog {

	private Composite mMainComposite;
	private Label mCompareTypeLabel;
	private Button mAppearanceCompButton;
	private Button mContentCompButton;
	private Label mDestinationLabel;
	private Combo mTestDestination;

	/**
	 * Filled only by computeResult. Until then they stay false and null.
	 */
	private boolean mContentComparisonSelected;
	private String mDestinationSelected;
	private Composite mComposite;

	/**
	 * Constructor.
	 * 
	 * @param parent the parent shell
	 * @param serverName the name of the server (displayed in the title of the dialog).
	 */
	public CompareWithServerDialog(Shell parent, String serverName) {
		super(parent);

		setTitle(Messages.formatString( "CompareWithServerVersionAction.Title", serverName )); //$NON-NLS-1$
	}

	/**
	 * Computes the result of this dialog - named settings to compare the document with the server version.
	 */
	@Override
	protected void computeResult() {
		// Reads the widgets, so this must run while they still exist.
		mContentComparisonSelected = mContentCompButton.getSelection();
		mDestinationSelected = mTestDestination.getText();
		
		//for the next start store the selections in the local preferences
		storeSelectionValues();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		createMainComposite(composite);			
		return composite;
	}
	
	/**
	 * Provide a pointer to the preferences of this dialog... 
	 * 
	 * @return the reference to the preferences
	 */
	private IEclipsePreferences getPreferences() {
		// Instance-scope node, so the last choices persist per workspace under this fixed name.
		IEclipsePreferences pref = InstanceScope.INSTANCE.getNode("de.dorrevia.mtext.workbench.doceditor.dialogs.CompareWithServerDialog");
		return pref;
	}
	
	/**
	 * Evaluates whether the "Content compare" or the "Appearance compare" was selected
	 * last time this dialog was opened.
	 * 
	 * @return <code>true</code> if the "Content compare" was last selected otherwise <code>false</code>
	 */
	private boolean getPrevContentCompSelected() {
		IEclipsePreferences pref = getPreferences();
		// Defaults to true, so the first use shows content comparison.
		return pref.getBoolean("CompType", true); //$NON-NLS-1$
	}
	
	/**
	 * Returns the destination in the combo box that was selected in the previous use of this dialog
	 * or the first destination in the list or <code>""</code>.
	 * @return the destination in the combo box that was selected in the previous use of this dialog
	 * 		 or the first destination in the list or <code>""</code>.
	 */
	private String getPrevDestinationSelected() {
		IEclipsePreferences pref = getPreferences();
		
		String[] destNames = getDestinationNames();
		
		// Example: with no stored value and destinations "PDF", "TIFF", this gives "PDF". With
		// none it gives "". A stored name may no longer be among the items.
		return pref.get("Dest", destNames.length > 0 ? destNames[0] : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Store the values that could be set in this dialog in the local preferences.
	 */
	private void storeSelectionValues() {
		IEclipsePreferences pref = getPreferences();
		
		pref.putBoolean("CompType", mContentComparisonSelected); //$NON-NLS-1$
		pref.put("Dest", mDestinationSelected); //$NON-NLS-1$
	}
	
	/**
	 * Enable/disable the widgets that are part of the "Appearance compare" option depending
	 * on the selection of the different comparison options.
	 * 
	 * @param enabled if <code>true</code> the widget will be enabled.
	 */
	private void enableAppearenceCompWidgets(boolean enabled) {
		mDestinationLabel.setEnabled(enabled);
		mTestDestination.setEnabled(enabled);
	}

	/**
	 * The creation of the main composite that contains the widgets to modify the dialog. 
	 * 
	 * @param parent The parent widget.
	 */
	private void createMainComposite(Composite parent) {
		mMainComposite = new Composite(parent, SWT.NONE);
		// Two columns. The label and the two dummy labels fill column one, so both radios and the
		// destination box line up in column two.
		GridLayout gl_MainComposite = new GridLayout(2, false);
		gl_MainComposite.verticalSpacing = 10;
		gl_MainComposite.marginWidth = 10;
		gl_MainComposite.marginHeight = 10;
		mMainComposite.setLayout(gl_MainComposite);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.BEGINNING;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.widthHint = 420;
		mMainComposite.setLayoutData(data);

		mCompareTypeLabel = new Label(mMainComposite, SWT.NONE);
		mCompareTypeLabel.setText(Messages.formatString( "CompareWithServerVersionAction.CompType" )); //$NON-NLS-1$
		GridData layoutData = new GridData();
		layoutData.horizontalIndent = 7;
		mCompareTypeLabel.setLayoutData(layoutData);

		mContentCompButton = new Button(mMainComposite, SWT.RADIO);
		mContentCompButton.setText(Messages.formatString( "CompareWithServerVersionAction.CompTypeContent" )); //$NON-NLS-1$
		// dummy-label needed to fix the layout
		new Label(mMainComposite, SWT.NONE);

		mAppearanceCompButton = new Button(mMainComposite, SWT.RADIO);
		mAppearanceCompButton.setText(Messages.formatString( "CompareWithServerVersionAction.CompTypeAppearance" )); //$NON-NLS-1$
		SelectionListener selectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				Button button = (Button) event.widget;
				enableAppearenceCompWidgets(button == mAppearanceCompButton);
			}
		};
		// One listener on both radios. The destination widgets are enabled only when the event
		// comes from the appearance radio.
		mAppearanceCompButton.addSelectionListener(selectionListener);
		mContentCompButton.addSelectionListener(selectionListener);

		// dummy-label needed to fix the layout
		new Label(mMainComposite, SWT.NONE);

		mComposite = new Composite(mMainComposite, SWT.NONE);
		GridData gd_composite = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
		gd_composite.horizontalIndent = 10;
		gd_composite.widthHint = 245;
		mComposite.setLayoutData(gd_composite);
		mComposite.setLayout(new GridLayout(2, false));

		mDestinationLabel = new Label(mComposite, SWT.NONE);
		// Starts disabled. The preference check below sets the real state.
		mDestinationLabel.setEnabled(false);
		mDestinationLabel.setText(Messages.formatString( "CompareWithServerVersionAction.Destination" )); //$NON-NLS-1$

		mTestDestination = new Combo(mComposite, SWT.READ_ONLY);
		mTestDestination.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		mTestDestination.setEnabled(false);
		// Items are set before setText, because a read-only combo ignores text that is not one of
		// its items.
		mTestDestination.setItems(getDestinationNames());
		if (getPrevContentCompSelected()) {
			mContentCompButton.setSelection(true);
			enableAppearenceCompWidgets(false);
		}
		else {
			mAppearanceCompButton.setSelection(true);
			enableAppearenceCompWidgets(true);
		}
		mTestDestination.setText(getPrevDestinationSelected());
	}

	/**
	 * Returns the names of the destinations which can be used for comparison
	 * 
	 * @return the names of the destinations which can be used for comparison
	 */
	private String[] getDestinationNames() {
		// A destination is offered when its renderer MIME type, after stripping
		// "application/X-kw-" and then "image/", is a comparator type. Example: "image/png"
		// becomes "png", and "application/X-kw-pdf" becomes "pdf". The prefixes are
		// case-sensitive.
		ComparatorFactory comparatorFactory = ComparatorFactory.getInstance();
		List<String> compSupported = comparatorFactory.getSupportedTypes();

		// Without a formatter configuration the list is empty, so the combo has no items and the
		// default is "".
		FormatterConfiguration config = UI.getInstance().getFormatterConfiguration(null);
		if (config != null) {
			List<String> supportedDestNames = new ArrayList<>();
			Iterator<String> destNames = config.getDestinationNames().iterator();
			while (destNames.hasNext()) {
				try {
					Destination dest = config.getDestination(destNames.next());
					String destMimeType = dest.getRendererMimeType();

					if (destMimeType.startsWith("application/X-kw-")) //$NON-NLS-1$
						destMimeType = destMimeType.substring("application/X-kw-".length()); //$NON-NLS-1$

					if (destMimeType.startsWith("image/")) //$NON-NLS-1$
						destMimeType = destMimeType.substring("image/".length()); //$NON-NLS-1$

					if (compSupported.contains(destMimeType))
						supportedDestNames.add(dest.getName());
				}
				catch (ConfigurationException e) {
					// A broken destination is skipped; the others are still listed.
					e.printStackTrace();
				}
			}
			return (String[]) supportedDestNames.toArray(new String[0]);
		}
			
		return new String[0];
	}

	/**
	 * @return the name of the destination that could be used for comparison.
	 */
	public String getDestinationSelected() {
		return mDestinationSelected;
	}

	/**
	 * Checks why comparison type was selected.
	 * 
	 * @return <code>true</code> if content comparison was selected otherwise <code>false</code>
	 */
	public boolean isContentComparisonSelected() {
		return mContentComparisonSelected;
	}

}
