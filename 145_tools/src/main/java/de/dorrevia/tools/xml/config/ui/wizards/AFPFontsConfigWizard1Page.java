/*
 * Collects the settings for an AFP font configuration: font type, font set, destination workspace
 * container, resolution and metrics, and writes them into a shared AFPFontsConfigData.
 * createControl builds the rows in a three-column grid. One shared modify listener on the font
 * set, destination, DPI and metrics controls checks the whole page after each edit and copies the
 * values into the data object only when every check passes. The radio buttons write the font type
 * to the data directly. Picking a font set looks up its font-base in the configuration DOM and can
 * fill in and lock the destination.
 */
package de.dorrevia.tools.xml.config.ui.wizards;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.ui.resource.Messages;

import org.apache.fop.afp.fonts.tools.AFPFont;
import org.apache.fop.afp.fonts.tools.FontPatterns;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A wizard page for configuring AFP fonts.
 */
public class AFPFontsConfigWizard1Page extends WizardPage {

	/* Static Labels */

	private static final String PAGE_NAME = Messages.getString("AFPFontsConfigWizard1Page.PAGE_NAME"); //$NON-NLS-1$

	private static final String PAGE_DESCRIPTION = Messages
			.getString("AFPFontsConfigWizard1Page.PAGE_DESCRIPTION"); //$NON-NLS-1$

	private static final String FONT_TYPE_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.FONT_TYPE_LABEL"); //$NON-NLS-1$

	private static final String FONT_TYPE_RASTER_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.FONT_TYPE_RASTER_LABEL"); //$NON-NLS-1$

	private static final String FONT_TYPE_OUTLINE_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.FONT_TYPE_OUTLINE_LABEL"); //$NON-NLS-1$

	private static final String FONT_SET_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.FONT_SET_LABEL"); //$NON-NLS-1$

	private static final String DESTINATION_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.DESTINATION_LABEL"); //$NON-NLS-1$

	private static final String BROWSE_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.BROWSE_LABEL"); //$NON-NLS-1$

	private static final String SELECT_CONTAINER_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.SELECT_CONTAINER_LABEL"); //$NON-NLS-1$

	private static final String DPI_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.DPI_LABEL"); //$NON-NLS-1$

	private static final String METRICS_LABEL = Messages
			.getString("AFPFontsConfigWizard1Page.METRICS_LABEL"); //$NON-NLS-1$

	private static final String FONT_SET_IS_REQUIRED = Messages
			.getString("AFPFontsConfigWizard1Page.FONT_SET_IS_REQUIRED"); //$NON-NLS-1$

	private static final String DESTINATION_IS_NOT_VALID = Messages
			.getString("AFPFontsConfigWizard1Page.DESTINATION_IS_NOT_VALID"); //$NON-NLS-1$

	private static final String DESTINATION_IS_REQUIRED = Messages
			.getString("AFPFontsConfigWizard1Page.DESTINATION_IS_REQUIRED"); //$NON-NLS-1$

	private static final String DPI_IS_REQUIRED = Messages
			.getString("AFPFontsConfigWizard1Page.DPI_IS_REQUIRED"); //$NON-NLS-1$

	private static final String METRICS_IS_REQUIRED = Messages
			.getString("AFPFontsConfigWizard1Page.METRICS_ARE_REQUIRED"); //$NON-NLS-1$

	/**
	 * These DPI strings are both the combo items and the values getResolution compares against, so
	 * changing one text changes both.
	 */
	private static final String DPI_240 = "240"; //$NON-NLS-1$

	private static final String DPI_300 = "300"; //$NON-NLS-1$

	/**
	 * Order matters: createDPIPart calls select(1), so the default is the second entry, 300.
	 */
	private static final String[] DPI_VALUES = { DPI_240, DPI_300 };

	private static final String METRICS_FIXED = Messages
			.getString("AFPFontsConfigWizard1Page.METRICS_FIXED_VALUE"); //$NON-NLS-1$

	private static final String METRICS_RELATIVE = Messages
			.getString("AFPFontsConfigWizard1Page.METRICS_RELATIVE_VALUE"); //$NON-NLS-1$

	/**
	 * The labels are localized, and getMetricsType compares the combo text to these same strings.
	 * select(1) makes relative the default.
	 */
	private static final String[] METRICS_VALUES = { METRICS_FIXED,
			METRICS_RELATIVE };

	/* Other Variables */

	private Text mDestinationText;

	private Combo mDpiCombo;

	private Combo mFontSetCombo;
	
	private Combo mMetricsCombo;

	private Button mBrowseButton;

