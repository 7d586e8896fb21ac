/*
 * A modal Swing dialog for paragraph formatting. It covers indents and alignment with a live
 * preview, tab stops, text flow (hyphenation language, spell check, gaps, line spacing, blank
 * handling and, in workbench mode, case correction), line-binding protection and borders. Callers
 * first pass values to setParagraphAttributes, which wraps its work in beginUpdate/endUpdate and
 * hands the values to applyIndents and applyProperties. They then call execute, which blocks until
 * OK, Cancel, Escape or closing the window hides the dialog, and returns 1 for OK or 128 for the
 * others. Afterwards getParagraphIndents, getParagraphAlign, getParagraphProperties and
 * getParagraphStyle read the controls back, and they skip every control that is still
 * indeterminate. Components are built lazily by the get… methods during initialize; initDialog
 * then localizes them, builds a three-paragraph preview document and wires the actions.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.CheckBoxState;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.EnhancedJComboBox;
import de.dorrevia.mtext.editor.device.swing.EnhancedJList;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.IndeterminateFieldListener;
import de.dorrevia.mtext.editor.device.swing.JThreeStateCheckBox;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.IParagraphStyleProvider;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphBox;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.UnderlineStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.ui.StyleListListener;
import de.dorrevia.mtext.editor.ui.SwingEditorView;
import de.dorrevia.mtext.editor.ui.SwingFontManager;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingScreenDevice;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.editor.view.EditorView;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * All controls are fields created once and reused for every execute, so values left from a
 * previous run stay until setParagraphAttributes overwrites them.
 */
public class SwingParagraphDialog extends SwingUIDialog implements IParagraphDialog, DialogResources.ParagraphDialogStrings {
  private static final long serialVersionUID = -9053997511472783513L;
  /**
   * Starting values for the left, right and first-line spinners, in centimetres;
   * setupUnitValueSpinner wraps each one as a UnitValue.CM before any paragraph attributes are
   * applied.
   */
  public static final double LEFT_INDENT = 1.0; //cm
  public static final double RIGHT_INDENT = 1.0; //cm
  public static final double FIRST_INDENT = 1.0; //cm

  /**
   * Filler text inserted three times into the preview document. The trailing newline makes each
   * copy its own paragraph, which lets performUpdatePreview restyle only the middle copy.
   */
  private static final String LOREM = 
    "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Vestibulum " + 
    "auctor mi. Nullam a orci eget risus feugiat consequat. Maecenas vehicula. " +
    "Cras tempus nulla eget massa varius eleifend. Nam rhoncus blandit diam. " +
    "Nullam non est. Suspendisse potenti nullam urna leo, condimentum pulvinar, " +
    "varius sed, pharetra quis, leo. Sed cursus lacinia augue. In et enim. " +
    "Aliquam vitae nulla.\n";

  /**
   * Value returned by execute. execute resets it to 0; closeDialog sets it to 1 from performOk,
   * and to 128 from performCancel, the Escape key binding and the window-closing handler.
   */
  private int mModalResult;
  private SwingLocalizator mLocalizator;
  /**
   * Document shown in the preview panel. It is built in initDialog and restyled by
   * performUpdatePreview on every alignment or indent change.
   */
  Document mPreviewDoc;
  /**
   * Offset where the second, black copy of the preview text begins, which is the character count
   * returned by the first insertString. performUpdatePreview targets the paragraph that starts
   * here.
   */
  private int mMiddleParagraphStart;
  private SwingTabbedPane mTabbedPane            = null;
  private JPanel mIndentsAlignmentPanel          = null;
  private JPanel mIndentsAlignmentPreviewPanel   = null;
  private JPanel mTabsPanel                      = null;
  private SwingParagraphLineSpacingPanel mLineSpacingPanel = null;
  private JPanel mIndentsPanel                   = null;
  private JPanel mAlignmentPanel                 = null;
  private JPanel mPreviewPanel                   = null;
  private JPanel mDialogBtnsPanel                = null;
  private JPanel mTabsPositionPanel              = null;
  private SwingRadioPanel mTabsAlignmentPanel;
  private SwingRadioPanel mTabsUnderlinePanel;
  private JPanel mTabsButtonsPanel               = null;
  private JPanel mTabsPosAlignPanel              = null;
  private JPanel jContentPane                    = null;
  private EnhancedJSpinner mLeftSpin             = new EnhancedJSpinner();
  private EnhancedJSpinner mRightSpin            = new EnhancedJSpinner();
  private EnhancedJSpinner mFirstSpin            = new EnhancedJSpinner();
  private JRadioButton mNoAlignRb;
  private JRadioButton mLeftAlignRb;
  private JRadioButton mRightAlignRb;
  private JRadioButton mCenterAlignRb;
  private JRadioButton mJustifyAlignRb;
  private JLabel leftIndentLbl                   = null;
  private JLabel rightIndentLbl                  = null;
  private JLabel firstIndentLbl                  = null;
  /**
   * Screen device that the preview EditorView paints into; it is the only child of mPreviewPanel.
   */
  private SwingScreenDevice mPreviewTa           = new SwingScreenDevice();
  private DefaultFormatterFactory mUnitFormaterFactory;
  private DefaultFormatterFactory mIntFormatterFactory;
  private DefaultFormatterFactory mPercentFormatterFactory;
  private SwingFormattedTextField editTabValue;
  /**
   * Tab-stop list on the Tabs tab. Its TabulatorListModel keeps the entries sorted by position,
   * merges entries at the same position, and clears the list's indeterminate flag on every add or
   * removal.
   */
  private EnhancedJList listTabPositions         = new EnhancedJList(new TabulatorListModel(), false);
  private JRadioButton mLeftTabRb;
  private JRadioButton mRightTabRb;
  private JRadioButton mCenterTabRb;
  private JRadioButton mDecimalTabRb;
  private JRadioButton mUlDefaultRb;
  private JRadioButton mUlLineRb;
  private JRadioButton mUlDoubleLineRb;
  private JRadioButton mUlDotsRb;
  private JRadioButton mUlStarsLeftRb;
  private JRadioButton mUlStarsRightRb;
  private JButton mAddBtn                        = new JButton();
  private JButton mSetBtn                        = new JButton();
  private JButton mRemoveBtn                     = new JButton();
  private JButton mRemoveAllBtn                  = new JButton();
  private JButton mOKBtn                         = new JButton();
  private JButton mCancelBtn                     = new JButton();
  private JPanel jTextFlowPanel;
  private JPanel jProtectionPanel;
  private JPanel panelHyphenation                = null;
  private JThreeStateCheckBox chkBoxHyphenation;
  private JThreeStateCheckBox chkBoxSpellcheck;
  private JLabel labelLanguage                   = null;
  private EnhancedJComboBox comboHyphenationLanguage = null;
  private SwingParagraphBordersPanel panelBox    = null;
  private SwingFormLayout indentsFormLayout      = null;
  private JPanel panelBindLines                  = null;
  private JThreeStateCheckBox checkBindLines              = null;
  private JThreeStateCheckBox checkBindWithNext           = null;
  private JThreeStateCheckBox checkBindWithPrev           = null;
  private JPanel panelOrphan                     = null;
  private EnhancedJSpinner spinWidow              = null;
  private EnhancedJSpinner spinOrphan             = null;
  private EnhancedJSpinner spinPrevWidow          = null;
  private JLabel labelWidow                      = null;
  private JLabel labelOrphan                     = null;
  private JLabel labelPrevWidow                  = null;
  private SwingParagraphGapsPanel panelGaps      = null;
  private SwingFormLayout panelOrphanLayout      = null;
  private SwingFormLayout panelCaseCorrectionLayout = null;
  private JPanel panelBlanksResolution           = null;
  private JThreeStateCheckBox chkReduceMultipleBlanks     = null;
  private JThreeStateCheckBox chkRemoveBlanksInfrontPunctuation = null;
  private JPanel panelCaseCorrection             = null;
  private JLabel labelNextCaseCorrection         = null;
  private EnhancedJComboBox comboNextCaseCorrection  = null;

  /**
   * Created in initActions once all four tab actions exist; execute calls its checkAll, so it must
   * be set before the dialog is shown.
   */
  private SetRemovePanelHandler mTabValuesHandler;
  /**
   * Decides whether the case-correction panel and combo are created at all; outside workbench mode
   * both stay null, and every use of them is guarded.
   */
  private final boolean mWorkbenchMode;
  private SpellcheckerEngine mSpell;
  /**
   * Keyed by property name and filled by panelGaps.setupComponentUpdaters at the end of
   * initDialog. setParagraphAttributes enables or disables each updater according to the
   * disabledProperties map it receives.
   */
  private final HashMap<String,MultipleComponentStateUpdater> mComponentUpdaters = new HashMap<String,MultipleComponentStateUpdater>();
  /**
   * Shared by the unit-value spinner models and the line-spacing and gaps panels. It answers false
   * whenever isUpdating() is true, and true otherwise.
   */
  private final SpinnerUnitValueModel.ValidationCallback mValidationCallback = new SpinnerUnitValueModel.ValidationCallback() {
    public boolean doValidate(Object value) {
      return !isUpdating();
    }
  };
  private ColorDialogFactory mColorDialogFactory;
  /**
   * Lower bound, zero in internal units, for the left and first-line indent spinners.
   */
  private static final UnitValue ZERO_MINUMUM = new UnitValue(0d, UnitValue.INTERNAL);
  /**
   * Upper bound for the left and first-line indent spinners, converted to internal units by
   * Constants.mtextToTwipsX; the right indent spinner has no bounds.
   */
  private static final UnitValue LEFT_MAXIMUM = new UnitValue(Constants.mtextToTwipsX(220, true), UnitValue.INTERNAL);
  private EnhancedJComboBox mStyleSelectionCombo;
  /**
   * Style source stored by setParagraphAttributes; applyStyleChange looks styles up here, so a
   * style must not be applied before the dialog has been filled.
   */
  private IParagraphStyleProvider mStyles;
  private JPanel mUnderlineThroughTabsPanel;
  private JThreeStateCheckBox mUnderlineThroughTabs;
  private JLabel mStyleListLabel;
  /**
   * Create the dialog.
   *  @param parent
   * @param spell
   * @param configuration 
   * @param helpSystem The help system provider to be used by this dialog.
   * @param workbenchMode Whether we are running inside the layout workbench.
   * @param colorDialogFactory
   * @throws HeadlessException
   */
  SwingParagraphDialog(Frame parent, SpellcheckerEngine spell,
                       DialogConfiguration configuration,
                       IHelpSystemProvider helpSystem,
                       boolean workbenchMode,
                       ColorDialogFactory colorDialogFactory)
      throws HeadlessException {
    // The order matters. The three fields set first are read while components are built: the
    // workbench flag by getPanelCaseCorrection, the colour dialog factory by getPanelBox, and the
    // spell engine by initDialog. initialize creates the component tree, and initDialog then
    // localizes, measures and wires it.
    super(parent, configuration);
    mSpell = spell;
    mWorkbenchMode = workbenchMode;
    mColorDialogFactory = colorDialogFactory;
    initialize(helpSystem);
    initDialog();
  }

  /**
   * Create the dialog.
   *  @param parent
   * @param spell
   * @param configuration 
   * @param helpSystem The help system provider to be used by this dialog.
   * @param workbenchMode Whether we are running inside the layout workbench.
   * @param colorDialogFactory
   * @throws HeadlessException
   */
  SwingParagraphDialog(Dialog parent, SpellcheckerEngine spell,
                       DialogConfiguration configuration,
                       IHelpSystemProvider helpSystem,
                       boolean workbenchMode,
                       ColorDialogFactory colorDialogFactory)
      throws HeadlessException {
    // Same sequence as the Frame-owned constructor; only the owner type differs.
    super(parent, configuration);
    mSpell = spell;
    mWorkbenchMode = workbenchMode;
    mColorDialogFactory = colorDialogFactory;
    initialize(helpSystem);
    initDialog();
  }

