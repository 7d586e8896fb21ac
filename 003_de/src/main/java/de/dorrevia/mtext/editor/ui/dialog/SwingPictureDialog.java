/*
 * Builds a Swing dialog for editing a picture's position, size, rotation, border and hidden flags,
 * text wrapping, link, description and text-flow settings, placed next to a preview area, and
 * offers package accessors that read and write each control. The constructors call initialize,
 * which reaches getMainPanel; each panel getter creates its controls on first call and caches
 * them, so the whole component tree exists once the constructor returns. Callers then wire the
 * aspect-ratio and original-size listeners through initDialog and move values in and out through
 * setter and getter pairs, many of which convert between spinner UnitValue models and integer
 * Points. setVisible restores the stored window size and splitter position when the dialog is
 * shown and writes them back when it is hidden, using the "picturedialog" sub-storage of the
 * OptionStorage given at construction.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.editor.model.BitmapImageMetadata;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Swing dialog for picture settings.
 */
public class SwingPictureDialog extends SwingUIDialog {

	//
	// Class variables
	//
	
	// Value that restricts an width, height or spacing to be zero or greater
	protected static final UnitValue ZERO_MINUMUM = new UnitValue(0.0, UnitValue.INTERNAL);

	// Formatter factory for all single unit value spin boxes
	protected final DefaultFormatterFactory mUnitFormaterFactory = new DefaultFormatterFactory(new UnitValueFormatter());

    /**
     * Formatter factory installed on the rotation angle field, so that field holds AngleUnit
     * values rather than the UnitValue values of the spinners.
     */
    protected final DefaultFormatterFactory mAngleFormaterFactory = new DefaultFormatterFactory(new AngleUnitFormatter());

    //
    // Member variables
    //

	private JPanel mainPanel = null;

    /**
     * Horizontal split between the tabbed settings on the left and the preview on the right; its
     * divider location is the splitter width that saveOptions stores and loadOptions restores.
     */
    private JSplitPane filePositionSizePreviewPane = null;

	private JPanel filePositionSizePanel = null;

    protected JPanel positionSizePanel = null;
    
	/**
	 * Created lazily by getPanelButtons during getMainPanel; initialize relies on it being
	 * non-null by the time it sets up the default button.
	 */
	SwingOkCancelPanel panelButtons = null;

    JPanel positionPanel = null;

    JLabel lblX = null;
    JLabel lblY = null;

	EnhancedJSpinner tfX = null;
	EnhancedJSpinner tfY = null;

	private JCheckBox chkRelative;

	JPanel sizePanel = null;
    private JLabel lblWidth = null;
    private JLabel lblHeight = null;
    protected JLabel lblBaselineShift = null;

	EnhancedJSpinner tfWidth = null;
	EnhancedJSpinner tfHeight = null;
	EnhancedJSpinner tfBaselineShift = null;
	private JCheckBox chkOriginal;
    private JToggleButton btnRatio = null;

    private JLabel  mNoPictureLabel = null;

	JPanel previewPanel = null;

    // Panel for rotation options
    JPanel rotationPanel = null;

    JLabel lblAngle = null;

	/**
	 * Holds an AngleUnit value; getRotation casts its value to AngleUnit, so any other value type
	 * placed here would fail there.
	 */
	SwingFormattedTextField tfAngle = null;

    // Panel for text wrapping options
    private JPanel mWrappingPanel = null;

    /**
     * Behind and between are not in a ButtonGroup; setWrapBehind keeps exactly one of them
     * selected by setting both every time.
     */
    private JRadioButton mBehind;

    private JRadioButton mBetween;

	// Panel for image options
	JPanel mOptionsPanel = null;

    /**
     * Border and hidden flags are read and written straight from these checkboxes by the isImage
     * and setImage accessor pairs.
     */
    JCheckBox mBordered;

    JCheckBox mHidden;

    // Storage for persisted dialog options
    private OptionStorage mOptionStorage;

    // Tabbed panel at top of file position and image size panel
	protected JTabbedPane mTabPanel = null;

    // "Text flow" tab panel
    private JPanel mTextFlowPanel = null;
    // Border with keep with next, keep with previous, previous widows etc.
    private JPanel mParagraphProtectionPanel = null;
    /**
     * Built by getParagraphProtectionPanel; several accessors below check these for null before
     * use, others assume the panel exists.
     */
    private JCheckBox mKeepWithNext = null;
    private JCheckBox mKeepWithPrevious = null;
    // Panel containing spinner for minimum number paragraphs kept before page break.
	private JPanel mPrevWidowsPanel = null;
    private JLabel mPrevWidowsLabel = null;
    private EnhancedJSpinner mPrevWidowsSpin = null;
	private JPanel mPageBreakPanel = null;
	private JCheckBox mBreakBefore;
	private JCheckBox mBreakAfter;
    // Panel containing spinner for minimum space on page
    private JPanel mMinSpacePanel = null;
    /**
     * Minimum space on page, limited below by ZERO_MINUMUM like the position and size spinners.
     */
    private EnhancedJSpinner mMinSpace = null;
	private JLabel mMinSpaceLabel = null;


    // Panel and editor for image description text
    private JPanel mDescriptionPanel = null;
    /**
     * Free text description; getImageDescription and setImageDescription work directly on this
     * area's text.
     */
    private JTextArea mTextArea = null;
	private JPanel mLinkPanel = null;
    /**
     * Link text; getImageLink returns null instead of failing when this field has not been built.
     */
    private JFormattedTextField mLink = null;

    /**
     * Spacing panel on the text flow tab, sharing the unit formatter factory and the validation
     * callback with the spinners in this dialog.
     */
    private SwingParagraphGapsPanel mPanelGaps = null;

    // Localizator object for dialog labels
    protected SwingLocalizator mLocalizator;

    // Flag indicating if formatted number fields are validated or ignored on property change.
    private boolean mValidateInput = true;

