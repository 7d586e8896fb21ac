/*
 * Drives a modal Swing dialog for editing paragraph bullets and numbering: it wires the localized
 * widgets of a SwingBulletSettingsDialog, fills them from the properties of the current selection,
 * and turns the user's choices back into paragraph properties. Callers call setParagraphProperties
 * and optionally setParagraphAlign, then execute, which blocks until OK (result 1) or cancel
 * (result 128), and then read getParagraphProperties, getParagraphAlign and getParagraphStyle.
 * Preset toggle buttons, the bullet type combo, the level list, the spinners and the text fields
 * share one controller state: the selected bullet type, the bullet font and the indeterminate
 * flags. Most changes reapply that state to a small in-memory preview document. While the dialog
 * is being filled, mValidateInput is false, so listeners that react to programmatic changes skip
 * preview updates and keep the indeterminate markers of a mixed selection.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IFrame;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.EnhancedJList;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.EnhancedJTextField;
import de.dorrevia.mtext.editor.device.swing.IndeterminateFieldListener;
import de.dorrevia.mtext.editor.device.swing.SwingDialog;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.ui.BulletIndentsUtils;
import de.dorrevia.mtext.editor.ui.SwingEditorView;
import de.dorrevia.mtext.editor.ui.SwingFontData;
import de.dorrevia.mtext.editor.ui.SwingFontManager;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

/**
 * Controller behind the IBulletSettingsDialog interface; the Swing widgets live in mDialog and
 * this class holds the listeners and the conversion to and from ParagraphProperties.
 */
public class SwingBulletSettingsDialogController implements IBulletSettingsDialog {

	/**
	 * Action commands given to the four alignment radio buttons; getParagraphAlign reads the
	 * selected button's command back and maps it to a ParagraphAlign.
	 */
	private static final String ALIGN_JUSTIFY = "alignJustify";

	private static final String ALIGN_CENTER = "alignCenter";

	private static final String ALIGN_LEFT = "alignLeft";

	private static final String ALIGN_RIGHT = "alignRight";

	/**
	 * Zoom factor of the settings preview view; updatePreviewWidth divides the page width by it so
	 * the zoomed page still fills the panel.
	 */
	private static final double ZOOM = 0.43;

	/**
	 * Sample text for the settings preview; it ends with a newline, so each insert of it adds one
	 * paragraph.
	 */
	private static final String LOREM = "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. "
			+ "Vestibulum auctor mi. Nullam a orci eget risus feugiat consequat. Maecenas vehicula. "
			+ "Cras tempus nulla eget massa varius eleifend. Nam rhoncus blandit diam. Nullam non est. "
			+ "Suspendisse potenti\n";

	/**
	 * LocalizedComboBoxValue entries for the bullet type combo, in display order; the combo holds
	 * these same instances, and getLocalizedBulletType must return one of them for setSelectedItem
	 * to match, because LocalizedComboBoxValue keeps Object's identity equals.
	 */
	private ArrayList mNumberingTypeValues = new ArrayList();

	/**
	 * LocalizedComboBoxValue entries for the graphics type combo, looked up the same way by
	 * getLocalizedGraphicsType.
	 */
	private ArrayList mGraphicsTypeValues = new ArrayList();

	/**
	 * Source of default indents and bullet properties for each level, used when the type or the
	 * level changes.
	 */
	private BulletIndentsUtils mBulletUtils;

	/**
	 * Shared formatter factory that shows and parses UnitValue text in the spinners.
	 */
	DefaultFormatterFactory mUnitFormaterFactory = new DefaultFormatterFactory(new UnitValueFormatter());

	// The document and formatting used to show the preview.
	private Document mPreviewDoc;

	// model character position where the middle preview paragraph starts
	private int mMiddleParagraphStart;

	/**
	 * Second in-memory document that shows a text sample in the bullet font; setBulletFont
	 * restyles it.
	 */
	private Document mFontPreviewDoc;

	/**
	 * Length of the sample text in mFontPreviewDoc, used as the range end for every font and
	 * paragraph update on it.
	 */
	private int mFontPreviewLength;

	// the font used to draw the bullet characters, graphics
	private FontData mBulletFontData;

	// set true, if the selected paragraphs differ from their bullet fonts.
	private boolean mBulletFontIndeterminate;

	/**
	 * True when the selected paragraphs have no common bullet color; getParagraphProperties then
	 * leaves BULLET_COLOR out so the colors of the paragraphs are kept.
	 */
	private boolean mBulletColorIndeterminate;

	// bullet font information of selected font (with symbol).
	private ExtendedFontInformation mBulletExtendedFontInformation;

	/**
	 * Font manager that turns FontInformation into FontData for the bullet font and the symbol
	 * dialog result.
	 */
	private FontManager mFontManager = new SwingFontManager();

	private SwingBulletSettingsDialog mDialog;

	private SwingLocalizator mLocalizator;

	private SwingDialogFactory mDialogFactory;

	private IComposite mParent;

	private GlobalSettings mGlobalSettings;

	private Map mFontNameAliases;

	private JFormattedTextField.AbstractFormatterFactory mStartFromNumberFormatterFactory;

	private JFormattedTextField.AbstractFormatterFactory mStartFromLetterFormatterFactory;

	/**
	 * Dialog result returned by execute: 128 until OK passes checkDialogValues, which sets 1;
	 * cancel and closing the window set 128 again.
	 */
	private int mResult = 128;

	/**
	 * Bullet type the controller works with; setBulletType updates it whenever the combo or a
	 * preset button changes, and the getters read it rather than the combo.
	 */
	private BulletType mSelectedBulletType = BulletType.NONE;

	/**
	 * Style of the last preset button pressed; it is returned by getParagraphStyle and stays set
	 * until another preset is pressed.
	 */
	private ParagraphStyle mSelectedStyle;

	private final OptionStorage mOptionStorage;

	// set false while the dialog is filled with the paragraph properties
	private boolean mValidateInput = true;

	/**
	 * Listener on prefix, suffix and graphics size fields: when the user makes one of them
	 * determined while the bullet type is still indeterminate, it makes the whole bullet
	 * determined.
	 */
	private final IndeterminateFieldListener mBulletIndeterminateListener;

	/**
	 * Spinner models ask this callback whether to validate a new value; it answers false while
	 * setParagraphProperties fills the fields, so values from the document are accepted as they
	 * are.
	 */
	private final SpinnerUnitValueModel.ValidationCallback mValidationCallback = new SpinnerUnitValueModel.ValidationCallback() {

		public boolean doValidate(Object value) {
			return mValidateInput;
		}
	};

	private boolean mWorkbenchMode;

	/**
	 * Builds the Swing dialog with the best owner available, loads stored options, prepares the
	 * two start-from formatters and then runs init, which needs all of these already in place.
	 */
	SwingBulletSettingsDialogController(IComposite parent, BulletIndentsUtils bulletUtils,
			SwingDialogFactory swingDialogFactory, GlobalSettings aGlobalSettings, Map aFontNameAliases,
			OptionStorage optionStorage, IHelpSystemProvider helpSystem, boolean workbenchMode,
			ColorDialogFactory colorDialogFactory, List<ParagraphStyle> bulletStyles,
			List<ParagraphStyle> graphicBulletStyles, List<ParagraphStyle> numberingStyles) {
		mBulletUtils = bulletUtils;

		mDialogFactory = swingDialogFactory;
		mParent = parent;
		mGlobalSettings = aGlobalSettings;
		mFontNameAliases = aFontNameAliases;
		mWorkbenchMode = workbenchMode;

		// The owner window is taken from a parent dialog or frame; any other parent gives an
		// ownerless dialog.
		if (parent instanceof SwingDialog) {
			mDialog = new SwingBulletSettingsDialog(((SwingDialog) parent).getDialog(),
					swingDialogFactory.getDialogConfiguration(), helpSystem, colorDialogFactory, bulletStyles,
					graphicBulletStyles, numberingStyles);
		} else if (parent instanceof IFrame) {
			mDialog = new SwingBulletSettingsDialog(((IFrame) parent).getFrame(),
					swingDialogFactory.getDialogConfiguration(), helpSystem, colorDialogFactory, bulletStyles,
					graphicBulletStyles, numberingStyles);
		} else {
			mDialog = new SwingBulletSettingsDialog((Frame) null, swingDialogFactory.getDialogConfiguration(),
					helpSystem, colorDialogFactory, bulletStyles, graphicBulletStyles, numberingStyles);
		}
		mOptionStorage = optionStorage;
		// Stored options are loaded into the dialog right after it is created, before any controls
		// are set up.
		mDialog.loadOptions(mOptionStorage);
		// Number mode of the start-from field: DecimalFormat("#") accepts whole numbers only.
		mStartFromNumberFormatterFactory = new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#")));
		try {
			// Letter mode accepts a single letter; if the mask cannot be parsed, a plain
			// DefaultFormatter is used so the field still works.
			mStartFromLetterFormatterFactory = new DefaultFormatterFactory(new MaskFormatter("?"));
		} catch (ParseException e) {
			mStartFromLetterFormatterFactory = new DefaultFormatterFactory(new DefaultFormatter());
		}
		// Created before init because init registers this listener on the prefix, suffix and
		// graphics size fields.
		mBulletIndeterminateListener = createBulletIndeterminateListener();

		init();
	}

	/**
	 * Package-visible factory for the indeterminate listener; the listener acts only for user
	 * edits (mValidateInput true) that clear a field's indeterminate state while the bullet type
	 * combo is still indeterminate.
	 */
	IndeterminateFieldListener createBulletIndeterminateListener() {
		return new IndeterminateFieldListener() {

			public void indeterminateChanged(JComponent sender, boolean value) {
				// Example: a selection with mixed bullet types shows an indeterminate combo; once
				// the user types a prefix, every bullet field is made determined so
				// getBulletProperties writes them out.
				if (mValidateInput && !value && mDialog.cbNumbering.isIndeterminate()) {
					makeBulletDetermined();
				}
			}
		};
	}