	/**
	 * Starts as RASTER to match the preselected raster radio button and is changed only by the
	 * radio listeners.
	 */
	private AFPFontsConfigData.FontType mFontType;

	/**
	 * Written by saveData and, without validation, by the radio button listeners.
	 */
	private AFPFontsConfigData mData;

	/**
	 * Only read here: it supplies the font set names and the font-base lookup.
	 */
	private Document mConfigurationDocument;
	
	/**
	 * Validation comes first and saving runs only on success, so mData keeps the last fully valid
	 * values while the page shows an error.
	 */
	private ModifyListener mModifyListener = new ModifyListener() {
		
		@Override
		public void modifyText(ModifyEvent e) {
			boolean status = validatePageComplete();
			if (status) {
				saveData();
			}
			setPageComplete(status);
		}
		
	};

	private Button mFontTypeRasterButton;

	private Button mFontTypeOutlineButton;
	
	/**
	 * Creates a wizard page's instance.
	 * 
	 * @param pageName the page name.
	 */
	protected AFPFontsConfigWizard1Page(String pageName, AFPFontsConfigData data, Document configDoc) {
		super(pageName);
		this.setTitle(PAGE_NAME);
		this.setDescription(PAGE_DESCRIPTION);
		// The page stays incomplete until the first edit passes validatePageComplete.
		this.setPageComplete(false);
		mData = data;
		mConfigurationDocument = configDoc;
		mFontType = AFPFontsConfigData.FontType.RASTER;
	}

    /**
     * Creates a wizard page's instance.
     */
    protected AFPFontsConfigWizard1Page(AFPFontsConfigData data, Document configDoc) {
        // The localized PAGE_NAME also serves as the page name.
        this(PAGE_NAME, data, configDoc);
    }
    
    /**
     * Called only after validatePageComplete returned true, so every value read here has passed
     * the checks.
     */
    private void saveData() {
    	mData.setFontType(mFontType);
    	mData.setFontSet(getFontSetText());
    	mData.setDestination(getDestinationText());
    	mData.setResolution(getResolution());
    	mData.setMetrics(getMetricsType());    	
    }
    
    /**
     * "300" gives PPI_300. NONE is returned only for other text, such as the empty string
     * getDpiText returns before the combo exists.
     */
    private FontPatterns.ResolutionUnit getResolution() {
    	String dpi = getDpiText();
    	if (dpi.equals(DPI_240)) {
    		return FontPatterns.ResolutionUnit.PPI_240;
    	}else if (dpi.equals(DPI_300)) {
    		return FontPatterns.ResolutionUnit.PPI_300;
    	}
    	return FontPatterns.ResolutionUnit.NONE;
    }
    
    /**
     * Empty or unknown text falls back to RELATIVE, the same as the combo's default.
     */
    private AFPFont.MetricsUnitType getMetricsType() {
    	String metrics = getMetricsText();
    	if (metrics.equals(METRICS_RELATIVE)) {
    		return AFPFont.MetricsUnitType.RELATIVE;
    	}else if (metrics.equals(METRICS_FIXED)) {  
    		return AFPFont.MetricsUnitType.FIXED;
    	}
    	return AFPFont.MetricsUnitType.RELATIVE;
    }