  private void initDialog() {
    // Every caption below is looked up under the DialogResources bundle, with keys prefixed
    // "ParagraphDialog".
    mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
    setTitle(mLocalizator.getString("ParagraphDialogPARAGRAPH_CAPTION"));
    mPreviewPanel.setBorder(new TitledBorderWithMnemonics(mPreviewPanel, mLocalizator.getString("ParagraphDialogPREVIEW_PANEL_TITLE")));
    mLineSpacingPanel.setBorder(new TitledBorderWithMnemonics(mLineSpacingPanel, mLocalizator.getString("ParagraphDialogLINE_SPACING_PANEL_TITLE")));
    
    mTabsPositionPanel.setBorder(new TitledBorderWithMnemonics(mTabsPositionPanel, mLocalizator.getString("ParagraphDialogTABS_POSITION_PANEL_TITLE")));
    mTabsAlignmentPanel.setBorder(new TitledBorderWithMnemonics(mTabsAlignmentPanel, mLocalizator.getString("ParagraphDialogTABS_ALIGNMENT_PANEL_TITLE")));
    mLocalizator.setupButtonText("ParagraphDialogTAB_LEFT_ALIGN_RB_CAPTION", mLeftTabRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_RIGHT_ALIGN_RB_CAPTION", mRightTabRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_CENTER_ALIGN_RB_CAPTION", mCenterTabRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_DECIMAL_ALIGN_RB_CAPTION", mDecimalTabRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_DEFAULT_UNDERLINE_CAPTION", mUlDefaultRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_LINE_UNDERLINE_CAPTION", mUlLineRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_DOUBLE_UNDERLINE_CAPTION", mUlDoubleLineRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_DOTS_UNDERLINE_CAPTION", mUlDotsRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_STARS_LEFT_UNDERLINE_CAPTION", mUlStarsLeftRb);
    mLocalizator.setupButtonText("ParagraphDialogTAB_STARS_RIGHT_UNDERLINE_CAPTION", mUlStarsRightRb);
    mTabsUnderlinePanel.setBorder(new TitledBorderWithMnemonics(mTabsUnderlinePanel, mLocalizator.getString("ParagraphDialogTABS_UNDERLINE_PANEL_TITLE")));
    
    // Indices 0 to 4 must match the order in which getTabbedPane adds the Indents, Tabs, Text
    // flow, Protection and Box tabs; reordering the tabs there requires the same change here.
    mLocalizator.setupTabPaneTitle("ParagraphDialogINDENTS_TAB_TITLE", mTabbedPane, 0);
    mLocalizator.setupTabPaneTitle("ParagraphDialogTABS_TAB_TITLE", mTabbedPane, 1);
    mLocalizator.setupTabPaneTitle("ParagraphDialogTEXT_FLOW_TAB_TITLE", mTabbedPane, 2);
    mLocalizator.setupTabPaneTitle("ParagraphDialogPROTECTION_TAB_TITLE", mTabbedPane, 3);
    mLocalizator.setupTabPaneTitle("ParagraphDialogBOX_TAB_TITLE", mTabbedPane, 4);

    mAlignmentPanel.setBorder(new TitledBorderWithMnemonics(mAlignmentPanel, mLocalizator.getString("ParagraphDialogALIGNMENT_PANEL_TITLE")));
    mIndentsPanel.setBorder(new TitledBorderWithMnemonics(mIndentsPanel, mLocalizator.getString("ParagraphDialogINDENTS_PANEL_TITLE")));
    mLocalizator.setupButtonText("ParagraphDialogLEFT_ALIGN_RB_CAPTION", mLeftAlignRb);
    mLocalizator.setupButtonText("ParagraphDialogRIGHT_ALIGN_RB_CAPTION", mRightAlignRb);
    mLocalizator.setupButtonText("ParagraphDialogCENTER_ALIGN_RB_CAPTION", mCenterAlignRb);
    mLocalizator.setupButtonText("ParagraphDialogJUSTIFY_ALIGN_RB_CAPTION", mJustifyAlignRb);
    mLocalizator.setupLabel("ParagraphDialogSTYLE_LIST_CAPTION", mStyleListLabel);
    mLocalizator.setupLabel("ParagraphDialogLEFT_INDENT_CAPTION", leftIndentLbl);
    mLocalizator.setupLabel("ParagraphDialogRIGHT_INDENT_CAPTION", rightIndentLbl);
    mLocalizator.setupLabel("ParagraphDialogFIRST_INDENT_CAPTION", firstIndentLbl);
    // Points each label at the spinner's editor text field instead of the spinner set in
    // getIndentsPanel. Activating the label's mnemonic then moves focus straight into the editable
    // field.
    leftIndentLbl.setLabelFor(mLeftSpin.getEditor().getComponent(0));
    rightIndentLbl.setLabelFor(mRightSpin.getEditor().getComponent(0));
    firstIndentLbl.setLabelFor(mFirstSpin.getEditor().getComponent(0));
    mLocalizator.setupButtonText("ParagraphDialogUNDERLINE_THROUGH_TABS_CAPTION", mUnderlineThroughTabs);

    mLineSpacingPanel.localize(mLocalizator);

    panelHyphenation.setBorder(new TitledBorderWithMnemonics(panelHyphenation, mLocalizator.getString("ParagraphDialogHYPHENATION_PANEL_TITLE")));
    mLocalizator.setupButtonText("ParagraphDialogHYPHENATION_CAPTION", chkBoxHyphenation);
    mLocalizator.setupButtonText("ParagraphDialogSPELLCHECK_CAPTION", chkBoxSpellcheck);
    mLocalizator.setupLabel("ParagraphDialogLANGUAGE_CAPTION", labelLanguage);
    
    panelBox.setBorder(new TitledBorderWithMnemonics(panelBox, mLocalizator.getString("ParagraphDialogBOX_PANEL_TITLE")));

    mLocalizator.setupButtonText("ParagraphDialogBIND_LINES_CAPTION", checkBindLines);
    mLocalizator.setupButtonText("ParagraphDialogBIND_WITH_NEXT_CAPTION", checkBindWithNext);
    mLocalizator.setupButtonText("ParagraphDialogBIND_WITH_PREV_CAPTION", checkBindWithPrev);
    panelBindLines.setBorder(new TitledBorderWithMnemonics(panelBindLines, mLocalizator.getString("ParagraphDialogPARAGRAPH_PROTECTION_CAPTION")));
    
    panelOrphan.setBorder(new TitledBorderWithMnemonics(panelOrphan, mLocalizator.getString("ParagraphDialogPARAGRAPH_ORPHAN_CAPTION")));
    mLocalizator.setupLabel("ParagraphDialogORPHANS_CAPTION", labelOrphan);
    mLocalizator.setupLabel("ParagraphDialogWIDOWS_CAPTION", labelWidow);
    mLocalizator.setupLabel("ParagraphDialogPREV_WIDOWS_CAPTION", labelPrevWidow);
    
    panelGaps.localize(mLocalizator, true, null);
    
    panelBlanksResolution.setBorder(new TitledBorderWithMnemonics(panelBlanksResolution, mLocalizator.getString("ParagraphDialogBLANK_CAPTION")));
    mLocalizator.setupButtonText("ParagraphDialogREDUCE_MULTIPLE_BLANKS_CAPTION", chkReduceMultipleBlanks);
    mLocalizator.setupButtonText("ParagraphDialogREMOVE_BLANKS_INFRONT_PUNCTUATION", chkRemoveBlanksInfrontPunctuation);
    // panelCaseCorrection exists only in workbench mode, so everything tied to it is skipped
    // otherwise.
    if (panelCaseCorrection != null) {
      panelCaseCorrection.setBorder(new TitledBorderWithMnemonics(panelCaseCorrection, mLocalizator.getString("ParagraphDialogCASE_CORRECTION_CAPTION")));
      mLocalizator.setupLabel("ParagraphDialogNEXT_CASE_CORRECTION_CAPTION", labelNextCaseCorrection);
      labelNextCaseCorrection.setLabelFor(comboNextCaseCorrection);
      String none = mLocalizator.getString("ParagraphDialogCORRECTION_NONE_CAPTION");
      // The item order none, lower, upper defines indices 0, 1 and 2, which setCorrectionValue and
      // getParagraphProperties map to CaseCorrectionType.NONE, LOWER and UPPER.
      comboNextCaseCorrection.addItem(none);
      String lower = mLocalizator.getString("ParagraphDialogCORRECTION_LOWER_CAPTION");
      comboNextCaseCorrection.addItem(lower);
      String upper = mLocalizator.getString("ParagraphDialogCORRECTION_UPPER_CAPTION");
      comboNextCaseCorrection.addItem(upper);
      // Called after the titled border is set because updatePanelNextCaseCorrectionSize measures
      // that border and does nothing while it is null.
      updatePanelNextCaseCorrectionSize();
    }
    
    // The preview uses 12-point gray Arial as its base font; a bad folder name is only reported
    // through Debug.
    SwingFontManager fontManager = new SwingFontManager();
    FontInformation font = new FontInformation("Arial", "Arial", "ARIAL", 12, Color.GRAY, null, 0);
    FontData fontData = fontManager.getFont(font);
    try {
      UI ui = UI.getInstance();
      mPreviewDoc = new Document(new DummyUserInformationProvider(), new DocumentName(new FolderName("\\DEMO\\DEMO"), "TEST"), fontData, ui.getGlobalSettings(), ui.getConfiguration().getEncoding());
    } catch (InvalidFolderNameException e) {
      Debug.reportException("Invalid Folder Name", e);
    }
    // Each insertString returns the number of characters inserted, so pos moves to the end of each
    // copy. With L the length of LOREM, the copies start at 0, L and 2L, and mMiddleParagraphStart
    // becomes L.
    int pos = 0;
    pos += mPreviewDoc.insertString(pos, LOREM, fontData, false);
    mMiddleParagraphStart = pos;
    // Only the middle copy is black; the first and third copies go back to gray.
    fontData = fontData.getModifiedColor(Color.BLACK);
    pos += mPreviewDoc.insertString(pos, LOREM, fontData, false);
    fontData = fontData.getModifiedColor(Color.GRAY);
    pos += mPreviewDoc.insertString(pos, LOREM, fontData, false);
    // All three paragraphs start left aligned, with left indent 4*18 = 72, first-line indent 4*72
    // = 288 and right indent 288. performUpdatePreview later overwrites only the middle paragraph.
    mPreviewDoc.setAlignment(0, pos, ParagraphAlign.ALIGN_LEFT, false);
    ParagraphIndents indents = new ParagraphIndents();
    indents.setLeft(4*18);
    indents.setFirst(4*72);
    indents.setRight(4*72);
    mPreviewDoc.setIndentAt(0, pos, indents, false);

    // The view renders the preview document into mPreviewTa at zoom 0.33, on the look and feel's
    // text-pane background colour.
    EditorView view = new SwingEditorView(mPreviewTa, UI.getInstance().getLocale(), null);
    mPreviewTa.setBackground(UIManager.getColor("TextPane.background"));
    view.setDocument(mPreviewDoc);
    view.setZoom(0.33);
    VisibilityFilter filter = mPreviewDoc.getVisibilityFilter();
    setFilterValue(filter, ElementType.PARAGRAPH, true); // hide paragraph marks
    
    
    // Runs after the labels have their localized text, because widestComponent compares the labels
    // as they are now; all three spinners are constrained against the same widest label.
    Component widestLabel = SwingUtil.widestComponent(new Component[]{leftIndentLbl, rightIndentLbl, firstIndentLbl});
    indentsFormLayout.constrain(mLeftSpin, 1, 2, widestLabel, 10);
    indentsFormLayout.constrain(mRightSpin, 1, 2, widestLabel, 10);
    indentsFormLayout.constrain(mFirstSpin, 1, 2, widestLabel, 10);

    // Like the label alignment above, the gaps panel computes its constraints only after
    // panelGaps.localize has set its texts.
    panelGaps.computeConstraints();
    
    widestLabel = SwingUtil.widestComponent(new Component[]{labelWidow, labelOrphan, labelPrevWidow});
    panelOrphanLayout.constrain(spinWidow, 1, 2, widestLabel, 10);
    panelOrphanLayout.constrain(spinOrphan, 1, 2, widestLabel, 10);
    panelOrphanLayout.constrain(spinPrevWidow, 1, 2, widestLabel, 10);

    if (panelCaseCorrection != null) {
      widestLabel = SwingUtil.widestComponent(new Component[]{labelNextCaseCorrection});
      panelCaseCorrectionLayout.constrain(comboNextCaseCorrection, 1, 2, widestLabel, 10);
    }

    // The first entry represents "no hyphenation" through Constants.NO_HYPHENATION_LOCALE and has
    // no icon. setHyphenationValue finds entries by comparing their Locale.
    comboHyphenationLanguage.addItem(new HyphenationLanguage(Constants.NO_HYPHENATION_LOCALE, mLocalizator.getString("ParagraphDialogHYPHENATION_NONE"), null));
    Locale[] languages = mSpell.getInstalledLanguages();
    for (int i = 0; i < languages.length; i++) {
      // For a Locale whose toString is "de_DE" the key is "SpellDialogde_DE_label". When the
      // localizator returns the key unchanged, no caption exists, and the locale's display name in
      // the UI locale is used instead.
      String id = "SpellDialog" + languages[i] + "_label";
      String loc = mLocalizator.getString(id);
      if (loc.equals(id)) {
        loc = languages[i].getDisplayName(UI.getInstance().getLocale());
      } 
      comboHyphenationLanguage.addItem(new HyphenationLanguage(languages[i], loc, mLocalizator.getLocaleIcon(languages[i])));
    }
    
    // initActions needs the buttons, spinners, radio buttons and the tab edit field created by
    // initialize.
    initActions();
    applyDialogConfiguration();
    
    // The first pack gives the components real positions. The bottoms of the justify button and
    // the first-line spinner plus 10 become a shared height for the alignment and indents panels,
    // and the second pack applies it. For example, bottoms 120 and 100 give h = 130 for both
    // panels.
    pack();
    
    int h1 = mJustifyAlignRb.getY() + mJustifyAlignRb.getHeight() + 10;
    int h2 = mFirstSpin.getY() + mFirstSpin.getHeight() + 10;
    int h = Math.max(h1, h2);
    mAlignmentPanel.setPreferredSize(new Dimension(150, h));
    mIndentsPanel.setPreferredSize(new Dimension(150, h));
    SwingUtil.updatePanelSize(getPanelOrphan());
    SwingUtil.updatePanelSize(getTabsAlignmentPanel());
    pack();
    setLocationRelativeTo(getParent());
  
    // Registers the gaps panel's updaters in mComponentUpdaters so that setParagraphAttributes can
    // enable or disable them per property.
    panelGaps.setupComponentUpdaters(mComponentUpdaters);
  }

  /**
   * Adds the element type to the filter's hidden set when hidden is true, and removes it
   * otherwise.
   */
  private void setFilterValue(VisibilityFilter filter, ElementType what, boolean hidden) {
    if (hidden) {
      filter.addHidden(what);
    } else {
      filter.removeHidden(what);
    }
  }