    /**
     * Passed to every SpinnerUnitValueModel created here and to the gaps panel, so all of them
     * consult the same mValidateInput flag.
     */
    private final SpinnerUnitValueModel.ValidationCallback mValidationCallback = new SpinnerUnitValueModel.ValidationCallback() {

        // Returns the current flag value on each call; nothing in this class changes it from true.
        public boolean doValidate(Object value) {
            return mValidateInput;
        }
    };

    public SwingPictureDialog(Dialog owner, DialogConfiguration configuration,
                              IHelpSystemProvider helpSystem, OptionStorage optionStorage) throws HeadlessException {
		// Both constructors follow the same steps: the localizator must be loaded before
		// initialize, because every panel getter reads captions from it.
		super(owner, configuration);
        this.mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        initialize(helpSystem, optionStorage);
        // Positioning happens after initialize has called pack, so the centering uses the packed
        // size.
        setLocationRelativeTo(owner);
    }

    public SwingPictureDialog(Frame owner, DialogConfiguration configuration,
                              IHelpSystemProvider helpSystem, OptionStorage optionStorage) throws HeadlessException {
		super(owner, configuration);
        this.mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        initialize(helpSystem, optionStorage);
        setLocationRelativeTo(owner);
    }

	/**
	 * Order matters: getMainPanel builds all panels, including panelButtons, before
	 * setupDefaultButton dereferences it, and pack runs last so it measures the finished tree.
	 */
	private void initialize(IHelpSystemProvider helpSystem, OptionStorage optionStorage) {
        mOptionStorage = optionStorage;
		setContentPane(getMainPanel());
        panelButtons.setupDefaultButton(getRootPane());
		// Binds the help key of the root pane to the given help topic name.
		helpSystem.enableHelpKey(getRootPane(), "bildeinfgen.htm");
        applyDialogConfiguration();
        // Runs after applyDialogConfiguration and before pack, so the gaps panel has its
        // constraints computed before the dialog is measured.
        getPanelGaps().computeConstraints();
        pack();
    }

    /**
     * Does nothing when no storage was supplied at construction.
     */
    void saveOptions(OptionStorage optionStorage) {
        if (optionStorage != null) {
            OptionStorage substorage = optionStorage.getSubStorage("picturedialog");
            PictureDialogOptions options = new PictureDialogOptions();
            // Loads the existing options first, so that stored fields other than the three set
            // below keep their values when they are written back.
            options.load(substorage);
            Dimension dimension = getSize();
            options.setWindowHeight(dimension.height);
            options.setWindowWidth(dimension.width);
            options.setSplitterWidth(filePositionSizePreviewPane.getDividerLocation());
            // The options are written into the sub-storage and then the sub-storage itself is
            // stored; both steps are needed for the new size and splitter width to be kept.
            options.store(substorage);
            substorage.store();
        }
    }

    /**
     * Method is responsible to restore the previous dialog size and location on the screen.
     *
     * @param optionStorage data storage for dialog settings.
     */
    void loadOptions(OptionStorage optionStorage) {
        // A null storage leaves the packed size and the divider where they are.
        if (optionStorage != null) {
            OptionStorage substorage = optionStorage.getSubStorage("picturedialog");
            PictureDialogOptions options = new PictureDialogOptions();
            options.load(substorage);
            Dimension dimension = new Dimension(options.getWindowWidth(), options.getWindowHeight());
        	// Width and height must both be positive; a stored size of zero in either direction,
        	// as after a first run with no stored values, keeps the packed size.
        	if (dimension.width > 0 && dimension.height > 0) {
                setSize(dimension);
                Container parent = getParent();
                // The first call centers the dialog on the screen, the second then positions it
                // relative to the parent container; when the parent is null both calls center on
                // screen.
                setLocationRelativeTo(null);
                setLocationRelativeTo(parent);
            }
            int splitterWidth = options.getSplitterWidth();
            // A stored splitter width of zero or less leaves the split pane's default divider
            // location.
            if (splitterWidth > 0) {
                filePositionSizePreviewPane.setDividerLocation(splitterWidth);
            }
        }
    }