    /**
     * Checks run in a fixed order and the first failure sets the error message and stops. The
     * resource lookup happens before the emptiness checks but is used only after them.
     */
    private boolean validatePageComplete() {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = workspaceRoot
				.findMember(new Path(getDestinationText()));
    	if (getFontSetText().isEmpty()) {
    		setErrorMessage(FONT_SET_IS_REQUIRED);
    		return false;
    	}
    	if (getDestinationText().isEmpty()) {
        	setErrorMessage(DESTINATION_IS_REQUIRED);
        	return false;
    	}
    	// getType returns one type bit, so the mask is non-zero only for a project or folder. For
    	// example, an existing "/proj/fonts" folder passes, while a file "/proj/a.xml" or a
    	// missing path fails.
    	if (resource == null || (resource.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0){
    		setErrorMessage(DESTINATION_IS_NOT_VALID);
    		return false;
    	}
    	// Checked even for outline fonts, where the combo is disabled. The read-only combos keep
    	// their preselected text, so this check and the metrics check still pass.
    	if (getDpiText().isEmpty()) {
    		setErrorMessage(DPI_IS_REQUIRED);
    		return false;
    	}
    	if (getMetricsText().isEmpty()) {
    		setErrorMessage(METRICS_IS_REQUIRED);
    		return false;
    	}
    	setErrorMessage(null);
    	return true;
    }
    
	/**
	 * Creates the page's controls.
	 * 
	 * @param parent
	 *            the parent composite.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);

		final Font font = parent.getFont();
		// Each create*Part fills exactly three cells per row, padding with empty labels, so the
		// rows stay aligned.
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);
		container.setFont(font);

		createContent(container);
		setControl(container);
	}

	private void createContent(Composite content) {
		// The call order sets the row order. It also creates mDestinationText and mBrowseButton
		// before any user edit can reach the font set listener that uses them.
		createFontTypePart(content);
		createFontSetPart(content);
		createDestinationPart(content);
		createDPIPart(content);
		createMetricsPart(content);
	}

	private void createFontTypePart(Composite content) {
		// Type of font
		Label fontTypeLabel = new Label(content, SWT.NULL);
		fontTypeLabel.setText(FONT_TYPE_LABEL);

		// Each radio button has its own GridData. Each spans the last two of the three
		// columns.
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		mFontTypeRasterButton = new Button(content, SWT.RADIO);
		mFontTypeRasterButton.setText(FONT_TYPE_RASTER_LABEL);
		mFontTypeRasterButton.setLayoutData(gd);
		mFontTypeRasterButton.setSelection(true);
		// Enables the DPI and metrics combos again. Writing to mData here bypasses validation, so
		// the font type is stored even while the page is incomplete.
		mFontTypeRasterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mFontType = AFPFontsConfigData.FontType.RASTER;
				mFontTypeOutlineButton.setSelection(false);
				mFontTypeRasterButton.setSelection(true);
				mDpiCombo.setEnabled(true);
				mMetricsCombo.setEnabled(true);
				mData.setFontType(mFontType);
			}
		});
		// Fills the first column so the outline button sits under the raster button.
		new Label(content, SWT.NULL);
		mFontTypeOutlineButton = new Button(content, SWT.RADIO);
		mFontTypeOutlineButton.setText(FONT_TYPE_OUTLINE_LABEL);
		GridData outlineGd = new GridData();
		outlineGd.horizontalSpan = 2;
		mFontTypeOutlineButton.setLayoutData(outlineGd);
		mFontTypeOutlineButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				mFontType = AFPFontsConfigData.FontType.OUTLINE;
				mFontTypeRasterButton.setSelection(false);
				mFontTypeOutlineButton.setSelection(true);
				// Disabling keeps the combos' current values, and saveData still stores them.
				mDpiCombo.setEnabled(false);
				mMetricsCombo.setEnabled(false);
				mData.setFontType(mFontType);
			}
		});
	}

	private void createFontSetPart(Composite content) {
		// Label
		Label fontSetLbl = new Label(content, SWT.NULL);
		fontSetLbl.setText(FONT_SET_LABEL);

		// Combo
		mFontSetCombo = new Combo(content, SWT.NONE);
		// The combo is editable (SWT.NONE), so a name not in this list can also be typed. setItems
		// runs before the listeners are added, so filling the list triggers no validation.
		String fontSetNames[] = AFPFontsConfigHelper.getFontSetNames(mConfigurationDocument);
		mFontSetCombo.setItems(fontSetNames);
		// SWT notifies listeners in the order they were added, so validation runs before the
		// destination is updated below. Setting the destination text then fires its own modify
		// listener, which validates again.
		mFontSetCombo.addModifyListener(mModifyListener);
		mFontSetCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String fontSetName = getFontSetText();
				Element fontSetElement = (Element) AFPFontsConfigHelper.getFontSetNode(mConfigurationDocument, fontSetName);
				boolean isFontBase = false;
				if (fontSetElement != null) {
					Element fontBaseElement = DOMUtils.getChildElement(fontSetElement, "font-base"); //$NON-NLS-1$
					// A font set without a font-base value is handled the same as an unknown font
					// set.
					String fontBaseURL = DOMUtils.getNodeValue(fontBaseElement);
					if (fontBaseURL != null) {
						// strip the "mtx:/" protocol prefix
						if (fontBaseURL.startsWith("mtx:/")) { //$NON-NLS-1$
							// Drops the five characters of "mtx:/". For example, "mtx:/proj/fonts"
							// becomes "proj/fonts", which is then looked up as a workspace path.
							fontBaseURL = fontBaseURL.substring(5);
						}
						mDestinationText.setText(fontBaseURL);
						isFontBase = true;
					}
				}
				// Without a font base the destination is cleared and editable. With one, it is
				// locked so it stays tied to the chosen font set.
				if (! isFontBase) {
					mDestinationText.setText(""); //$NON-NLS-1$
					mDestinationText.setEnabled(true);
					mBrowseButton.setEnabled(true);
				}else {
					mDestinationText.setEnabled(false);
					mBrowseButton.setEnabled(false);
				}
			}
		});
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Overrides the grab that FILL_HORIZONTAL turns on, so the combo fills its cell without
		// taking extra width.
		gd.grabExcessHorizontalSpace = false;
		gd.horizontalAlignment = GridData.FILL;
		mFontSetCombo.setLayoutData(gd);

		// Empty label to align labels
		Label emptyLbl = new Label(content, SWT.NULL);
		emptyLbl.setText(""); //$NON-NLS-1$
	}

	private void createDestinationPart(Composite content) {
		// Label
		Label destinationLbl = new Label(content, SWT.NULL);
		destinationLbl.setText(DESTINATION_LABEL);

		// Text field
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Each keystroke in the destination revalidates the page, including the workspace lookup.
		mDestinationText = new Text(content, SWT.BORDER);
		mDestinationText.addModifyListener(mModifyListener);
		mDestinationText.setLayoutData(gd);

		// Button
		mBrowseButton = new Button(content, SWT.NONE);
		mBrowseButton.setText(BROWSE_LABEL);
		mBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Starts the dialog at the container of the current destination. The false
				// argument disallows typing a new container name.
				ContainerSelectionDialog dialog = new ContainerSelectionDialog(
						getShell(), getCurrentContainer(), false,
						SELECT_CONTAINER_LABEL);
				if (dialog.open() == ContainerSelectionDialog.OK) {
					Object[] result = dialog.getResult();
					// setText fires the destination's modify listener, so a chosen folder is
					// validated and saved right away.
					if (result.length == 1) {
						mDestinationText.setText(((Path) result[0]).toString());
					}
				}
			}
		});
	}

    /**
     * Each getter returns "" before its control exists and trims whitespace otherwise, so "  "
     * counts as empty in validation.
     */
    private String getDestinationText() {
    	return mDestinationText == null ? "" : mDestinationText.getText().trim(); //$NON-NLS-1$
    }

    private String getDpiText() {
    	return mDpiCombo == null ? "" : mDpiCombo.getText().trim(); //$NON-NLS-1$
    }

    private String getMetricsText() {
    	return mMetricsCombo == null ? "" : mMetricsCombo.getText().trim(); //$NON-NLS-1$
    }

    private String getFontSetText() {
    	return mFontSetCombo == null ? "" : mFontSetCombo.getText().trim(); //$NON-NLS-1$
    }

	private void createDPIPart(Composite content) {
		// Label
		Label dpiLbl = new Label(content, SWT.NULL);
		dpiLbl.setText(DPI_LABEL);

		// Combo
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Read-only limits the text to the entries in DPI_VALUES.
		mDpiCombo = new Combo(content, SWT.READ_ONLY);
		mDpiCombo.setItems(DPI_VALUES);
		mDpiCombo.select(1);
		mDpiCombo.setLayoutData(gd);
		// Added after select(1), so the default selection does not trigger validation.
		mDpiCombo.addModifyListener(mModifyListener);

		// Empty label to align labels
		Label emptyLbl = new Label(content, SWT.NULL);
		emptyLbl.setText(""); //$NON-NLS-1$
	}

	private void createMetricsPart(Composite content) {
		// Label
		Label metricsLbl = new Label(content, SWT.NULL);
		metricsLbl.setText(METRICS_LABEL);

		// Combo
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		mMetricsCombo = new Combo(content, SWT.READ_ONLY);
		mMetricsCombo.setItems(METRICS_VALUES);
		// As with DPI, the default is chosen before the listener is attached.
		mMetricsCombo.select(1);
		mMetricsCombo.setLayoutData(gd);
		mMetricsCombo.addModifyListener(mModifyListener);
	}

    /**
     * Returns the {@link IContainer} of the destination path, or the
     * workspace root if the destination is no project or folder.
     * 
     * @return the {@link IContainer} of the destination path.
     */
    private IContainer getCurrentContainer() {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = workspaceRoot
				.findMember(new Path(getDestinationText()));
    	Object o = null;
    	if (resource != null && (resource.getType() & (IResource.PROJECT | IResource.FOLDER)) != 0){
    		// Maps the resource through its file system location. If that lookup gives null, the
    		// return below falls back to the workspace root.
    		o = workspaceRoot.getContainerForLocation(resource.getLocation());
    	}
        return (IContainer) (null != o ? o : workspaceRoot);
    }

	
}