  /**
   * The formatter factories must exist before getJContentPane runs, because the line-spacing, gaps
   * and tab-position panels take them as they are built.
   */
  private void initialize(IHelpSystemProvider helpSystem) {
    helpSystem.enableHelpKey(getRootPane(), "allgemeineabsatzeinstellungen.htm");
    DefaultFormatter fmt = new UnitValueFormatter();
    fmt.setOverwriteMode(false);
    mUnitFormaterFactory = new DefaultFormatterFactory(fmt);
    fmt = new NumberFormatter();
    mIntFormatterFactory = new DefaultFormatterFactory(fmt);
    
    // Accepts input with or without a trailing percent sign and always writes one. For example,
    // "150 %" is stripped to "150" before parsing, and a value of 150 is shown as "150%".
    mPercentFormatterFactory = new DefaultFormatterFactory(new NumberFormatter() {
      @Override
      public Object stringToValue(String text) throws ParseException {
        if (text.endsWith("%")) {
          text = text.substring(0, text.length() - 1).trim();
        }
        return super.stringToValue(text);
      }
      @Override
      public String valueToString(Object value) throws ParseException {
        String result = super.valueToString(value);
        return result + "%";
      }
    });
    
    // Placeholder captions only; initActions later assigns actions to both buttons, and each
    // action's localized name replaces its text.
    mCancelBtn.setText("-- Cancel");
    mOKBtn.setText("-- OK");
    this.setContentPane(getJContentPane(helpSystem));
    this.setResizable(true);
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane(IHelpSystemProvider helpSystem) {
    // Builds the tabbed pane in the centre and the style combo with the OK/Cancel buttons at the
    // bottom; creating the tabbed pane builds every tab's components.
    if (jContentPane == null) {
      jContentPane = new JPanel();
      jContentPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      jContentPane.setLayout(new BorderLayout());
      jContentPane.add(getTabbedPane(helpSystem), BorderLayout.CENTER);
      jContentPane.add(getDialogBtnsPanel(), BorderLayout.SOUTH);
    }
    return jContentPane;
  }

  /**
   * This method initializes mPreviewPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getPreviewPanel() {
    // The preview device is the only child of this panel, constrained on all four sides with a gap
    // of 10. The panel's preferred size is fixed at 300 by 220.
    if (mPreviewPanel == null) {
      mPreviewPanel = new JPanel();
      SwingFormLayout previewFormLayout = new SwingFormLayout(mPreviewPanel);
      mPreviewPanel.add(mPreviewTa);
      previewFormLayout.constrain(mPreviewTa, 0, 1, null, 10);
      previewFormLayout.constrain(mPreviewTa, 1, 1, null, 10);
      previewFormLayout.constrain(mPreviewTa, 3, 1, null, 10);
      previewFormLayout.constrain(mPreviewTa, 2, 1, null, 10);
      mPreviewPanel.setPreferredSize(new Dimension(300, 220));
    }
    return mPreviewPanel;
  }

  private JPanel getLineSpacingPanel() {
    // Receives the unit and percent formatter factories and the shared validation callback; its
    // values are read and written through setLineSpacing and getLineSpacing.
    if (mLineSpacingPanel == null) {
      mLineSpacingPanel = new SwingParagraphLineSpacingPanel(mUnitFormaterFactory, mPercentFormatterFactory, mValidationCallback);
    }
    return mLineSpacingPanel;
  }

  /**
   * This method initializes mTabsPositionPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getTabsPositionPanel() {
    if (mTabsPositionPanel == null) {
      mTabsPositionPanel = new JPanel();
      // Field where tab positions are typed. Its UnitValueFormatter turns the text into the
      // UnitValue that performSetTab reads.
      editTabValue = new SwingFormattedTextField(mUnitFormaterFactory);
      SwingFormLayout tabsPosFormLayout = new SwingFormLayout(mTabsPositionPanel);
      // With COMMIT, losing focus commits valid text into the value; invalid text stays in the
      // field and the value is left unchanged, which is what isEditValid later detects.
      editTabValue.setFocusLostBehavior(JFormattedTextField.COMMIT);
      
      mTabsPositionPanel.add(editTabValue);
      JScrollPane scrollTabPositions = new JScrollPane();
      scrollTabPositions.setViewportView(listTabPositions);
      mTabsPositionPanel.add(scrollTabPositions);
      
      tabsPosFormLayout.constrain(editTabValue, 0, 1, null, 10);
      tabsPosFormLayout.constrain(editTabValue, 1, 1, null, 10);
      tabsPosFormLayout.constrain(editTabValue, 3, 1, null, 10);
      tabsPosFormLayout.constrain(scrollTabPositions, 0, 2, editTabValue, 10);
      tabsPosFormLayout.constrain(scrollTabPositions, 1, 1, null, 20);
      tabsPosFormLayout.constrain(scrollTabPositions, 3, 1, null, 10);
      tabsPosFormLayout.constrain(scrollTabPositions, 2, 1, null, 10);
      
      // Copies the type, position and underline of the selected tab into the editing controls.
      listTabPositions.addListSelectionListener(new TabulatorListSelectionListener());
      mTabsPositionPanel.setPreferredSize(new Dimension(180, 200));
    }
    return mTabsPositionPanel;
  }

  /**
   * This method initializes mTabsUnderlinePanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getTabsUnderlinePanel() {
    if (mTabsUnderlinePanel == null) {
      mTabsUnderlinePanel = new SwingRadioPanel();
      mUlDefaultRb = new JRadioButton();
      // getUnderlineStyle and setUnderline map buttons back to styles through these command
      // strings, so each one must stay unique and be accepted by UnderlineStyle.valueOf.
      mUlDefaultRb.setActionCommand(UnderlineStyle.DEFAULT.toString());
      mUlLineRb = new JRadioButton();
      mUlLineRb.setActionCommand(UnderlineStyle.LINE.toString());
      mUlDoubleLineRb = new JRadioButton();
      mUlDoubleLineRb.setActionCommand(UnderlineStyle.DOUBLE.toString());
      mUlDotsRb = new JRadioButton();
      mUlDotsRb.setActionCommand(UnderlineStyle.DOTS.toString());
      mUlStarsLeftRb = new JRadioButton();
      mUlStarsLeftRb.setActionCommand(UnderlineStyle.STARSLEFT.toString());
      mUlStarsRightRb = new JRadioButton();
      mUlStarsRightRb.setActionCommand(UnderlineStyle.STARSRIGHT.toString());
      
      SwingFormLayout layout = new SwingFormLayout(mTabsUnderlinePanel);
      mTabsUnderlinePanel.setLayout(layout);
      mTabsUnderlinePanel.add(mUlDefaultRb);
      mTabsUnderlinePanel.add(mUlLineRb);
      mTabsUnderlinePanel.add(mUlDoubleLineRb);
      mTabsUnderlinePanel.add(mUlDotsRb);
      mTabsUnderlinePanel.add(mUlStarsLeftRb);
      mTabsUnderlinePanel.add(mUlStarsRightRb);
      layout.constrain(mUlDefaultRb, 0, 1, null, 3);
      layout.constrain(mUlDefaultRb, 1, 1, null, 10);
      layout.constrain(mUlLineRb, 0, 2, mUlDefaultRb, 0);
      layout.constrain(mUlLineRb, 1, 1, null, 10);
      layout.constrain(mUlDoubleLineRb, 0, 2, mUlLineRb, 0);
      layout.constrain(mUlDoubleLineRb, 1, 1, null, 10);
      layout.constrain(mUlDotsRb, 0, 2, mUlDoubleLineRb, 0);
      layout.constrain(mUlDotsRb, 1, 1, null, 10);
      layout.constrain(mUlStarsLeftRb, 0, 2, mUlDotsRb, 0);
      layout.constrain(mUlStarsLeftRb, 1, 1, null, 10);
      layout.constrain(mUlStarsRightRb, 0, 2, mUlStarsLeftRb, 0);
      layout.constrain(mUlStarsRightRb, 1, 1, null, 10);
      // DEFAULT starts selected, so getUnderlineStyle always finds a selection before any tab is
      // loaded.
      mUlDefaultRb.setSelected(true);
    }
    return mTabsUnderlinePanel;
  }

  /**
   * This method initializes mTabsAlignmentPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getTabsAlignmentPanel() {
    if (mTabsAlignmentPanel == null) {
      mTabsAlignmentPanel = new SwingRadioPanel();
      mLeftTabRb = new JRadioButton();
      mRightTabRb = new JRadioButton();
      mCenterTabRb = new JRadioButton();
      mDecimalTabRb = new JRadioButton();
      SwingFormLayout tabsAlignFormLayout = new SwingFormLayout(mTabsAlignmentPanel);
      
      // getTabstopType matches these literal commands; a change here must be made there as well.
      mLeftTabRb.setActionCommand("Left");
      mRightTabRb.setActionCommand("Right");
      mCenterTabRb.setActionCommand("Centered");
      mDecimalTabRb.setActionCommand("Decimal");
      
      mTabsAlignmentPanel.add(mLeftTabRb);
      mTabsAlignmentPanel.add(mRightTabRb);
      mTabsAlignmentPanel.add(mCenterTabRb);
      mTabsAlignmentPanel.add(mDecimalTabRb);
      
      mLeftTabRb.setSelected(true);
      tabsAlignFormLayout.constrain(mLeftTabRb, 0, 1, null, 3);
      tabsAlignFormLayout.constrain(mLeftTabRb, 1, 1, null, 10);
      tabsAlignFormLayout.constrain(mRightTabRb, 0, 2, mLeftTabRb, 0);
      tabsAlignFormLayout.constrain(mRightTabRb, 1, 1, null, 10);
      tabsAlignFormLayout.constrain(mCenterTabRb, 0, 2, mRightTabRb, 0);
      tabsAlignFormLayout.constrain(mCenterTabRb, 1, 1, null, 10);
      tabsAlignFormLayout.constrain(mDecimalTabRb, 0, 2, mCenterTabRb, 0);
      tabsAlignFormLayout.constrain(mDecimalTabRb, 1, 1, null, 10);
      
    }
    return mTabsAlignmentPanel;
  }

  /**
   * This method initializes mDialogBtnsPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getDialogBtnsPanel() {
    if (mDialogBtnsPanel == null) {
      mDialogBtnsPanel = new JPanel();
      mDialogBtnsPanel.setLayout(new BorderLayout());
      mDialogBtnsPanel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      mStyleListLabel = new JLabel();
      panel.add(mStyleListLabel, BorderLayout.NORTH);
      mStyleSelectionCombo = new EnhancedJComboBox();
      // The prototype value fixes the combo's preferred width regardless of how long the style
      // names are.
      mStyleSelectionCombo.setPrototypeDisplayValue("Custom Style Name");
      mStyleSelectionCombo.addItemListener(createItemListener());
      mStyleSelectionCombo.addIndeterminateFieldListener(createStyleIndeterminateListener());
      panel.add(mStyleSelectionCombo, BorderLayout.CENTER);
      mStyleListLabel.setLabelFor(mStyleSelectionCombo);
      mDialogBtnsPanel.add(panel, BorderLayout.WEST);
      JPanel panel2 = new JPanel();
      panel2.setLayout(new BorderLayout());
      // OK and Cancel share one grid row, so both buttons get the same width.
      JPanel btnsLayoutPanel = new JPanel(new GridLayout(1, 2));
      btnsLayoutPanel.add(mOKBtn);
      btnsLayoutPanel.add(mCancelBtn);
      panel2.add(btnsLayoutPanel, BorderLayout.SOUTH);
      mDialogBtnsPanel.add(panel2, BorderLayout.EAST);
    }
    return mDialogBtnsPanel;
  }

  private ItemListener createItemListener() {
    return new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // JComboBox fires a DESELECTED event and then a SELECTED event for each change; only the
        // selection, and only while isUpdating() is false, applies the chosen style to the
        // controls.
        if (!isUpdating() && e.getStateChange() == ItemEvent.SELECTED) {
          StyleListListener.StyleInfo styleName = (StyleListListener.StyleInfo) e.getItem();
          applyStyleChange(styleName);
        }
      }
    };
  }

  private IndeterminateFieldListener createStyleIndeterminateListener() {
    return new IndeterminateFieldListener() {
      public void indeterminateChanged(JComponent sender, boolean value) {
        // Fires when the style combo's indeterminate flag changes. Once the combo is no longer
        // indeterminate and not updating, the style currently selected is applied, if any.
        if (!isUpdating() && !mStyleSelectionCombo.isIndeterminate()) {
          StyleListListener.StyleInfo styleName = (StyleListListener.StyleInfo) mStyleSelectionCombo.getSelectedItem();
          if (styleName != null) {
            applyStyleChange(styleName);
          }
        }
      }
    };
  }
  
  /**
   * This method initializes mTabbedPane
   * 
   * @return the tabbed pane
   */
  private SwingTabbedPane getTabbedPane(IHelpSystemProvider helpSystem) {
    if (mTabbedPane == null) {
      // Each tab also carries its own help page for the help system.
      mTabbedPane = new SwingTabbedPane(helpSystem);
      mTabbedPane.addTab("-- Indents", getIndentsAlignmentPreviewPanel(), "allgemeineabsatzeinstellungen.htm");
      mTabbedPane.addTab("-- Tabs", getTabsPanel(), "tabulatorenviadialogeinstellen.htm");
      mTabbedPane.addTab("-- Text flow", getTextFlowPanel(), "textflussvereinbaren.htm");
      mTabbedPane.addTab("-- Protection", getProtectionPanel(), "paragraphdialogprotection.htm");
      mTabbedPane.addTab("-- Box", getPanelBox(), "umrandungdefinieren.htm");
    }
    return mTabbedPane;
  }

  /**
   * This method initializes jTextFlowPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getTextFlowPanel() {
    if (jTextFlowPanel == null) {
      // The label is created here, ahead of getPanelCaseCorrection, because that method adds it to
      // the panel; in non-workbench mode the label exists but is never shown.
      labelNextCaseCorrection = new JLabel();
      labelNextCaseCorrection.setText("JLabel");
      jTextFlowPanel = new JPanel();
      SwingFormLayout layout = new SwingFormLayout(jTextFlowPanel);
      jTextFlowPanel.setLayout(layout);
      Component hyphPanel = getPanelHyphenation();
      jTextFlowPanel.add(hyphPanel);
      Component gapsPanel = getPanelGaps();
      jTextFlowPanel.add(gapsPanel, null);
      Component blanksPanel = getPanelBlanksResolution();
      jTextFlowPanel.add(blanksPanel, null);
      // Null outside workbench mode, in which case the text flow tab ends with the blanks panel.
      Component caseCorrectionPanel = getPanelCaseCorrection();
      if (caseCorrectionPanel != null) {
        jTextFlowPanel.add(caseCorrectionPanel, null);
      }
      
      layout.constrain(hyphPanel, 1, 1, null, 3);
      layout.constrain(hyphPanel, 3, 1, null, 3);
      
      layout.constrain(gapsPanel, 1, 1, null, 3);
      layout.constrain(gapsPanel, 3, 1, null, 3);
      layout.constrain(gapsPanel, 0, 2, hyphPanel, 3);
      
      layout.constrain(blanksPanel, 1, 1, null, 3);
      layout.constrain(blanksPanel, 3, 1, null, 3);
      layout.constrain(blanksPanel, 0, 2, gapsPanel, 3);

      if (caseCorrectionPanel != null) {
        layout.constrain(caseCorrectionPanel, 1, 1, null, 3);
        layout.constrain(caseCorrectionPanel, 3, 1, null, 3);
        layout.constrain(caseCorrectionPanel, 0, 2, blanksPanel, 3);
      }
    }
    return jTextFlowPanel;
  }

  /**
   * This method initializes jProtectionPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getProtectionPanel() {
    if (jProtectionPanel == null) {
      jProtectionPanel = new JPanel();
      SwingFormLayout layout = new SwingFormLayout(jProtectionPanel);
      jProtectionPanel.setLayout(layout);
      Component bindPanel = getPanelBindLines();
      jProtectionPanel.add(bindPanel);
      Component orphanPanel = getPanelOrphan();
      jProtectionPanel.add(orphanPanel);
      
      layout.constrain(bindPanel, 1, 1, null, 3);
      layout.constrain(bindPanel, 3, 1, null, 3);
      
      layout.constrain(orphanPanel, 1, 1, null, 3);
      layout.constrain(orphanPanel, 3, 1, null, 3);
      layout.constrain(orphanPanel, 0, 2, bindPanel, 3);
    }
    return jProtectionPanel;
  }

  /**
   * This method initializes mIndentsAlignmentPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getIndentsAlignmentPanel() {
    if (mIndentsAlignmentPanel == null) {
      mIndentsAlignmentPanel = new JPanel();
      // Indents on the left and alignment on the right; initDialog later gives both the same
      // preferred height.
      mIndentsAlignmentPanel.setLayout(new BoxLayout(mIndentsAlignmentPanel, BoxLayout.X_AXIS));
      mIndentsAlignmentPanel.add(getIndentsPanel());
      mIndentsAlignmentPanel.add(getAlignmentPanel());
    }
    return mIndentsAlignmentPanel;
  }

  /**
   * This method initializes mAlignmentPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getAlignmentPanel() {
    if (mAlignmentPanel == null) {
      mAlignmentPanel = new SwingRadioPanel();
      // A hidden extra button in the same radio panel. applyIndents selects it for a null
      // alignment so that none of the visible choices appears selected, and getParagraphAlign then
      // returns null.
      mNoAlignRb = new JRadioButton();
      mNoAlignRb.setVisible(false);
      mLeftAlignRb = new JRadioButton();
      mRightAlignRb = new JRadioButton();
      mCenterAlignRb = new JRadioButton();
      mJustifyAlignRb = new JRadioButton();
      SwingFormLayout alignFormLayout = new SwingFormLayout(mAlignmentPanel);
      mLeftAlignRb.setSelected(true);
      mAlignmentPanel.add(mNoAlignRb);
      mAlignmentPanel.add(mLeftAlignRb);
      mAlignmentPanel.add(mRightAlignRb);
      mAlignmentPanel.add(mCenterAlignRb);
      mAlignmentPanel.add(mJustifyAlignRb);
      alignFormLayout.constrain(mLeftAlignRb, 0, 1, null, 5);
      alignFormLayout.constrain(mLeftAlignRb, 1, 1, null, 3);
      alignFormLayout.constrain(mRightAlignRb, 0, 2, mLeftAlignRb, 5);
      alignFormLayout.constrain(mRightAlignRb, 1, 1, null, 3);
      alignFormLayout.constrain(mCenterAlignRb, 0, 2, mRightAlignRb, 5);
      alignFormLayout.constrain(mCenterAlignRb, 1, 1, null, 3);
      alignFormLayout.constrain(mJustifyAlignRb, 0, 2, mCenterAlignRb, 5);
      alignFormLayout.constrain(mJustifyAlignRb, 1, 1, null, 3);
      mAlignmentPanel.setPreferredSize(new Dimension(150, 135));
    }
    return mAlignmentPanel;
  }

  private void setupUnitValueSpinner(EnhancedJSpinner spinner, double initialValue, UnitValue minimum, UnitValue maximum, DefaultFormatterFactory factory) {
    // The initial value is given in centimetres with a step of 0.1; the model also consults
    // mValidationCallback. The editor's formatter is then replaced with a fresh
    // UnitValueFormatter.
    SpinnerUnitValueModel leftSpinnerModel = new SpinnerUnitValueModel(new UnitValue(initialValue, UnitValue.CM), 0.1, minimum, maximum, mValidationCallback);
    spinner.setModel(leftSpinnerModel);
    JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
    editor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new UnitValueFormatter()));
    editor.getTextField().setEditable(true);
  }
  
  /**
   * This method initializes mIndentsPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getIndentsPanel() {
    if (mIndentsPanel == null) {
      mIndentsPanel = new JPanel();
      indentsFormLayout = new SwingFormLayout(mIndentsPanel);
      leftIndentLbl = new JLabel();
      rightIndentLbl = new JLabel();
      firstIndentLbl = new JLabel();
      // Left and first-line indents are limited to the range from zero to LEFT_MAXIMUM; the right
      // indent is given null for both bounds.
      setupUnitValueSpinner(mLeftSpin, LEFT_INDENT, ZERO_MINUMUM, LEFT_MAXIMUM, mUnitFormaterFactory);
      setupUnitValueSpinner(mRightSpin, RIGHT_INDENT, null, null, mUnitFormaterFactory);
      setupUnitValueSpinner(mFirstSpin, FIRST_INDENT, ZERO_MINUMUM, LEFT_MAXIMUM, mUnitFormaterFactory);
      leftIndentLbl.setLabelFor(mLeftSpin);
      rightIndentLbl.setLabelFor(mRightSpin);
      firstIndentLbl.setLabelFor(mFirstSpin);
      mIndentsPanel.add(leftIndentLbl);
      mIndentsPanel.add(rightIndentLbl);
      mIndentsPanel.add(firstIndentLbl);
      mIndentsPanel.add(mLeftSpin);
      mIndentsPanel.add(mRightSpin);
      mIndentsPanel.add(mFirstSpin);
      
      indentsFormLayout.constrain(leftIndentLbl, 0, 1, null, 10);
      indentsFormLayout.constrain(leftIndentLbl, 1, 1, null, 10);
      indentsFormLayout.constrain(mLeftSpin, 0, 1, null, 10);
      indentsFormLayout.constrain(mLeftSpin, 3, 1, null, 10);
  
      indentsFormLayout.constrain(rightIndentLbl, 0, 2, mLeftSpin, 10);
      indentsFormLayout.constrain(rightIndentLbl, 1, 1, null, 10);
      indentsFormLayout.constrain(mRightSpin, 0, 2, mLeftSpin, 10);
      indentsFormLayout.constrain(mRightSpin, 3, 1, null, 10);
  
      indentsFormLayout.constrain(firstIndentLbl, 0, 2, mRightSpin, 10);
      indentsFormLayout.constrain(firstIndentLbl, 1, 1, null, 10);
      indentsFormLayout.constrain(mFirstSpin, 0, 2, mRightSpin, 10);
      indentsFormLayout.constrain(mFirstSpin, 3, 1, null, 10);
      mIndentsPanel.setPreferredSize(new Dimension(150, 130));
    }
    return mIndentsPanel;
  }

  /**
   * This method initializes mUnderlineThroughTabsPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getUnderlineThroughTabsPanel() {
    if (mUnderlineThroughTabsPanel == null) {
      mUnderlineThroughTabsPanel = new JPanel();
      // Holds the three-state "underline through tabs" checkbox, which getParagraphProperties
      // writes back only when it is determinate.
      mUnderlineThroughTabsPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
      mUnderlineThroughTabsPanel.setLayout(new BorderLayout());
      mUnderlineThroughTabs = new JThreeStateCheckBox();
      mUnderlineThroughTabsPanel.add(mUnderlineThroughTabs, BorderLayout.WEST);
    }
    return mUnderlineThroughTabsPanel;
  }

  /**
   * This method initializes mTabsButtonsPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getTabsButtonsPanel() {
    if (mTabsButtonsPanel == null) {
      mTabsButtonsPanel = new JPanel();
      // With a non-zero row count, GridLayout ignores the column count, so the four buttons end up
      // in one row of four equal cells.
      JPanel tabBtnsLayoutPanel = new JPanel(new GridLayout(1, 3));
      mTabsButtonsPanel.setLayout(new BorderLayout());
      mTabsButtonsPanel.setBorder(BorderFactory.createEmptyBorder(8, 3, 5, 0));
      tabBtnsLayoutPanel.add(mAddBtn);
      tabBtnsLayoutPanel.add(mSetBtn);
      tabBtnsLayoutPanel.add(mRemoveBtn);
      tabBtnsLayoutPanel.add(mRemoveAllBtn);
      mTabsButtonsPanel.add(tabBtnsLayoutPanel, BorderLayout.WEST);
      mTabsButtonsPanel.add(getUnderlineThroughTabsPanel(), BorderLayout.SOUTH);
    }
    return mTabsButtonsPanel;
  }

  /**
   * This method initializes mTabsPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getTabsPanel() {
    if (mTabsPanel == null) {
      mTabsPanel = new JPanel();
      mTabsPanel.setLayout(new BorderLayout());
      mTabsPanel.add(getTabsPosAlignPanel(), BorderLayout.CENTER);
      mTabsPanel.add(getTabsButtonsPanel(), BorderLayout.SOUTH);
    }
    return mTabsPanel;
  }

  /**
   * This method initializes mTabsPosAlignPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getTabsPosAlignPanel() {
    if (mTabsPosAlignPanel == null) {
      mTabsPosAlignPanel = new JPanel();
      // Tab positions take the left half; alignment and underline choices are stacked in the right
      // half.
      mTabsPosAlignPanel.setLayout(new GridLayout(1, 2));
      mTabsPosAlignPanel.add(getTabsPositionPanel());
      JPanel rightPanel = new JPanel();
      rightPanel.setLayout(new BorderLayout());
      mTabsPosAlignPanel.add(rightPanel);
      rightPanel.add(getTabsAlignmentPanel(), BorderLayout.NORTH);
      rightPanel.add(getTabsUnderlinePanel(), BorderLayout.CENTER);
    }
    return mTabsPosAlignPanel;
  }

  /**
   * This method initializes mIndentsAlignmentPreviewPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getIndentsAlignmentPreviewPanel() {
    if (mIndentsAlignmentPreviewPanel == null) {
      mIndentsAlignmentPreviewPanel = new JPanel();
      mIndentsAlignmentPreviewPanel.setLayout(new BorderLayout());
      JPanel p = new JPanel();
      p.setLayout(new BorderLayout());
      p.add(getIndentsAlignmentPanel(), BorderLayout.CENTER);
      p.add(getLineSpacingPanel(), BorderLayout.SOUTH);
      mIndentsAlignmentPreviewPanel.add(p, BorderLayout.CENTER);
      mIndentsAlignmentPreviewPanel.add(getPreviewPanel(), BorderLayout.SOUTH);
    }
    return mIndentsAlignmentPreviewPanel;
  }

  /**
   * Stores the result before hiding; because the dialog is modal, hiding it returns control from
   * show() inside execute.
   */
  void closeDialog(int result) {
    this.mModalResult = result;
    hide();
  }

  /**
   * Uses the property map's own default as the final fallback.
   */
  private Object getPropertyValue(String propertyName, ParagraphProperties values, ParagraphProperties defaults) {
    return getPropertyValue(propertyName, values, defaults, ParagraphPropertiesMap.getDefaultValue(propertyName));
  }
  
  /**
   * Lookup order: a value explicitly set in values wins as is, even when it is null. Otherwise any
   * value values reports is used, and if there is none, defaults, then defaults.getLocale() for
   * LOCALE, then the map default, then defaultValue. The fallbacks are reached only when defaults
   * is non-null. For example, an unset WIDOWS with defaults reporting null and no map default
   * yields the passed fallback.
   */
  private Object getPropertyValue(String propertyName, ParagraphProperties values, ParagraphProperties defaults, Object defaultValue) {
    Object result = values == null ? null : values.getPropertyValue(propertyName);
    if (values != null && values.isPropertySet(propertyName)) {
      return values.getPropertyValue(propertyName); // result is set exactly
    }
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
   * Passing null clears the field; applyIndents, performRemoveTabs and performRemoveAllTabs do
   * that.
   */
  private void setTabEditValue(UnitValue value) {
    editTabValue.setValue(value);
  }

  /**
   * Fills every control from the given values. All changes happen between beginUpdate and
   * endUpdate, and endUpdate runs in a finally block even if applying throws. availableStyles is
   * consumed completely, and styles is stored for later style changes.
   */
  public void setParagraphAttributes(ParagraphIndents indents, 
                                     ParagraphAlign align,
                                     ParagraphProperties properties,
                                     ParagraphProperties defaultValues,
                                     Map disabledProperties,
                                     Iterator<StyleListListener.StyleInfo> availableStyles,
                                     ParagraphStyle currentStyle,
                                     boolean styleIndeterminate,
                                     IParagraphStyleProvider styles) {
    
    beginUpdate();
    try {
      for (Map.Entry<String, MultipleComponentStateUpdater> e : mComponentUpdaters.entrySet()) {
        String propertyName = e.getKey();
        ComponentStateUpdater updater = (ComponentStateUpdater) e.getValue();
        // A property counts as enabled when disabledProperties is null or lacks its name as a key;
        // only the map's keys are consulted.
        updater.setEnabled(disabledProperties == null || !disabledProperties.containsKey(propertyName));
      }
      mStyles = styles;
      mStyleSelectionCombo.removeAllItems();
      int select = -1;
      int i = 0;
      while (availableStyles.hasNext()) {
        StyleListListener.StyleInfo next = availableStyles.next();
        // select ends up as the index of the last style whose name equals currentStyle's. It stays
        // -1 when currentStyle is null or not listed, and setSelectedIndex(-1) then leaves the
        // combo without a selection.
        if (currentStyle != null && currentStyle.getName().equals(next.getStyleName())) {
          select = i;
        }
        mStyleSelectionCombo.addItem(next);
        i++;
      }
      mStyleSelectionCombo.setSelectedIndex(select);
      mStyleSelectionCombo.setIndeterminate(styleIndeterminate);
      applyIndents(indents, align);
      applyProperties(properties, defaultValues);
    } finally {
      endUpdate();
    }
    // Runs after endUpdate so the preview picks up the newly applied indents and alignment
    // together.
    performUpdatePreview();
  }
  
  /**
   * Applies indents, tabs and alignment. A null indents leaves the spinners and tab list as they
   * were, and a null align selects the hidden button.
   */
  public void applyIndents(ParagraphIndents indents, 
                           ParagraphAlign align) {
    // Clears the pending tab text so that a leftover entry is not added as a tab by performOk.
    setTabEditValue(null);
    if (indents != null) {
      setSpinnerValue(indents.getLeftValue(), mLeftSpin);
      setSpinnerValue(indents.getRightValue(), mRightSpin);
      setSpinnerValue(indents.getFirstValue(), mFirstSpin);
      TabulatorListModel model = (TabulatorListModel)listTabPositions.getModel();
      // Refilling goes through the model's addElement, so tabs arrive sorted, and any with the
      // same truncated position are merged.
      model.clear();
      for (int i = 0; i < indents.getTabCount(); i++) {
        ParagraphIndents.TabValue tabVal = indents.getTabulatorAt(i);
        TabulatorValue newTab = new TabulatorValue(new UnitValue(tabVal.getPosition(), UnitValue.INTERNAL), tabVal.getType(), tabVal.getUnderline());
        model.addElement(newTab);
      }
      // Must come after the loop, because each addElement on TabulatorListModel resets the list's
      // indeterminate flag; setting the flag earlier would be lost.
      if (indents.isDifferentInMultiselect()) {
        listTabPositions.setIndeterminate(true);
      }
    }
    if (align != null) {
      // Codes 1 left, 3 right, 4 center and 2 justify select the matching button; any other code
      // leaves the previous selection in place.
      int alignVal = align.value();
      if (alignVal == 1) {
        mLeftAlignRb.setSelected(true);
      } else if (alignVal == 3) {
        mRightAlignRb.setSelected(true);
      } else if (alignVal == 4) {
        mCenterAlignRb.setSelected(true);
      } else if (alignVal == 2) {
        mJustifyAlignRb.setSelected(true);
      }
    } else {
      mNoAlignRb.setSelected(true);
    }
  }

  /**
   * An unset value shows 0 but does not touch the spinner's indeterminate flag. A set value also
   * copies its indeterminate flag, so a mixed selection is shown as indeterminate.
   */
  private void setSpinnerValue(ParagraphIndents.Value val, EnhancedJSpinner spinner) {
    if (val.isSet()) {
      SwingUtil.setSpinnerUnitValue(spinner, Integer.valueOf(val.getPosition()), null);
      spinner.setIndeterminate(val.isIndeterminate());
    } else {
      SwingUtil.setSpinnerUnitValue(spinner, Integer.valueOf(0), null);
    }
  }

  @SuppressWarnings("rawtypes")
  public void applyProperties(ParagraphProperties properties, ParagraphProperties defaultValues) {
    // A null argument becomes an empty map, so every control falls back to defaultValues or the
    // map defaults.
    if (properties == null) {
      properties = new ParagraphPropertiesMap();
    }
    // A resolved locale is selected directly; otherwise the combo shows the default locale, or
    // nothing when defaultValues is null.
    Locale hyphenationLanguage = (Locale) getPropertyValue("LOCALE", properties, defaultValues);
    if (hyphenationLanguage == null) {
      setHyphenationValue(defaultValues == null ? null : defaultValues.getLocale());
      // When LOCALE is explicitly set yet resolves to null, the combo is also marked
      // indeterminate, so getParagraphProperties will not write a locale back.
      if (properties.isPropertySet("LOCALE")) {
        comboHyphenationLanguage.setIndeterminate(true);
      }
    } else {
      setHyphenationValue(hyphenationLanguage);
    }

    OnOffType hyphenation = (OnOffType) getPropertyValue("HYPHENATION", properties, defaultValues);
    // OnOffType.ON maps to checked and every other value to unchecked. A null value leaves the box
    // UNDEFINED over the default's state.
    setCheckboxValue(chkBoxHyphenation, 
                     hyphenation == null ? null : Boolean.valueOf( hyphenation.equals(OnOffType.ON) ), 
                     defaultValues == null ? null : Boolean.valueOf( OnOffType.ON.equals(defaultValues.getHyphenation()) ));
    OnOffType spellcheck = (OnOffType) getPropertyValue("SPELLCHECK", properties, defaultValues);
    setCheckboxValue(chkBoxSpellcheck, spellcheck == null ? null : 
                                      Boolean.valueOf( spellcheck.equals(OnOffType.ON)),
                     defaultValues == null ? null :
                                      Boolean.valueOf( OnOffType.ON.equals(defaultValues.getSpellcheck()) ));
    // Widows and orphans pass Paragraph.EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS as the last fallback;
    // previous widows relies on the map default alone.
    Integer widows = (Integer) getPropertyValue("WIDOWS", 
                                                properties, defaultValues,
                                                Paragraph.EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS);
    SwingUtil.setSpinnerValue(spinWidow, widows, defaultValues == null ? null : defaultValues.getWidows());
    Integer orphans = (Integer) getPropertyValue("ORPHANS", 
                                                 properties, defaultValues,
                                                 Paragraph.EXPLICIT_PAR_DEFAULT_ORPHANS_WIDOWS);
    SwingUtil.setSpinnerValue(spinOrphan, orphans, defaultValues == null ? null : defaultValues.getOrphans());
    Integer prevWidows = (Integer) getPropertyValue("PREV_WIDOWS", properties, defaultValues);
    SwingUtil.setSpinnerValue(spinPrevWidow, prevWidows, defaultValues == null ? null : defaultValues.getPrevWidows());
    
    Boolean bindLines = (Boolean) getPropertyValue("BIND_LINES", properties, defaultValues);
    setCheckboxValue(checkBindLines, bindLines, defaultValues == null ? null : defaultValues.getBindLines());
    Boolean bindWithNext = (Boolean) getPropertyValue("BIND_WITH_NEXT", properties, defaultValues);
    setCheckboxValue(checkBindWithNext, bindWithNext, defaultValues == null ? null : defaultValues.getBindWithNext());
    Boolean bindWithPrev = (Boolean) getPropertyValue("BIND_WITH_PREVIOUS", properties, defaultValues);
    setCheckboxValue(checkBindWithPrev, bindWithPrev, defaultValues == null ? null : defaultValues.getBindWithPrevious());
    Boolean underlineTabs = (Boolean) getPropertyValue("UNDERLINE_THROUGH_TABS", properties, defaultValues);
    setCheckboxValue(mUnderlineThroughTabs, underlineTabs, defaultValues == null ? null : defaultValues.getUnderlineThroughTabs());

    Integer spaceBefore = (Integer) getPropertyValue("SPACE_BEFORE", properties, defaultValues);
    panelGaps.setSpaceBefore(spaceBefore, defaultValues == null ? null : defaultValues.getSpaceBefore());
    SpaceResolution gapBeforeResolution = (SpaceResolution) getPropertyValue("SPACE_BEFORE_RESOLUTION", 
                                                                                   properties, defaultValues);
    panelGaps.setGapBeforeResolution(gapBeforeResolution, 
                                     defaultValues == null ? null : defaultValues.getSpaceBeforeResolution());
    Integer spaceAfter = (Integer) getPropertyValue("SPACE_AFTER", properties, defaultValues);
    panelGaps.setSpaceAfter(spaceAfter, defaultValues == null ? null : defaultValues.getSpaceAfter());
    SpaceResolution gapAfterResolution = (SpaceResolution) getPropertyValue("SPACE_AFTER_RESOLUTION", 
                                          properties, defaultValues);
    panelGaps.setGapAfterResolution(gapAfterResolution, 
                                    defaultValues == null ? null : defaultValues.getSpaceAfterResolution());
    Integer topLineDistance = (Integer) getPropertyValue("TOP_LINE_DISTANCE", properties, defaultValues);
    panelGaps.setTopLineDistance(topLineDistance, defaultValues == null ? null : defaultValues.getTopLineDistance());
    LineSpacing lineSpacing = (LineSpacing) getPropertyValue("LINE_SPACING", properties, defaultValues);
    // The value may be null; the line-spacing panel receives it as is, with no separate default.
    mLineSpacingPanel.setLineSpacing(lineSpacing);
    
    Boolean reduceMultipleBlanks = (Boolean) getPropertyValue("REDUCE_MULTIPLE_BLANKS", properties, defaultValues);
    setCheckboxValue(chkReduceMultipleBlanks, reduceMultipleBlanks, defaultValues == null ? null : defaultValues.getReduceMultipleBlanks());
    Boolean removeBlanksInfrontPunctuation = (Boolean) getPropertyValue("REMOVE_BLANKS_INFRONT_PUNCTUATION", properties, defaultValues);
    setCheckboxValue(chkRemoveBlanksInfrontPunctuation, removeBlanksInfrontPunctuation, defaultValues == null ? null : defaultValues.getRemoveBlanksInfrontPunctuation());
    
    Border topFrame = (Border) getPropertyValue("FRAME_TOP", properties, defaultValues);
    Border bottomFrame = (Border) getPropertyValue("FRAME_BOTTOM", properties, defaultValues);
    Border leftFrame = (Border) getPropertyValue("FRAME_LEFT", properties, defaultValues);
    Border rightFrame = (Border) getPropertyValue("FRAME_RIGHT", properties, defaultValues);
    // Fresh border values per call. preset records which sides have been loaded, so that setBorder
    // takes its first-time branch for each side here.
    ParagraphBordersDialogValues borderValues = new ParagraphBordersDialogValues();
    EnumSet<ParagraphBordersDialogValues.CellSide> preset = EnumSet.noneOf(ParagraphBordersDialogValues.CellSide.class);
    setBorder(borderValues, preset, ParagraphBordersDialogValues.CellSide.HORIZONTAL_TOP, topFrame);
    setBorder(borderValues, preset, ParagraphBordersDialogValues.CellSide.HORIZONTAL_BOTTOM, bottomFrame);
    setBorder(borderValues, preset, ParagraphBordersDialogValues.CellSide.VERTICAL_LEFT, leftFrame);
    setBorder(borderValues, preset, ParagraphBordersDialogValues.CellSide.VERTICAL_RIGHT, rightFrame);
    borderValues.setBackgroundColor((Color) getPropertyValue("FRAME_BACKGROUND_COLOR", properties, defaultValues));
    // Passes null as the final fallback, so frame-through-spacing can stay null when no default
    // exists; getParagraphProperties then writes it only if the box panel returns a value.
    borderValues.setFrameThroughSpacing((Boolean) getPropertyValue("FRAME_THROUGH_SPACING", properties, defaultValues, null));
    panelBox.setValues(borderValues);

    // Only workbench mode has the case-correction combo. A null value shows the default selection
    // but marks the combo indeterminate, so getParagraphProperties skips it.
    if (mWorkbenchMode) {
      CaseCorrectionType correction = (CaseCorrectionType) 
                     getPropertyValue("NEXT_CASE_CORRECTION", properties, defaultValues);
      if (correction == null) {
        setCorrectionValue(defaultValues == null ? null : defaultValues.getNextCaseCorrection());
        comboNextCaseCorrection.setIndeterminate(true);
      } else {
        setCorrectionValue(correction);
      }
    }
  }

  /**
   * The first border seen for a side becomes its value: CLEAR when its type is NONE, SET
   * otherwise. Later borders for a side already in preset are passed to checkModified instead. A
   * null border leaves the side untouched.
   */
  private void setBorder(ParagraphBordersDialogValues values, EnumSet<ParagraphBordersDialogValues.CellSide> preset, ParagraphBordersDialogValues.CellSide side, Border border) {
    if (border != null) {
      if (!preset.contains(side)) {
        TriState value = border.getType() == Border.BorderType.NONE ? TriState.CLEAR : TriState.SET;
        values.setSingleBorderAttributes(side, value, border);
        preset.add(side);
      } else {
        values.checkModified(side, border);
      }
    }
  }

  /**
   * A null value shows the default's checked state, if there is a default, and then sets the
   * UNDEFINED state; with both null only the state changes.
   */
  private void setCheckboxValue(JThreeStateCheckBox checkbox, Boolean value, Boolean defaultValue) {
    if (value != null) {
      checkbox.setSelected(value.booleanValue());
    } else {
      if (defaultValue != null) {
        checkbox.setSelected(defaultValue.booleanValue());
      }
      checkbox.setState(CheckBoxState.UNDEFINED);
    }
  }

  /**
   * Selects the first combo entry whose Locale equals the argument. A locale that is not listed
   * leaves the current selection, and null clears it.
   */
  private void setHyphenationValue(Locale hyphenation) {
    if (hyphenation != null) {
      int cnt = comboHyphenationLanguage.getItemCount();
      for (int i = 0; i < cnt; i++) {
        HyphenationLanguage lang = (HyphenationLanguage) comboHyphenationLanguage.getItemAt(i);
        if (hyphenation.equals(lang.getName())) {
          comboHyphenationLanguage.setSelectedIndex(i);
          break;
        }
      }
    } else {
      comboHyphenationLanguage.setSelectedIndex(-1);
    }
  }

  /**
   * Uses the indices fixed by initDialog: NONE is 0, LOWER 1 and UPPER 2. Null clears the
   * selection.
   */
  private void setCorrectionValue(CaseCorrectionType correction) {
    if (correction != null) {
      switch (correction) {
        case NONE:
          comboNextCaseCorrection.setSelectedIndex(0);
        break;
        case LOWER:
          comboNextCaseCorrection.setSelectedIndex(1);
        break;
        case UPPER:
          comboNextCaseCorrection.setSelectedIndex(2);
        break;
      }
    } else {
      comboNextCaseCorrection.setSelectedIndex(-1);
    }
  }

  /**
   * Each indent is written only when its spinner is determinate, with the spinner value cast to
   * int; indeterminate indents stay unset in the result.
   */
  public ParagraphIndents getParagraphIndents() {
    ParagraphIndents result = new ParagraphIndents();
    if (!mLeftSpin.isIndeterminate()) {
      result.setLeft( (int) SwingUtil.getSpinnerValue(mLeftSpin));
    }
    if (!mRightSpin.isIndeterminate()) {
      result.setRight((int) SwingUtil.getSpinnerValue(mRightSpin));
    }
    if (!mFirstSpin.isIndeterminate()) {
      result.setFirst((int) SwingUtil.getSpinnerValue(mFirstSpin));
    }
    // Tabs are copied only when the list is determinate, each position converted to
    // UnitValue.INTERNAL and truncated to int. setTabSet(true) marks the tab set even when the
    // list is empty, unlike the indeterminate branch.
    if (!listTabPositions.isIndeterminate()) {
      TabulatorListModel model = (TabulatorListModel)listTabPositions.getModel();
      for (int i = 0; i < model.size(); i++) {
        TabulatorValue tabVal = (TabulatorValue)model.elementAt(i);
        ParagraphIndents.TabValue newVal = new ParagraphIndents.TabValue(
            (int)tabVal.getPosition().getValue(UnitValue.INTERNAL), 
            tabVal.getType(), 
            tabVal.getUnderline());
        result.addTabulator(newVal);
      }
      result.setTabSet(true);
      return result;
    } else {
      return result;
    }
  }

  /**
   * Checked in order left, right, center, justify; returns null when only the hidden button is
   * selected.
   */
  public ParagraphAlign getParagraphAlign() {
    if (mLeftAlignRb.isSelected())
      return ParagraphAlign.ALIGN_LEFT;
    if (mRightAlignRb.isSelected())
      return ParagraphAlign.ALIGN_RIGHT;
    if (mCenterAlignRb.isSelected())
      return ParagraphAlign.ALIGN_CENTER;
    if (mJustifyAlignRb.isSelected())
      return ParagraphAlign.ALIGN_JUSTIFY;
    return null;
  }

  public int execute() {
    // Starts from 0; a result of 0 after show returns means closeDialog was never called.
    mModalResult = 0;
    setModal(true);
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // Selecting the first tab makes the selection listener load its position, type and underline
    // into the editors.
    initTabSelection();
    // Refreshes the enabled state of Add, Set, Remove and Remove all for the data loaded by
    // setParagraphAttributes.
    mTabValuesHandler.checkAll();
    applyDialogConfiguration();
    pack();
    // Blocks while the modal dialog is visible, and returns after closeDialog hides it.
    show();
    return mModalResult;
  }

  /**
   * Wires the preview updates, the dialog and tab actions, the key bindings and the close handler.
   * It needs every component built and mLocalizator set, which is why initDialog calls it near its
   * end.
   */
  private void initActions() {
    Action updatePreviewAction = new AbstractAction() {
      private static final long serialVersionUID = 411344269739920907L;
      public void actionPerformed(ActionEvent e) {
        performUpdatePreview();
      }
    };
    mLeftAlignRb.addActionListener(updatePreviewAction);
    mRightAlignRb.addActionListener(updatePreviewAction);
    mJustifyAlignRb.addActionListener(updatePreviewAction);
    mCenterAlignRb.addActionListener(updatePreviewAction);

    // The spinners also fire while setParagraphAttributes loads values, so the preview follows
    // each intermediate change as well.
    ChangeListener indentChangeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        performUpdatePreview();
      }
    };
    mLeftSpin.addChangeListener(indentChangeListener);
    mFirstSpin.addChangeListener(indentChangeListener);
    mRightSpin.addChangeListener(indentChangeListener);
    
    Action actionOk = new AbstractAction() {
      private static final long serialVersionUID = 2196235036510438904L;

      public void actionPerformed(ActionEvent e) {
        performOk();
      }
    };
    mLocalizator.setupAction("ParagraphDialogac_PARAGRAPH_OK", actionOk);
    mOKBtn.setAction(actionOk);
    
    Action actionCancel = new AbstractAction() {
      private static final long serialVersionUID = 4101715592376430205L;

      public void actionPerformed(ActionEvent e) {
        performCancel();
      }
    };
    mLocalizator.setupAction("ParagraphDialogac_PARAGRAPH_CANCEL", actionCancel);
    mCancelBtn.setAction(actionCancel);
    
    Action actionAddTab = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        performSetTab(false);
      }
    };
    mLocalizator.setupAction("ParagraphDialogac_ADDTABS", actionAddTab);
    mAddBtn.setAction(actionAddTab);
    
    Action actionSetTab = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        performSetTab(true);
      }
    };
    mLocalizator.setupAction("ParagraphDialogac_SETTABS", actionSetTab);
    mSetBtn.setAction(actionSetTab);
    
    
    Action actionRemoveTab = new AbstractAction() {
      private static final long serialVersionUID = 4769814843268301356L;

      public void actionPerformed(ActionEvent e) {
        performRemoveTabs();
      }
    };
    mLocalizator.setupAction("ParagraphDialogac_REMOVETABS", actionRemoveTab);
    mRemoveBtn.setAction(actionRemoveTab);
    
    Action actionRemoveAllTabs = new AbstractAction() {
      private static final long serialVersionUID = -8693342652152356216L;

      public void actionPerformed(ActionEvent e) {
        performRemoveAllTabs();
      }
    };
    // Created before the Remove all action is localized; the handler only stores the action and
    // toggles its enabled state.
    mTabValuesHandler = new SetRemovePanelHandler(editTabValue, listTabPositions, 
                                                  actionAddTab, actionSetTab,
                                                  actionRemoveTab, actionRemoveAllTabs);
    mLocalizator.setupAction("ParagraphDialogac_REMOVEALLTABS", actionRemoveAllTabs);
    mRemoveAllBtn.setAction(actionRemoveAllTabs);
    
    // When an alignment or underline button is clicked while the tab field holds invalid text, the
    // text is reset to the last committed value. The field is left alone when no committed value
    // exists.
    ActionListener setValidEditValue = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        UnitValue value = (UnitValue) editTabValue.getValue();
        boolean valid = editTabValue.isEditValid();
        if (!valid && value != null) { // invalid text! replace
          setTabEditValue(value);
        }
      }
    };
    mUlDefaultRb.addActionListener(setValidEditValue);
    mUlDotsRb.addActionListener(setValidEditValue);
    mUlDoubleLineRb.addActionListener(setValidEditValue);
    mUlLineRb.addActionListener(setValidEditValue);
    mUlStarsLeftRb.addActionListener(setValidEditValue);
    mUlStarsRightRb.addActionListener(setValidEditValue);
    
    mLeftTabRb.addActionListener(setValidEditValue);
    mRightTabRb.addActionListener(setValidEditValue);
    mCenterTabRb.addActionListener(setValidEditValue);
    mDecimalTabRb.addActionListener(setValidEditValue);

    JRootPane pane = getRootPane();
    pane.setDefaultButton(mOKBtn);
    ActionMap actionMap = pane.getActionMap();
    InputMap inputMap = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
    // Escape is bound through the action's localized name, which serves as the ActionMap key, so
    // the cancel action must already carry its name here.
    inputMap.put(escapeKey, actionCancel.getValue(Action.NAME));
    actionMap.put(actionCancel.getValue(Action.NAME), actionCancel);
    pane.setDefaultButton(mOKBtn);

    // Closing the window counts as cancel and stores 128, like the Cancel button.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        closeDialog(128);
      }
    });
  }

  /**
   * Restyles only the range from mMiddleParagraphStart to one character past it, which is the
   * middle paragraph, with the current alignment and indents, including the tab list.
   */
  private void performUpdatePreview() {
    mPreviewDoc.setAlignment(mMiddleParagraphStart, mMiddleParagraphStart + 1, getParagraphAlign(), false);
    mPreviewDoc.setIndentAt(mMiddleParagraphStart, mMiddleParagraphStart + 1, getParagraphIndents(), false);
  }

  /**
   * An empty list stays without a selection, so the edit field keeps whatever it holds.
   */
  private void initTabSelection() {
    TabulatorListModel model = (TabulatorListModel) listTabPositions.getModel();
    if (!model.isEmpty()) {
      listTabPositions.setSelectedIndex(0);
    }
  }

  /**
   * Text still pending in the tab field is first added as a tab; if that fails the dialog stays
   * open.
   */
  private void performOk() {
    if (performSettingsTab()) {
      closeDialog(1);
    }
  }

  /**
   * Performs 'set tab' when pending and returns true if the dialog can be closed
   */
  private boolean performSettingsTab() {
    String text = editTabValue.getText();
    // Only non-empty text counts as pending, so an empty field lets OK close without touching the
    // list.
    if (text != null && !text.isEmpty()) {
      return performSetTab(false);
    }
    return true;
  }

  /**
   * Leaves the controls as they are; the caller is expected to ignore them, given the result 128.
   */
  private void performCancel() {
    closeDialog(128);
  }

  /**
   * Adds the tab from the edit field, replacing the selected tabs if requested.
   * Returns false if the position in the edit field is invalid.
   * @param replace whether the selected tabs are replaced
   */
  private boolean performSetTab(boolean replace) {
    // A tab is added only when the field has a committed value and its current text parses. The
    // new tab uses the selected alignment and underline style.
    UnitValue unitVal = (UnitValue) editTabValue.getValue();
    if (unitVal != null && editTabValue.isEditValid()) {
      TabulatorListModel model = (TabulatorListModel) listTabPositions.getModel();
      TabulatorValue tabVal = new TabulatorValue(unitVal, getTabstopType(), getUnderlineStyle());
      // For Set, the selected tabs are removed first. For example, with 2 cm and 5 cm listed and 5
      // cm selected, entering 4 cm and pressing Set leaves 2 cm and 4 cm; Add would leave all
      // three.
      if (replace) {
        for (Object object : listTabPositions.getSelectedValues()) {
          model.removeElement(object);
        }
      }
      // Goes through the model's sorted insert, so a position already present has its type and
      // underline updated instead of being added again.
      model.addElement(tabVal);
      setTabEditValue(unitVal);
      editTabValue.requestFocusInWindow();
      listTabPositions.clearSelection();
      // Clearing and then selecting scrolls to the new tab and loads it back into the editors
      // through the selection listener.
      listTabPositions.setSelectedValue(tabVal, true);
      return true;
    } else {
      // On invalid or missing input the user is warned, the Tabs tab is brought forward so the
      // field is visible when OK was pressed elsewhere, and false is returned to stop performOk
      // from closing.
      JOptionPane.showMessageDialog(this, mLocalizator.getString("ParagraphDialogMESSAGE_INVALID_TABULATOR_POSITION"), 
                                          mLocalizator.getString("MessageDialogERROR_CAPTION"),
          JOptionPane.WARNING_MESSAGE);
      mTabbedPane.setSelectedComponent(mTabsPanel);
      editTabValue.requestFocusInWindow();
      return false;
    }
  }

  /**
   * The radio panel's selection command is turned back into a style; the DEFAULT button starts
   * selected, so a selection exists.
   */
  private UnderlineStyle getUnderlineStyle() {
    String ac = mTabsUnderlinePanel.getSelection().getActionCommand();
    return UnderlineStyle.valueOf(ac);
  }

  private TabStop.Type getTabstopType() {
    String ac =  mTabsAlignmentPanel.getSelection().getActionCommand();
    if ("Left".equals(ac)) {
      return TabStop.LEFT;
    } else if ("Right".equals(ac)) {
      return TabStop.RIGHT;
    } else if ("Centered".equals(ac)) {
      return TabStop.CENTERED;
    } else if ("Decimal".equals(ac)) {
      return TabStop.DECIMAL;
    }
    // An unmatched command falls back to a left tab.
    return TabStop.LEFT;
  }

  private void performRemoveTabs() {
    TabulatorListModel model = (TabulatorListModel) listTabPositions.getModel();
    // getSelectedIndices returns ascending indices, which removeIndices needs for its shift
    // correction; the edit field is cleared afterwards.
    model.removeIndices(listTabPositions.getSelectedIndices());
    setTabEditValue(null);
  }

  /**
   * Removing every element fires the list-data event that disables Remove all.
   */
  private void performRemoveAllTabs() {
    TabulatorListModel model = (TabulatorListModel) listTabPositions.getModel();
    model.removeAllElements();
    setTabEditValue(null);
  }

  /**
   * This method initializes panelHyphenation	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getPanelHyphenation() {
    // Holds the language combo, the hyphenation checkbox and the spell-check checkbox; the "--"
    // texts are placeholders that initDialog replaces.
    if (panelHyphenation == null) {
      panelHyphenation = new JPanel();
      SwingFormLayout panelHyphenationLayout = new SwingFormLayout(panelHyphenation);
      panelHyphenation.setLayout(panelHyphenationLayout);
      labelLanguage = new JLabel();
      labelLanguage.setText("-- Language");
      panelHyphenation.add(labelLanguage);
      panelHyphenation.add(getComboHyphenation());
      chkBoxHyphenation = new JThreeStateCheckBox("-- HYPHENATION");
      panelHyphenation.add(chkBoxHyphenation);
      chkBoxSpellcheck = new JThreeStateCheckBox("-- SPELLCHECK");
      panelHyphenation.add(chkBoxSpellcheck);
      
      panelHyphenationLayout.constrain(labelLanguage, 0, 1, null, 3);
      panelHyphenationLayout.constrain(labelLanguage, 1, 1, null, 5);
      panelHyphenationLayout.constrain(comboHyphenationLanguage, 0, 1, null, 3);
      panelHyphenationLayout.constrain(comboHyphenationLanguage, 3, 1, null, 3);
      panelHyphenationLayout.constrain(comboHyphenationLanguage, 1, 2, labelLanguage, 10);
      
      panelHyphenationLayout.constrain(chkBoxHyphenation, 0, 2, labelLanguage, 10);
      panelHyphenationLayout.constrain(chkBoxHyphenation, 1, 1, null, 1);
      panelHyphenationLayout.constrain(chkBoxHyphenation, 3, 1, null, 3);
      panelHyphenationLayout.constrain(chkBoxSpellcheck, 0, 2, chkBoxHyphenation, 5);
      panelHyphenationLayout.constrain(chkBoxSpellcheck, 1, 1, null, 1);
      panelHyphenationLayout.constrain(chkBoxSpellcheck, 3, 1, null, 3);
      
      // Fixed preferred size for the block within the text flow tab's form layout.
      panelHyphenation.setPreferredSize(new Dimension(100, 110));
    }
    return panelHyphenation;
  }

  /**
   * This method initializes comboHyphenationLanguage	
   * 	
   * @return javax.swing.JComboBox	
   */
  private JComboBox getComboHyphenation() {
    if (comboHyphenationLanguage == null) {
      comboHyphenationLanguage = new EnhancedJComboBox();
      // The custom renderer shows each language's icon and caption.
      comboHyphenationLanguage.setRenderer(getLanguageComboRenderer());
    }
    return comboHyphenationLanguage;
  }

  /**
   * One JLabel is shared by every cell and reconfigured on each call, as Swing renderers allow.
   * Selection colours come from the list, and the focus border from the look and feel.
   */
  ListCellRenderer getLanguageComboRenderer() {
    final JLabel label = new JLabel();
    final javax.swing.border.Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
    return new ListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value,
                                                    int index, boolean isSelected,
                                                    boolean cellHasFocus) {
        // A null value, which the combo shows when nothing is selected, renders as an empty cell
        // without an icon.
        if (value == null) {
          label.setIcon(null);
          label.setText("");
        } else {
          HyphenationLanguage lang = (HyphenationLanguage) value;
          label.setIcon(((HyphenationLanguage) value).getIcon());
          label.setText(lang.toString());
        }
        label.setOpaque(true);
        if (isSelected) {
          label.setBackground(list.getSelectionBackground());
          label.setForeground(list.getSelectionForeground());
        } else {
          label.setBackground(list.getBackground());
          label.setForeground(list.getForeground());
        }
        label.setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
        return label;
      }
    };
  }

  /**
   * This method initializes panelBox	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getPanelBox() {
    // The Box tab's border editor; its values are exchanged through ParagraphBordersDialogValues
    // in applyProperties and getParagraphProperties.
    if (panelBox == null) {
      panelBox = new SwingParagraphBordersPanel(mColorDialogFactory);
    }
    return panelBox;
  }

  /**
   * This method initializes panelBindLines	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getPanelBindLines() {
    if (panelBindLines == null) {
      panelBindLines = new JPanel();
      // The nested getPanelBindLines() call returns the panel just assigned, because the field is
      // no longer null.
      panelBindLines.setLayout(new BoxLayout(getPanelBindLines(), BoxLayout.Y_AXIS));
      panelBindLines.add(getCheckBindLines(), null);
      panelBindLines.add(getCheckBindWithNext(), null);
      panelBindLines.add(getCheckBindWithPrev(), null);
    }
    return panelBindLines;
  }

  /**
   * This method initializes panelOrphan	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getPanelOrphan() {
    // The labels must exist before the spinner getters run, because each getter points its label
    // at the new spinner.
    if (panelOrphan == null) {
      labelWidow = new JLabel();
      labelWidow.setText("-- Widow");
      labelOrphan = new JLabel();
      labelOrphan.setText("-- Orphan");
      labelPrevWidow = new JLabel();
      labelPrevWidow.setText("-- Prev widow");
      panelOrphan = new JPanel();
      panelOrphanLayout = new SwingFormLayout(panelOrphan);
      panelOrphan.setLayout(panelOrphanLayout);
      panelOrphan.add(labelWidow);
      panelOrphan.add(getSpinWidow());
      panelOrphan.add(labelOrphan);
      panelOrphan.add(getSpinOrphan());
      panelOrphan.add(labelPrevWidow);
      panelOrphan.add(getSpinPrevWidow());
      panelOrphanLayout.constrain(labelWidow, 1, 1, null, 3);
      panelOrphanLayout.constrain(labelWidow, 0, 1, null, 3);
      panelOrphanLayout.constrain(spinWidow, 1, 2, labelWidow, 3);
      panelOrphanLayout.constrain(spinWidow, 0, 1, null, 3);
      panelOrphanLayout.constrain(spinWidow, 3, 1, null, 3);
      panelOrphanLayout.constrain(labelOrphan, 1, 1, null, 3);
      panelOrphanLayout.constrain(labelOrphan, 0, 2, labelWidow, 10);
      panelOrphanLayout.constrain(spinOrphan, 1, 2, labelOrphan, 3);
      panelOrphanLayout.constrain(spinOrphan, 0, 2, spinWidow, 3);
      panelOrphanLayout.constrain(spinOrphan, 3, 1, null, 3);
      
      panelOrphanLayout.constrain(labelPrevWidow, 1, 1, null, 3);
      panelOrphanLayout.constrain(labelPrevWidow, 0, 2, labelOrphan, 10);
      panelOrphanLayout.constrain(spinPrevWidow, 1, 2, labelPrevWidow, 3);
      panelOrphanLayout.constrain(spinPrevWidow, 0, 2, spinOrphan, 3);
      panelOrphanLayout.constrain(spinPrevWidow, 3, 1, null, 3);
      
      
      
      panelOrphan.setPreferredSize(new Dimension(100, 150));
    }
    return panelOrphan;
  }

  /**
   * This method initializes checkBindLines	
   * 	
   * @return javax.swing.JCheckBox	
   */
  private JCheckBox getCheckBindLines() {
    if (checkBindLines == null) {
      checkBindLines = new JThreeStateCheckBox();
      checkBindLines.setText("-- Bind paragraph lines");
    }
    return checkBindLines;
  }

  /**
   * This method initializes checkBindWithNext	
   * 	
   * @return javax.swing.JCheckBox	
   */
  private JCheckBox getCheckBindWithNext() {
    if (checkBindWithNext == null) {
      checkBindWithNext = new JThreeStateCheckBox();
      checkBindWithNext.setText("-- Bind with following paragraph");
    }
    return checkBindWithNext;
  }

  /**
   * This method initializes checkBindWithPrev	
   * 	
   * @return javax.swing.JCheckBox	
   */
  private JCheckBox getCheckBindWithPrev() {
    if (checkBindWithPrev == null) {
      checkBindWithPrev = new JThreeStateCheckBox();
      checkBindWithPrev.setText("-- Bind with previous paragraph");
      
    }
    return checkBindWithPrev;
  }

  /**
   * This method initializes panelGaps	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getPanelGaps() {
    if (panelGaps == null) {
      panelGaps = new SwingParagraphGapsPanel(mUnitFormaterFactory, mValidationCallback, true);
    }
    return panelGaps;
  }

  /**
   * This method initializes spinWidow	
   * 	
   * @return the spinner	
   */
  private EnhancedJSpinner getSpinWidow() {
    // Integer spinner set up with the integer formatter; getParagraphProperties writes it back
    // only when it is not indeterminate.
    if (spinWidow == null) {
      spinWidow = new EnhancedJSpinner();
      SwingUtil.setupNumberSpinner(spinWidow, 0, 0, 100, mIntFormatterFactory);
      labelWidow.setLabelFor(spinWidow);
    }
    return spinWidow;
  }

  /**
   * This method initializes spinOrphan	
   * 	
   * @return the spinner	
   */
  private EnhancedJSpinner getSpinOrphan() {
    if (spinOrphan == null) {
      spinOrphan = new EnhancedJSpinner();
      SwingUtil.setupNumberSpinner(spinOrphan, 0, 0, 100, mIntFormatterFactory);
      labelOrphan.setLabelFor(spinOrphan);
    }
    return spinOrphan;
  }

  /**
   * This method initializes spinPrevWidow	
   * 	
   * @return the spinner	
   */
  private EnhancedJSpinner getSpinPrevWidow() {
    if (spinPrevWidow == null) {
      spinPrevWidow = new EnhancedJSpinner();
      SwingUtil.setupNumberSpinner(spinPrevWidow, 0, 0, 100, mIntFormatterFactory);
      labelPrevWidow.setLabelFor(spinPrevWidow);
    }
    return spinPrevWidow;
  }

  /**
   * This method initializes panelBlanksResolution	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getPanelBlanksResolution() {
    // Two three-state checkboxes stacked vertically, each written back only when determinate.
    if (panelBlanksResolution == null) {
      panelBlanksResolution = new JPanel();
      panelBlanksResolution.setLayout(new BoxLayout(panelBlanksResolution, BoxLayout.Y_AXIS));
      panelBlanksResolution.add(getCheckReduceMultipleBlanks(), null);
      panelBlanksResolution.add(getCheckRemoveBlanksInfrontPunctuation(), null);
    }
    return panelBlanksResolution;
  }

  /**
   * This method initializes chkReduceMultipleBlanks	
   * 	
   * @return javax.swing.JCheckBox	
   */
  private JCheckBox getCheckReduceMultipleBlanks() {
    if (chkReduceMultipleBlanks == null) {
      chkReduceMultipleBlanks = new JThreeStateCheckBox();
      chkReduceMultipleBlanks.setText("---- Reduce multiple blanks ----");
    }
    return chkReduceMultipleBlanks;
  }

  /**
   * This method initializes chkRemoveBlanksInfrontPunctuation	
   * 	
   * @return javax.swing.JCheckBox	
   */
  private JCheckBox getCheckRemoveBlanksInfrontPunctuation() {
    if (chkRemoveBlanksInfrontPunctuation == null) {
      chkRemoveBlanksInfrontPunctuation = new JThreeStateCheckBox();
      chkRemoveBlanksInfrontPunctuation.setText("---- Remove blanks infront punctuation ----");
    }
    return chkRemoveBlanksInfrontPunctuation;
  }

  /**
   * This method initializes panelCaseCorrection	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getPanelCaseCorrection() {
    // Built only once and only in workbench mode; otherwise the method returns null, and callers
    // skip the panel.
    if (panelCaseCorrection == null && mWorkbenchMode) {
      panelCaseCorrection = new JPanel() {
        @Override
        public void setFont(Font font) {
          super.setFont(font);
          // Swing may call setFont while the panel is still being constructed, before the combo
          // exists; the null check skips resizing then. Later font changes re-fit the height to
          // the combo.
          if (comboNextCaseCorrection != null) {
            updatePanelNextCaseCorrectionSize();
          }
        }
      };
      panelCaseCorrectionLayout = new SwingFormLayout(panelCaseCorrection);
      panelCaseCorrection.setLayout(panelCaseCorrectionLayout);
      panelCaseCorrection.add(labelNextCaseCorrection);
      panelCaseCorrection.add(getComboNextCaseCorrection(), null);
      panelCaseCorrectionLayout.constrain(labelNextCaseCorrection, 1, 1, null, 3);
      panelCaseCorrectionLayout.constrain(labelNextCaseCorrection, 0, 1, null, 3);
      panelCaseCorrectionLayout.constrain(comboNextCaseCorrection, 0, 1, null, 3);
      panelCaseCorrectionLayout.constrain(comboNextCaseCorrection, 3, 1, null, 3);
    }
    return panelCaseCorrection;
  }

  /**
   * Preferred height is the combo's height plus the border's minimum height and its bottom inset.
   * For example, 22 + 18 + 2 gives a 100 by 42 panel. Without a border it does nothing.
   */
  private void updatePanelNextCaseCorrectionSize() {
    TitledBorderWithMnemonics border = (TitledBorderWithMnemonics) panelCaseCorrection.getBorder();
    if (border != null) {
      int comboHeight = comboNextCaseCorrection.getPreferredSize().height;
      int borderHeight = border.getMinimumSize(panelCaseCorrection).height + border.getBorderInsets(panelCaseCorrection).bottom;
      int height = comboHeight + borderHeight;
      panelCaseCorrection.setPreferredSize(new Dimension(100, height));
    }
  }

  /**
   * This method initializes comboNextCaseCorrection	
   * 	
   * @return javax.swing.JComboBox	
   */
  private JComboBox getComboNextCaseCorrection() {
    if (comboNextCaseCorrection == null) {
      comboNextCaseCorrection = new EnhancedJComboBox();
    }
    return comboNextCaseCorrection;
  }

  /**
   * Ids 1 to 4 select left, right, centered and decimal; any other id leaves the current button
   * selected.
   */
  private void setTabType(TabStop.Type typeVal) {
    switch (typeVal.getId()) {
      case 1: {
        mLeftTabRb.setSelected(true);
        break;
      }
      case 2: {
        mRightTabRb.setSelected(true);
        break;
      }
      case 3: {
        mCenterTabRb.setSelected(true);
        break;
      }
      case 4: {
        mDecimalTabRb.setSelected(true);
        break;
      }
    }
  }

  /**
   * Selects the first button whose command equals value.toString(); an unmatched value leaves the
   * selection unchanged.
   */
  private void setUnderline(UnderlineStyle value) {
    Enumeration<AbstractButton> buttons = mTabsUnderlinePanel.getButtons();
    while (buttons.hasMoreElements()) {
      AbstractButton button = buttons.nextElement();
      if (value.toString().equals(button.getActionCommand())) {
        button.setSelected(true);
        break;
      }
    }
  }

  /**
   * Puts all modified paragraph properties into properties
   * @param setProperties 
   */
  public void getParagraphProperties(ParagraphPropertiesMap setProperties) {
    // Writes only determinate controls into setProperties, so mixed values from a multi-paragraph
    // selection are left as they are; everything already in the map is kept unless overwritten.
    if (! checkBindLines.isIndeterminate()) {
      setProperties.setBindLines(checkBindLines.isSelected());
    }
    if (! checkBindWithNext.isIndeterminate()) {
      setProperties.setBindWithNext(checkBindWithNext.isSelected());
    }
    if (! checkBindWithPrev.isIndeterminate()) {
      setProperties.setBindWithPrevious(checkBindWithPrev.isSelected());
    }
    if (! spinWidow.isIndeterminate()) {
      Integer value = SwingUtil.getSpinnerValue(spinWidow);
      setProperties.setWidows(value);
    }
    if (! spinOrphan.isIndeterminate()) {
      Integer value = SwingUtil.getSpinnerValue(spinOrphan);
      setProperties.setOrphans(value);
    }
    if (! spinPrevWidow.isIndeterminate()) {
      Integer value = SwingUtil.getSpinnerValue(spinPrevWidow);
      setProperties.setPrevWidows(value);
    }
    if (! mUnderlineThroughTabs.isIndeterminate()) {
      setProperties.setUnderlineThroughTabs(mUnderlineThroughTabs.isSelected());
    }
    // A locale is written only when the combo is determinate and has a selection; the "no
    // hyphenation" entry writes its special locale.
    if (! comboHyphenationLanguage.isIndeterminate()) {
      int selLang = comboHyphenationLanguage.getSelectedIndex();
      if (selLang > -1) {
        HyphenationLanguage lang = (HyphenationLanguage) comboHyphenationLanguage.getItemAt(selLang);
        setProperties.setLocale(lang.getName());
      }
    }
    // The gaps panel returns null for values it will not report, and those properties are left
    // out.
    Integer gapBefore = panelGaps.getSpaceBefore();
    if (gapBefore != null) {
      setProperties.setSpaceBefore(gapBefore.intValue());
    }
    SpaceResolution selGapBeforeResolution = panelGaps.getGapBeforeResolution();
    if (selGapBeforeResolution != null) {
      setProperties.setSpaceBeforeResolution(selGapBeforeResolution);
    }
    Integer gapAfter = panelGaps.getSpaceAfter();
    if (gapAfter != null) {
      setProperties.setSpaceAfter(gapAfter.intValue());
    }
    SpaceResolution selGapAfterResolution = panelGaps.getGapAfterResolution();
    if (selGapAfterResolution != null) {
      setProperties.setSpaceAfterResolution(selGapAfterResolution);
    }
    Integer gapMinPageTop = panelGaps.getTopLineDistance();
    if (gapMinPageTop != null) {
      setProperties.setTopLineDistance(gapMinPageTop.intValue());
    }

    LineSpacing lineSpacing = mLineSpacingPanel.getLineSpacing();
    if (lineSpacing != null) {
      setProperties.setLineSpacing(lineSpacing);
    }
    
    if (! chkBoxHyphenation.isIndeterminate()) {
      setProperties.setHyphenation(chkBoxHyphenation.isSelected() ? OnOffType.ON : OnOffType.OFF);
    }
    if (! chkBoxSpellcheck.isIndeterminate()) {
      setProperties.setSpellcheck(chkBoxSpellcheck.isSelected() ? OnOffType.ON : OnOffType.OFF);
    }

    if (! chkReduceMultipleBlanks.isIndeterminate()) {
      setProperties.setReduceMultipleBlanks(chkReduceMultipleBlanks.isSelected());
    }
    if (! chkRemoveBlanksInfrontPunctuation.isIndeterminate()) {
      setProperties.setRemoveBlanksInfrontPunctuation(chkRemoveBlanksInfrontPunctuation.isSelected());
    }
    // The combo is null outside workbench mode; indices 0, 1 and 2 map back to NONE, LOWER and
    // UPPER.
    if (comboNextCaseCorrection != null && ! comboNextCaseCorrection.isIndeterminate()) {
      int selCaseCorrection = comboNextCaseCorrection.getSelectedIndex();
      if (selCaseCorrection > -1) {
        if (selCaseCorrection == 0) {
          setProperties.setNextCaseCorrection(CaseCorrectionType.NONE);
        } else if (selCaseCorrection == 1) {
          setProperties.setNextCaseCorrection(CaseCorrectionType.LOWER);
        } else if (selCaseCorrection == 2) {
          setProperties.setNextCaseCorrection(CaseCorrectionType.UPPER);
        }
      }
    }
    
    // Each side is written through a callback that picks the matching frame setter; the background
    // colour and frame-through-spacing are written only when non-null.
    ParagraphBordersDialogValues frameValues = panelBox.getValues();
    applyBorderValue(new ApplyBorderValue() {
      public void apply(ParagraphPropertiesMap result, Border value) {
        result.setFrameLeft(value);
      }
    }, setProperties, frameValues.get(ParagraphBordersDialogValues.CellSide.VERTICAL_LEFT));
    applyBorderValue(new ApplyBorderValue() {
      public void apply(ParagraphPropertiesMap result, Border value) {
        result.setFrameTop(value);
      }
    }, setProperties, frameValues.get(ParagraphBordersDialogValues.CellSide.HORIZONTAL_TOP));
    applyBorderValue(new ApplyBorderValue() {
      public void apply(ParagraphPropertiesMap result, Border value) {
        result.setFrameRight(value);
      }
    }, setProperties, frameValues.get(ParagraphBordersDialogValues.CellSide.VERTICAL_RIGHT));
    applyBorderValue(new ApplyBorderValue() {
      public void apply(ParagraphPropertiesMap result, Border value) {
        result.setFrameBottom(value);
      }
    }, setProperties, frameValues.get(ParagraphBordersDialogValues.CellSide.HORIZONTAL_BOTTOM));
    if (frameValues.getBackgroundColor() != null) {
      setProperties.setFrameBackgroundColor(frameValues.getBackgroundColor());
    }
    if (frameValues.getFrameThroughSpacing() != null) {
      setProperties.setFrameThroughSpacing(frameValues.getFrameThroughSpacing());
    }
  }

  /**
   * SET writes the side's border, CLEAR writes null, and any other state leaves the property out
   * of the map.
   */
  void applyBorderValue(ApplyBorderValue apply, ParagraphPropertiesMap result,
      ParagraphBordersDialogValues.BorderAttributes value) {
    if (TriState.SET.equals(value.getValue())) {
      apply.apply(result, value.getBorder());
    }
    if (TriState.CLEAR.equals(value.getValue())) {
      apply.apply(result, null);
    }
  }

  /**
   * @return Returns the paragraph style.
   */
  public String getParagraphStyle() {
    // Null when the combo is indeterminate or has no selection; otherwise the selected entry's
    // style name.
    if (mStyleSelectionCombo.isIndeterminate()) {
      return null;
    }
    StyleListListener.StyleInfo result = (StyleListListener.StyleInfo) mStyleSelectionCombo.getSelectedItem();
    return result == null ? null : result.getStyleName();
  }

  /**
   * Loads a style into the controls. Properties go through applyProperties with no defaults, and
   * indents and tab stops are rebuilt from the style and sent to applyIndents. It runs outside
   * beginUpdate, so the spinners' change listeners update the preview as values change.
   */
  private void applyStyleChange(StyleListListener.StyleInfo styleName) {
    // mStyles must already be set by setParagraphAttributes, and the name must resolve to a style.
    ParagraphStyle style = mStyles.getStyle(styleName.getStyleName());
    ParagraphProperties properties = style.getProperties(true);
    applyProperties(properties, null);

    // Indents the style leaves null stay unset in the new ParagraphIndents.
    ParagraphIndents indents = new ParagraphIndents();
    Integer leftIndent = properties.getLeftIndent();
    if (leftIndent != null) {
      indents.setLeft(leftIndent.intValue());
    }
    Integer firstIndent = properties.getFirstIndent();
    if (firstIndent != null) {
      indents.setFirst(firstIndent.intValue());
    }
    Integer rightIndent = properties.getRightIndent();
    if (rightIndent != null) {
      indents.setRight(rightIndent.intValue());
    }

    // Copies each tab stop's position, type and underline; applyIndents then adds them to the list
    // in sorted order.
    for (int i = 0; i < style.getTabStopCount(); i++) {
      TabStop tabStop = style.getTabStop(i);
      ParagraphIndents.TabValue value = new ParagraphIndents.TabValue(tabStop.getPosition(), 
                                    tabStop.getType(), tabStop.getUnderline());
      indents.addTabulator(value);
    }
    applyIndents(indents, style.getAlign());
  }

  /**
   * Always returns null.
   */
  public ParagraphBox getParagraphBox() {
    return null;
  }

  /**
   * One row of the tab list. Type and underline can change in place when a tab at the same
   * position is added again, but the position is fixed.
   */
  static class TabulatorValue {
    private UnitValue mPosition;
    private TabStop.Type mType;
    private UnderlineStyle mUnderline;
    
    public TabulatorValue(UnitValue position, 
                          TabStop.Type type, 
                          UnderlineStyle underline) {
      mPosition = position;
      mType = type;
      mUnderline = underline;
    }

    public UnitValue getPosition() {
      return mPosition;
    }

    public TabStop.Type getType() {
      return mType;
    }

    public void setType(TabStop.Type type) {
      mType = type;
    }

    /**
     * @return Returns the underline.
     */
    public UnderlineStyle getUnderline() {
      return mUnderline;
    }

    /**
     * @param underline The underline to set.
     */
    public void setUnderline(UnderlineStyle underline) {
      mUnderline = underline;
    }

    @Override
    public String toString() {
      // The list shows the position in centimetres; checkListHasSelection also copies this text
      // into the edit field.
      return mPosition.toString(UnitValue.CM);
    }

    /**
     * Compares positions after truncating each to int, so two tabs whose values truncate to the
     * same integer count as equal and are merged. For example, 1000.4 and 1000.9 both become 1000.
     */
    public int compareTo(Object other) {
      TabulatorValue o = (TabulatorValue) other;
      int pos1 = (int) getPosition().getValue(null);
      int pos2 = (int)o.getPosition().getValue(null);
      if (pos1 < pos2) {
        return -1;
      } else if (pos1 > pos2) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  /**
   * Ignores events while a selection gesture is still adjusting; the selected tab's type, position
   * and underline are loaded into the editors.
   */
  class TabulatorListSelectionListener implements javax.swing.event.ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        TabulatorValue val = (TabulatorValue) listTabPositions.getSelectedValue();
        if (val == null) { // happens when last item is removed
          return;
        }
        setTabType(val.getType());
        setTabEditValue(val.getPosition());
        setUnderline(val.getUnderline());
      }
    }
  }

  /**
   * Keeps tabs sorted by position with at most one tab per truncated position; objects that are
   * not TabulatorValue are ignored by addElement.
   */
  class TabulatorListModel extends DefaultListModel {
    private static final long serialVersionUID = 7767444808971748523L;

    @Override 
    public void addElement(Object obj) {
      // Any addition clears the indeterminate flag, even when it ends in a merge or the object is
      // ignored.
      listTabPositions.setIndeterminate(false);
      if (obj instanceof TabulatorValue) {
        TabulatorValue newVal = (TabulatorValue) obj;
        TabulatorValue val;
        for (int i = 0; i < getSize(); i++) {
          val = (TabulatorValue) getElementAt(i);
          // A scan from the front: equal positions merge type and underline into the existing
          // entry and fire a change event only when something differs, while the first larger
          // existing position receives the new tab before it. For example, adding 3 cm to [2 cm, 5
          // cm] inserts it at index 1.
          switch (val.compareTo(newVal)) {
            case 0: // i.e. newVal == val
              boolean changed = false;
              // merge!
              if (val.getType().equals(newVal.getType()) == false) {
                val.setType(newVal.getType());
                changed = true;
              }
              if (val.getUnderline().equals(newVal.getUnderline()) == false) {
                val.setUnderline(newVal.getUnderline());
                changed = true;
              }
              if (changed) {
                fireContentsChanged(this, i, i);
              }
              return;
            case 1: // i.e. newVal < val
              super.insertElementAt(newVal, i);
              return;
            // i.e. newVal > val:
            // not decided yet - we continue trying
          }
        }
        // if we come here then newVal > val
        super.addElement(newVal);
      }
    }

    /**
     * Expects ascending indices. Each removal shifts later elements down by one, so the i-th index
     * is reduced by i; for example, [1, 3] removes index 1 and then index 2.
     */
    public void removeIndices(int[] indices) {
      for (int i = 0; i < indices.length; i++) {
        removeElementAt(indices[i] - i);
      }
      listTabPositions.setIndeterminate(false);
    }
  };

  /**
   * Keeps the Add, Set, Remove and Remove all actions enabled according to the edit field's
   * validity and text, the list's selection and its size. It listens to the field, its document,
   * the list and the list's model.
   */
  private static class SetRemovePanelHandler implements PropertyChangeListener, 
                                                        UndoableEditListener, 
                                                        ListSelectionListener, 
                                                        ListDataListener {
    private final JFormattedTextField mEditField;
    private final Action mActionAdd;
    private final Action mActionSet;
    private final Action mActionRemove;
    private final Action mActionRemoveAll;
    private final JList mList;
    private boolean mEnabled;

    SetRemovePanelHandler(JFormattedTextField editField,
                          JList list,
                          Action actionAdd,
                          Action actionSet,
                          Action actionRemove, 
                          Action actionRemoveAll) {
      mEditField = editField;
      mList = list;
      mActionAdd = actionAdd;
      mActionSet = actionSet;
      mActionRemove = actionRemove;
      mActionRemoveAll = actionRemoveAll;
      // "editValid" changes re-run the full edit check; document edits check only validity.
      editField.addPropertyChangeListener("editValid", this);
      editField.getDocument().addUndoableEditListener(this);
      list.addListSelectionListener(this);
      list.getModel().addListDataListener(this);
      setEnabled(true);
    }

    void setEnabled(boolean value) {
      mEnabled = value;
      checkAll();
    }
    
    /**
     * The order matters: checkEditValid sets Add and Set, and checkListHasSelection then narrows
     * Set to require a selection too.
     */
    void checkAll() {
      checkEditValid();
      checkListHasData();
      checkListHasSelection();
    }

    private void checkListHasData() {
      mActionRemoveAll.setEnabled(mEnabled && mList.getModel().getSize() > 0);
    }
    /**
     * Set needs both a selection and an enabled Add. Set can be null, and then only Add and Remove
     * are managed.
     */
    private void checkListHasSelection() {
      int selected = mList.getSelectedIndex();
      mActionRemove.setEnabled(mEnabled && selected > -1);
      if (mActionSet != null) {
        mActionSet.setEnabled(mActionRemove.isEnabled() && mActionAdd.isEnabled());
      }
      // A selection overwrites the field's text with the selected tab, in centimetres.
      if (selected > -1) {
        mEditField.setText(mList.getSelectedValue().toString());
      }
    }
    /**
     * Add is enabled only when the handler is enabled, the text parses, and the document is not
     * empty.
     */
    private void checkEditValid() {
      mActionAdd.setEnabled(mEnabled && mEditField.isEditValid() && mEditField.getDocument().getLength() > 0);
      if (mActionSet != null) {
        mActionSet.setEnabled(mActionAdd.isEnabled());
      }
    }
    /**
     * Called on each document edit; it re-evaluates only the Add action against edit validity and
     * does not recompute Set.
     */
    private void checkValueValid() {
      mActionAdd.setEnabled(mEnabled && mEditField.isEditValid());
    }
    public void undoableEditHappened(UndoableEditEvent e) {
      checkValueValid();
    }
    public void propertyChange(PropertyChangeEvent evt) {
      checkEditValid();
    }
    public void valueChanged(ListSelectionEvent e) {
      checkListHasSelection();
    }
    public void contentsChanged(ListDataEvent e) {
      checkListHasData();
    }
    public void intervalAdded(ListDataEvent e) {
      checkListHasData();
    }
    public void intervalRemoved(ListDataEvent e) {
      checkListHasData();
    }
  }

  /**
   * Combo entry that pairs a Locale with the caption the renderer shows and an optional icon;
   * toString returns the caption.
   */
  private static class HyphenationLanguage {
    private final Locale mName;
    private final String mCaption;
    private final Icon mIcon;

    HyphenationLanguage(Locale name, String caption, Icon icon) {
      mName = name;
      mCaption = caption;
      mIcon = icon;
    }

    @Override
    public String toString() {
      return mCaption;
    }
    
    Locale getName() {
      return mName;
    }

    Icon getIcon() {
      return mIcon;
    }
  }

  /**
   * A list model of UnitValues without duplicates. A new value goes before the first existing
   * element whose compareTo against it returns 1, and otherwise at the end. Values equal to an
   * existing element, and objects that are not UnitValue, are dropped.
   */
  static class BoxStartListModel extends DefaultListModel {
    private static final long serialVersionUID = 8562337874636357567L;

    @Override 
    public void addElement(Object obj) {
      if (obj instanceof UnitValue) {
        UnitValue newVal = (UnitValue) obj;
        UnitValue val;
        for (int i = 0; i < getSize(); i++) {
          val = (UnitValue) getElementAt(i);
          if (newVal.equals(val)) { // no duplicates
            return;
          } else if (val.compareTo(newVal) == 1) { // val > newVal
            super.insertElementAt(newVal, i);
            return;
          }
        }
        super.addElement(newVal);
      }
    }

    /**
     * Same ascending-index shift as TabulatorListModel.removeIndices, but it does not touch any
     * indeterminate flag.
     */
    public void removeIndices(int[] indices) {
      for (int i = 0; i < indices.length; i++) {
        removeElementAt(indices[i] - i);
      }
    }
  };

  /**
   * Callback that lets applyBorderValue write one side's border through that side's frame setter
   * on the map.
   */
  private static interface ApplyBorderValue {
    void apply(ParagraphPropertiesMap result, Border value);
  }

}
