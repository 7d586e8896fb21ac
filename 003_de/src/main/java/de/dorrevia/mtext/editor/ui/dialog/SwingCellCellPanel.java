/*
 * Swing panel that edits a table cell's background colour, its vertical alignment and its spacing
 * on four sides, and asks whether the change goes to the selection or the whole table. Every
 * constructor builds the widgets in initialize and then wires actions and localized texts in
 * initDialog, which works on the components the first step created. setCellBackgroundSettings
 * hands in a CellSettings object, copies its values into the widgets and then clears its spacing.
 * After that, the alignment combo and the colour button write straight into the same object, but
 * spinner values reach it only when applySpacingToContents is called. isWholeTable reports the
 * apply-on choice to the caller.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

public class SwingCellCellPanel extends JPanel implements DialogResources.BordersDialogStrings {

    private JPanel mCellPanel;

    private JButton btnColorChooser;

    private SwingLocalizator mLocalizator;
    private JPanel mPanelColorSelection;
    /**
     * A plain panel used as a colour swatch; its background shows the cell's background colour and
     * stays white until updateBackgroundColor runs.
     */
    private JPanel lblSelectedColor;
    /**
     * The model being edited. It is set through setCellBackgroundSettings or created empty on
     * first access by getCellBackgroundSettings, so the alignment listener and getCellSpacing
     * always get an object.
     */
    private CellSettings mCellSettings;
    /**
     * Entry 0 is blank and stands for no alignment (null); entries 1 to 3 map to VerticalAlignment
     * constants by ordinal plus one.
     */
    private JComboBox mVAlignCombo;
    private JPanel mVAlignPanel;
    /**
     * Index 0 means apply to the selection and index 1 means the whole table, in the order
     * initDialog adds the entries.
     */
    private JComboBox mComboApplyOn;
    private JPanel mApplyOnPanel;

    private EnhancedJSpinner mSpinBottomSpacing = null;
    private EnhancedJSpinner mSpinTopSpacing = null;
    private EnhancedJSpinner mSpinLeftSpacing = null;
    private EnhancedJSpinner mSpinRightSpacing = null;

    private JPanel mSpacingPanel;
    private JLabel mLblLeftSpacing;
    private JLabel mLblRightSpacing;
    private SwingFormLayout mPanelSpacingLayout;
    private JLabel mLblBottomSpacing;
    private JLabel mLblTopSpacing;
    private DefaultFormatterFactory mUnitFormatterFactory;
    private ColorDialogFactory mColorDialogFactory;
    
    /**
     * Spinner range in the internal unit. The minimum is also shown for any side whose CellSpacing
     * value is null.
     */
    private static final UnitValue SPACING_MINUMUM = new UnitValue(0.0, UnitValue.INTERNAL);
    private static final UnitValue SPACING_MAXIMUM = new UnitValue(Constants.mtextToTwipsX(1000, true), UnitValue.INTERNAL);
    /**
     * Increment passed to each SpinnerUnitValueModel, so one arrow click changes the spacing by
     * 0.01 of the spinner's unit.
     */
    private static final double SPACING_STEP_SIZE = 0.01;


    /**
     * All four constructors run in the same order: store the colour dialog factory, build
     * components in initialize, then call initDialog. initDialog dereferences the button, panels,
     * combos and labels without null checks, so it must come second.
     */
    public SwingCellCellPanel(ColorDialogFactory colorDialogFactory) {
        this.mColorDialogFactory = colorDialogFactory;
        initialize();
        initDialog();
    }

    public SwingCellCellPanel(boolean isDoubleBuffered, ColorDialogFactory colorDialogFactory) {
        super(isDoubleBuffered);
        this.mColorDialogFactory = colorDialogFactory;
        initialize();
        initDialog();
    }

    public SwingCellCellPanel(LayoutManager layout, ColorDialogFactory colorDialogFactory) {
        super(layout);
        this.mColorDialogFactory = colorDialogFactory;
        initialize();
        initDialog();
    }

    public SwingCellCellPanel(LayoutManager layout, boolean isDoubleBuffered, ColorDialogFactory colorDialogFactory) {
        super(layout, isDoubleBuffered);
        this.mColorDialogFactory = colorDialogFactory;
        initialize();
        initDialog();
    }

    /**
     * This method initializes the layout of this panel.
     *
     */
    private void initialize() {
        // The formatter factory has to exist before getPnlCell, since it is passed when the spacing
        // spinners are set up; each spinner installs its own formatter instance.
        DefaultFormatter fmt = new UnitValueFormatter();
        mUnitFormatterFactory = new DefaultFormatterFactory(fmt);
        this.setLayout(new BorderLayout());
        // The panel gets a fixed 598 x 370 as both its current and preferred size, so the
        // enclosing dialog lays it out at that size.
        this.setSize(new Dimension(598, 370));
        this.setPreferredSize(new Dimension(598, 370));
        // Placing the cell panel in the NORTH slot keeps it at its preferred height at the top
        // rather than stretched over the whole panel.
        this.add(getPnlCell(), BorderLayout.NORTH);
    }

    /**
     * This method initializes mCellPanel
     *
     * @return JPanel
     */
    private JPanel getPnlCell() {
        if (mCellPanel == null) {
            mCellPanel = new JPanel();
            mCellPanel.setLayout(new BorderLayout());
            
            JPanel inner = new JPanel();
            // The panel holds two columns side by side. Both are set to TOP_ALIGNMENT below so
            // they line up at the top when their heights differ.
            inner.setLayout(new BoxLayout(inner, BoxLayout.X_AXIS));
            // panel to the left, color selection, valign, spacing
            JPanel leftPanel = new JPanel();
            leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
            leftPanel.setAlignmentY(Container.TOP_ALIGNMENT);
            JPanel panelColorSelection = getPanelColorSelection();
            panelColorSelection.setAlignmentX(Container.LEFT_ALIGNMENT);
            leftPanel.add(panelColorSelection);
            leftPanel.add(Box.createVerticalStrut(5));
            JPanel panelVAlign = getVAlignPanel();
            panelVAlign.setAlignmentX(Container.LEFT_ALIGNMENT);
            // The alignment panel is given a fixed preferred size of 75 x 47 so the titled border
            // and the combo keep a compact height in the vertical box.
            panelVAlign.setPreferredSize(new Dimension(75, 47));
            leftPanel.add(panelVAlign);
            leftPanel.add(Box.createVerticalStrut(5));
            JPanel panelSpacing = getSpacingPanel();
            panelSpacing.setAlignmentX(Container.LEFT_ALIGNMENT);
            leftPanel.add(panelSpacing);
            
            // panel to the right, apply-on selection
            JPanel rightPanel = new JPanel();
            rightPanel.setLayout(new BorderLayout());
            rightPanel.setAlignmentY(Container.TOP_ALIGNMENT);

            JPanel panel = new JPanel();
            // The NORTH slot keeps the apply-on box at its preferred height instead of stretching
            // it to match the taller left column.
            rightPanel.add(panel, BorderLayout.NORTH);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            JPanel panelApplyOn = getApplyOnPanel();
            panelApplyOn.setAlignmentX(Container.LEFT_ALIGNMENT);
            panel.add(panelApplyOn);
            
            inner.add(leftPanel);
            inner.add(Box.createHorizontalStrut(10));
            inner.add(rightPanel);

            inner.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
            mCellPanel.add(inner, BorderLayout.NORTH);
        }
        return mCellPanel;
    }

    /**
     * Copies each spinner's UnitValue into the cell spacing, skipping any spinner flagged
     * indeterminate. Because setIntialInput clears the spacing after loading it, a skipped side
     * stays unset. Only sides that were determinate (or edited into a determinate state) end up in
     * the CellSettings. Through getCellSpacing this creates an empty CellSettings if none was set.
     */
    protected void applySpacingToContents() {
        if (mSpinLeftSpacing.isIndeterminate() == false)
            getCellSpacing().setLeft((UnitValue)mSpinLeftSpacing.getValue());
        if (mSpinRightSpacing.isIndeterminate() == false)
            getCellSpacing().setRight((UnitValue)mSpinRightSpacing.getValue());
        if (mSpinTopSpacing.isIndeterminate() == false)
            getCellSpacing().setTop((UnitValue)mSpinTopSpacing.getValue());
        if (mSpinBottomSpacing.isIndeterminate() == false)
            getCellSpacing().setBottom((UnitValue)mSpinBottomSpacing.getValue());
    }
    
    private JPanel getSpacingPanel() {
        if (mSpacingPanel == null) {
            mSpacingPanel = new JPanel();
            mSpacingPanel.setLayout(new BorderLayout());
            JPanel inner = new JPanel();

            // use a form layout
            mPanelSpacingLayout = new SwingFormLayout(inner);
            inner.setLayout(mPanelSpacingLayout);
            // These placeholder texts are replaced with localized strings in initDialog.
            mLblLeftSpacing = new JLabel("--- Left");
            mSpinLeftSpacing = new EnhancedJSpinner();
            setupUnitValueSpinner(mSpinLeftSpacing, 0.0, SPACING_MINUMUM, SPACING_MAXIMUM, mUnitFormatterFactory);
            mLblLeftSpacing.setLabelFor(mSpinLeftSpacing);
            inner.add(mLblLeftSpacing);
            inner.add(mSpinLeftSpacing);
            
            mLblRightSpacing = new JLabel("--- Right");
            mSpinRightSpacing = new EnhancedJSpinner();
            setupUnitValueSpinner(mSpinRightSpacing, 0.0, SPACING_MINUMUM, SPACING_MAXIMUM, mUnitFormatterFactory);
            inner.add(mLblRightSpacing);
            inner.add(mSpinRightSpacing);
            
            mLblTopSpacing = new JLabel("--- Top");
            mSpinTopSpacing = new EnhancedJSpinner();
            setupUnitValueSpinner(mSpinTopSpacing, 0.0, SPACING_MINUMUM, SPACING_MAXIMUM, mUnitFormatterFactory);
            inner.add(mLblTopSpacing);
            inner.add(mSpinTopSpacing);

            mLblBottomSpacing = new JLabel("--- Bottom");
            mSpinBottomSpacing = new EnhancedJSpinner();
            setupUnitValueSpinner(mSpinBottomSpacing, 0.0, SPACING_MINUMUM, SPACING_MAXIMUM, mUnitFormatterFactory);
            inner.add(mLblBottomSpacing);
            inner.add(mSpinBottomSpacing);
            
            int gap = 10;
            // Each row is constrained relative to the row above: the Right label and spinner refer
            // to the Left ones, Top to Right, and Bottom to Top, with a gap of 10 or 3. Each
            // spinner first refers to its own label; initDialog constrains it again against the
            // widest label once the localized texts are known.
            mPanelSpacingLayout.constrain(mLblLeftSpacing, 1, 1, null, 3);
            mPanelSpacingLayout.constrain(mLblLeftSpacing, 0, 1, null, 3);
            mPanelSpacingLayout.constrain(mSpinLeftSpacing, 1, 2, mLblLeftSpacing, gap);
            mPanelSpacingLayout.constrain(mSpinLeftSpacing, 0, 1, null, 3);
            mPanelSpacingLayout.constrain(mSpinLeftSpacing, 3, 1, null, 150);

            mPanelSpacingLayout.constrain(mLblRightSpacing, 1, 1, null, 3);
            mPanelSpacingLayout.constrain(mLblRightSpacing, 0, 2, mLblLeftSpacing, gap);
            mPanelSpacingLayout.constrain(mSpinRightSpacing, 1, 2, mLblRightSpacing, gap);
            mPanelSpacingLayout.constrain(mSpinRightSpacing, 0, 2, mSpinLeftSpacing, 3);
            mPanelSpacingLayout.constrain(mSpinRightSpacing, 3, 1, null, 150);
            
            mPanelSpacingLayout.constrain(mLblTopSpacing, 1, 1, null, 3);
            mPanelSpacingLayout.constrain(mLblTopSpacing, 0, 2, mLblRightSpacing, gap);
            mPanelSpacingLayout.constrain(mSpinTopSpacing, 1, 2, mLblTopSpacing, gap);
            mPanelSpacingLayout.constrain(mSpinTopSpacing, 0, 2, mSpinRightSpacing, 3);
            mPanelSpacingLayout.constrain(mSpinTopSpacing, 3, 1, null, 150);

            mPanelSpacingLayout.constrain(mLblBottomSpacing, 1, 1, null, 3);
            mPanelSpacingLayout.constrain(mLblBottomSpacing, 0, 2, mLblTopSpacing, gap);
            mPanelSpacingLayout.constrain(mSpinBottomSpacing, 1, 2, mLblBottomSpacing, gap);
            mPanelSpacingLayout.constrain(mSpinBottomSpacing, 0, 2, mSpinTopSpacing, 3);
            mPanelSpacingLayout.constrain(mSpinBottomSpacing, 3, 1, null, 150);
            
            // A fixed preferred size of 100 x 130 for the form area, holding the four
            // label/spinner rows.
            inner.setPreferredSize(new Dimension(100, 130));
            mSpacingPanel.add(inner, BorderLayout.NORTH);
            
        }
        return mSpacingPanel;
        
    }

    /**
     * Gives the spinner a SpinnerUnitValueModel that starts at initialValue in centimetres (0.0 in
     * every call here), steps by SPACING_STEP_SIZE and is bounded by minimum and maximum. The
     * editor's text field gets its own UnitValueFormatter factory so the field displays and reads
     * UnitValue objects. The field is also made editable so values can be typed as well as
     * stepped.
     */
    private void setupUnitValueSpinner(EnhancedJSpinner spinner, double initialValue, UnitValue minimum, UnitValue maximum, DefaultFormatterFactory factory) {
        SpinnerUnitValueModel spinnerModel = 
            new SpinnerUnitValueModel(new UnitValue(initialValue, UnitValue.CM), SPACING_STEP_SIZE, minimum, maximum, null);
        spinner.setModel(spinnerModel);
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
        editor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new UnitValueFormatter()));
        editor.getTextField().setEditable(true);
    }
    
    /**
     * Goes through getCellBackgroundSettings, so it never returns the spacing of a null settings
     * object.
     */
    private CellSpacing getCellSpacing() {
        CellSettings cellSettings = getCellBackgroundSettings();
        return cellSettings.getCellSpacing();
    }

    /**
     * This method initializes mApplyOnPanel
     * 
     * @return JPanel
     */
    private JPanel getApplyOnPanel() {
        if (mApplyOnPanel == null) {
            mApplyOnPanel = new JPanel();
            mApplyOnPanel.setLayout(new BoxLayout(mApplyOnPanel, BoxLayout.X_AXIS));
            mComboApplyOn = new JComboBox();
            mApplyOnPanel.add(mComboApplyOn);
        }
        return mApplyOnPanel;
    }

    /**
     * This method initializes mPanelColorSelection
     * 
     * @return JPanel
     */
    private JPanel getPanelColorSelection() {
        if (mPanelColorSelection == null) {
            mPanelColorSelection = new JPanel();
            mPanelColorSelection.setLayout(new BorderLayout());
            JPanel pnlColorChooser = new JPanel();
            pnlColorChooser.setLayout(new BoxLayout(pnlColorChooser, BoxLayout.X_AXIS));
            pnlColorChooser.setAlignmentX(Container.LEFT_ALIGNMENT);

            lblSelectedColor = new JPanel();
            lblSelectedColor.setBackground(Color.white);
            lblSelectedColor.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

            pnlColorChooser.add(lblSelectedColor, BorderLayout.NORTH);
            pnlColorChooser.add(Box.createHorizontalStrut(3));
            pnlColorChooser.add(getButtonColorChooser());

            mPanelColorSelection.add(pnlColorChooser, BorderLayout.NORTH);
        }
        return mPanelColorSelection;
    }

    /**
     * This method initializes btnColorChooser
     * 
     * @return JButton
     */
    private JButton getButtonColorChooser() {
        if (btnColorChooser == null) {
            btnColorChooser = new JButton();
            btnColorChooser.setPreferredSize(new Dimension(28, 28));
        }
        return btnColorChooser;
    }

    /**
     * This method initializes mVAlignPanel
     * 
     * @return JPanel
     */
    private JPanel getVAlignPanel() {
        if (mVAlignPanel == null) {
            mVAlignPanel = new JPanel();
            mVAlignPanel.setLayout(new BoxLayout(mVAlignPanel, BoxLayout.X_AXIS));
            mVAlignCombo = new JComboBox();
            // The prototype string fixes the combo width, so the width does not depend on the
            // length of the localized entries.
            mVAlignCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXX");
            mVAlignCombo.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Index 0 (blank) clears the alignment to null; index n maps to
                    // VerticalAlignment.values()[n - 1], e.g. index 2 gives the second constant.
                    // This relies on initDialog adding the entries in the enum's declaration
                    // order. setSelectedIndex in setIntialInput also triggers this listener when
                    // the index changes, writing the same alignment back.
                    int index = mVAlignCombo.getSelectedIndex();
                    CellSettings cellSettings = getCellBackgroundSettings();
                    cellSettings.setVAlign(index > 0 ? VerticalAlignment.values()[index - 1] : null);
                }

            });
            mVAlignPanel.add(mVAlignCombo);
        }
        return mVAlignPanel;
    }

    /**
     * Lazily creates an empty CellSettings when none has been set, so callers always get a
     * non-null object to read or write.
     */
    public CellSettings getCellBackgroundSettings() {
        if (mCellSettings == null)
            mCellSettings = new CellSettings();
        return mCellSettings;
    }

    /**
     * Replaces the model and loads it into the widgets. When settings is null, setIntialInput does
     * nothing, and a later getCellBackgroundSettings call creates a fresh empty object.
     */
    public void setCellBackgroundSettings(CellSettings settings) {
        mCellSettings = settings;

        setIntialInput();

    }

    /**
     * True only when the second apply-on entry (the whole table) is selected; any other index,
     * including -1, counts as the selection.
     */
    public boolean isWholeTable() {
        if (mComboApplyOn.getSelectedIndex() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method sets up actions, borders and localized texts.
     *
     */
    private void initDialog() {
        // Localized strings and icons are looked up through the localizator registered under the
        // DialogResources class name.
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

        Action actionChooseColor = new AbstractAction() {

            private static final long serialVersionUID = -8928240906762435986L;

            @Override
            public void actionPerformed(ActionEvent e) {
                performSelectColor();
            }

        };

        // setAction reconfigures the button from the action, which has no icon. The icon is
        // therefore set afterwards, or it would be cleared again.
        btnColorChooser.setAction(actionChooseColor);
        btnColorChooser.setIcon(mLocalizator.getIcon("CellBordersDialogSELECT_COLOR_icon"));

        mPanelColorSelection.setBorder(new TitledBorderWithMnemonics(mPanelColorSelection, mLocalizator
                .getString("CellBordersDialogBACKGROUND_COLOR_CAPTION")));

        mVAlignPanel.setBorder(new TitledBorderWithMnemonics(mVAlignPanel, mLocalizator
                .getString("CellBordersDialogVALIGN_CAPTION")));

        // The blank first entry is the "no alignment" choice. The remaining three must stay in
        // this order to match the index arithmetic in the item listener and in setIntialInput.
        mVAlignCombo.addItem("");
        mVAlignCombo.addItem(mLocalizator.getString("CellBordersDialogVALIGN_TOP"));
        mVAlignCombo.addItem(mLocalizator.getString("CellBordersDialogVALIGN_CENTER"));
        mVAlignCombo.addItem(mLocalizator.getString("CellBordersDialogVALIGN_BOTTOM"));

        mApplyOnPanel.setBorder(new TitledBorderWithMnemonics(mApplyOnPanel, mLocalizator
                .getString("CellBordersDialogAPPLY_TO_CAPTION")));
        // Entry order matters: isWholeTable treats index 1 as the whole-table choice.
        mComboApplyOn.addItem(mLocalizator.getString("CellBordersDialogAPPLY_TO_SELECTION"));
        mComboApplyOn.addItem(mLocalizator.getString("CellBordersDialogAPPLY_TO_TABLE"));

        // setup spacing settings dialog
        mSpacingPanel.setBorder(new TitledBorderWithMnemonics(mSpacingPanel, mLocalizator
                .getString("CellBordersDialogSPACING_TITLE")));
        mLblLeftSpacing.setText(mLocalizator.getString("CellBordersDialogSPACING_LEFT"));
        mLblRightSpacing.setText(mLocalizator.getString("CellBordersDialogSPACING_RIGHT"));
        mLblTopSpacing.setText(mLocalizator.getString("CellBordersDialogSPACING_TOP"));
        mLblBottomSpacing.setText(mLocalizator.getString("CellBordersDialogSPACING_BOTTOM"));
        
        // align all spinners to the widest localized label
        Component widestLabel = SwingUtil.widestComponent(
                new Component[] { mLblLeftSpacing, mLblRightSpacing,
                    mLblTopSpacing, mLblBottomSpacing });
        // Each spinner is now constrained against the widest of the four localized labels. This
        // lines the spinners up in one column whatever the language's label lengths.
        mPanelSpacingLayout.constrain(mSpinLeftSpacing, 1, 2, widestLabel, 10);
        mPanelSpacingLayout.constrain(mSpinRightSpacing, 1, 2, widestLabel, 10);
        mPanelSpacingLayout.constrain(mSpinTopSpacing, 1, 2, widestLabel, 10);
        mPanelSpacingLayout.constrain(mSpinBottomSpacing, 1, 2, widestLabel, 10);
    }

    /**
     * Does nothing until settings have been set or created. It opens the chooser with the current
     * background colour; on cancel the null result leaves the colour unchanged, otherwise the
     * colour is stored and the swatch refreshed.
     */
    private void performSelectColor() {
        if (mCellSettings != null) {
            de.dorrevia.mtext.editor.device.Color origColor = mCellSettings.getBackgroundColor();
            de.dorrevia.mtext.editor.device.Color color = showColorChooser(this, 
                    mLocalizator.getString("CellBordersDialogSELECT_COLOR_CAPTION"), origColor);
            if (color != null) {
                mCellSettings.setBackgroundColor(color);
                updateBackgroundColor();
            }
        }
    }

    /**
     * Shows a colorchooser using the initially selected color.
     * @param initialColor the color initially selected.
     * @return the new color or null if the dialog was canceled.
     */
    private de.dorrevia.mtext.editor.device.Color showColorChooser(Component component, String title,
            de.dorrevia.mtext.editor.device.Color initialColor) {
        // A cell without a background colour opens the chooser on white.
        if (initialColor == null) {
            initialColor = de.dorrevia.mtext.editor.device.Color.WHITE;
        }
        de.dorrevia.mtext.editor.device.Color result = null;
        IColorDialog colorDialog = mColorDialogFactory.newDialog(initialColor);
        // Only a return value of 1 from execute counts as accepted; any other result yields null,
        // which performSelectColor treats as cancel.
        if (colorDialog.execute() == 1) {
            result = colorDialog.getColor();
        }
        return result;
    }

    /**
     * Loads the current settings into the widgets and is skipped entirely when no settings are
     * set. It sets the swatch colour, the alignment index, and the four spinner values and
     * indeterminate flags.
     */
    private void setIntialInput() {
        if (mCellSettings != null) {
            updateBackgroundColor();
            VerticalAlignment vAlign = mCellSettings.getVAlign();
            // A null alignment selects the blank entry 0; otherwise the ordinal is shifted by one,
            // e.g. ordinal 0 selects index 1.
            mVAlignCombo.setSelectedIndex(vAlign == null ? 0 : vAlign.ordinal() + 1);
            
            // The Value objects and side values are all read before the clear at the end of this
            // block. After the clear the spacing holds only what applySpacingToContents later
            // writes.
            CellSpacing cellSpacing = mCellSettings.getCellSpacing();
            CellSpacing.Value left = cellSpacing.getLeftValue();
            CellSpacing.Value right = cellSpacing.getRightValue();
            CellSpacing.Value bottom = cellSpacing.getBottomValue();
            CellSpacing.Value top = cellSpacing.getTopValue();
            // A side without a value shows SPACING_MINUMUM, i.e. 0 in the internal unit, rather
            // than leaving the spinner's previous value.
            mSpinLeftSpacing.setValue(cellSpacing.getLeft() == null ? SPACING_MINUMUM : cellSpacing.getLeft());
            mSpinRightSpacing.setValue(cellSpacing.getRight() == null ? SPACING_MINUMUM : cellSpacing.getRight());
            mSpinTopSpacing.setValue(cellSpacing.getTop() == null ? SPACING_MINUMUM : cellSpacing.getTop());
            mSpinBottomSpacing.setValue(cellSpacing.getBottom() == null ? SPACING_MINUMUM : cellSpacing.getBottom());
            // Each spinner's indeterminate flag is taken from the matching CellSpacing.Value.
            // applySpacingToContents then skips those spinners when writing back.
            mSpinLeftSpacing.setIndeterminate(left.isIndeterminate());
            mSpinRightSpacing.setIndeterminate(right.isIndeterminate());
            mSpinTopSpacing.setIndeterminate(top.isIndeterminate());
            mSpinBottomSpacing.setIndeterminate(bottom.isIndeterminate());
            
            // clear spacing settings after setting initial values
            cellSpacing.clear();
        }
        
    }

    private void updateBackgroundColor() {
        // Converts the editor's device colour to an AWT colour for the swatch panel; repaint then
        // makes the new background visible.
        lblSelectedColor.setBackground(SwingDeviceUtil.colorToAwtColor(mCellSettings.getBackgroundColor()));
        repaint();
    }
}