	/**
	 * Order matters: the combo value lists must exist before the combos are filled, and the
	 * preview document must exist before any listener calls performUpdatePreview.
	 */
	private void init() {
		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
		setupLocalizedCombos();

		mDialog.setTitle(mLocalizator.getString("BulletDialogBULLET_CAPTION"));
		// Only resizing is handled; the preview page width follows the panel width.
		mDialog.addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentShown(ComponentEvent e) {
			}

			public void componentResized(ComponentEvent e) {
				updatePreviewWidth();
			}
		});

		// Tabs are found by their placeholder titles and renamed with localized text; a tab that
		// is not present is skipped.
		setTabTitle(mDialog.tabbedPane, "-- Bullets", "BulletDialogTAB_BULLET_CAPTION");
		setTabTitle(mDialog.tabbedPane, "-- Graphics", "BulletDialogTAB_GRAPHICS_CAPTION");
		setTabTitle(mDialog.tabbedPane, "-- Numbering", "BulletDialogTAB_NUMBERING_CAPTION");
		setTabTitle(mDialog.tabbedPane, "-- Position", "BulletDialogTAB_POSITION_CAPTION");

		setTabTitle(mDialog.settingsTabbedPane, "-- Format", "BulletDialogTAB_FORMAT_CAPTION");
		setTabTitle(mDialog.settingsTabbedPane, "-- Paragraph", "BulletDialogTAB_PARAGRAPH_CAPTION");
		((TitledBorder) mDialog.positionPanel.getBorder())
				.setTitle(mLocalizator.getString("BulletDialogPOSITION_PANEL_TITLE"));
		((TitledBorder) ((CompoundBorder) mDialog.formatPanel.getBorder()).getOutsideBorder())
				.setTitle(mLocalizator.getString("BulletDialogFORMAT_PANEL_TITLE"));
		((TitledBorder) mDialog.fontPanel.getBorder()).setTitle(mLocalizator.getString("BulletDialogFONT_PANEL_TITLE"));
		((TitledBorder) ((CompoundBorder) mDialog.indentPanel.getBorder()).getOutsideBorder())
				.setTitle(mLocalizator.getString("BulletDialogINDENT_PANEL_TITLE"));
		((TitledBorder) ((CompoundBorder) mDialog.alignmentPanel.getBorder()).getOutsideBorder())
				.setTitle(mLocalizator.getString("BulletDialogALIGNMENT_PANEL_TITLE"));
		((TitledBorder) ((CompoundBorder) mDialog.spacingPanel.getBorder()).getOutsideBorder())
				.setTitle(mLocalizator.getString("BulletDialogGAPS_PANEL_TITLE"));
		((TitledBorder) mDialog.settingsPreviewPanel.getBorder())
				.setTitle(mLocalizator.getString("BulletDialogSETTINGS_PREVIEW_PANEL_TITLE"));

		mLocalizator.setupLabel("BulletDialogLEVEL_LBL", mDialog.lblLevel);
		mDialog.lblLevel.setLabelFor(mDialog.lstLevels);

		mLocalizator.setupLabel("BulletDialogBULLET_TYPE_LBL", mDialog.lblNumbering);
		mDialog.lblNumbering.setLabelFor(mDialog.cbNumbering);

		mLocalizator.setupLabel("BulletDialogFIRST_INDENT_LBL", mDialog.lblFirst);
		mDialog.lblFirst.setLabelFor(mDialog.spFirst);

		mLocalizator.setupLabel("BulletDialogLEFT_INDENT_LBL", mDialog.lblLeft);
		mDialog.lblLeft.setLabelFor(mDialog.spLeft);

		mLocalizator.setupLabel("BulletDialogRIGHT_INDENT_LBL", mDialog.lblRight);
		mDialog.lblRight.setLabelFor(mDialog.spRight);

		mLocalizator.setupLabel("BulletDialogPREFIX_LBL", mDialog.lblPrefix);
		mDialog.lblPrefix.setLabelFor(mDialog.tfPrefix);

		mLocalizator.setupLabel("BulletDialogSUFFIX_LBL", mDialog.lblSuffix);
		mDialog.lblSuffix.setLabelFor(mDialog.tfSuffix);

		mLocalizator.setupButtonText("BulletDialogSTART_FROM_LBL", mDialog.chkStartFrom);
		if (mDialog.chkRestartNum != null) {
			mLocalizator.setupButtonText("BulletDialogRESTART_LBL", mDialog.chkRestartNum);
		}

		mLocalizator.setupButtonText("BulletDialogCONTINUE_LBL", mDialog.chkContinue);
		if (mDialog.chkContinueNum != null) {
			mLocalizator.setupButtonText("BulletDialogCONTINUE_LBL", mDialog.chkContinueNum);
		}

		mLocalizator.setupLabel("BulletDialogSPC_BEFORE_LBL", mDialog.lblSpcBefore);
		mDialog.lblSpcBefore.setLabelFor(mDialog.spSpcBefore);

		mLocalizator.setupLabel("BulletDialogSPC_AFTER_LBL", mDialog.lblSpcAfter);
		mDialog.lblSpcAfter.setLabelFor(mDialog.spSpcAfter);

		mLocalizator.setupButtonText("BulletDialogAL_LEFT", mDialog.rbAliLeft);
		mLocalizator.setupButtonText("BulletDialogAL_RIGHT", mDialog.rbAliRight);
		mLocalizator.setupButtonText("BulletDialogAL_CENTER", mDialog.rbAliCenter);
		mLocalizator.setupButtonText("BulletDialogAL_JUSTIFY", mDialog.rbAliJustify);

		mLocalizator.setupButtonText("BulletDialogBT_FONT", mDialog.btnFont);
		mLocalizator.setupButtonText("BulletDialogBT_SYMBOL", mDialog.btnSymbol);

		mLocalizator.setupLabel("BulletDialogGR_TYPE_LBL", mDialog.lblGrType);
		mDialog.lblGrType.setLabelFor(mDialog.cbGrType);

		mLocalizator.setupLabel("BulletDialogGR_COLOR_LBL", mDialog.lblGrColor);
		mDialog.lblGrColor.setLabelFor(mDialog.cpGrColor);

		mLocalizator.setupLabel("BulletDialogGR_SIZE_LBL", mDialog.lblGrSize);
		mDialog.lblGrSize.setLabelFor(mDialog.spGrSize);

		// dummy button to remove selection of all other buttons
		mDialog.btnTemp = new BulletToggleButton();
		mDialog.btnTemp.setSize(0, 0);
		mDialog.btnTemp.setVisible(false);
		// The hidden dummy button is in the same button group as the presets, so selecting it
		// clears the selection of every visible preset.
		mDialog.bgPreviews.add(mDialog.btnTemp);

		mDialog.setNoneButtonLabel(mLocalizator.getString("BulletDialogNONE_BULLET_LABEL"));
		mDialog.setSelectColorCaption(mLocalizator.getString("BulletDialogSELECT_COLOR_CAPTION"));

		// These three fields report when they leave the indeterminate state, which can make the
		// whole bullet determined.
		mDialog.tfPrefix.addIndeterminateFieldListener(mBulletIndeterminateListener);
		mDialog.tfSuffix.addIndeterminateFieldListener(mBulletIndeterminateListener);
		mDialog.spGrSize.addIndeterminateFieldListener(mBulletIndeterminateListener);

		// Each setup step registers listeners on one group of controls; the preview panel goes
		// first because the other listeners update it.
		setupSettingsPreviewPanel();
		setupOkCancelPanel();
		setupPredefinedButtons();
		setupCbNumbering();
		setupCbGraphicsType();
		setupRbAlignment();
		setupIndentSpinners();
		setupSpacingSpinners();
		setupGrSizeSpinner();
		setupStartFrom();
		setupSymbolButton();
		setupTextFields();
		setupLevelList();
		setupFontPanel();

		// Closing the window counts as cancel, so execute returns 128.
		mDialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				performCancelClicked();
			}
		});

		// All fields start disabled; selecting a level enables them through the level list
		// listener.
		disableAllFields();

		mDialog.applyDialogConfiguration();
		mDialog.pack();
	}

	/**
	 * Looks up the tab by its current title; indexOfTab returns -1 when no tab has that title, and
	 * then nothing is changed.
	 */
	private void setTabTitle(JTabbedPane pane, String tabName, String resourceKey) {
		int i = pane.indexOfTab(tabName);
		if (i > -1) {
			mLocalizator.setupTabPaneTitle(resourceKey, pane, i);
		}
	}

	/**
	 * The symbol button opens a symbol dialog preset with the current bullet font; on OK the
	 * chosen font becomes the bullet font and the chosen character fills the prefix field.
	 */
	private void setupSymbolButton() {
		mDialog.btnSymbol.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				FontInformation fontInformation = new FontInformation(mBulletFontData);
				ISymbolDialog symbolDialog = mDialogFactory.newSymbolDialog(mParent, mGlobalSettings,
						mFontNameAliases, fontInformation);
				// 1 is the OK result, as in this class's own execute.
				if (symbolDialog.execute() == 1) {
					String mtextFontName = symbolDialog.getFontName();
					// The symbol dialog returns an internal font name; the alias map gives the
					// font name to use, and when no alias exists the internal name is used as it
					// is.
					String fontName = (String) mFontNameAliases.get(mtextFontName);
					if (fontName == null) {
						fontName = mtextFontName;
					}
					// The alias is stored as the first two names and the internal name as the
					// third, so both forms go with the bullet font.
					fontInformation.setFontNames(fontName, fontName, mtextFontName);
					setBulletFont(mFontManager.getFont(fontInformation));

					// Remember font for the prefix text field
					mDialog.tfPrefix.setFont(new Font(fontName, Font.PLAIN, 12));
					mDialog.tfPrefix.setText(String.valueOf(symbolDialog.getCharacter()));
				}
			}
		});
	}

	/**
	 * Enables or disables every control except the level list and the bullet type combo; the type
	 * combo stays usable so a NONE type can be switched back on.
	 */
	private void enableAllExceptNumbering(boolean enable) {
		mDialog.lblFirst.setEnabled(enable);
		mDialog.spFirst.setEnabled(enable);
		mDialog.lblLeft.setEnabled(enable);
		mDialog.spLeft.setEnabled(enable);
		mDialog.lblRight.setEnabled(enable);
		mDialog.spRight.setEnabled(enable);
		mDialog.rbAliLeft.setEnabled(enable);
		mDialog.rbAliRight.setEnabled(enable);
		mDialog.rbAliCenter.setEnabled(enable);
		mDialog.rbAliJustify.setEnabled(enable);
		mDialog.lblPrefix.setEnabled(enable);
		mDialog.tfPrefix.setEnabled(enable);
		mDialog.btnSymbol.setEnabled(enable);
		mDialog.lblSuffix.setEnabled(enable);
		mDialog.tfSuffix.setEnabled(enable);
		mDialog.chkStartFrom.setEnabled(enable);
		if (mDialog.chkRestartNum != null) {
			mDialog.chkRestartNum.setEnabled(enable);
		}
		mDialog.chkContinue.setEnabled(enable);
		if (mDialog.chkContinueNum != null) {
			mDialog.chkContinueNum.setEnabled(enable);
		}

		mDialog.btnFont.setEnabled(enable);
		mDialog.lblSpcBefore.setEnabled(enable);
		mDialog.spSpcBefore.setEnabled(enable);
		// Space-after is switched through the dialog's temporarilyEnable call under the key
		// SPACE_AFTER instead of directly on the spinner.
		mDialog.temporarilyEnable("SPACE_AFTER", enable);
		mDialog.cbGrType.setEnabled(enable);
		mDialog.cpGrColor.setEnabled(enable);
		mDialog.spGrSize.setEnabled(enable);
	}

	/**
	 * Used when no level is selected; the type combo is disabled too, so no bullet can be chosen
	 * without a level.
	 */
	private void disableAllFields() {
		enableAllExceptNumbering(false);
		mDialog.lblNumbering.setEnabled(false);
		mDialog.cbNumbering.setEnabled(false);
	}

	/**
	 * Reads the type currently shown in the combo; with no selection the result is NONE.
	 */
	private BulletType evaluateBulletType() {
		LocalizedComboBoxValue cbVal = (LocalizedComboBoxValue) mDialog.cbNumbering.getSelectedItem();
		if (cbVal != null) {
			return (BulletType) cbVal.getValue();
		} else {
			return BulletType.NONE;
		}
	}

	/**
	 * Reads the graphics type shown in the combo; with no selection the result is BOX.
	 */
	private GraphicsBulletType evaluateGraphicsBulletType() {
		LocalizedComboBoxValue cbVal = (LocalizedComboBoxValue) mDialog.cbGrType.getSelectedItem();
		if (cbVal != null) {
			return (GraphicsBulletType) cbVal.getValue();
		} else {
			return GraphicsBulletType.BOX;
		}
	}

	/**
	 * Returns the type last stored by setBulletType, which can differ from the combo while it is
	 * being changed.
	 */
	private BulletType getSelectedBulletType() {
		return mSelectedBulletType;
	}

	/**
	 * Does nothing without a selected level; with one, the type combo is enabled and the other
	 * fields only when the type is not NONE.
	 */
	private void enableAllFields() {
		if (mDialog.lstLevels.getSelectedValue() != null) {
			enableAllExceptNumbering(!BulletType.NONE.equals(getSelectedBulletType()));
			mDialog.lblNumbering.setEnabled(true);
			mDialog.cbNumbering.setEnabled(true);
		}
	}

	/**
	 * Insertion order sets the combo order; NONE must stay first because resetDialogValues selects
	 * index 0 and the lookups fall back to entry 0.
	 */
	private void setupLocalizedCombos() {
		// numbering combo box
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.NONE, mLocalizator.getString("BulletDialogBT_NONE")));
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.BULLET, mLocalizator.getString("BulletDialogBT_BULLET")));
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.GRAPHICS, mLocalizator.getString("BulletDialogBT_GRAPHICS")));
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.NUMBER, mLocalizator.getString("BulletDialogBT_NUMBER")));
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.LETTER, mLocalizator.getString("BulletDialogBT_LETTER")));
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.ROMAN, mLocalizator.getString("BulletDialogBT_ROMAN")));
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.ROMAN_LOWCASE, mLocalizator
				.getString("BulletDialogBT_ROMANLOWCASE")));
		mNumberingTypeValues.add(new LocalizedComboBoxValue(BulletType.MULTILEVEL, mLocalizator
				.getString("BulletDialogBT_MULTILEVEL")));

		// Grahics bullet type combo box
		mGraphicsTypeValues.add(new LocalizedComboBoxValue(GraphicsBulletType.CIRCLE, mLocalizator
				.getString("BulletDialogGBT_CIRCLE")));
		mGraphicsTypeValues.add(new LocalizedComboBoxValue(GraphicsBulletType.BOX, mLocalizator
				.getString("BulletDialogGBT_BOX")));
		mGraphicsTypeValues.add(new LocalizedComboBoxValue(GraphicsBulletType.BOX_SHADE_SMALL, mLocalizator
				.getString("BulletDialogGBT_BOX_SHADE_SMALL")));
		mGraphicsTypeValues.add(new LocalizedComboBoxValue(GraphicsBulletType.BOX_SHADE_LARGE, mLocalizator
				.getString("BulletDialogGBT_BOX_SHADE_LARGE")));
		mGraphicsTypeValues.add(new LocalizedComboBoxValue(GraphicsBulletType.DIAMOND, mLocalizator
				.getString("BulletDialogGBT_DIAMOND")));
		mGraphicsTypeValues.add(new LocalizedComboBoxValue(GraphicsBulletType.TRIANGLE, mLocalizator
				.getString("BulletDialogGBT_TRIANGLE")));
	}

	/**
	 * OK and cancel of the button panel go through the same handlers as the rest of the dialog.
	 */
	private void setupOkCancelPanel() {
		mDialog.panelButtons.addOkListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				performOkClicked();
			}
		});
		mDialog.panelButtons.addCancelListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				performCancelClicked();
			}
		});
	}

	/**
	 * Closes the dialog with result 1 only when the values pass checkDialogValues; otherwise the
	 * localized reason is shown in a warning and the dialog stays open.
	 */
	private void performOkClicked() {
		try {
			checkDialogValues();
			mResult = 1;
			mDialog.setVisible(false);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(mDialog, e.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Cancel keeps no result; hiding the modal dialog lets execute return 128.
	 */
	private void performCancelClicked() {
		mResult = 128;
		mDialog.setVisible(false);
	}

	/**
	 * Every button of the preview group gets the same listener; the hidden dummy button is already
	 * in the group at this point, so it is included.
	 */
	private void setupPredefinedButtons() {
		Enumeration it = mDialog.bgPreviews.getElements();
		while (it.hasMoreElements()) {
			BulletToggleButton button = (BulletToggleButton) it.nextElement();
			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					Object o = e.getSource();
					if (o instanceof BulletToggleButton) {
						BulletToggleButton btn = (BulletToggleButton) o;
						BulletType bt = btn.getBulletType();
						// Setting the combo item can run the combo's own listener, which deselects
						// all presets and resets indents; this listener therefore reselects its
						// button and sets the indents again afterwards.
						mDialog.cbNumbering.setSelectedItem(getLocalizedBulletType(bt));
						setBulletType(bt);
						if (BulletType.BULLET.equals(bt)) {
							setBulletFontColor(btn.getBulletColor(), btn.getBulletBgColor());
							mDialog.tfPrefix.setText(btn.getCharacter().toString());
						} else if (BulletType.GRAPHICS.equals(bt)) {
							GraphicsBulletType graphicsBulletType = btn.getGraphicsBulletType();
							mDialog.cbGrType.setSelectedItem(getLocalizedGraphicsType(graphicsBulletType));
							Color bulletColor = btn.getBulletColor();
							// A preset without its own color gets a default: light gray for the
							// two shaded box types and black for the rest.
							if (bulletColor == null) {
								if (GraphicsBulletType.BOX_SHADE_SMALL.equals(graphicsBulletType)
										|| GraphicsBulletType.BOX_SHADE_LARGE.equals(graphicsBulletType)) {
									bulletColor = Color.LIGHT_GRAY;
								} else {
									bulletColor = Color.BLACK;
								}
							}
							mDialog.setGrColor(bulletColor);
						} else {
							setBulletFontColor(btn.getBulletColor(), btn.getBulletBgColor());
							mDialog.tfPrefix.setText(btn.getPrefix());
							mDialog.tfSuffix.setText(btn.getSuffix());
						}
						// Indents are reset to the level defaults for the new type, for example
						// the graphics defaults when a graphics preset is pressed.
						setDefaultIndentsForLevel();
						// Reselects the pressed button, since changing the combo above may have
						// cleared the group selection.
						btn.setSelected(true);
						// Remembers the preset's style for getParagraphStyle.
						mSelectedStyle = btn.getStyle();
					}
					performUpdatePreview();
				}

				// Applies a preset's foreground and background colors to the current bullet font
				// and to the extended font information; a null color leaves that attribute as it
				// is, and with both null nothing changes.
				private void setBulletFontColor(Color bulletColor, Color bulletBgColor) {
					if (bulletColor != null || bulletBgColor != null) {
						if (mBulletFontData != null) {
							FontData modified = mBulletFontData;
							if (bulletColor != null) {
								modified = modified.getModifiedColor(bulletColor);
							}
							if (bulletBgColor != null) {
								modified = modified.getModifiedBgColor(bulletBgColor);
							}
							setBulletFont(modified);
						}
						if (mBulletExtendedFontInformation != null) {
							mBulletExtendedFontInformation = (ExtendedFontInformation) mBulletExtendedFontInformation.getModified(
									null, null, null, null, bulletColor, bulletBgColor, null, null, null, null,
									null);
						}
					}
				}
			});
		}
	}

	/**
	 * Linear search by value; an unknown type yields entry 0, the NONE item.
	 */
	private LocalizedComboBoxValue getLocalizedBulletType(BulletType bt) {
		int cnt = mNumberingTypeValues.size();
		for (int i = 0; i < cnt; i++) {
			LocalizedComboBoxValue val = (LocalizedComboBoxValue) mNumberingTypeValues.get(i);
			if (val.getValue().equals(bt)) {
				return val;
			}
		}
		return (LocalizedComboBoxValue) mNumberingTypeValues.get(0);
	}

	/**
	 * Same lookup for graphics types; an unknown type yields the first graphics entry.
	 */
	private LocalizedComboBoxValue getLocalizedGraphicsType(GraphicsBulletType bt) {
		int cnt = mGraphicsTypeValues.size();
		for (int i = 0; i < cnt; i++) {
			LocalizedComboBoxValue val = (LocalizedComboBoxValue) mGraphicsTypeValues.get(i);
			if (val.getValue().equals(bt)) {
				return val;
			}
		}
		return (LocalizedComboBoxValue) mGraphicsTypeValues.get(0);
	}

	/**
	 * All four alignment buttons share one listener that only refreshes the preview.
	 */
	private void setupRbAlignment() {
		ActionListener al = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				performUpdatePreview();
			}
		};
		mDialog.rbAliLeft.setActionCommand(ALIGN_LEFT);
		mDialog.rbAliRight.setActionCommand(ALIGN_RIGHT);
		mDialog.rbAliCenter.setActionCommand(ALIGN_CENTER);
		mDialog.rbAliJustify.setActionCommand(ALIGN_JUSTIFY);

		mDialog.rbAliLeft.addActionListener(al);
		mDialog.rbAliRight.addActionListener(al);
		mDialog.rbAliCenter.addActionListener(al);
		mDialog.rbAliJustify.addActionListener(al);
		// Left alignment is the initial choice; setSelected fires no action event, so no preview
		// update runs here.
		mDialog.rbAliLeft.setSelected(true);
	}

	/**
	 * Fills the graphics type combo, sets the starting color to black and installs the renderer
	 * that draws each shape next to its name.
	 */
	private void setupCbGraphicsType() {
		int cnt = mGraphicsTypeValues.size();
		for (int i = 0; i < cnt; i++) {
			mDialog.cbGrType.addItem(mGraphicsTypeValues.get(i));
		}
		mDialog.setGrColor(Color.BLACK);

		mDialog.cbGrType.setEditable(false);
		// On a type change the matching graphics preset is selected and the color is set to light
		// gray for shaded boxes and black for the others.
		mDialog.cbGrType.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// The loop body also sets the color; with an empty button array no color change
				// happens.
				BulletToggleButton[] buttons = mDialog.mPreviewButtonsGraphics;
				for (int i = 0; i < buttons.length; i++) {
					BulletToggleButton button = buttons[i];
					GraphicsBulletType grType = evaluateGraphicsBulletType();
					if (button.equals(BulletType.GRAPHICS, grType)) {
						button.setSelected(true);
					}
					if (GraphicsBulletType.BOX_SHADE_SMALL.equals(grType)
							|| GraphicsBulletType.BOX_SHADE_LARGE.equals(grType)) {
						mDialog.setGrColor(Color.LIGHT_GRAY);
					} else {
						mDialog.setGrColor(Color.BLACK);
					}
				}
				performUpdatePreview();
			}
		});
		mDialog.cbGrType.setRenderer(new GrTypeCBRenderer());
	}

	/**
	 * Switches the start-from field between letter and number mode while keeping the value: the
	 * old text is parsed with the previous type's rules and written back in the new type's form,
	 * with 1 when it cannot be parsed.
	 */
	private void setupStartFromTF(BulletType previousBulletType, BulletType selectedType) {
		Integer startFrom = getStartFrom(previousBulletType);
		if (startFrom == null) {
			startFrom = Integer.valueOf(1);
		}
		// The old formatter, value and text are cleared before the new factory is installed, so
		// the new formatter starts from an empty field.
		mDialog.tfStartFrom.setFormatterFactory(null);
		mDialog.tfStartFrom.setFormatter(null);
		mDialog.tfStartFrom.setValue(null);
		mDialog.tfStartFrom.setText("");
		if (BulletType.LETTER.equals(selectedType)) {
			mDialog.tfStartFrom.setFormatterFactory(mStartFromLetterFormatterFactory);
			mDialog.tfStartFrom.setAllowJustOneCharacter(true);
		} else {
			mDialog.tfStartFrom.setFormatterFactory(mStartFromNumberFormatterFactory);
			mDialog.tfStartFrom.setAllowJustOneCharacter(false);
		}
		setStartFrom(startFrom, selectedType);
	}

	/**
	 * Fills the type combo from mNumberingTypeValues and installs the listener that rebuilds the
	 * format panel for each type.
	 */
	private void setupCbNumbering() {
		int cnt = mNumberingTypeValues.size();
		for (int i = 0; i < cnt; i++) {
			mDialog.cbNumbering.addItem(mNumberingTypeValues.get(i));
		}
		mDialog.cbNumbering.setEditable(false);
		mDialog.cbNumbering.addActionListener(new ActionListener() {

			// The previous type is read before setBulletType changes it, so setupStartFromTF can
			// parse the old start text. Example: from LETTER with "c" to NUMBER, getStartFrom
			// gives 3 and the field then shows "3".
			public void actionPerformed(ActionEvent e) {
				deselectAllButtons();
				BulletType previousBulletType = mSelectedBulletType;
				BulletType selectedType = evaluateBulletType();
				setBulletType(selectedType);
				// NONE zeroes first and left indent and disables the other fields; with a level
				// selected, setDefaultIndentsForLevel below then replaces the zeros with that
				// level's defaults.
				if (BulletType.NONE.equals(selectedType)) {
					ParagraphIndents ind = new ParagraphIndents();
					ind.setFirst(0);
					ind.setLeft(0);
					setIndentFields(ind);
					enableAllExceptNumbering(false);
					mDialog.btnSymbol.setVisible(false);
				} else if (BulletType.BULLET.equals(selectedType)) {
					enableAllFields();
					mDialog.formatPanel.remove(mDialog.getGrSettingsPanel());
					mDialog.formatPanel.add(mDialog.getBulletSettingsPanel(), BorderLayout.CENTER);
					// The prefix field holds the bullet character for this type, so its label is
					// switched to the character text.
					mLocalizator.setupLabel("BulletDialogCHARACTER_LBL", mDialog.lblPrefix);
					((AbstractDocument) mDialog.tfPrefix.getDocument()).setDocumentFilter(new MaxLenDocumentFilter(
							1));
					// Symbol picking is offered only for plain bullets.
					mDialog.btnSymbol.setVisible(true);
					mDialog.lblSuffix.setVisible(false);
					mDialog.tfSuffix.setVisible(false);
					mDialog.chkStartFrom.setVisible(false);
					mDialog.tfStartFrom.setVisible(false);
					mDialog.chkContinue.setVisible(false);
				} else if (BulletType.GRAPHICS.equals(selectedType)) {
					enableAllFields();
					mDialog.formatPanel.remove(mDialog.getBulletSettingsPanel());
					mDialog.formatPanel.add(mDialog.getGrSettingsPanel(), BorderLayout.CENTER);
					mDialog.btnFont.setEnabled(false);
				} else {
					// Every numbering type shows prefix, suffix and the start-from controls and
					// hides the symbol button.
					enableAllFields();
					mDialog.formatPanel.remove(mDialog.getGrSettingsPanel());
					mDialog.formatPanel.add(mDialog.getBulletSettingsPanel(), BorderLayout.CENTER);
					mLocalizator.setupLabel("BulletDialogPREFIX_LBL", mDialog.lblPrefix);
					((AbstractDocument) mDialog.tfPrefix.getDocument())
							.setDocumentFilter(new MaxLenDocumentFilter(0));
					mDialog.lblSuffix.setVisible(true);
					mDialog.tfSuffix.setVisible(true);
					mDialog.chkStartFrom.setVisible(true);
					mDialog.tfStartFrom.setVisible(true);
					mDialog.chkContinue.setVisible(true);
					mDialog.btnSymbol.setVisible(false);
					// Reformats the start value for the new numbering type, for example a number
					// into a letter for LETTER.
					setupStartFromTF(previousBulletType, selectedType);
				}
				// Runs after every branch, so the indents always follow the new type and selected
				// level.
				setDefaultIndentsForLevel();
				mDialog.formatPanel.validate();
				mDialog.formatPanel.repaint();
				performUpdatePreview();
			}
		});
	}

	/**
	 * Installs a unit-aware model starting at initialValue centimeters with 0.1 steps and the
	 * given bounds (null means unbounded), and lets the user type in the spinner's text field.
	 */
	private void setupSpinner(EnhancedJSpinner spinner, double initialValue, UnitValue minimum, UnitValue maximum,
			DefaultFormatterFactory factory) {
		SpinnerUnitValueModel leftSpinnerModel = new SpinnerUnitValueModel(new UnitValue(initialValue,
				UnitValue.CM), 0.1, minimum, maximum, mValidationCallback);
		spinner.setModel(leftSpinnerModel);
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
		editor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new UnitValueFormatter()));
		editor.getTextField().setEditable(true);
	}

	/**
	 * Lower bound 0 for indents and spacing.
	 */
	private static final UnitValue ZERO_MINUMUM = new UnitValue(0.0, UnitValue.INTERNAL);

	/**
	 * Upper bound for first and left indent, converted by Constants.mtextToTwipsX.
	 */
	private static final UnitValue LEFT_MAXIMUM = new UnitValue(Constants.mtextToTwipsX(220, true), UnitValue.INTERNAL);

	/**
	 * First and left indents are limited to 0 up to LEFT_MAXIMUM, while the right indent has no
	 * bounds; every change refreshes the preview.
	 */
	private void setupIndentSpinners() {
		setupSpinner(mDialog.spLeft, 1, ZERO_MINUMUM, LEFT_MAXIMUM, mUnitFormaterFactory);
		setupSpinner(mDialog.spRight, 1, null, null, mUnitFormaterFactory);
		setupSpinner(mDialog.spFirst, 1, ZERO_MINUMUM, LEFT_MAXIMUM, mUnitFormaterFactory);

		ChangeListener spinnerChangeListener = new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				performUpdatePreview();
			}
		};
		mDialog.spFirst.addChangeListener(spinnerChangeListener);
		mDialog.spLeft.addChangeListener(spinnerChangeListener);
		mDialog.spRight.addChangeListener(spinnerChangeListener);
	}

	/**
	 * Space before and after may not go below zero and have no upper bound.
	 */
	private void setupSpacingSpinners() {
		setupSpinner(mDialog.spSpcBefore, 0, ZERO_MINUMUM, null, mUnitFormaterFactory);
		setupSpinner(mDialog.spSpcAfter, 0, ZERO_MINUMUM, null, mUnitFormaterFactory);

		ChangeListener spinnerChangeListener = new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				performUpdatePreview();
			}
		};
		mDialog.spSpcBefore.addChangeListener(spinnerChangeListener);
		mDialog.spSpcAfter.addChangeListener(spinnerChangeListener);

	}

	/**
	 * Graphics bullet size starts at 12 and runs from 0 to 550 in steps of 1; the value is a
	 * Double, which getBulletProperties relies on when it casts it.
	 */
	private void setupGrSizeSpinner() {
		mDialog.spGrSize.setModel(new SpinnerNumberModel(12.0, 0.0, 550.0, 1.0));

		ChangeListener spinnerChangeListener = new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				performUpdatePreview();
			}
		};
		mDialog.spGrSize.addChangeListener(spinnerChangeListener);
	}

	/**
	 * The fields follow the level selection: no level disables them, a level loads that level's
	 * default indents and enables them.
	 */
	private void setupLevelList() {
		mDialog.lstLevels.addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events during a mouse drag are skipped for enabling, but the preview
				// is still refreshed for every event.
				if (!e.getValueIsAdjusting()) {
					if (mDialog.lstLevels.getSelectedIndex() == -1) {
						disableAllFields();
					} else {
						setDefaultIndentsForLevel();
						enableAllFields();
					}
				}
				performUpdatePreview();
			}
		});
		// The dialog opens with no level selected.
		mDialog.lstLevels.clearSelection();
	}

	/**
	 * Sets the first and left indent spinners to the defaults for the selected level and type;
	 * without a selected level nothing changes.
	 */
	private void setDefaultIndentsForLevel() {
		Integer level = (Integer) mDialog.lstLevels.getSelectedValue();
		if (level != null) {
			BulletType bt = getSelectedBulletType();
			Map prop;
			// Graphics bullets use their own table of level defaults; the other types ask for
			// bullet defaults, with the multilevel flag set for MULTILEVEL.
			if (BulletType.GRAPHICS.equals(bt)) {
				prop = mBulletUtils.getDefaultGraphicsBulletPropsForLevel(level);
			} else {
				prop = mBulletUtils.getDefaultBulletPropsForLevel(level, BulletType.MULTILEVEL.equals(bt));
			}
			// Keys missing from the map keep the ParagraphIndents defaults; INDENT_RIGHT is stored
			// too, but setIndentFields copies only first and left to the spinners.
			if (prop != null) {
				ParagraphIndents indents = new ParagraphIndents();
				Integer val = (Integer) prop.get("INDENT_FIRST");
				if (val != null) {
					indents.setFirst(val);
				}
				val = (Integer) prop.get("INDENT_LEFT");
				if (val != null) {
					indents.setLeft(val);
				}
				val = (Integer) prop.get("INDENT_RIGHT");
				if (val != null) {
					indents.setRight(val);
				}
				setIndentFields(indents);
			} else {
				// With no default map, the utils compute the indents for the level directly.
				ParagraphIndents indents = mBulletUtils.getParagraphIndentsForLevel(level,
						BulletType.MULTILEVEL.equals(getSelectedBulletType()));
				setIndentFields(indents);
			}
		}
	}

	/**
	 * Typing into prefix, suffix or start-from deselects any preset, because the values no longer
	 * match it; prefix and suffix edits also refresh the preview.
	 */
	private void setupTextFields() {
		KeyListener kl = new KeyListener() {

			public void keyPressed(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			// keyTyped covers typed characters only; text changes made in code do not deselect the
			// presets.
			public void keyTyped(KeyEvent e) {
				deselectAllButtons();
			}
		};
		DocumentListener dl = new DocumentListener() {

			public void removeUpdate(DocumentEvent e) {
				performUpdatePreview();
			}

			public void insertUpdate(DocumentEvent e) {
				performUpdatePreview();
			}

			// Attribute-only changes leave the text unchanged, so the preview is not refreshed for
			// them.
			public void changedUpdate(DocumentEvent e) {
			}

		};
		mDialog.tfPrefix.getDocument().addDocumentListener(dl);
		mDialog.tfPrefix.addKeyListener(kl);
		mDialog.tfSuffix.getDocument().addDocumentListener(dl);
		mDialog.tfSuffix.addKeyListener(kl);
		mDialog.tfStartFrom.addKeyListener(kl);
	}

	/**
	 * Builds the settings preview: three sample paragraphs in gray, black and gray, with paragraph
	 * marks hidden, shown in a zoomed editor view.
	 */
	private void setupSettingsPreviewPanel() {
		mDialog.mPreviewTa.setBackground(SystemColor.text);
		SwingFontManager fontManager = new SwingFontManager();
		FontInformation font = new FontInformation("Arial", "Arial", "ARIAL", 12.0, Color.GRAY, null, 0);
		FontData fontData = fontManager.getFont(font);
		try {
			UI ui = UI.getInstance();
			mPreviewDoc = new Document(new DummyUserInformationProvider(), new DocumentName(new FolderName(
					"\\DEMO\\DEMO"), "TEST"), fontData, ui.getGlobalSettings(), ui.getConfiguration()
					.getEncoding());
		} catch (InvalidFolderNameException e) {
			Debug.reportException("Invalid Folder Name", e);
		}
		// insertString returns the number of characters inserted, so pos moves to the end of each
		// paragraph in turn.
		int pos = 0;
		pos += mPreviewDoc.insertString(pos, LOREM, fontData, false);
		// The middle paragraph starts where the first one ends; performUpdatePreview styles only
		// this paragraph.
		mMiddleParagraphStart = pos;
		fontData = fontData.getModifiedColor(Color.BLACK);
		pos += mPreviewDoc.insertString(pos, LOREM, fontData, false);
		fontData = fontData.getModifiedColor(Color.GRAY);
		pos += mPreviewDoc.insertString(pos, LOREM, fontData, false);
		// Hiding the PARAGRAPH element keeps paragraph marks out of the preview.
		VisibilityFilter filter = mPreviewDoc.getVisibilityFilter();
		setFilterValue(filter, ElementType.PARAGRAPH, true);
		// Sets the page width before the view is attached, using the panel's current width.
		updatePreviewWidth();

		EditorView view = new SwingEditorView(mDialog.mPreviewTa, UI.getInstance().getLocale(), null);
		view.setDocument(mPreviewDoc);
		view.setZoom(ZOOM);
		// Preferred width 0 leaves the width to the layout; the height is fixed at 130 pixels.
		mDialog.settingsPreviewPanel.setPreferredSize(new Dimension(0, 130));
	}

	/**
	 * Copies only first and left indent into their spinners as internal units; the right indent
	 * spinner is left alone.
	 */
	private void setIndentFields(ParagraphIndents indents) {
		UnitValue uv = new UnitValue(indents.getFirst(), UnitValue.INTERNAL);
		mDialog.spFirst.setValue(uv);
		uv = new UnitValue(indents.getLeft(), UnitValue.INTERNAL);
		mDialog.spLeft.setValue(uv);
	}

	/**
	 * Checking start-from enables the value field and selects the restart option; unchecking
	 * disables it and selects the continue option. The restart and continue-number boxes are
	 * optional and may be null.
	 */
	private void setupStartFrom() {
		mDialog.chkStartFrom.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				// Example: checking the box with "5" in the field keeps 5, and getBulletProperties
				// then writes BULLET_NUMBER_VALUE 5.
				if (mDialog.chkStartFrom.isSelected()) {

					mDialog.tfStartFrom.setEnabled(true);
					if (mDialog.chkRestartNum != null) {
						mDialog.chkRestartNum.setSelected(true);
					}
				} else {
					mDialog.tfStartFrom.setEnabled(false);
					if (mDialog.chkContinueNum != null) {
						mDialog.chkContinueNum.setSelected(true);
					}
				}
				performUpdatePreview();
			}
		});
		// When the restart box exists, selecting it reformats the start value for the shown type
		// and checks start-from; deselecting it selects continue.
		if (mDialog.chkRestartNum != null) {
			mDialog.chkRestartNum.addChangeListener(new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					if (mDialog.chkRestartNum.isSelected()) {
						setupStartFromTF(mSelectedBulletType, evaluateBulletType());
						mDialog.chkStartFrom.setSelected(true);
					} else {
						mDialog.chkContinue.setSelected(true);
					}
				}
			});
		}
	}

	/**
	 * Builds the font sample preview: centered sample text in black with paragraph marks hidden,
	 * plus the font button that opens the font dialog.
	 */
	private void setupFontPanel() {
		mDialog.mFontPreviewTa.setBackground(SystemColor.text);
		FontData fontData;
		// At init mBulletFontData is still null, so a 12 point Arial is used until setBulletFont
		// supplies the real font.
		if (mBulletFontData == null) {
			SwingFontManager fontManager = new SwingFontManager();
			FontInformation font = new FontInformation("Arial", "Arial", "ARIAL", 12.0, Color.GRAY, null, 0);
			fontData = fontManager.getFont(font);
		} else {
			fontData = mBulletFontData;
		}
		try {
			UI ui = UI.getInstance();
			mFontPreviewDoc = new Document(new DummyUserInformationProvider(), new DocumentName(new FolderName(
					"\\DEMO\\DEMO"), "TEST"), fontData, ui.getGlobalSettings(), ui.getConfiguration()
					.getEncoding());
		} catch (InvalidFolderNameException e1) {
			// ignored
		}
		// The stored document font keeps gray, while the sample text is drawn in black.
		fontData = fontData.getModifiedColor(Color.BLACK);
		int pos = 0;
		pos += mFontPreviewDoc.insertString(pos, mLocalizator.getString("FontDialogTEXT_SAMPLE"), fontData, false);
		mFontPreviewLength = pos;
		VisibilityFilter filter = mFontPreviewDoc.getVisibilityFilter();
		setFilterValue(filter, ElementType.PARAGRAPH, true);
		updateFontPreviewWidth();

		// Alignment and spacing are set only after the text exists, since they apply to the range
		// 0 to mFontPreviewLength.
		mFontPreviewDoc.setAlignment(0, mFontPreviewLength, ParagraphAlign.ALIGN_CENTER, false);

		// The map is filled through the ParagraphPropertiesMap wrapper and then handed to the
		// document.
		HashMap properties = new HashMap();
		ParagraphPropertiesMap parProp = new ParagraphPropertiesMap(properties);
		parProp.setTopLineDistance(Constants.mtextToTwipsY(2));
		mFontPreviewDoc.setParagraphProperties(0, mFontPreviewLength, properties, false);
		EditorView view = new SwingEditorView(mDialog.mFontPreviewTa, UI.getInstance().getLocale(), null);
		view.setDocument(mFontPreviewDoc);

		// The font dialog starts from the extended font information when one exists, or from the
		// plain bullet font; on OK its result becomes the bullet font.
		mDialog.btnFont.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				IFontDialog fDialog = mDialogFactory.newFontDialog(mParent, mWorkbenchMode);
				fDialog.initialize(mGlobalSettings, mFontNameAliases, mBulletExtendedFontInformation == null ? new ExtendedFontInformation(
						mBulletFontData)
						: mBulletExtendedFontInformation);
				if (fDialog.execute() == 1) {
					mBulletExtendedFontInformation = fDialog.getResult();
					setBulletFont(new SwingFontData(mFontManager, mBulletExtendedFontInformation));
				}
			}
		});
	}

	/**
	 * Adds the element type to the filter's hidden set when hidden is true, otherwise removes it.
	 */
	private void setFilterValue(VisibilityFilter filter, ElementType what, boolean hidden) {
		if (hidden) {
			filter.addHidden(what);
		} else {
			filter.removeHidden(what);
		}
	}

	/**
	 * Selects no button.
	 */
	private void deselectAllButtons() {
		// Selecting the hidden button makes the button group clear every visible preset.
		mDialog.btnTemp.setSelected(true);
	}

	/**
	 * Clear all components.
	 */
	private void resetDialogValues() {
		// Restores the starting state before a new selection is loaded.
		deselectAllButtons();
		// Index 0 is the NONE entry; changing the item also runs the combo listener.
		mDialog.cbNumbering.setSelectedIndex(0);
		// Level index 0 is selected so the fields can be enabled.
		mDialog.lstLevels.setSelectedIndex(0);
		mDialog.rbAliLeft.setSelected(true);
		mDialog.tfPrefix.setText("");
		mDialog.tfSuffix.setText("");
		mDialog.chkContinue.setSelected(true);
		mDialog.tfStartFrom.setText("");
	}

	/**
	 * Updates the preview panel.
	 */
	private void performUpdatePreview() {
		// Skipped while the dialog is being filled; setParagraphProperties calls it once at the
		// end. The one-character range starts the middle paragraph, so the gray paragraphs around
		// it keep their look.
		if (mValidateInput) {
			mPreviewDoc.setAlignment(mMiddleParagraphStart, mMiddleParagraphStart + 1, getParagraphAlign(),
					false);
			mPreviewDoc.setParagraphProperties(mMiddleParagraphStart, mMiddleParagraphStart + 1,
					getParagraphProperties().toHashMap(), false);
		}
	}

	/**
	 * Sets the font preview page to the panel width less 50 pixels, read as hundredths of an inch;
	 * p / 100 is integer division, so 449 pixels give 399 / 100 = 3 inches.
	 */
	private void updateFontPreviewWidth() {
		if (mFontPreviewDoc != null) {
			// fontPanel width minus 50; the result can be negative before the dialog is laid out.
			int p = mDialog.fontPanel.getWidth() - 50;
			DocumentSection documentSection = (DocumentSection) mFontPreviewDoc.getSection(0);
			PageSize original = documentSection.getPageSize();
			PageSize changed = new PageSize("custom", (int) Constants.inchToTwips(p / 100),
					original.getHeight());
			documentSection.setPageSize(changed);
		}
	}

	/**
	 * Settings preview page width: panel width less 50, in whole inches, converted to twips and
	 * divided by ZOOM. Example: 550 pixels give 500 / 100 = 5 inches, and the page is 1 / 0.43,
	 * about 2.3 times that width in twips.
	 */
	private void updatePreviewWidth() {
		if (mPreviewDoc != null) {
			int p = mDialog.settingsPreviewPanel.getWidth() - 50;
			DocumentSection documentSection = (DocumentSection) mPreviewDoc.getSection(0);
			PageSize original = documentSection.getPageSize();
			// The height of the current page is kept; only the width changes.
			PageSize changed = new PageSize("custom",
					(int) ((int) Constants.inchToTwips(p / 100) / ZOOM), original.getHeight());
			documentSection.setPageSize(changed);
		}
	}

	/**
	 * Pre-OK checks, in order: a level, a bullet type, a start value when start-from is checked,
	 * and a character for plain bullets; the first failure throws with a localized message.
	 */
	private void checkDialogValues() throws IllegalArgumentException {
		if (mDialog.lstLevels.getSelectedValue() == null) {
			throw new IllegalArgumentException(mLocalizator.getString("BulletDialogEX_LEVEL_NOT_SET"));
		}
		if (mDialog.cbNumbering.getSelectedItem() == null) {
			throw new IllegalArgumentException(mLocalizator.getString("BulletDialogEX_BULLET_TYPE_NOT_SET"));
		}

		if ((mDialog.chkStartFrom.isSelected()) && ("".equals(mDialog.tfStartFrom.getText()))) {
			throw new IllegalArgumentException(mLocalizator.getString("BulletDialogEX_START_FROM_NOT_SET"));
		}

		if ((BulletType.BULLET.equals(getSelectedBulletType()))
				&& ((mDialog.tfPrefix.getText() == null) || ("".equals(mDialog.tfPrefix.getText())))) {
			throw new IllegalArgumentException(mLocalizator.getString("BulletDialogEX_BULLET_CHAR_NOT_SET"));
		}
	}

	/**
	 * @see IBulletSettingsDialog#execute()
	 */
	public int execute() {
		// setVisible(true) on a modal dialog blocks until the dialog is hidden by OK, cancel or
		// closing, so mResult is final when returned.
		mDialog.setModal(true);
		mDialog.setVisible(true);
		return mResult;
	}

	/**
	 * Looks up a property with ParagraphPropertiesMap's default for it as the last fallback.
	 */
	private Object getPropertyValue(String propertyName, ParagraphProperties values,
			ParagraphProperties defaults) {
		return getPropertyValue(propertyName, values, defaults,
				ParagraphPropertiesMap.getDefaultValue(propertyName));
	}

	/**
	 * Returns the selection's value when the selection sets the property. Otherwise, when that
	 * value is null and defaults exist, it tries the default properties, the default locale for
	 * LOCALE, the map default and finally defaultValue. With no defaults, the selection's unset
	 * value (often null) is returned.
	 */
	private Object getPropertyValue(String propertyName, ParagraphProperties values,
			ParagraphProperties defaults, Object defaultValue) {
		// Read first so a non-null value that is not marked as set is still returned without
		// consulting the defaults.
		Object result = values == null ? null : values.getPropertyValue(propertyName);
		// A property marked as set wins even when its value is null; a null here marks a mixed
		// selection.
		if (values != null && values.isPropertySet(propertyName)) {
			return values.getPropertyValue(propertyName);
		}
		// Example: with values null and defaults lacking BULLET_CHAR, the result falls to
		// ParagraphPropertiesMap.getDefaultValue("BULLET_CHAR") and then to defaultValue.
		if (result == null && defaults != null) {
			result = defaults.getPropertyValue(propertyName);
			if (result == null) {
				if ("LOCALE".equals(propertyName)) {
					result = defaults.getLocale();
				}
				if (result == null) {
					result = ParagraphPropertiesMap.getDefaultValue(propertyName);
					if (result == null) {
						result = defaultValue;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Makes fontData the bullet font, clears the font indeterminate flag and restyles the sample
	 * text so it sits vertically centered in the font preview.
	 */
	private void setBulletFont(FontData fontData) {
		mBulletFontData = fontData;
		// Any call here makes the font determined; setParagraphProperties sets the flag again
		// afterwards when the selection's font is mixed.
		mBulletFontIndeterminate = false;
		FontInformation font = new FontInformation(fontData);

		HashMap properties = new HashMap();
		ParagraphPropertiesMap parProp = new ParagraphPropertiesMap(properties);
		// Top line distance = (preview height in twips - character height) / 2 - 3 * leading.
		// Example: height 600, char 240, leading 20 gives 180 - 60 = 120.
		int charHeight = fontData.getCharHeight(' ');
		int deviceHeight = mDialog.mFontPreviewTa.deviceToTwipsYDif(mDialog.mFontPreviewTa.getHeight() - 5);
		int top = (deviceHeight - charHeight) / 2 - 3 * fontData.getCharLeading(' ');
		parProp.setTopLineDistance(top);
		font.setLineSpacing(0);
		font.setDensity(0);

		// Line spacing and density are zeroed above so only the font and top distance shape the
		// sample; 4095 is passed as it stands to setFontAt.
		mFontPreviewDoc.setFontAt(0, mFontPreviewLength, font, 4095, false);
		mFontPreviewDoc.setParagraphProperties(0, mFontPreviewLength, properties, false);
	}

	/**
	 * Shows value, or when it is null shows the default (or empty text) and marks the field
	 * indeterminate; forceIndeterminate marks it even when a value exists.
	 */
	private void setTextFieldValue(EnhancedJTextField field, Object value, Object defaultValue,
			boolean forceIndeterminate) {
		if (value != null) {
			field.setText(value.toString());
		} else {
			if (defaultValue != null) {
				field.setText(defaultValue.toString());
			} else {
				field.setText("");
			}
			field.setIndeterminate(true);
		}
		if (forceIndeterminate) {
			field.setIndeterminate(true);
		}
	}

	/**
	 * Selects value in the list; when value is null the default is selected if present and the
	 * list is marked indeterminate.
	 */
	private void setListboxValue(EnhancedJList field, Object value, Object defaultValue) {
		if (value != null) {
			field.setSelectedValue(value, true);
		} else {
			if (defaultValue != null) {
				field.setSelectedValue(defaultValue, true);
			}
			field.setIndeterminate(true);
		}
	}

	/**
	 * @see IBulletSettingsDialog#setParagraphProperties(ParagraphProperties, ParagraphProperties, Map,
	 *      ExtendedFontInformation)
	 */
	public void setParagraphProperties(ParagraphProperties selectionProperties,
			ParagraphProperties defaultProperties, Map disabledProperties,
			ExtendedFontInformation commonBulletFont) {
		// Avoid that formatter has validate the current value before user
		// editing a field.
		mValidateInput = false;
		// mValidateInput stays false for the whole fill and is restored in finally, so an
		// exception cannot leave the dialog ignoring edits.
		try {
			// Resetting runs the combo and level listeners, but with mValidateInput false they
			// skip preview updates and keep the indeterminate flags.
			resetDialogValues();
			mBulletColorIndeterminate = false;
			// Disabled properties are passed to the dialog before any values are set.
			mDialog.setDisabledProperties(disabledProperties);
			// The level comes from the selection, then the defaults; if both lack it, the list
			// shows the default level marked indeterminate.
			setListboxValue(mDialog.lstLevels, getPropertyValue("BULLET_LEVEL", selectionProperties,
					defaultProperties), defaultProperties.getBulletLevel());
			// Bullet type is mixed when the selection sets BULLET_TYPE to null; the shown type
			// then falls back to the default type and finally to NONE.
			BulletType bt = selectionProperties.getBulletType();
			boolean indeterminateNumbering = selectionProperties.isPropertySet("BULLET_TYPE")
					&& bt == null;
			if (bt == null) {
				bt = defaultProperties.getBulletType();
			}
			if (bt == null) {
				bt = BulletType.NONE;
			}
			Object bulletChar = getPropertyValue("BULLET_CHAR", selectionProperties, defaultProperties);
			Object prefix = getPropertyValue("BULLET_PREFIX", selectionProperties, defaultProperties);
			Object suffix = getPropertyValue("BULLET_POSTFIX", selectionProperties, defaultProperties);
			// Selecting the item runs the combo listener, which stores the type, swaps the format
			// panel and loads level indents; the flag set next then marks it mixed.
			mDialog.cbNumbering.setSelectedItem(getLocalizedBulletType(bt));
			mDialog.cbNumbering.setIndeterminate(indeterminateNumbering);
			// Presets are matched after the combo is set, because the combo listener deselects all
			// presets.
			selectToggleButtons(selectionProperties, defaultProperties, bt, bulletChar, prefix, suffix);

			// indent fields
			SwingUtil.setSpinnerUnitValue(
					mDialog.spFirst,
					(Integer) getPropertyValue("INDENT_FIRST", selectionProperties, defaultProperties),
					defaultProperties.getFirstIndent());
			// Indents and spacing from the selection override the level defaults the combo
			// listener just loaded.
			SwingUtil.setSpinnerUnitValue(mDialog.spLeft, (Integer) getPropertyValue("INDENT_LEFT",
					selectionProperties, defaultProperties), defaultProperties.getLeftIndent());
			SwingUtil.setSpinnerUnitValue(mDialog.spRight, (Integer) getPropertyValue("INDENT_RIGHT",
					selectionProperties, defaultProperties), defaultProperties.getRightIndent());
			SwingUtil.setSpinnerUnitValue(mDialog.spSpcBefore, (Integer) getPropertyValue("SPACE_BEFORE",
					selectionProperties, defaultProperties), defaultProperties.getSpaceBefore());
			SwingUtil.setSpinnerUnitValue(mDialog.spSpcAfter, (Integer) getPropertyValue("SPACE_AFTER",
					selectionProperties, defaultProperties), defaultProperties.getSpaceAfter());

			// symbol, prefix, postfix fields
			BulletType type = getSelectedBulletType();
			// The field contents depend on the type now stored by the combo listener: character,
			// graphics data, or prefix, suffix and start value.
			if (BulletType.BULLET.equals(type)) {
				setTextFieldValue(mDialog.tfPrefix, bulletChar, defaultProperties.getBulletChar(),
						indeterminateNumbering);
			} else if (BulletType.GRAPHICS.equals(type)) {
				// Graphics data falls back to the default data; each missing part (type, color,
				// size) is taken from the default and marked indeterminate.
				GraphicsBulletData grData = selectionProperties.getBulletGraphicsData();
				GraphicsBulletData defaultGrData = defaultProperties.getBulletGraphicsData();
				if (grData == null) {
					grData = defaultGrData;
				}
				if (grData != null) {
					GraphicsBulletType grType = grData.getType();
					// A null type in the selection's data marks a mixed selection; the combo shows
					// the default type but is flagged.
					if (grType == null) {
						grType = defaultGrData.getType();
						mDialog.cbGrType.setSelectedItem(getLocalizedGraphicsType(grType));
						mDialog.cbGrType.setIndeterminate(true);
					} else {
						mDialog.cbGrType.setSelectedItem(getLocalizedGraphicsType(grType));
					}
					Color grColor = grData.getColor();
					// A mixed graphics color sets mBulletColorIndeterminate, so
					// getParagraphProperties leaves BULLET_COLOR out.
					if (grColor == null) {
						grColor = defaultGrData.getColor();
						mBulletColorIndeterminate = true;
					}
					mDialog.setGrColor(grColor);
					double grSize = grData.getSize();
					// A size of zero or less means no common size; getBulletProperties writes -1
					// back for an indeterminate size.
					if (grSize <= 0) {
						grSize = defaultGrData.getSize();
						mDialog.spGrSize.setValue(Double.valueOf(grSize));
						mDialog.spGrSize.setIndeterminate(true);
					} else {
						mDialog.spGrSize.setValue(Double.valueOf(grSize));
					}
				}
			} else {
				setTextFieldValue(mDialog.tfPrefix, prefix, defaultProperties.getBulletPrefix(),
						indeterminateNumbering);
				setTextFieldValue(mDialog.tfSuffix, suffix, defaultProperties.getBulletPostfix(),
						indeterminateNumbering);

				// The start value falls back to the default; Integer.MAX_VALUE counts as no start
				// value, giving continued numbering.
				Integer start = selectionProperties.getBulletNumberValue();
				if (start == null) {
					start = defaultProperties.getBulletNumberValue();
				}
				// Example: MAX_VALUE leaves the field empty with continue selected, while 3 checks
				// start-from and shows "3", or "c" for LETTER.
				if (start != null && start.intValue() == Integer.MAX_VALUE) {
					start = null;
				}
				if (start != null) {
					mDialog.chkStartFrom.setSelected(true);
					setStartFrom(start, type);
				} else {
					mDialog.tfStartFrom.setText("");
					mDialog.chkContinue.setSelected(true);
				}
			}
			// With no bullet font in the selection, the default font is used and then
			// commonBulletFont, which must be non-null in this case; its completeness and color
			// decide the indeterminate flags.
			FontData fontData = selectionProperties.getBulletFont();
			boolean fontIndeterminate = false;
			boolean colorIndeterminate = false;
			mBulletExtendedFontInformation = null;
			if (fontData == null) {
				fontData = defaultProperties.getBulletFont();
				if (fontData == null) {
					fontData = new SwingFontData(mFontManager, commonBulletFont);
				}
				fontIndeterminate = !commonBulletFont.isCompletelyDefined();
				mBulletExtendedFontInformation = commonBulletFont;
				colorIndeterminate = commonBulletFont.getColor() == null;
			}
			// The prefix field shows its text in the bullet font's family at 12 points, so symbol
			// characters display correctly.
			mDialog.tfPrefix.setFont(new Font(fontData.getFontName(), Font.PLAIN, 12));
			// setBulletFont clears mBulletFontIndeterminate, so the computed flag is applied after
			// the call.
			setBulletFont(fontData);
			mBulletFontIndeterminate = fontIndeterminate;
			// OR keeps a mixed graphics color found above even when the font color is common.
			mBulletColorIndeterminate = mBulletColorIndeterminate || colorIndeterminate;
		} finally {
			mValidateInput = true;
		}
		// One preview refresh after all fields are set, with validation on again.
		performUpdatePreview();
	}

	/**
	 * Selects the preset button that matches the loaded bullet settings; ident 0 selects the first
	 * button of the first non-empty preset tab and shows that tab.
	 */
	private void selectToggleButtons(ParagraphProperties selectionProperties,
			ParagraphProperties defaultProperties, BulletType bt, Object bulletChar, Object prefix,
			Object suffix) {
		String bPrefix = (String) prefix;
		String bPostfix = (String) suffix;
		Character bChar = (Character) bulletChar;
		// Branches on the type's ident: 0, 1, 2 to 5 and 7 are handled, and other idents select no
		// preset.
		switch (bt.getIdent()) {
		case 0:
			if (mDialog.mPreviewButtonsBullets.length > 0) {
				mDialog.mPreviewButtonsBullets[0].setSelected(true);
				mDialog.tabbedPane.setSelectedIndex(mDialog.mTabBullets);
			} else if (mDialog.mPreviewButtonsGraphics.length > 0) {
				mDialog.mPreviewButtonsGraphics[0].setSelected(true);
				mDialog.tabbedPane.setSelectedIndex(mDialog.mTabGraphics);
			} else if (mDialog.mPreviewButtonsNumbering.length > 0) {
				mDialog.mPreviewButtonsNumbering[0].setSelected(true);
				mDialog.tabbedPane.setSelectedIndex(mDialog.mTabNumbering);
			}
			break;
		// Plain bullet presets match on type, prefix, suffix and character; several may match, and
		// the last one selected stays selected in the group.
		case 1: {
			BulletToggleButton[] buttons = mDialog.mPreviewButtonsBullets;
			for (int i = 0; i < buttons.length; i++) {
				BulletToggleButton button = buttons[i];
				if (button.equals(bt, bPrefix, bPostfix, bChar)) {
					button.setSelected(true);
				}
			}
			break;
		}
		case 2:
		case 3:
		case 4:
		case 5: {
			if (BulletType.LETTER.equals(bt)) {
				mDialog.tfStartFrom.setFormatterFactory(mStartFromLetterFormatterFactory);
			} else {
				mDialog.tfStartFrom.setFormatterFactory(mStartFromNumberFormatterFactory);
			}
			BulletToggleButton[] buttons = mDialog.mPreviewButtonsNumbering;
			for (int i = 0; i < buttons.length; i++) {
				BulletToggleButton button = buttons[i];
				if (button.equals(bt, bPrefix, bPostfix, bChar)) {
					button.setSelected(true);
				}
			}
			break;
		}
		// Graphics presets match on type and graphics shape; the shape comes from the selection or
		// else from the default graphics data.
		case 7: {
			BulletToggleButton[] buttons = mDialog.mPreviewButtonsGraphics;
			GraphicsBulletData bulletGraphicsData = selectionProperties.getBulletGraphicsData();
			GraphicsBulletType grbt = null;
			if (bulletGraphicsData != null) {
				grbt = bulletGraphicsData.getType();
			}
			if (grbt == null) {
				grbt = defaultProperties.getBulletGraphicsData().getType();
			}
			if (grbt != null) {
				for (int i = 0; i < buttons.length; i++) {
					BulletToggleButton button = buttons[i];
					if (button.equals(bt, grbt)) {
						button.setSelected(true);
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Writes a start number into the field: for LETTER, 1 becomes "a" and 3 becomes "c", with
	 * values outside a to z shown as "a"; for other types values below 1 become "1". A null value
	 * leaves the field empty.
	 */
	private void setStartFrom(Integer value, BulletType bulletType) {
		mDialog.tfStartFrom.setText("");
		mDialog.tfStartFrom.setValue(null);
		if (value != null) {
			if (BulletType.LETTER.equals(bulletType)) {
				// 'a' + value - 1 turns a 1-based count into a lower-case letter; 27 would pass
				// 'z' and is shown as "a".
				int i = value.intValue() + (int) 'a' - 1;
				if (i < (int) 'a' || i > (int) 'z') {
					i = (int) 'a';
				}
				mDialog.tfStartFrom.setText(String.valueOf((char) i));
			} else {
				if (value.intValue() < 1) {
					value = Integer.valueOf(1);
				}
				mDialog.tfStartFrom.setText(value.toString());
			}
		}
	}

	/**
	 * Reads the start number back: a letter gives its position from 'a' (so "c" gives 3), and text
	 * otherwise must parse as an integer; empty or unparsable text gives null.
	 */
	private Integer getStartFrom(BulletType bulletType) {
		String startStr = mDialog.tfStartFrom.getText();
		try {
			if (BulletType.LETTER.equals(bulletType)) {
				if (startStr != null && startStr.length() > 0) {
					return Integer.valueOf(((int) startStr.charAt(0)) - (int) 'a' + 1);
				} else {
					return null;
				}
			} else {
				// Integer.valueOf("") throws NumberFormatException, so an empty number field also
				// returns null.
				return Integer.valueOf(startStr);
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @see IBulletSettingsDialog#getParagraphStyle()
	 */
	public ParagraphStyle getParagraphStyle() {
		// Null unless a preset button was pressed.
		return mSelectedStyle;
	}

	/**
	 * @see IBulletSettingsDialog#getParagraphProperties()
	 */
	public ParagraphProperties getParagraphProperties() {
		// Builds the properties to apply. For NONE every bullet key is written as null, so
		// applying the map removes existing bullets; for other types the bullet keys come from
		// getBulletProperties plus color and font. Indents and spacing are written only when their
		// spinners are determined.
		HashMap map = new HashMap();
		BulletType type = getSelectedBulletType();
		if (BulletType.NONE.equals(type)) {
			map.put("BULLET_TYPE", null);
			map.put("BULLET_LEVEL", null);
			map.put("BULLET_PREFIX", null);
			map.put("BULLET_POSTFIX", null);
			map.put("BULLET_CHAR", null);
			map.put("BULLET_GRAPHICS_DATA", null);
			map.put("BULLET_COLOR", null);
			map.put("BULLET_BG_COLOR", null);
			map.put("BULLET_NUMBER_VALUE", null);
		} else {
			// Bullet keys are only written when the type and level are determined; see
			// getBulletProperties.
			getBulletProperties(type, map);

			// An extended font chosen in the font dialog or taken from commonBulletFont wins over
			// the plain bullet font.
			FontData fd = mBulletExtendedFontInformation == null ? mBulletFontData : new SwingFontData(mFontManager,
					mBulletExtendedFontInformation, false);
			// A mixed color is left out so each paragraph keeps its own; graphics bullets store
			// the color chosen for the shape, other types the font's colors.
			if (!mBulletColorIndeterminate) {
				if (BulletType.GRAPHICS.equals(type)) {
					// save color in special property
					map.put("BULLET_COLOR", mDialog.getGrColor());
				} else {
					// color attribute is determined -> set font color.
					map.put("BULLET_COLOR", fd.getColor());
					map.put("BULLET_BG_COLOR", fd.getBackgroundColor());
				}
			}

			// A mixed font is left out for the same reason.
			if (!mBulletFontIndeterminate) {
				map.put("BULLET_FONT", fd);
			}
		}

		// Indeterminate spinners hold a placeholder value that must not be applied.
		if (!mDialog.spFirst.isIndeterminate()) {
			map.put("INDENT_FIRST", SwingUtil.getSpinnerValue(mDialog.spFirst));
		}
		if (!mDialog.spLeft.isIndeterminate()) {
			map.put("INDENT_LEFT", SwingUtil.getSpinnerValue(mDialog.spLeft));
		}
		if (!mDialog.spRight.isIndeterminate()) {
			map.put("INDENT_RIGHT", SwingUtil.getSpinnerValue(mDialog.spRight));
		}

		if (!mDialog.spSpcBefore.isIndeterminate()) {
			map.put("SPACE_BEFORE", SwingUtil.getSpinnerValue(mDialog.spSpcBefore));
		}
		if (!mDialog.spSpcAfter.isIndeterminate()) {
			map.put("SPACE_AFTER", SwingUtil.getSpinnerValue(mDialog.spSpcAfter));
		}
		return new ParagraphPropertiesMap(map);
	}

	/**
	 * Fills result with the bullet keys for type; nothing is written when the type combo is
	 * indeterminate or no level is selected.
	 */
	private void getBulletProperties(BulletType type, HashMap result) {
		// An indeterminate type means the selection mixes bullet kinds, so no bullet key is
		// written and each paragraph keeps its own.
		if (!mDialog.cbNumbering.isIndeterminate()) {
			Integer i = (Integer) mDialog.lstLevels.getSelectedValue();
			if (i != null) {
				if (!mDialog.lstLevels.isIndeterminate()) {
					result.put("BULLET_LEVEL", i);
				}
				result.put("BULLET_TYPE", type);

				String prefixOrChar = mDialog.tfPrefix.getText();
				String postfix = mDialog.tfSuffix.getText();
				if (BulletType.BULLET.equals(type)) {
					result.put("BULLET_PREFIX", "");
					result.put("BULLET_POSTFIX", "");
					if (!mDialog.tfPrefix.isIndeterminate() && prefixOrChar.length() > 0) {
						result.put("BULLET_CHAR", Character.valueOf(prefixOrChar.charAt(0)));
					}
					result.put("BULLET_GRAPHICS_DATA", null);
				} else if (BulletType.GRAPHICS.equals(type)) {
					// Mixed parts become null type, null color or size -1 in the
					// GraphicsBulletData, matching how setParagraphProperties reads them.
					GraphicsBulletType grType = mDialog.cbGrType.isIndeterminate() ? null
							: evaluateGraphicsBulletType();
					Color grColor = mBulletColorIndeterminate ? null : mDialog.getGrColor();
					// The graphics spinner model holds Double values, set up in
					// setupGrSizeSpinner.
					double grSize = mDialog.spGrSize.isIndeterminate() ? -1 : ((Double) mDialog.spGrSize
							.getValue()).doubleValue();
					GraphicsBulletData data = new GraphicsBulletData(grType, grColor, grSize);
					result.put("BULLET_GRAPHICS_DATA", data);
					result.put("BULLET_COLOR", grColor);
				} else if (!BulletType.NONE.equals(type)) {
					if (!mDialog.tfPrefix.isIndeterminate()) {
						result.put("BULLET_PREFIX", prefixOrChar);
					}
					if (!mDialog.tfSuffix.isIndeterminate()) {
						result.put("BULLET_POSTFIX", postfix);
					}
					result.put("BULLET_CHAR", null);
					result.put("BULLET_GRAPHICS_DATA", null);
				}

				// Checked start-from writes the parsed start only when it parses; unchecked writes
				// null so numbering continues.
				if (mDialog.chkStartFrom.isSelected()) {
					Integer startFrom = getStartFrom(type);
					if (startFrom != null) {
						result.put("BULLET_NUMBER_VALUE", startFrom);
					}
				} else {
					result.put("BULLET_NUMBER_VALUE", null);
				}
			}
		}
	}

	/**
	 * @see IBulletSettingsDialog#getParagraphAlign()
	 */
	public ParagraphAlign getParagraphAlign() {
		// Maps the selected alignment button's action command back to a ParagraphAlign; any other
		// command, such as the none button's, gives null.
		String ac = mDialog.rbgAlignment.getSelection().getActionCommand();
		if (ALIGN_LEFT.equals(ac)) {
			return ParagraphAlign.ALIGN_LEFT;
		} else if (ALIGN_RIGHT.equals(ac)) {
			return ParagraphAlign.ALIGN_RIGHT;
		} else if (ALIGN_CENTER.equals(ac)) {
			return ParagraphAlign.ALIGN_CENTER;
		} else if (ALIGN_JUSTIFY.equals(ac)) {
			return ParagraphAlign.ALIGN_JUSTIFY;
		}
		return null;
	}

	/**
	 * @see IBulletSettingsDialog#setParagraphAlign(ParagraphAlign)
	 */
	public void setParagraphAlign(ParagraphAlign align) {
		// Null selects the none button and skips the preview refresh; values 1, 3, 4 and 2 select
		// left, right, center and justify, and other values leave the buttons as they are.
		if (align == null) {
			mDialog.rbAliNone.setSelected(true);
		} else {
			int alignVal = align.value();
			if (1 == alignVal) {
				mDialog.rbAliLeft.setSelected(true);
			} else if (3 == alignVal) {
				mDialog.rbAliRight.setSelected(true);
			} else if (4 == alignVal) {
				mDialog.rbAliCenter.setSelected(true);
			} else if (2 == alignVal) {
				mDialog.rbAliJustify.setSelected(true);
			}
			performUpdatePreview();
		}
	}

	/**
	 * Stores the type; during user interaction it also clears every indeterminate flag, since
	 * choosing a type is a determined choice.
	 */
	private void setBulletType(BulletType bt) {
		mSelectedBulletType = bt;
		// Skipped while setParagraphProperties fills the dialog, so a mixed selection keeps its
		// indeterminate markers.
		if (mValidateInput) {
			makeBulletDetermined();
		}
	}
	
	/**
	 * Clears the indeterminate state of every bullet, indent and spacing field so
	 * getParagraphProperties writes them all.
	 */
	private void makeBulletDetermined() {
		mDialog.cbNumbering.setIndeterminate(false);
		mDialog.tfPrefix.setIndeterminate(false);
		mDialog.tfSuffix.setIndeterminate(false);
		mDialog.lstLevels.setIndeterminate(false);
		mDialog.spGrSize.setIndeterminate(false);
		mDialog.spFirst.setIndeterminate(false);
		mDialog.spLeft.setIndeterminate(false);
		mDialog.spRight.setIndeterminate(false);
		mDialog.spSpcBefore.setIndeterminate(false);
		mDialog.spSpcAfter.setIndeterminate(false);
	}

	/**
	 * Used in combo boxes that belong to the numbering panel.
	 */
	static class LocalizedComboBoxValue {
		/**
		 * The enum value behind the item; the lookups compare it with equals.
		 */
		private Object mValue;

		private String mText;

		/**
		 * Constructor.
		 */
		private LocalizedComboBoxValue(Object value, String text) {
			mValue = value;
			mText = text;
		}

		/**
		 * @return String
		 */
		public String getText() {
			return mText;
		}

		/**
		 * @param text
		 *                String
		 */
		public void setText(String text) {
			mText = text;
		}

		/**
		 * @return a data-related object
		 */
		public Object getValue() {
			return mValue;
		}

		/**
		 * @param value
		 *                a data-related object
		 */
		public void setValue(Object value) {
			mValue = value;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// The combo shows this text, so the localized name appears in the list.
			return mText;
		}
	}

	/**
	 * Renders each graphics type as a label whose icon draws both the shape and its localized
	 * name, using the list's selection or normal colors.
	 */
	class GrTypeCBRenderer extends JLabel implements ListCellRenderer {
		public GrTypeCBRenderer() {
			// Opaque so the background set per cell is painted.
			setOpaque(true);
		}

		/*
		 * Sets up the label colors and an icon that draws the graphics bullet and its text.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			LocalizedComboBoxValue comboValue = (LocalizedComboBoxValue) value;
			if (comboValue != null) {
				java.awt.Color textColor;
				if (isSelected) {
					setBackground(list.getSelectionBackground());
					textColor = list.getSelectionForeground();
					setForeground(textColor);
				} else {
					setBackground(list.getBackground());
					textColor = list.getForeground();
					setForeground(textColor);
				}
				// Set the icon for the graphics bullet type.
				GraphicsBulletType grType = (GraphicsBulletType) comboValue.getValue();
				// The shape is drawn in the dialog's foreground color, while the name uses the
				// text color picked above.
				setIcon(new GraphicsBulletIcon(grType, textColor));
			}
			return this;
		}
	}

	/**
	 * Icon for one graphics bullet type; it paints the shape at a fixed offset and the localized
	 * name 25 pixels to its right.
	 */
	class GraphicsBulletIcon implements Icon {
		private GraphicsBulletType mGrType;

		private java.awt.Color mTextColor;

		GraphicsBulletIcon(GraphicsBulletType grType, java.awt.Color textColor) {
			mGrType = grType;
			mTextColor = textColor;
		}

		/**
		 * The reported size is 20 by 20; the shape and name are painted from offsets inside
		 * paintIcon.
		 */
		public int getIconHeight() {
			return 20;
		}

		public int getIconWidth() {
			return 20;
		}

		/**
		 * Each ident draws its localized name, then an outlined and filled shape in the dialog's
		 * foreground color; idents outside 0 to 5 draw nothing.
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Shifts the drawing 15 pixels right and 5 down from the icon origin.
			x += 15;
			y += 5;
			if (g instanceof Graphics2D) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			int width;
			switch (mGrType.getIdent()) {
			case 0:
				g.setColor(mTextColor);
				g.drawString(mLocalizator.getString("BulletDialogGBT_CIRCLE"), x + 25, y + 10);
				width = 8;

				g.setColor(mDialog.getForeground());
				g.drawOval(x, y, width, width);
				g.fillOval(x, y, width, width);
				break;
			case 1:
				g.setColor(mTextColor);
				g.drawString(mLocalizator.getString("BulletDialogGBT_BOX"), x + 25, y + 10);
				width = 8;

				g.setColor(mDialog.getForeground());
				g.drawRect(x, y, width, width);
				g.fillRect(x, y, width, width);
				break;
			case 2:
				g.setColor(mTextColor);
				g.drawString(mLocalizator.getString("BulletDialogGBT_BOX_SHADE_SMALL"), x + 25, y + 10);
				width = 8;
				// Shaded boxes move down 2 pixels, then draw a light gray square 2 pixels (small)
				// or 4 pixels (large) up and left over the foreground square, so it covers that
				// corner.
				y += 2;

				g.setColor(mDialog.getForeground());
				g.drawRect(x, y, width, width);
				g.fillRect(x, y, width, width);
				g.setColor(java.awt.Color.LIGHT_GRAY);
				g.drawRect(x - 2, y - 2, width, width);
				g.fillRect(x - 2, y - 2, width, width);
				break;
			case 3:
				g.setColor(mTextColor);
				g.drawString(mLocalizator.getString("BulletDialogGBT_BOX_SHADE_LARGE"), x + 25, y + 10);
				width = 8;
				y += 2;

				g.setColor(mDialog.getForeground());
				g.drawRect(x, y, width, width);
				g.fillRect(x, y, width, width);
				g.setColor(java.awt.Color.LIGHT_GRAY);
				g.drawRect(x - 4, y - 4, width, width);
				g.fillRect(x - 4, y - 4, width, width);
				break;
			case 4:
				g.setColor(mTextColor);
				g.drawString(mLocalizator.getString("BulletDialogGBT_DIAMOND"), x + 25, y + 10);
				// Diamond: width 6 gives a half width of 3 and a half height of (int) 7.2 = 7, so
				// its points are (x, y-7), (x+3, y), (x, y+7) and (x-3, y) after x += 3 and y +=
				// 4.
				width = 6;
				y += 4;
				x += 3;

				g.setColor(mDialog.getForeground());
				g.drawPolygon(new int[] { x, x + (int) (0.5 * width), x, x - (int) (0.5 * width) }, new int[] {
						y - (int) (1.2 * width), y, y + (int) (1.2 * width), y }, 4);
				g.fillPolygon(new int[] { x, x + (int) (0.5 * width), x, x - (int) (0.5 * width) }, new int[] {
						y - (int) (1.2 * width), y, y + (int) (1.2 * width), y }, 4);
				break;
			case 5:
				g.setColor(mTextColor);
				g.drawString(mLocalizator.getString("BulletDialogGBT_TRIANGLE"), x + 25, y + 10);
				width = 6;
				y += 4;

				g.setColor(mDialog.getForeground());
				// Triangle pointing right, with points (x, y-6), (x+6, y) and (x, y+6) for width
				// 6.
				g.drawPolygon(new int[] { x, x + width, x }, new int[] { y - width, y, y + width }, 3);
				g.fillPolygon(new int[] { x, x + width, x }, new int[] { y - width, y, y + width }, 3);
				break;
			default:
				break;
			}
		}
	}

}