    /**
     * Load and save only run on a real change of visibility: showing an already visible dialog
     * does not reload, and hiding an already hidden one does not save.
     */
    public void setVisible(boolean value) {
        // Restore dialog size and position when the dialog is not yet shown
        if (value && !isVisible()) {
            loadOptions(mOptionStorage);
        }
        // Save dialog size and position when the dialog is currently shown
        if (!value && isVisible()) {
            saveOptions(mOptionStorage);
        }
        // Delegates after loading so the restored size is in place before the window appears, and
        // after saving so the size is read while the dialog is still visible.
        super.setVisible(value);
    }

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getMainPanel() {
		// Building this panel builds every other panel through the nested getters, with the split
		// pane in the center and the OK/Cancel panel at the bottom.
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getFilePositionSizeRotationPreviewPane(), BorderLayout.CENTER);
			mainPanel.add(getPanelButtons(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

    /**
     * Accessor for the tabbed panel containing the main and the text flow tab.
     *
     * @return panel containing all subpanels.
     */
    protected JTabbedPane getTabPanel() {
        // Tab index 0 is the main tab and index 1 is the text flow tab; setWrapBehind enables and
        // disables tab 1 by that index.
        if (mTabPanel == null) {
            mTabPanel = new JTabbedPane();
            mTabPanel.add(this.mLocalizator.getString("PictureDialogMAIN_TAB_CAPTION"), getPositionSizeRotationPanel());
            mTabPanel.add(this.mLocalizator.getString("PictureDialogTEXT_FLOW_TAB_CAPTION"), getTextFlowPanel());
        }
        return mTabPanel;
    }

    /**
     * Gaps panel fills the center; the protection and page break panels share the bottom in a
     * two-row grid.
     */
    private JPanel getTextFlowPanel() {
        if (mTextFlowPanel == null) {
            mTextFlowPanel = new JPanel();
            mTextFlowPanel.setLayout(new BorderLayout());
            mTextFlowPanel.add(getPanelGaps(), BorderLayout.CENTER);

            JPanel outer = new JPanel();
            outer.setLayout(new GridLayout(2, 1));
            mTextFlowPanel.add(outer, BorderLayout.SOUTH);
            outer.add(getParagraphProtectionPanel());
            outer.add(getPageBreakPanel());
        }
        return mTextFlowPanel;
    }

    /**
     * Created once with the shared unit formatter factory and validation callback, then localized
     * with an etched border.
     */
    private SwingParagraphGapsPanel getPanelGaps() {
        if (mPanelGaps == null) {
            mPanelGaps = new SwingParagraphGapsPanel(mUnitFormaterFactory, this.mValidationCallback, false);
            mPanelGaps.localize(mLocalizator, false, BorderFactory.createEtchedBorder());
        }
        return mPanelGaps;
    }

    /**
     * Three rows: keep with previous, keep with next, and the previous-widows spinner row.
     */
    private JPanel getParagraphProtectionPanel() {
        if (mParagraphProtectionPanel == null) {
            mParagraphProtectionPanel = new JPanel();
            mParagraphProtectionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                       mLocalizator.getString("PictureDialogPROTECTION_PANEL_CAPTION")));
            mParagraphProtectionPanel.setLayout(new GridLayout(3, 1));

            mKeepWithPrevious = new JCheckBox();
            mLocalizator.setupButtonText("PictureDialogKEEP_WITH_PREVIOUS_BTN", mKeepWithPrevious);
            mParagraphProtectionPanel.add(mKeepWithPrevious);

            mKeepWithNext = new JCheckBox();
            mLocalizator.setupButtonText("PictureDialogKEEP_WITH_NEXT_BTN", mKeepWithNext);
            mParagraphProtectionPanel.add(mKeepWithNext);

            mParagraphProtectionPanel.add(getPrevWidowsPanel());
        }
        return mParagraphProtectionPanel;
    }

    /**
     * Label on the left, spinner taking the remaining width, with 4 pixel gaps.
     */
    private JPanel getPrevWidowsPanel() {
		if (mPrevWidowsPanel == null) {
			mPrevWidowsPanel = new JPanel();
			mPrevWidowsPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			mPrevWidowsPanel.setLayout(new BorderLayout(4, 4));

			mPrevWidowsSpin = new EnhancedJSpinner(new Dimension(40, 20));

            // Create and install formatter factory defining the required number
            // formatting and the valid number range for the spin box to 0 - 100.
            DefaultFormatterFactory intFormatterFactory = new DefaultFormatterFactory(new NumberFormatter());
            // Uses a plain NumberFormatter rather than the unit formatter, since this spinner
            // holds a count between 0 and 100, starting at 0.
            SwingUtil.setupNumberSpinner(mPrevWidowsSpin, 0.0, 0, 100, intFormatterFactory);

			mPrevWidowsLabel = new JLabel();
            mLocalizator.setupLabel("PictureDialogPREV_WIDOWS_CAPTION", mPrevWidowsLabel);
			mPrevWidowsLabel.setLabelFor(mPrevWidowsSpin);

            mPrevWidowsPanel.add(mPrevWidowsLabel, BorderLayout.WEST);
            mPrevWidowsPanel.add(mPrevWidowsSpin, BorderLayout.CENTER);
		}
		return mPrevWidowsPanel;
	}

	/**
	 * Three rows: break before, break after, and the minimum space row.
	 */
	private JPanel getPageBreakPanel() {
        if (mPageBreakPanel == null) {
            mPageBreakPanel = new JPanel();
            mPageBreakPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                      mLocalizator.getString("PictureDialogPAGE_BREAK_PANEL_TITLE")));
            mPageBreakPanel.setLayout(new GridLayout(3, 1));

            mBreakBefore = new JCheckBox();
            mLocalizator.setupButtonText("PictureDialogBREAK_BEFORE_BTN", mBreakBefore);
            mPageBreakPanel.add(mBreakBefore);

            mBreakAfter = new JCheckBox();
            mLocalizator.setupButtonText("PictureDialogBREAK_AFTER_BTN", mBreakAfter);
            mPageBreakPanel.add(mBreakAfter);

            mPageBreakPanel.add(getMinSpacePanel());
        }
		return mPageBreakPanel;
	}

    /**
     * Same label and spinner layout as the previous-widows row, but with a unit value spinner
     * limited below by zero.
     */
    private JPanel getMinSpacePanel() {
		if (mMinSpacePanel == null) {
			mMinSpacePanel = new JPanel();
			mMinSpacePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
			mMinSpacePanel.setLayout(new BorderLayout(4, 4));

			mMinSpace = new EnhancedJSpinner(new Dimension(40, 20));
			// Callers pass null here as the maximum.
			setupUnitValueSpinner(mMinSpace, 0.0, ZERO_MINUMUM, null, mUnitFormaterFactory);

			mMinSpaceLabel = new JLabel("- Minimum space on page");
			// The setupLabel call runs after the label is created with fixed text and receives it
			// to set up from the localized resources.
			mLocalizator.setupLabel("PictureDialogMINIMUM_SPACE_CAPTION", mMinSpaceLabel);
			mMinSpaceLabel.setLabelFor(mMinSpace);

			mMinSpacePanel.add(mMinSpaceLabel, BorderLayout.WEST);
			mMinSpacePanel.add(mMinSpace, BorderLayout.CENTER);
		}
		return mMinSpacePanel;
	}

	/**
	 * This method initializes the OK/Cancel button panel.
	 * 
	 * @return the button panel
	 */
	SwingOkCancelPanel getPanelButtons() {
		// Lazily created so both getMainPanel and the action accessors share one instance.
		if (panelButtons == null) {
			panelButtons = new SwingOkCancelPanel();
		}
		return panelButtons;
	}

	/**
	 * This method initializes {@link JSplitPane}.
	 * 
	 * @return javax.swing.JSplitPane
	 */
	JSplitPane getFilePositionSizeRotationPreviewPane() {
		// Left side holds the tabbed settings, right side the preview panel.
		if (filePositionSizePreviewPane == null) {
			filePositionSizePreviewPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			filePositionSizePreviewPane.add(getFilePositionSizeRotationPanel());
			filePositionSizePreviewPane.add(getPreviewPanel());
		}
		return filePositionSizePreviewPane;
	}

	/**
	 * Wraps the tab panel in a BorderLayout panel that gives it the full area.
	 */
	JPanel getFilePositionSizeRotationPanel() {
		if (filePositionSizePanel == null) {
			filePositionSizePanel = new JPanel();
			filePositionSizePanel.setLayout(new BorderLayout());
            filePositionSizePanel.add(getTabPanel(), BorderLayout.CENTER);
		}
		return filePositionSizePanel;
	}

	/**
	 * This class adds no children to the preview panel; its preferred size of 300 by 400 pixels
	 * shapes the right side of the split when the dialog is packed.
	 */
	JPanel getPreviewPanel() {
		if (previewPanel == null) {
			previewPanel = new JPanel();
			previewPanel.setLayout(new BorderLayout());
			previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					mLocalizator.getString("PictureDialogPREVIEW_CAPTION")));
			previewPanel.setPreferredSize(new Dimension(300, 400));
		}
		return previewPanel;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
    JPanel getPositionSizeRotationPanel() {
		// Top area: a row with position and size, a row with rotation and options, then the
		// wrapping panel; the remaining space goes to the link field above the description.
		if (positionSizePanel == null) {
			positionSizePanel = new JPanel();
			positionSizePanel.setLayout(new BorderLayout());
			JPanel outer = new JPanel();
			outer.setLayout(new BorderLayout());
			positionSizePanel.add(outer, BorderLayout.NORTH);
			JPanel inner = new JPanel();
			inner.setLayout(new GridLayout(1, 2));
			inner.add(getPositionPanel());
			inner.add(getSizePanel());
			outer.add(inner, BorderLayout.NORTH);
            JPanel inner2 = new JPanel();
            inner2.setLayout(new GridLayout(1, 2));
            inner2.add(getRotationPanel());
			inner2.add(getOptionsPanel());
            outer.add(inner2, BorderLayout.CENTER);
            outer.add(getWrappingPanel(), BorderLayout.SOUTH);

            // The outer variable is reused for the lower block; the upper block has already been
            // added to positionSizePanel.
            outer = new JPanel();
            outer.setLayout(new BorderLayout());
			outer.add(getLinkPanel(), BorderLayout.NORTH);
			outer.add(getDescriptionPanel(), BorderLayout.CENTER);
			positionSizePanel.add(outer, BorderLayout.CENTER);
		}
		return positionSizePanel;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	JPanel getPositionPanel() {
		// Two-row grids for the labels and the spinners keep each label aligned with its spinner;
		// the relative checkbox sits below both.
		if (positionPanel == null) {
			positionPanel = new JPanel();
			positionPanel.setLayout(new BorderLayout());
			positionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					mLocalizator.getString("PictureDialogPOSITION_CAPTION")));
			JPanel posLabelsPanel = new JPanel();
			posLabelsPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 2));
			posLabelsPanel.setLayout(new GridLayout(2, 1, 2, 4));
			lblX = new JLabel();
			mLocalizator.setupLabel("PictureDialogPOSITION_X_LBL", lblX);
			lblY = new JLabel();
			mLocalizator.setupLabel("PictureDialogPOSITION_Y_LBL", lblY);
			posLabelsPanel.add(lblX);
			posLabelsPanel.add(lblY);
			JPanel posTfPanel = new JPanel();
			posTfPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 2));
			posTfPanel.setLayout(new GridLayout(2, 1, 2, 4));
			tfX = new EnhancedJSpinner();
            // X and Y start at 0 with a lower limit of zero, matching the clamping of negative
            // values in setImagePosition.
            setupUnitValueSpinner(tfX, 0.0, ZERO_MINUMUM, null, mUnitFormaterFactory);
			tfY = new EnhancedJSpinner();
            setupUnitValueSpinner(tfY, 0.0, ZERO_MINUMUM, null, mUnitFormaterFactory);
			posTfPanel.add(tfX);
			posTfPanel.add(tfY);
			positionPanel.add(posLabelsPanel, BorderLayout.WEST);
			positionPanel.add(posTfPanel, BorderLayout.CENTER);
			chkRelative = new JCheckBox();
			mLocalizator.setupButtonText("PictureDialogPOSITION_REL_CHK", chkRelative);
			positionPanel.add(chkRelative, BorderLayout.SOUTH);
			lblX.setLabelFor(tfX);
			lblY.setLabelFor(tfY);
		}
		return positionPanel;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	JPanel getSizePanel() {
		// Both grids use getSizePanelRows, so a subclass that adds a row through
		// addBaselineShiftRow must also raise the row count so the new label and field line up.
		if (sizePanel == null) {
			sizePanel = new JPanel();
			sizePanel.setLayout(new BorderLayout());
			sizePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					mLocalizator.getString("PictureDialogSIZE_CAPTION")));
			JPanel sizeLabelsPanel = new JPanel();
			sizeLabelsPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 2));
			sizeLabelsPanel.setLayout(new GridLayout(getSizePanelRows(), 1, 2, 4));
			this.lblWidth = new JLabel();
			mLocalizator.setupLabel("PictureDialogSIZE_WIDTH_LBL", lblWidth);
			this.lblHeight = new JLabel();
			mLocalizator.setupLabel("PictureDialogSIZE_HEIGHT_LBL", lblHeight);
            sizeLabelsPanel.add(this.lblWidth);
            sizeLabelsPanel.add(this.lblHeight);
			JPanel sizeTfPanel = new JPanel();
			sizeTfPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 2));
			sizeTfPanel.setLayout(new GridLayout(getSizePanelRows(), 1, 2, 4));
            tfWidth = new EnhancedJSpinner();
            setupUnitValueSpinner(tfWidth, 0.0, ZERO_MINUMUM, null, mUnitFormaterFactory);
            tfHeight = new EnhancedJSpinner();
            setupUnitValueSpinner(tfHeight, 0.0, ZERO_MINUMUM, null, mUnitFormaterFactory);
            sizeTfPanel.add(tfWidth);
			sizeTfPanel.add(tfHeight);
            // Hook called after width and height are added, so any extra row appears as the third
            // row; here it adds nothing.
            addBaselineShiftRow(sizeLabelsPanel, sizeTfPanel);
			sizePanel.add(sizeLabelsPanel, BorderLayout.WEST);
			sizePanel.add(sizeTfPanel, BorderLayout.CENTER);
			JPanel sizeBtnPanel = new JPanel();
			sizeBtnPanel.setLayout(new BorderLayout());
			chkOriginal = new JCheckBox();
			mLocalizator.setupButtonText("PictureDialogSIZE_ORI_CHK", chkOriginal);
			sizeBtnPanel.add(chkOriginal, BorderLayout.WEST);
            // The toggle's selection is the keep-aspect-ratio flag read by isKeepAspectRatio.
            btnRatio = new JToggleButton("-x"); // Action will be set at initDialog
			sizeBtnPanel.add(btnRatio, BorderLayout.EAST);
			sizePanel.add(sizeBtnPanel, BorderLayout.SOUTH);
			lblWidth.setLabelFor(tfWidth);
			lblHeight.setLabelFor(tfHeight);
		}
		return sizePanel;
	}

    /**
     * Sub classes can add custom size panel attributes.
     *
     * @param sizeLabelsPanel label panel where to add new label.
     * @param sizeTfPanel     value panel where to add new entry field.
     */
    protected void addBaselineShiftRow(JPanel sizeLabelsPanel, JPanel sizeTfPanel) {
    }

    /**
     * Two rows for width and height; used for both grids of the size panel.
     */
    protected int getSizePanelRows() {
		return 2;
        }

    /**
     * This method initializes jPanel.
     * 
     * @return javax.swing.JPanel
     */
    JPanel getRotationPanel() {
        // Only one label and one field are added, placed in the first row of each two-row grid.
        if (rotationPanel == null) {
            rotationPanel = new JPanel();
            rotationPanel.setLayout(new BorderLayout());
            rotationPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                    mLocalizator.getString("PictureDialogROTATION_CAPTION")));
            JPanel rotationLabelsPanel = new JPanel();
            rotationLabelsPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 2));
            rotationLabelsPanel.setLayout(new GridLayout(2, 1, 2, 4));

            lblAngle = new JLabel();
            mLocalizator.setupLabel("PictureDialogROTATION_ANGLE_LBL", lblAngle);
            rotationLabelsPanel.add(lblAngle);

            JPanel rotationTfPanel = new JPanel();
            rotationTfPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 2));
            rotationTfPanel.setLayout(new GridLayout(2, 1, 2, 4));

            // The field is created with a one-decimal format, then its formatter factory is
            // replaced by the angle factory.
            tfAngle = new SwingFormattedTextField(new DecimalFormat("#.#"));
            tfAngle.setFormatterFactory(mAngleFormaterFactory);
            rotationTfPanel.add(tfAngle);
            lblAngle.setLabelFor(tfAngle);

            rotationPanel.add(rotationLabelsPanel, BorderLayout.WEST);
            rotationPanel.add(rotationTfPanel, BorderLayout.CENTER);
        }
        return rotationPanel;
    }

    /**
     * This method initializes jPanel
     * 
     * @return javax.swing.JPanel
     */
	JPanel getOptionsPanel() {
		// Two rows: the bordered checkbox above the hidden checkbox.
		if (mOptionsPanel == null) {
			mOptionsPanel = new JPanel();
			mOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					mLocalizator.getString("PictureDialogOPTIONS_PANEL_CAPTION")));
			mOptionsPanel.setLayout(new GridLayout(2, 1));
            mBordered = new JCheckBox();
            mLocalizator.setupButtonText("PictureDialogBORDER_BTN", mBordered);
            mOptionsPanel.add(mBordered);

            mHidden = new JCheckBox();
            mLocalizator.setupButtonText("PictureDialogHIDDEN_BTN", mHidden);
			mOptionsPanel.add(mHidden);

		}
		return mOptionsPanel;
	}

    /**
     * This method initializes jPanel
     *
     * @return javax.swing.JPanel
     */
    JPanel getWrappingPanel() {
        // Each radio button's listener calls setWrapBehind rather than relying on a button group,
        // so selection and the text flow tab state change together.
        if (mWrappingPanel == null) {
            mWrappingPanel = new JPanel();
            mWrappingPanel.setLayout(new GridLayout(2, 1));
            mWrappingPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                     mLocalizator.getString("PictureDialogWRAP_PANEL_TITLE")));
            mBehind = new JRadioButton("Behind text");
            mBehind.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    setWrapBehind(true);
                }
                });
            mWrappingPanel.add(mBehind);
			mBetween = new JRadioButton("Between paragraphs");
            mBetween.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    setWrapBehind(false);
                }
            });
            mWrappingPanel.add(mBetween);
            // Captions are set from the localized resources after the buttons have been created
            // with fixed text.
            mLocalizator.setupButtonText("PictureDialogWRAP_BEHIND_BTN", mBehind);
            mLocalizator.setupButtonText("PictureDialogWRAP_BETWEEN_BTN", mBetween);
		}
		return mWrappingPanel;
	}


    /**
     * The text area wraps long lines and scrolls inside a padded inner panel.
     */
    JPanel getDescriptionPanel() {
        if (mDescriptionPanel == null) {
            mDescriptionPanel = new JPanel();
            mDescriptionPanel.setLayout(new BorderLayout());
            mDescriptionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                         mLocalizator.getString("PictureDialogDESCRIPTION_CAPTION")));
            JPanel inner = new JPanel();
            inner.setLayout(new BorderLayout());
            inner.setBorder(BorderFactory.createEmptyBorder(1, 6, 8, 6));
            mTextArea = new JTextArea();
            // Setting the font to null clears the explicit font on the area.
            mTextArea.setFont(null);
            mTextArea.setEditable(true);
            mTextArea.setLineWrap(true);
            JScrollPane scroll = new JScrollPane(mTextArea);
            inner.add(scroll, BorderLayout.CENTER);
            mDescriptionPanel.add(inner, BorderLayout.CENTER);
        }
        return mDescriptionPanel;
    }

    /**
     * The padded inner panel is created but not added; the link field goes directly into the
     * titled panel.
     */
    JPanel getLinkPanel() {
		if (mLinkPanel == null) {
			mLinkPanel = new JPanel();
			mLinkPanel.setLayout(new BorderLayout());
			mLinkPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
					mLocalizator.getString("PictureDialogLINK_CAPTION")));

			JPanel inner = new JPanel();
			inner.setLayout(new BorderLayout());
			inner.setBorder(BorderFactory.createEmptyBorder(1, 6, 8, 6));

			mLink = new JFormattedTextField();
			mLink.setFont(null);
			mLink.setEditable(true);

			mLinkPanel.add(mLink, BorderLayout.CENTER);
		}
		return mLinkPanel;
	}

    /**
	 * Method to enable or disable the wrap behind option.
	 * 
	 * The flag is stored in the behind radio button.
	 * 
	 * @param value flag for placing the image behind the text.
	 */
    void setWrapBehind(boolean value) {
        // Keeps the radio pair consistent; for example, value true selects behind, clears between
        // and disables the text flow tab, since paragraph spacing and breaks are turned off for a
        // picture behind text.
        if (mBehind != null) {
            mBehind.setSelected(value);
        }
        if (mBetween != null) {
            mBetween.setSelected(!value);
		}
        // The tab count check avoids addressing tab 1 when the tab panel holds fewer than two
        // tabs.
        if (getTabPanel().getTabCount() > 1) {
            getTabPanel().setEnabledAt(1, !value);
        }
    }

	/**
	 * Method to retrieve the state of the wrap behind option.
	 * 
	 * The flag is retrieved from the behind radio button.
	 * 
	 * @return flag for placing the image behind the text.
	 */
	boolean isWrapBehind() {
		// Reads only the behind button; the between state is always its opposite when set through
		// setWrapBehind.
		return mBehind.isSelected();
    }

    /**
     * Method to retrieve the state of the keep original image size checkbox.
     * <p>
     * @return flag for original image size setting.
     */
	boolean isKeepOriginalSize() {
		return chkOriginal.isSelected();
	}

    /**
     * Method to set the state of the keep original image size checkbox.
     * <p>
     * @param value new flag for checkbox.
     */
	void setKeepOriginalSize(boolean value) {
		chkOriginal.setSelected(value);
	}

	/**
	 * Method to retrieve the width and height size of the image.
	 * 
	 * When the keep original size flag is set the size frame does not change the
	 * size so the method only returns a (0, 0) as image size.
	 * <p>
	 * @return size frame set by the user.
	 */
	Point getImageSize() {
		// With keep original size ticked the size is (0, 0); otherwise each UnitValue is converted
		// to internal units and cast to int, which drops any fraction, so 1440.9 becomes 1440.
		if (isKeepOriginalSize()) {
			return new Point(0, 0);
		} else {
			UnitValue width = getImageWidth();
			UnitValue height = getImageHeight();
			return new Point((int) width.getValue(UnitValue.INTERNAL), (int) height.getValue(UnitValue.INTERNAL));
		}
    }

	/**
	 * Exposes the gaps panel through its interface so callers do not depend on the Swing class.
	 */
	IParagraphGapsPanel getGaps() {
        return getPanelGaps();
    }

	/**
	 * Created on first call with centered, localized text.
	 */
	JLabel getNoPictureLabel() {
		if (mNoPictureLabel == null) {
			mNoPictureLabel = new JLabel("", JLabel.CENTER);
            mNoPictureLabel.setText(mLocalizator.getString("PictureDialogNO_PICTURE_TEXT"));
		}
		return mNoPictureLabel;
	}

	/**
	 * Set Position Frame Position.
	 * The method does nothing when the passed value is null.
	 * 
	 * @param position Position frame position in twips.
	 */
	void setImagePosition(Point position) {
		// Negative coordinates are clamped to zero before filling the spinners; for example (-120,
		// 300) becomes (0, 300), which keeps the values inside the spinners' zero minimum.
		if (position != null) {
			int x = position.getX();
			int y = position.getY();
            x = (x < 0) ? 0 : x;
            y = (y < 0) ? 0 : y;
            SwingUtil.setSpinnerUnitValue(tfX, Integer.valueOf(x), null);
            SwingUtil.setSpinnerUnitValue(tfY, Integer.valueOf(y), null);
		}
	}

	/**
	 * Set Image Size Frame Size.
	 * The method does nothing when the passed value is null.
	 * 
	 * @param size the size of the picture.
	 */
	void setImageSize(Point size) {
		// Clears keep original size first, then writes width and height as internal units; a null
		// size changes nothing, not even the checkbox.
		if (size != null) {
			chkOriginal.setSelected(false);
            setImageWidth(new UnitValue(size.getX(), UnitValue.INTERNAL));
            setImageHeight(new UnitValue(size.getY(), UnitValue.INTERNAL));
		}
	}

    /**
     * Both action accessors go through getPanelButtons so they work whether or not the main panel
     * was built first.
     */
    protected Action getActionCancel() {
        return getPanelButtons().getActionCancel();
    }

    protected Action getActionOk() {
        return getPanelButtons().getActionOk();
    }

    /**
     * Assumes the position panel exists; the setter below checks for null instead.
     */
    boolean isImagePositionRelative() {
        return chkRelative.isSelected();
	}

	void setImagePositionRelative(boolean value) {
        if (chkRelative == null) {
            return;
        }
        chkRelative.setSelected(value);
	}

	/**
	 * The toggle state is the aspect-ratio flag; its action, installed by initDialog, does not
	 * change how the flag is read.
	 */
	boolean isKeepAspectRatio() {
		return btnRatio.isSelected();
	}

	void setKeepAspectRatio(boolean value) {
		btnRatio.setSelected(value);
	}

    /**
     * Width and height setters and getters work directly on the spinner models, so the values are
     * UnitValue objects in whatever unit the model holds.
     */
    void setImageWidth(UnitValue value) {
        SwingUtil.setSpinnerUnitValue(tfWidth, value);
	}

	/**
	 * Casts the model value to UnitValue; the model set up by setupUnitValueSpinner holds
	 * UnitValue values.
	 */
	UnitValue getImageWidth() {
        return (UnitValue) tfWidth.getModel().getValue();
        }

	void setImageHeight(UnitValue value) {
        SwingUtil.setSpinnerUnitValue(tfHeight, value);
    }

	UnitValue getImageHeight() {
        return (UnitValue) tfHeight.getModel().getValue();
    }

    /**
     * tfBaselineShift is not assigned in this class, so this setter and its getter need a subclass
     * that creates the field, for example in addBaselineShiftRow.
     */
    void setBaselineShift(UnitValue value) {
        SwingUtil.setSpinnerUnitValue(tfBaselineShift, value);
    }

    UnitValue getBaselineShift() {
        return (UnitValue)tfBaselineShift.getModel().getValue();
    }

    /**
     * Position getters and setters mirror the width and height ones on the X and Y spinners.
     */
    UnitValue getImagePositionX() {
        return (UnitValue)tfX.getModel().getValue();
	}

	void setImagePositionX(UnitValue value) {
        SwingUtil.setSpinnerUnitValue(tfX, value);
	}

	UnitValue getImagePositionY() {
        return (UnitValue)tfY.getModel().getValue();
	}

	void setImagePositionY(UnitValue value) {
        SwingUtil.setSpinnerUnitValue(tfY, value);
	}

	/**
	 * Position controls and the relative checkbox are null-checked; the size controls and the
	 * angle field are used directly, so the size and rotation panels must already be built.
	 */
	void setPositionSizeEnabled(boolean enabled) {
        if (lblX != null) { lblX.setEnabled(enabled); }
        if (lblY != null) { lblY.setEnabled(enabled); }
        lblWidth.setEnabled(enabled);
		lblHeight.setEnabled(enabled);
        if (tfX != null) {tfX.setEnabled(enabled); }
        if (tfY != null) {tfY.setEnabled(enabled); }
        tfAngle.setEnabled(enabled);
        if (chkRelative != null) {
            chkRelative.setEnabled(enabled);
        }
        chkOriginal.setEnabled(enabled);
        tfWidth.setEnabled(enabled);
        tfHeight.setEnabled(enabled);
        btnRatio.setEnabled(enabled);
	}

	/**
	 * When enabled, width and height are refilled from the image's twip size, the size controls
	 * are disabled and the angle is forced to 0 degrees and locked; when disabled the controls are
	 * re-enabled but the angle is not restored.
	 */
	void setOriginalEnabled(boolean enabled, BitmapImageMetadata image) {
		if (enabled) {
            setOriginalValue(image);
			lblWidth.setEnabled(false);
			lblHeight.setEnabled(false);
			tfWidth.setEnabled(false);
			tfHeight.setEnabled(false);
			btnRatio.setEnabled(false);
            tfAngle.setValue(new AngleUnit(0.0, AngleUnit.DEGREE));
            lblAngle.setEnabled(false);
            tfAngle.setEnabled(false);
		} else {
			lblWidth.setEnabled(true);
			lblHeight.setEnabled(true);
			tfWidth.setEnabled(true);
			tfHeight.setEnabled(true);
			btnRatio.setEnabled(true);
            lblAngle.setEnabled(true);
            tfAngle.setEnabled(true);
        }
    }

    /**
     * A null image leaves the current width and height untouched.
     */
    void setOriginalValue(BitmapImageMetadata image) {
        if (image != null) {
            SwingUtil.setSpinnerUnitValue(tfWidth, Integer.valueOf(image.getWidthInTwips()), null);
            SwingUtil.setSpinnerUnitValue(tfHeight, Integer.valueOf(image.getHeightInTwips()), null);
        }
    }

    /**
     * Maps the checkbox onto two break types only: ticked is PAGE_BREAK, unticked is NONE.
     */
    BreakType getBreakBefore() {
        return mBreakBefore.isSelected() ? BreakType.PAGE_BREAK : BreakType.NONE;
    }

    BreakType getBreakAfter() {
        return mBreakAfter.isSelected() ? BreakType.PAGE_BREAK : BreakType.NONE;
    }

    /**
     * Only PAGE_BREAK ticks the box; any other break type, or null, clears it, because equals on
     * null returns false.
     */
    void setBreakBefore(BreakType breakType) {
        if (mBreakBefore != null) {
            mBreakBefore.setSelected(BreakType.PAGE_BREAK.equals(breakType));
        }
	}

	void setBreakAfter(BreakType breakType) {
        if (mBreakAfter != null) {
            mBreakAfter.setSelected(BreakType.PAGE_BREAK.equals(breakType));
        }
    }

    /**
     * Assumes the text flow tab was built; the setter below checks for null.
     */
    UnitValue getMinSpace() {
        return (UnitValue) mMinSpace.getModel().getValue();
    }

    void setMinSpace(UnitValue value) {
        if (mMinSpace != null) {
            SwingUtil.setSpinnerUnitValue(mMinSpace, value);
        }
    }

    /**
     * Returns the raw area text, which is empty rather than null when nothing was typed.
     */
    String getImageDescription() {
        return mTextArea.getText();
    }

    void setImageDescription(String text) {
        mTextArea.setText(text);
    }

	/**
	 * Silently ignores the call when the link field does not exist.
	 */
	public void setImageLink(String link) {
		if (mLink != null) {
			mLink.setText(link);
		}
	}

	public String getImageLink() {
		return (this.mLink != null) ? this.mLink.getText() : null;
	}

	/**
	 * The listener is wrapped in an AbstractAction so the localizator can set up the button's
	 * action from its resources; setAction then configures the toggle from that action, replacing
	 * the placeholder text.
	 */
	private void setupSizePanel(final ActionListener ratioActionListener,
                                final ChangeListener originalChangedListener) {
        Action ratioAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ratioActionListener.actionPerformed(e);
            }
        };
        mLocalizator.setupAction("PictureDialogac_RATIO", ratioAction);
        this.btnRatio.setAction(ratioAction);
        // Listens for changes of the original size checkbox, so programmatic changes such as those
        // in setImageSize also reach the listener.
        this.chkOriginal.addChangeListener(originalChangedListener);
	}

	/**
	 * Must run after construction, because it uses btnRatio and chkOriginal, which getSizePanel
	 * creates; calling it twice would add the change listener twice.
	 */
	void initDialog(ActionListener ratioActionListener,
                    ChangeListener originalChangedListener) throws ImageRendererNotAvailableException {
        setupSizePanel(ratioActionListener, originalChangedListener);
	}

	/**
     * Removes current edit field selection.
	 */
	void resetEditFieldSelection() {
        // Clears the selection in each spinner's text field and in the angle field by setting both
        // selection ends to 0.
        resetSpinnerSelection(tfX);
        resetSpinnerSelection(tfY);
        resetSpinnerSelection(tfWidth);
        resetSpinnerSelection(tfHeight);
        resetSpinnerSelection(mMinSpace);
		tfAngle.setSelectionStart(0);
		tfAngle.setSelectionEnd(0);
	}

    /**
     * Null spinners are skipped; the editor must be a JSpinner.DefaultEditor, otherwise the cast
     * fails.
     */
    private void resetSpinnerSelection(EnhancedJSpinner spinner) {
        if (spinner == null) {
            return;
        }
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)spinner.getEditor();
        editor.getTextField().setSelectionStart(0);
        editor.getTextField().setSelectionEnd(0);
    }

    /**
     * Starts the model at initialValue centimeters with a step of 0.1 and the given bounds, using
     * the shared validation callback.
     */
    protected void setupUnitValueSpinner(EnhancedJSpinner spinner, double initialValue, UnitValue minimum,
                                         UnitValue maximum, DefaultFormatterFactory factory) {
        SpinnerUnitValueModel leftSpinnerModel =
            new SpinnerUnitValueModel(new UnitValue(initialValue, UnitValue.CM), 0.1, minimum, maximum,
                                      mValidationCallback);
        spinner.setModel(leftSpinnerModel);
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)spinner.getEditor();
        // Installs a new unit formatter factory on the editor's text field; the factory parameter
        // is not used in this body.
        editor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new UnitValueFormatter()));
        editor.getTextField().setEditable(true);
    }

    /**
     * Sets the state of the image bordered checkbox.
     * <p>
     * @param bordered new state for border checkbox.
     */
    void setImageBordered(boolean bordered) {
        // Bordered and hidden accessors use their checkboxes directly and need the options panel
        // to exist.
        mBordered.setSelected(bordered);
    }

    /**
     * Method returns the selection state of the border checkbox.
     * <p/>
     * @return <code>true</code> in case of selected border.
     */
    boolean isImageBordered() {
        return mBordered.isSelected();
    }

    /**
     * Sets the state of the image hidden checkbox.
     * <p>
     * @param value new state for hidden checkbox.
     */
    void setImageHidden(boolean value) {
        mHidden.setSelected(value);
    }

    /**
     * Method returns the selection state of the hidden checkbox.
     * <p/>
     * @return <code>true</code> in case of selected hidden.
     */
    boolean isImageHidden() {
        return mHidden.isSelected();
    }

    /**
     * Setter skips a missing checkbox; the getter reports false in that case.
     */
    void setImageKeepWithNext(boolean value) {
        if (mKeepWithNext != null) {
            mKeepWithNext.setSelected(value);
        }
    }

    boolean isImageKeepWithNext() {
        if (mKeepWithNext == null) {
            return false;
        }
        return mKeepWithNext.isSelected();
    }

    /**
     * Returns without effect when the protection panel has not been built, while the getter below
     * assumes it has.
     */
    void setImageKeepWithPrevious(boolean value) {
        if (mKeepWithPrevious == null) {
            return;
        }
        mKeepWithPrevious.setSelected(value);
    }

    boolean isImageKeepWithPrevious() {
        return mKeepWithPrevious.isSelected();
    }

	/**
	 * Any value that is not a Number gives 0; a Number such as 3.0 is truncated to its int value,
	 * 3.
	 */
	int getImagePrevWidows() {
		Object value = mPrevWidowsSpin.getValue();
		return (value instanceof Number) ? ((Number)value).intValue() : 0; 
	}

	/**
	 * The int is boxed to an Integer before being handed to the spinner.
	 */
	void setImagePrevWidows(int value) {
		if (mPrevWidowsSpin != null) {
			mPrevWidowsSpin.setValue(value);
		}
    }

    /**
     * Method reads the current rotation angle in degree.
     *
     * @return degree of rotation.
     */
    int getRotation() {
        // Casts the field value to AngleUnit and truncates the degree value toward zero, so 45.7
        // becomes 45 and -12.9 becomes -12.
        AngleUnit rotation = (AngleUnit)tfAngle.getValue();
        return (int)rotation.getValue(AngleUnit.DEGREE);
    }
}
