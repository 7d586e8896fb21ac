/*
 * Builds a Swing panel for editing paragraph borders. It has three preset toggle buttons on the
 * left, and a middle column for style, color, width, indent, background and spacing. On the right,
 * four tri-state side buttons surround a live preview. Two ParagraphBordersDialogValues objects
 * carry the data: setValues copies the caller's values into the original set and mirrors them into
 * the working set and the controls, control changes write back into the working set, and getValues
 * flushes the controls once more and returns that working set. Construction must build the
 * components first, then the side-button array, then the localized actions and texts, because each
 * step reads fields the previous one creates.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingGraphicsStrokeFactory;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Component fields are created lazily by their getters; initialize reaches those getters in an
 * order where each caption label exists before the control that positions itself relative to it.
 */
public class SwingParagraphBordersPanel extends JPanel implements DialogResources.BordersDialogStrings  {

    private static final long serialVersionUID = -6122344656666075992L;

    /**
     * Key under which selectActionAndButton stores the preset state in a preset button's Action,
     * alongside the button's own selected flag.
     */
    private static final String SELECTED_VALUE_NAME = "checked";

    /**
     * Height of the preview caption: the minimal label height reported by SwingUtil, but never
     * below 22 pixels.
     */
    private static final int LABEL_HEIGHT = Math.max(22, SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL));

    private JPanel pnlLeft = null;

    private JToggleButton btnNoBorder = null;

    private JToggleButton btnBordersAround = null;

    private JToggleButton btnBordersNoChange = null;

    private JLabel lblBordersCaption = null;

    private JLabel lblNoBordersCaption = null;

    private JLabel lblBordersAroundCaption = null;

    private JLabel lblBordersNoChangeCaption = null;

    private JPanel pnlBorderStyle = null;

    private JLabel lblStyleCaption = null;

    private JScrollPane scrollLineStyles = null;

    private JLabel lblIndent;

    /**
     * Spinner for the shared border indent; its model and formatter come from
     * setupUnitValueSpinner.
     */
    private EnhancedJSpinner mIndentSpin;
    
    /**
     * Built first in initialize, because getIndentSpinner, reached through getPnlBorderStyle,
     * installs this factory into the spinner's text field.
     */
    private DefaultFormatterFactory mUnitFormaterFactory;

    private Action actionNoBorders;

    private Action actionBordersAround;

    private Action actionBordersNoChange;

    private SwingLocalizator mLocalizator;
    
    /**
     * Values handed in through setValues; they are what the reset action restores and the fallback
     * for the background color and frame-through-spacing lookups.
     */
    ParagraphBordersDialogValues mOriginalBorderDialogValues = new ParagraphBordersDialogValues();
    
    /**
     * Working values edited by the controls and returned by getValues; the preview component is
     * constructed with this object and repainted after each change.
     */
    ParagraphBordersDialogValues mNewBorderDialogValues = new ParagraphBordersDialogValues();
    
    /**
     * Source of the color dialog used by both color chooser buttons.
     */
    private ColorDialogFactory mColorDialogFactory;
        
    /**
     * The constructors run the same three steps in this order. initialize creates all components,
     * including the four side buttons. initBorderButtonsArray can then collect those buttons into
     * the final field. initDialog needs both, because it wires actions to the buttons and finishes
     * with performSelectBorders, which reads BORDER_BUTTONS.
     */
    public SwingParagraphBordersPanel(ColorDialogFactory colorDialogFactory) {
        mColorDialogFactory = colorDialogFactory;
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();

        initDialog();
    }

    /**
     * Same sequence as the other constructors, passing the double-buffering flag on to JPanel.
     */
    public SwingParagraphBordersPanel(boolean isDoubleBuffered, ColorDialogFactory colorDialogFactory) {
        super(isDoubleBuffered);
        mColorDialogFactory = colorDialogFactory;
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();

        initDialog();
    }

    /**
     * Same sequence; the layout passed to JPanel is replaced by initialize, which sets a
     * BorderLayout on this panel.
     */
    public SwingParagraphBordersPanel(LayoutManager layout, ColorDialogFactory colorDialogFactory) {
        super(layout);
        mColorDialogFactory = colorDialogFactory;
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();

        initDialog();
    }

    /**
     * Same sequence; as above, initialize replaces the given layout with a BorderLayout.
     */
    public SwingParagraphBordersPanel(LayoutManager layout, boolean isDoubleBuffered, ColorDialogFactory colorDialogFactory) {
        super(layout, isDoubleBuffered);
        mColorDialogFactory = colorDialogFactory;
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();

        initDialog();
    }

    /**
     * This method initializes pnlLeft	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlLeft() {
        // Built once: three left-aligned rows, each a preset toggle with its caption, stacked in a
        // one-column grid under a heading. The texts set here are replaced by localized strings in
        // initDialog.
        if (pnlLeft == null) {
            JPanel row1 = new JPanel();
            lblBordersNoChangeCaption = new JLabel();
            lblBordersNoChangeCaption.setText("-- Reset");
            // setLabelFor links the caption to the button so a mnemonic on the label can move
            // focus to it; initDialog links them again after localizing.
            lblBordersNoChangeCaption.setLabelFor(getBtnBordersNoChange());
            row1.add(getBtnBordersNoChange());
            row1.add(lblBordersNoChangeCaption);
            ((FlowLayout)row1.getLayout()).setAlignment(FlowLayout.LEFT);

            JPanel row2 = new JPanel();
            ((FlowLayout)row2.getLayout()).setAlignment(FlowLayout.LEFT);
            lblBordersAroundCaption = new JLabel();
            lblBordersAroundCaption.setLabelFor(getBtnBordersAround());
            lblBordersAroundCaption.setText("-- Around");
            row2.add(getBtnBordersAround());
            row2.add(lblBordersAroundCaption);
            
            JPanel row3 = new JPanel();
            lblNoBordersCaption = new JLabel();
            lblNoBordersCaption.setLabelFor(getBtnNoBorder());
            lblNoBordersCaption.setText("--- None");
            row3.add(getBtnNoBorder());
            row3.add(lblNoBordersCaption);
            ((FlowLayout)row3.getLayout()).setAlignment(FlowLayout.LEFT);
            
            lblBordersCaption = new JLabel();
            lblBordersCaption.setText("-- Set borders");
                        
            JPanel buttons = new JPanel();
            // Three rows, top to bottom: reset, around, none.
            buttons.setLayout(new GridLayout(3, 1));
            buttons.add(row1);
            buttons.add(row2);
            buttons.add(row3);

            JPanel buttonsWithTitle = new JPanel();
            buttonsWithTitle.setLayout(new BorderLayout());
            buttonsWithTitle.add(lblBordersCaption, BorderLayout.NORTH);
            buttonsWithTitle.add(buttons, BorderLayout.CENTER);
            
            pnlLeft = new JPanel();
            pnlLeft.setLayout(new BorderLayout());
            // Placing the buttons at NORTH keeps them at their preferred height at the top instead
            // of stretching them over the whole panel height.
            pnlLeft.add(buttonsWithTitle,BorderLayout.NORTH);

            // VerticalBorder draws a divider on the right edge of this column to separate it from
            // the style column.
            pnlLeft.setBorder(new VerticalBorder());
        }
        return pnlLeft;
    }

    /**
     * EtchedBorder variant that paints only a vertical etched line along the component's right
     * edge; the insets are inherited unchanged.
     */
    private static class VerticalBorder extends EtchedBorder {

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.border.EtchedBorder#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
         */
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            int w = width;
            int h = height;
            // Translating moves the origin to the border's top-left corner so the following
            // coordinates are relative to it; the translation is undone at the end so later
            // painting on the same Graphics is not shifted.
            g.translate(x, y);

            // The first line, two pixels in from the right edge, uses the shadow color for a
            // lowered etch and the highlight color for a raised one; the second line swaps the two
            // so the pair looks engraved or embossed.
            g.setColor(etchType == EtchedBorder.LOWERED ? getShadowColor(c) : getHighlightColor(c));
            g.drawLine(w - 2, 0, w - 2, h - 2);
            g.setColor(etchType == EtchedBorder.LOWERED ? getHighlightColor(c) : getShadowColor(c));

            // Runs one pixel further right over the full height; e.g. for width 200 and height 300
            // the lines are at x 198 from y 0 to 298 and at x 199 from y 299 up to 0.
            g.drawLine(w - 1, h - 1, w - 1, 0);

            g.translate(-x, -y);
        }
    };

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        // With overwrite mode off, typed characters are inserted instead of replacing existing
        // ones; the factory must exist before getPnlBorderStyle builds the indent spinner.
        DefaultFormatter fmt = new UnitValueFormatter();
        fmt.setOverwriteMode(false);
        mUnitFormaterFactory = new DefaultFormatterFactory(fmt);
        
        this.setLayout(new BorderLayout());
        // BorderLayout gives WEST and EAST their preferred widths and hands the remaining width to
        // the CENTER style column.
        add(getPnlLeft(), BorderLayout.WEST);
        add(getPnlBorderStyle(), BorderLayout.CENTER);
        add(getPnlPreview(), BorderLayout.EAST);

        // validate lays the children out before SwingUtil.updatePanelSize is applied to the style
        // column.
        validate();
        
        SwingUtil.updatePanelSize(getPnlBorderStyle());
    }

    /**
     * This method initializes btnNoBorder	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JToggleButton getBtnNoBorder() {
        // Created on first call; getPnlLeft places it and initDialog attaches the "no borders"
        // action to the same instance.
        if (btnNoBorder == null) {
            btnNoBorder = new JToggleButton();
            btnNoBorder.setFocusPainted(false);
            btnNoBorder.setLocation(new Point(15, 43));
            btnNoBorder.setSize(new Dimension(48, 48));
        }
        return btnNoBorder;
    }

    /**
     * This method initializes btnBordersAround	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JToggleButton getBtnBordersAround() {
        // Same lazy creation as getBtnNoBorder; initDialog attaches the "around" action.
        if (btnBordersAround == null) {
            btnBordersAround = new JToggleButton();
            btnBordersAround.setLocation(new Point(15, 106));
            btnBordersAround.setFocusPainted(false);
            btnBordersAround.setSize(new Dimension(48, 48));
        }
        return btnBordersAround;
    }

    /**
     * This method initializes btnBordersNoChange	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JToggleButton getBtnBordersNoChange() {
        // Same lazy creation; initDialog attaches the ResetAction to this button.
        if (btnBordersNoChange == null) {
            btnBordersNoChange = new JToggleButton();
            btnBordersNoChange.setLocation(new Point(15, 169));
            btnBordersNoChange.setFocusPainted(false);
            btnBordersNoChange.setSize(new Dimension(48, 48));
        }
        return btnBordersNoChange;
    }

    /**
     * Action for the "none" and "around" preset buttons; it carries one of the BORDERS_ constants
     * and hands it to performSelectBorders when fired.
     */
    private class SelectBordersAction extends AbstractAction {

        private static final long serialVersionUID = -8595862715147495334L;

        private final int mBorders;

        SelectBordersAction(int borders) {
            mBorders = borders;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            performSelectBorders(mBorders);
        }

    }

    /**
     * Action for the reset preset button.
     */
    private class ResetAction extends AbstractAction {

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Order matters. performSelectBorders first marks the reset button and writes the
            // current controls into the working values. resetValues then overwrites the working
            // values with the originals and resyncs the side buttons. In the other order, the
            // per-side attributes restored from the originals would be replaced by the shared
            // control settings.
            performSelectBorders(BORDERS_NOCHANGE);
            resetValues();
        }

    }

    /**
     * Per-side states applied by the "around" preset, in BORDER_BUTTONS order (left, right, top,
     * bottom).
     */
    private static final TriState[] BORDERS_AROUND_STATE = {TriState.SET, TriState.SET, TriState.SET, TriState.SET};

    /**
     * Per-side states applied by the "none" preset.
     */
    private static final TriState[] BORDERS_NONE_STATE = {TriState.CLEAR, TriState.CLEAR, TriState.CLEAR, TriState.CLEAR};

    /**
     * Preset codes passed to performSelectBorders; BORDERS_CUSTOM marks an edit of a single side
     * and selects none of the preset buttons.
     */
    private final static int BORDERS_NONE = 0;

    private final static int BORDERS_AROUND = 1;

    private final static int BORDERS_NOCHANGE = 2;

    private final static int BORDERS_CUSTOM = 3;

    /**
     * Side buttons indexed like CellSide: applyButtonValue uses side.ordinal() as the index, so
     * this array's order must match the enum's declaration order.
     */
    private final JTriStateToggleButton[] BORDER_BUTTONS;

    /**
     * Init the border buttons array, in CellSide order.
     *
     * @return border buttons array
     */
    private JTriStateToggleButton[] initBorderButtonsArray() {
        // The getters return the buttons already created by getPnlPreview during initialize, so
        // this call creates no new buttons.
        return new JTriStateToggleButton[]{getButtonLeftLine(), getButtonRightLine(), getButtonTopLine(),
                    getButtonBottomLine()};
    }

    private JLabel lblColorCaption = null;

    private JLabel lblBackgroundColorCaption = null;

    /**
     * Both chooser buttons are created by createColorChooserButton and receive their actions and
     * icons in initDialog.
     */
    private JButton buttonColorChooser = null;

    private JButton buttonBackgroundColorChooser = null;

    private JPanel pnlColor = null;

    private JPanel pnlBackgroundColor = null;
    
    private JLabel lblSelectedColor = null;

    private JLabel lblSelectedBackgroundColor = null;

    private JCheckBox btnFrameThroughSpacing;

    /**
     * Offers widths 1 to 6 as strings; getLineWidth maps the selected index back to the width.
     */
    private JComboBox comboLineWidth = null;

    private JLabel labelLineWidthCaption = null;

    private JPanel pnlPreview = null;

    private JLabel labelPreviewCaption = null;

    private JTriStateToggleButton buttonLeftLine = null;

    private JTriStateToggleButton buttonRightLine = null;

    private JTriStateToggleButton buttonTopLine = null;

    private JTriStateToggleButton buttonBottomLine = null;

    private JList listStyles = null;

    /**
     * Preview component, the SwingParagraphGridCompoment built in getPnlPreview.
     */
    private JLabel paintLines = null;

    /**
     * Shared line color for all sides; set by setLineColor and read by both renderers and by
     * applyBorderChange. It stays null until setLineColor is first called.
     */
    private Color mLineColor;

    /**
     * Creates a 28 by 28 pixel chooser button whose location is set just under the caption label
     * at x 144; e.g. a caption at y 10 with height 20 gives y 30.
     */
    JButton createColorChooserButton(JLabel caption) {
        JButton result = new JButton();
        result.setLocation(new Point(144, caption.getY() + caption.getHeight()));
        result.setSize(new Dimension(28, 28));
        return result;
    }

    private JPanel getPnlColor() {
        if (pnlColor == null) {
            lblSelectedColor = createColorLabel();
            // lblColorCaption must already exist; getPnlBorderStyle creates it before calling
            // this.
            pnlColor = createColorPanel(lblColorCaption.getX(), getButtonColorChooser().getY() + 1, lblSelectedColor);
        }
        return pnlColor;
    }

    private JPanel getPnlBackgroundColor() {
        if (pnlBackgroundColor == null) {
            lblSelectedBackgroundColor = createColorLabel();
            // lblBackgroundColorCaption must already exist, which getPnlBorderStyle also ensures.
            pnlBackgroundColor = createColorPanel(lblBackgroundColorCaption.getX(), getButtonBackgroundColorChooser().getY() + 1, lblSelectedBackgroundColor);
        }
        return pnlBackgroundColor;
    }

    /**
     * Wraps the color swatch label in a raised etched frame that fills the panel's center.
     */
    JPanel createColorPanel(int x, int y, JLabel colorLabel) {
        JPanel result = new JPanel();
        result.setLayout(new BorderLayout());
        result.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        result.add(colorLabel, BorderLayout.CENTER);
        return result;
    }

    /**
     * Creates a label that shows a color by painting its background.
     */
    private JLabel createColorLabel() {
        // Overriding paintComponent fills the whole label with its background color and draws no
        // text, so calling setBackground alone changes the shown color.
        JLabel result = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // Black until setLineColor or applyBackgroundColor assigns the actual color.
        result.setBackground(java.awt.Color.black);
        result.setOpaque(true);
        result.setText("");
        result.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        return result;
    }

    /**
     * Toggle button that models a three-valued state instead of a plain boolean; the state decides
     * both the selected flag and which selected icon is shown.
     */
    protected static class JTriStateToggleButton extends JToggleButton {
        /**
         * Initial state is SET; the icon and selected flag are brought in line with the state on
         * each setState call.
         */
        private TriState mState = TriState.SET; // SET, CLEAR or

        // NOCHANGE

        private Icon mNoChangeIcon;

        /**
         * Remembers the normal selected icon so updateIcons can switch back to it after showing
         * the no-change icon.
         */
        private Icon mSelectedIcon;

        /**
         * Ändert den Zustand des Tristate.
         * 
         * @param val
         */
        public void setState(TriState val) {
            // A null state is stored but leaves icons and selection as they were, since
            // updateIcons returns early for it.
            mState = val;
            updateIcons();
        }

        public TriState getState() {
            return mState;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.AbstractButton#setSelectedIcon(javax.swing.Icon)
         */
        @Override
        public void setSelectedIcon(Icon icon) {
            // Stored as well as passed on, because updateIcons swaps the button's selected icon
            // between this one and the no-change icon.
            mSelectedIcon = icon;
            super.setSelectedIcon(icon);
        }

        /**
         * Setzt das Icon, das im Zustand NOCHANGE angezeigt wird.
         * 
         * @param icon
         */
        public void setNoChangeIcon(Icon icon) {
            mNoChangeIcon = icon;
        }

        private void updateIcons() {
            if (mState == null)
                return;

            // SET: pressed look with the normal selected icon.
            if (mState.isSet()) {
                super.setSelectedIcon(mSelectedIcon);
                setSelected(true);
                return;
            }
            // CLEAR: puts the normal selected icon back for later use and shows the button
            // unpressed.
            if (mState.isClear()) {
                super.setSelectedIcon(mSelectedIcon);
                setSelected(false);
                return;
            }
            // NOCHANGE also shows the button pressed, but with the no-change icon in place of the
            // normal selected one, so it looks distinct from SET.
            if (mState.isNoChange()) {
                // Zustand "UNCHANGED"
                super.setSelectedIcon(mNoChangeIcon);
                setSelected(true);
                return;
            }
        }

        /**
         * Schaltet den Zustand um.
         * 
         * <pre>
         *          
         *         CLEAR =&gt; SET =&gt; NOCHANGE =&gt; CLEAR
         * 
         * </pre>
         */
        public void toggleState() {
            // A null state, used for sides hidden by applyButtonValue, is left unchanged by a
            // click.
            if (mState == null)
                return;
            if (mState == TriState.CLEAR) {
                setState(TriState.SET);
                return;
            }
            if (mState == TriState.SET) {
                setState(TriState.NOCHANGE);
                return;
            }
            if (mState == TriState.NOCHANGE) {
                setState(TriState.CLEAR);
                return;
            }
        }

    }

    /**
     * Sets a preset button's selected flag and, when the button has an Action, also stores the
     * flag in it under SELECTED_VALUE_NAME.
     */
    private void selectActionAndButton(AbstractButton button, boolean value) {
        Action action = button.getAction();
        if (action != null) {
            action.putValue(SELECTED_VALUE_NAME, value);
        }
        button.setSelected(value);
    }

    /**
     * Pushes the fixed state set of a preset onto the side buttons; reset, custom and any unknown
     * code leave the buttons untouched. Buttons whose state is null, i.e. sides hidden by
     * applyButtonValue, keep their null state.
     */
    private void selectLineButtons(int borders) {
        TriState[] states;
        switch (borders) {
            case BORDERS_NONE:
                states = BORDERS_NONE_STATE;
                break;
            case BORDERS_AROUND:
                states = BORDERS_AROUND_STATE;
                break;
            case BORDERS_NOCHANGE:
            case BORDERS_CUSTOM:
            default:
                return;
        }
        // The state arrays and BORDER_BUTTONS both hold four entries, one per side, so the same
        // index addresses both.
        for (int i = 0; i < states.length; i++) {
            if (BORDER_BUTTONS[i].getState() != null)
                BORDER_BUTTONS[i].setState(states[i]);
        }
    }

    /**
     * Marks the matching preset button as selected and the other two as not, or all three as not
     * for BORDERS_CUSTOM, then updates the side buttons. For every code except custom it writes
     * all sides into the working values. Custom skips that step, because performChangeBorder
     * writes the single changed side itself.
     */
    private void performSelectBorders(int borders) {
        selectActionAndButton(btnNoBorder, borders == BORDERS_NONE);
        selectActionAndButton(btnBordersAround, borders == BORDERS_AROUND);
        selectActionAndButton(btnBordersNoChange, borders == BORDERS_NOCHANGE);
        selectLineButtons(borders);
        if (borders != SwingParagraphBordersPanel.BORDERS_CUSTOM) {
            applyBorderChange();
        }
    }

    /**
     * Rebuilds all four sides of the working values from the side buttons' states and the shared
     * style, width, color and indent controls, then repaints the preview. A button with a null
     * state leaves a null entry in the array.
     */
    private void applyBorderChange() {
        TriState[] states = new TriState[BORDER_BUTTONS.length];
        for (int i = 0; i < states.length; i++) {
            if (BORDER_BUTTONS[i].getState() != null)
                states[i] = BORDER_BUTTONS[i].getState();
        }
        // Example: after "around" with width 3 and style SIMPLE, every side gets SET, SIMPLE,
        // width 3 and the current color and indent.
        mNewBorderDialogValues.setAllBorderAttributes(states, getLineType(), getLineWidth(), getLineColor(), getLineIndent()); 
        paintLines.repaint();
    }

    /**
     * Handles a click on one side button. Passing BORDERS_CUSTOM clears the three preset buttons
     * without touching the working values. Then only this side is written, with the button's new
     * state and the current shared attributes. Callers must toggle the button's state before
     * calling.
     */
    private void performChangeBorder(ParagraphBordersDialogValues.CellSide borderIndex, JTriStateToggleButton button) {
        performSelectBorders(SwingParagraphBordersPanel.BORDERS_CUSTOM);

        TriState state = button.getState();
        mNewBorderDialogValues.setSingleBorderAttributes(borderIndex, state, getLineType(), getLineWidth(), getLineColor(), getLineIndent());
        paintLines.repaint();
    }

    /**
     * Opens a dialog from the factory seeded with the initial color; returns the picked color when
     * execute() returns 1 and null otherwise, which callers treat as a cancel.
     */
    private Color showColorChooser(Component component, String title, Color initialColor) {
        Color result = null;
      
        IColorDialog colorDialog = mColorDialogFactory.newDialog(initialColor);
        if (colorDialog.execute() == 1) {
            result = colorDialog.getColor();
        }
 
        return result;
    }

    private void performSelectColor() {
        // A new line color applies to all sides at once through applyBorderChange; the panel
        // repaint then refreshes the renderers and the swatch.
        Color color = showColorChooser(this, mLocalizator.getString("CellBordersDialogSELECT_COLOR_CAPTION"), getLineColor());
        if (color != null) {
            setLineColor(color);
            applyBorderChange();
            repaint();
        }
    }

    private void performSelectBackgroundColor() {
        // The background color is kept apart from the per-side attributes, so no applyBorderChange
        // is needed here.
        Color color = showColorChooser(this, mLocalizator.getString("CellBordersDialogSELECT_COLOR_CAPTION"), getBackgroundColor());
        if (color != null) {
            setBackgroundColor(color);
            repaint();
        }
    }

    Color getLineColor() {
        return mLineColor;
    }
    
    /**
     * Also updates the swatch and repaints the style list, whose renderer draws each sample in
     * this color; lblSelectedColor and listStyles must already exist.
     */
    void setLineColor(Color color) {
        mLineColor = color;
        lblSelectedColor.setBackground(SwingDeviceUtil.colorToAwtColor(color));
        listStyles.repaint();
    }

    /**
     * Looks in the working values first, then the originals, and falls back to Color.NONE when
     * both are null.
     */
    private Color getBackgroundColor() {
        if (mNewBorderDialogValues.getBackgroundColor() != null)
            return mNewBorderDialogValues.getBackgroundColor();
        
        if (mOriginalBorderDialogValues.getBackgroundColor() != null) 
                return mOriginalBorderDialogValues.getBackgroundColor(); 
        
        // Default = NONE
        return Color.NONE;
    }

    public void setBackgroundColor(Color backgroundColor) {
        mNewBorderDialogValues.setBackgroundColor(backgroundColor);
        applyBackgroundColor();
    }
    
    /**
     * Color.NONE has no drawable value, so the swatch shows white for it.
     */
    void applyBackgroundColor() {
        Color backgroundColor = getBackgroundColor(); 
        java.awt.Color awtColor;
        if (Color.NONE.equals(backgroundColor))
            awtColor = java.awt.Color.WHITE;
        else
            awtColor = SwingDeviceUtil.colorToAwtColor(backgroundColor);
        lblSelectedBackgroundColor.setBackground(awtColor);
    }

    /**
     * Same lookup order as getBackgroundColor, defaulting to TRUE.
     */
    private Boolean getFrameThroughSpacing() {
        if (mNewBorderDialogValues.getFrameThroughSpacing() != null)
            return mNewBorderDialogValues.getFrameThroughSpacing();
        
        if (mOriginalBorderDialogValues.getFrameThroughSpacing() != null) 
                return mOriginalBorderDialogValues.getFrameThroughSpacing(); 
        
        // Default = TRUE
        return Boolean.TRUE;
    }

    public void setFrameThroughSpacing(Boolean value) {
        mNewBorderDialogValues.setFrameThroughSpacing(value);
    }
    
    /**
     * Checks the box unless the resolved value is Boolean.FALSE. A change of the selection fires
     * the item listener from initDialog, which writes the value into the working set.
     */
    void applyFrameThroughSpacing() {
        Boolean value = getFrameThroughSpacing(); 
        btnFrameThroughSpacing.setSelected(Boolean.FALSE != value);
    }
    
    @SuppressWarnings("unchecked")
	int getLineWidth() {
        // The width is the selected index plus one; e.g. index 2 ("3") gives 3, and no selection
        // (index -1) gives 0.
        return comboLineWidth.getSelectedIndex() + 1;
    }
    
    void setLineWidth(int value) {
        // Values outside 1 to the item count (1 to 6 here) are ignored. A changed selection fires
        // the combo's item listener, which calls applyBorderChange.
        if (value > 0 && value <= comboLineWidth.getItemCount()) {
            comboLineWidth.setSelectedIndex(value - 1);
            listStyles.repaint();
        }
    }
    
    void setLineType(Border.BorderType type) {
        // The style list has no NONE entry, so NONE is shown as SIMPLE.
        if (Border.BorderType.NONE.equals(type))
            type = Border.BorderType.SIMPLE;

        ListModel model = listStyles.getModel();
        // Linear search; a type not in the list leaves the current selection as it is. Selecting
        // an entry fires the list listener, which calls applyBorderChange.
        for (int i = 0; i < model.getSize(); i++) {
            Border.BorderType item = (Border.BorderType)model.getElementAt(i);
            if (item.equals(type)) {
                listStyles.setSelectedIndex(i);
                break;
            }
        }
    }

    Border.BorderType getLineType() {
        int selected = listStyles.getSelectedIndex(); 
        // With no selection, the first entry, SIMPLE, is used.
        if (selected == -1)
            selected = 0;
        return (Border.BorderType)listStyles.getModel().getElementAt(selected);
    }

    Integer getLineIndent() {
        return SwingUtil.getSpinnerValue(mIndentSpin); 
    }
    
    void setLineIndent(Integer indent) {
        SwingUtil.setSpinnerUnitValue(mIndentSpin, indent, 0); 
    }

    /**
     * This method initializes comboLineWith	
     * 	
     * @return javax.swing.JComboBox	
     */
    @SuppressWarnings("unchecked")
	private JComboBox getComboLineWidth() {
        if (comboLineWidth == null) {
            // The items are the strings "1" to "6"; LineComboRenderer parses them back to an int
            // to draw a stroke of that width.
            comboLineWidth = new JComboBox();
            comboLineWidth.setRenderer(new LineComboRenderer());
            comboLineWidth.setSize(new Dimension(162, 22));
            comboLineWidth.setLocation(new Point(labelLineWidthCaption.getX(), labelLineWidthCaption.getY() + labelLineWidthCaption.getHeight() + 1));
            comboLineWidth.addItem("1");
            comboLineWidth.addItem("2");
            comboLineWidth.addItem("3");
            comboLineWidth.addItem("4");
            comboLineWidth.addItem("5");
            comboLineWidth.addItem("6");
            // Any selection change, whether by the user or by setLineWidth, rewrites all sides in
            // the working values and repaints the panel.
            comboLineWidth.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    applyBorderChange();
                    repaint();
                }
            });
        }
        return comboLineWidth;
    }

    /**
     * This method initializes the indent spinner.
     * 
     * @return the indent spinner
     */
    private EnhancedJSpinner getIndentSpinner() {
        if (mIndentSpin == null) {
            mIndentSpin = new EnhancedJSpinner();
            mIndentSpin.setSize(new Dimension(162, 22));
            mIndentSpin.setLocation(new Point(lblIndent.getX(), lblIndent.getY() + lblIndent.getHeight() + 1));
            // The indent range runs from 0 in internal units up to 20 cm, starting at 0.
            setupUnitValueSpinner(mIndentSpin, 0, new UnitValue(0.0, UnitValue.INTERNAL), new UnitValue(20.0, UnitValue.CM), mUnitFormaterFactory);
        }
        return mIndentSpin;
    }
    
    private void setupUnitValueSpinner(EnhancedJSpinner spinner, double initialValue, UnitValue minimum, UnitValue maximum, DefaultFormatterFactory factory) {
        // The initial value is wrapped as a UnitValue in centimeters, so the 0 passed for the
        // indent means 0 cm.
        SpinnerUnitValueModel leftSpinnerModel = new SpinnerUnitValueModel(new UnitValue(initialValue, UnitValue.CM), 0.1, minimum, maximum, null); 
        spinner.setModel(leftSpinnerModel);
        JSpinner.DefaultEditor editor = ((JSpinner.DefaultEditor)spinner.getEditor());
        // The unit formatter factory makes the text field display and read its value through
        // UnitValueFormatter, and making it editable allows typing as well as stepping.
        editor.getTextField().setFormatterFactory(factory);
        editor.getTextField().setEditable(true);
    }
    /**
     * This method initializes this scroll panel with subcomponenten	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrollLineStyles() {
        if (scrollLineStyles == null) {
            scrollLineStyles = new JScrollPane();
            scrollLineStyles.setLocation(new Point(lblStyleCaption.getX(), lblStyleCaption.getY() + lblStyleCaption.getHeight() + 1));
            // Sized 162 by 106 pixels; getPnlBorderStyle adds this height into the style column's
            // preferred height.
            scrollLineStyles.setSize(new Dimension(162, 106));
            scrollLineStyles.setViewportView(getListStyles());
            scrollLineStyles.setColumnHeader(new JViewport());
            scrollLineStyles.getColumnHeader().setVisible(false);
        }
        return scrollLineStyles;
    }

    private JButton getButtonColorChooser() {
        if (buttonColorChooser == null) {
            buttonColorChooser = createColorChooserButton(lblColorCaption);
        }
        return buttonColorChooser;
    }

    private JButton getButtonBackgroundColorChooser() {
        if (buttonBackgroundColorChooser == null) {
            buttonBackgroundColorChooser = createColorChooserButton(lblBackgroundColorCaption);
        }
        return buttonBackgroundColorChooser;
    }

    private void initDialog() {
        // The localizator is looked up by the resource class name and supplies action setup, icons
        // and texts for every key used below.
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        
        // Reset gets ResetAction rather than SelectBordersAction because it must also restore the
        // original values.
        actionNoBorders = new SelectBordersAction(BORDERS_NONE);
        actionBordersAround = new SelectBordersAction(BORDERS_AROUND);
        actionBordersNoChange = new ResetAction();

        mLocalizator.setupAction("CellBordersDialogac_BORDERS_NONE", actionNoBorders);
        mLocalizator.setupAction("CellBordersDialogac_BORDERS_AROUND", actionBordersAround);
        mLocalizator.setupAction("CellBordersDialogac_BORDERS_NOCHANGE", actionBordersNoChange);

        // Attaching the action lets the button take its properties from it, so this comes after
        // setupAction has filled the actions in.
        btnNoBorder.setAction(actionNoBorders);
        btnBordersAround.setAction(actionBordersAround);
        btnBordersNoChange.setAction(actionBordersNoChange);

        Action actionChooseColor = new AbstractAction() {
            private static final long serialVersionUID = -8928240906762435986L;

            public void actionPerformed(ActionEvent e) {
                performSelectColor();
            }
        };

        Action actionChooseBackgroundColor = new AbstractAction() {
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent e) {
                performSelectBackgroundColor();
            }
        };
        
        buttonColorChooser.setAction(actionChooseColor);
        buttonBackgroundColorChooser.setAction(actionChooseBackgroundColor);

        // Each side button gets a normal, a selected and a no-change icon; the vertical sides
        // share one no-change icon and the horizontal sides another.
        buttonLeftLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_LEFT_icon"));
        buttonLeftLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_LEFT_SELECTED_icon"));
        buttonLeftLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_VERT_NOCHANGE_icon"));

        buttonRightLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_RIGHT_icon"));
        buttonRightLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_RIGHT_SELECTED_icon"));
        buttonRightLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_VERT_NOCHANGE_icon"));

        buttonTopLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_TOP_icon"));
        buttonTopLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_TOP_SELECTED_icon"));
        buttonTopLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_HORIZ_NOCHANGE_icon"));

        buttonBottomLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_BOTTOM_icon"));
        buttonBottomLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_BOTTOM_SELECTED_icon"));
        buttonBottomLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_HORIZ_NOCHANGE_icon"));

        // Replaces the initial captions with localized texts and links each label to its control
        // again.
        mLocalizator.setupLabel("CellBordersDialogBORDERS_NONE_CAPTION", lblNoBordersCaption);
        lblNoBordersCaption.setLabelFor(btnNoBorder);
        mLocalizator.setupLabel("CellBordersDialogBORDERS_AROUND_CAPTION", lblBordersAroundCaption);
        lblBordersAroundCaption.setLabelFor(btnBordersAround);
        mLocalizator.setupLabel("CellBordersDialogBORDERS_NOCHANGE_CAPTION", lblBordersNoChangeCaption);
        lblBordersNoChangeCaption.setLabelFor(btnBordersNoChange);

        mLocalizator.setupLabel("CellBordersDialogSTYLE_CAPTION", lblStyleCaption);
        lblStyleCaption.setLabelFor(listStyles);
        mLocalizator.setupLabel("CellBordersDialogLINE_COLOR_CAPTION", lblColorCaption);
        lblColorCaption.setLabelFor(buttonColorChooser);
        mLocalizator.setupLabel("CellBordersDialogBACKGROUND_COLOR_CAPTION", lblBackgroundColorCaption);
        lblBackgroundColorCaption.setLabelFor(buttonBackgroundColorChooser);
        labelPreviewCaption.setText(mLocalizator.getString("CellBordersDialogPREVIEW_CAPTION"));
        
        mLocalizator.setupLabel("CellBordersDialogWIDTH_CAPTION", labelLineWidthCaption);
        labelLineWidthCaption.setLabelFor(comboLineWidth);
        lblBordersCaption.setText(mLocalizator.getString("CellBordersDialogSET_BORDERS_CAPTION"));
        
        buttonColorChooser.setIcon(mLocalizator.getIcon("CellBordersDialogSELECT_COLOR_icon"));
        buttonBackgroundColorChooser.setIcon(mLocalizator.getIcon("CellBordersDialogSELECT_COLOR_icon"));
        
        mLocalizator.setupLabel("CellBordersDialogINDENT_LABEL", lblIndent);
        lblIndent.setLabelFor(mIndentSpin);

        btnFrameThroughSpacing.setText(mLocalizator.getString("CellBordersDialogFRAME_THROGH_SPACING_LABEL"));
        // Each check or uncheck writes TRUE or FALSE into the working values.
        btnFrameThroughSpacing.addItemListener(e -> setFrameThroughSpacing(e.getStateChange() == ItemEvent.SELECTED)); 

        // Leaves all three preset buttons unselected without writing any values, so the panel
        // opens with no preset active.
        performSelectBorders(BORDERS_CUSTOM);
    }

    /**
     * This method initializes pnlBorderStyle	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlBorderStyle() {
        // The caption labels are created first because getScrollLineStyles, getComboLineWidth,
        // getIndentSpinner and the color panels read their positions.
        if (pnlBorderStyle == null) {

            labelLineWidthCaption = new JLabel();
            labelLineWidthCaption.setText("-- Width");
            
            lblColorCaption = new JLabel();
            lblColorCaption.setText("-- Color");
            
            lblStyleCaption = new JLabel();
            lblStyleCaption.setText("-- Style");
            
            lblIndent = new JLabel();
            lblIndent.setText("-- Indent");
            
            lblBackgroundColorCaption = new JLabel();
            lblBackgroundColorCaption.setText("-- Background Color");
            
            pnlBorderStyle = new JPanel();
            pnlBorderStyle.setLayout(new BorderLayout());

            JPanel inner = new JPanel();
            inner.setLayout(new BorderLayout());

            JPanel stylePanel = new JPanel();
            stylePanel.setLayout(new BorderLayout());
            stylePanel.add(lblStyleCaption, BorderLayout.NORTH);
            stylePanel.add(getScrollLineStyles(), BorderLayout.CENTER);

            inner.add(stylePanel, BorderLayout.NORTH);
            
            JPanel optionPanel = new JPanel();
            // Nine rows, one per control added below: color caption, color row, width caption,
            // width combo, indent caption, indent spinner, background caption, background row and
            // the checkbox.
            optionPanel.setLayout(new GridLayout(9, 1));
            optionPanel.add(lblColorCaption);
            JPanel colorPanel = new JPanel();
            colorPanel.setLayout(new BorderLayout());
            colorPanel.add(getPnlColor(), BorderLayout.CENTER);
            colorPanel.add(getButtonColorChooser(), BorderLayout.EAST);
            optionPanel.add(colorPanel);
            
            optionPanel.add(labelLineWidthCaption);
            optionPanel.add(getComboLineWidth());

            optionPanel.add(lblIndent);
            optionPanel.add(getIndentSpinner());
            
            optionPanel.add(lblBackgroundColorCaption);
            JPanel bckColorPanel = new JPanel();
            bckColorPanel.setLayout(new BorderLayout());
            bckColorPanel.add(getPnlBackgroundColor(), BorderLayout.CENTER);
            bckColorPanel.add(getButtonBackgroundColorChooser(), BorderLayout.EAST);
            optionPanel.add(bckColorPanel);

            btnFrameThroughSpacing = new JCheckBox("-- Include space before/after");
            optionPanel.add(btnFrameThroughSpacing);

            inner.add(optionPanel, BorderLayout.CENTER);
            
            pnlBorderStyle.add(inner, BorderLayout.NORTH);
            
            pnlBorderStyle.setBorder(new VerticalBorder());

            int editHeight = SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.EDIT);
            int labelHeight = SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL);
            // The preferred height adds room for four edit rows, six label rows, the style list's
            // scroll pane and 160 extra pixels. E.g. with edit and label heights of 22 and 18 and
            // the 106-pixel scroll pane, h = 88 + 108 + 106 + 160 = 462.
            int h = 4 * editHeight + 6 * labelHeight + getScrollLineStyles().getHeight() + 160;
            pnlBorderStyle.setPreferredSize(new Dimension(220, h));

        }
        return pnlBorderStyle;
    }

    /**
     * This method initializes pnlPreview	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlPreview() {
        if (pnlPreview == null) {
            // The preview is given the working values object and repainted after each change to
            // it.
            paintLines = new SwingParagraphGridCompoment(mNewBorderDialogValues);
            paintLines.setBounds(new Rectangle(59, 94, 128, 121));
            paintLines.setText("");

            labelPreviewCaption = new JLabel();
            labelPreviewCaption.setText("-- Preview");
            labelPreviewCaption.setLocation(new Point(7, 11));
            labelPreviewCaption.setSize(new Dimension(162, LABEL_HEIGHT));

            pnlPreview = new JPanel();
            // Null layout: the caption, side buttons and preview keep the explicit bounds set here
            // and in the button getters. The left and right buttons sit in a row above the
            // preview, and the top and bottom buttons stack along its left edge.
            pnlPreview.setLayout(null);
            // Only the preferred width of 200 matters here, because the BorderLayout EAST region
            // takes its height from the panel.
            pnlPreview.setPreferredSize(new Dimension(200, 10));
            pnlPreview.add(labelPreviewCaption, null);
            
            pnlPreview.add(getButtonLeftLine(), null);
            pnlPreview.add(getButtonRightLine(), null);
            pnlPreview.add(getButtonTopLine(), null);
            pnlPreview.add(getButtonBottomLine(), null);
            
            pnlPreview.add(paintLines, null);
        }
        return pnlPreview;
    }

    /**
     * This method initializes buttonLeftLine	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JTriStateToggleButton getButtonLeftLine() {
        // Each side button flips its own tri-state on click, then reports the new state for its
        // side. The toggle must come first so performChangeBorder reads the updated state.
        // setState inside it also resets the selected flag that the click itself flipped, so the
        // look matches the state.
        if (buttonLeftLine == null) {
            buttonLeftLine = new JTriStateToggleButton();
            buttonLeftLine.setLocation(new Point(60, 47));
            buttonLeftLine.setSize(new Dimension(40, 40));
            buttonLeftLine.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    buttonLeftLine.toggleState();
                    performChangeBorder(ParagraphBordersDialogValues.CellSide.VERTICAL_LEFT, buttonLeftLine);
                }
            });
        }
        return buttonLeftLine;
    }

    /**
     * This method initializes buttonRightLine	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JTriStateToggleButton getButtonRightLine() {
        // Same click handling as the left button, for the right side.
        if (buttonRightLine == null) {
            buttonRightLine = new JTriStateToggleButton();
            buttonRightLine.setLocation(new Point(148, 47));
            buttonRightLine.setSize(new Dimension(40, 40));
            buttonRightLine.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    buttonRightLine.toggleState();
                    performChangeBorder(ParagraphBordersDialogValues.CellSide.VERTICAL_RIGHT, buttonRightLine);
                }
            });
        }
        return buttonRightLine;
    }

    /**
     * This method initializes buttonTopLine	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JTriStateToggleButton getButtonTopLine() {
        // Same click handling, for the top side.
        if (buttonTopLine == null) {
            buttonTopLine = new JTriStateToggleButton();
            buttonTopLine.setLocation(new Point(8, 90));
            buttonTopLine.setSize(new Dimension(40, 40));
            buttonTopLine.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    buttonTopLine.toggleState();
                    performChangeBorder(ParagraphBordersDialogValues.CellSide.HORIZONTAL_TOP, buttonTopLine);
                }
            });
        }
        return buttonTopLine;
    }

    /**
     * This method initializes buttonBottomLine	
     * 	
     * @return javax.swing.JToggleButton	
     */
    private JTriStateToggleButton getButtonBottomLine() {
        // Same click handling, for the bottom side.
        if (buttonBottomLine == null) {
            buttonBottomLine = new JTriStateToggleButton();
            buttonBottomLine.setLocation(new Point(8, 178));
            buttonBottomLine.setSize(new Dimension(40, 40));
            buttonBottomLine.setAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    buttonBottomLine.toggleState();
                    performChangeBorder(ParagraphBordersDialogValues.CellSide.HORIZONTAL_BOTTOM, buttonBottomLine);
                }
            });
        }
        return buttonBottomLine;
    }

    /**
     * This method initializes listStyles	
     * 	
     * @return javax.swing.JList	
     */
    @SuppressWarnings("unchecked")
	private JList getListStyles() {
        if (listStyles == null) {
            // Four styles in display order; getLineType falls back to the first, and setLineType
            // maps NONE to SIMPLE because NONE has no entry here.
            listStyles = new JList(new Object[] { Border.BorderType.SIMPLE, Border.BorderType.LINES, Border.BorderType.DOTTED, Border.BorderType.DOUBLE_LINE });
            listStyles.setFixedCellHeight(22);
            listStyles.setCellRenderer(new ListStylesRenderer());
            // Any selection change, including one made by setLineType, rewrites all sides and
            // repaints the panel.
            listStyles.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    applyBorderChange();
                    repaint();
                }
            });
        }
        return listStyles;
    }

    /**
     * Draws each style entry as a sample line instead of text, in the current line color and
     * width.
     */
    private class ListStylesRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 2436539146706148548L;
        
        private Border.BorderType mLineType;

        private static final int MARGIN = 6;

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Keeps the type for paint and passes null as the value, so the default renderer shows
            // no text but still applies the selection colors.
            mLineType = (Border.BorderType)value;
            return super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
        }

        @Override
        public void paint(Graphics g) {
            // super.paint draws the background and selection highlight first; the sample line is
            // drawn on top.
            super.paint(g);

            if (g instanceof Graphics2D) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(SwingDeviceUtil.colorToAwtColor(getLineColor()));

                // The line spans from MARGIN to the width minus MARGIN at mid height; e.g. a
                // 150-pixel cell with the 22-pixel fixed height gives x 6 to 144 at y 11.
                int mid = getHeight() / 2;
                int wid = getWidth() - MARGIN;

                int lineWidth = getLineWidth();
                g2d.setStroke(SwingGraphicsStrokeFactory.createStroke(mLineType.getPenStyle(), new LineWidth(lineWidth)));
                // This branch draws two parallel lines that spread further apart as the width
                // grows: width 1 or 2 gives an offset of 1 on each side of center, 3 or 4 gives 2,
                // and 5 or 6 gives 3. E.g. width 4 in a 22-pixel cell draws at y 9 and y 13.
                if (mLineType.getId() == 5) {
                    // Doppelte Umrandung
                    int space = 1;
                    switch (lineWidth) {
                        case 1:
                            space = 1;
                            break;
                        case 2:
                            space = 1;
                            break;
                        case 3:
                            space = 2;
                            break;
                        case 4:
                            space = 2;
                            break;
                        case 5:
                            space = 3;
                            break;
                        case 6:
                            space = 3;
                            break;
                    }
                    g2d.drawLine(MARGIN, mid - space, wid, mid - space);
                    g2d.drawLine(MARGIN, mid + space, wid, mid + space);
                }
                else {
                    g2d.drawLine(MARGIN, mid, wid, mid);
                }
                // Antialiasing is switched off again so it does not carry over to later painting
                // with the same Graphics.
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
        }

    }

    /**
     * Loads values into the panel. It copies them as originals, then mirrors them into the working
     * set and the side buttons. Last, it derives a single style, width, color and indent for the
     * shared controls from the sides that are SET.
     */
    void setValues(ParagraphBordersDialogValues values) {
        mOriginalBorderDialogValues.copyFrom(values);
        resetValues();
        
        int presetWidth = -1;
        boolean isDifWidth = false;
        Color presetColor = null;
        boolean isDifColor = false;
        Border.BorderType presetType = null;
        boolean isDifType = false;
        Integer presetIndent = null;
        boolean isDifIndent = false;
        
        // Among the SET sides, the first one seen supplies each candidate, and any later side that
        // differs flags that attribute as mixed. Example: left width 2 and top width 2 keep 2, but
        // a right side with width 3 marks width as mixed and it falls back to 1.
        for (ParagraphBordersDialogValues.CellSide index : ParagraphBordersDialogValues.CellSide.values()) {
            ParagraphBordersDialogValues.BorderAttributes attrs = mOriginalBorderDialogValues.getSingleBorderAttributes(index);
            if (TriState.SET.equals(attrs.getValue())) {
                ParagraphBordersDialogValues.BorderAttributes attr = mOriginalBorderDialogValues.getSingleBorderAttributes(index);
                int nextWidth = attr.getLineWidth();
                Color nextColor = attr.getColor();
                Border.BorderType nextType = attr.getBorderType();
                Integer nextIndent = attr.getIndent();
                if (presetWidth == -1)
                    presetWidth = nextWidth;
                else if (!isDifWidth && presetWidth != nextWidth)
                    isDifWidth = true;
                
                if (presetColor == null)
                    presetColor = nextColor;
                else if (!isDifColor && !presetColor.equals(nextColor))
                    isDifColor = true;
                
                if (presetType == null)
                    presetType = nextType;
                else if (!isDifType && presetType != nextType)
                    isDifType = true;
                
                if (presetIndent == null)
                    presetIndent = nextIndent;
                else if (!isDifIndent && !presetIndent.equals(nextIndent)) 
                    isDifIndent = true;
            }
        }
        
        // Mixed or absent attributes fall back to width 1, black, SIMPLE and indent 0.
        if (isDifWidth || presetWidth == -1)
            presetWidth = 1;
        
        if (isDifColor || presetColor == null)
            presetColor = Color.BLACK;
            
        if (isDifType || presetType == null)
            presetType = Border.BorderType.SIMPLE;
        
        if (isDifIndent || presetIndent == null)
            presetIndent = 0;
            
        // setLineWidth and setLineType fire their controls' listeners when the selection changes,
        // which calls applyBorderChange and rewrites all sides from the current controls.
        setLineWidth(presetWidth);
        setLineColor(presetColor);
        setLineType(presetType);
        setLineIndent(presetIndent);
        // Background and spacing are resolved through their lookup chains, working values first,
        // then originals.
        applyBackgroundColor();
        applyFrameThroughSpacing(); 
    }
    
    /**
     * Restores the working set from the originals and resynchronizes the side buttons.
     */
    private void resetValues() {
        setValuesInternal(mOriginalBorderDialogValues);
    }

    /**
     * Sides whose value is null are hidden and given a null state, which makes selectLineButtons
     * and applyBorderChange skip them.
     */
    private void applyButtonValue(ParagraphBordersDialogValues.CellSide side) {
        TriState value = mNewBorderDialogValues.get(side).getValue();
        if (value == null) {
            BORDER_BUTTONS[side.ordinal()].setVisible(false);
            BORDER_BUTTONS[side.ordinal()].setState(null);
        } else {
            BORDER_BUTTONS[side.ordinal()].setState(value);
        }
    }
    
    private void setValuesInternal(ParagraphBordersDialogValues values) {
        // The field keeps the same object, so the preview and anyone holding the result of
        // getValues see the copied values.
        mNewBorderDialogValues.copyFrom(values);
        for (ParagraphBordersDialogValues.CellSide side : ParagraphBordersDialogValues.CellSide.values()) {
            applyButtonValue(side);
        }

        paintLines.repaint();
    }

    /**
     * Writes the current control state into the working values first, then returns that working
     * object itself, not a copy.
     */
    public ParagraphBordersDialogValues getValues() {
        applyBorderChange();
        return mNewBorderDialogValues;
    }

    /**
     * Renders each width entry as its number followed by a solid line of that width, in the
     * current line color.
     */
    private class LineComboRenderer extends BasicComboBoxRenderer {

        private static final long serialVersionUID = 3981570972706076308L;

        private int mLineWidth;

        private static final int MARGIN = 6;

        @SuppressWarnings("unchecked")
		@Override
        public void paint(Graphics g) {
            super.paint(g);

            if (g instanceof Graphics2D) {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(SwingDeviceUtil.colorToAwtColor(getLineColor()));

                FontMetrics fm = g.getFontMetrics();
                int h = getHeight();
                // lineY centers the stroke vertically; e.g. height 22 and width 4 give (22 - 4) /
                // 2 = 9. textY places the baseline so the digit sits about centered; with ascent
                // 12 it is (22 + 12) / 2 - 2 = 15.
                int lineY = (h - mLineWidth) / 2;
                int textY = (h + fm.getAscent()) / 2 - 2;
                int wid = getWidth() - MARGIN;

                g2d.drawString(Integer.toString(mLineWidth), MARGIN, textY);

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setStroke(SwingGraphicsStrokeFactory.createStroke(PenStyle.PS_SOLID, new LineWidth(mLineWidth)));
                // The line starts 10 pixels right of the margin so it clears the digit drawn
                // there.
                g2d.drawLine(MARGIN + 10, lineY, wid, lineY);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
        }

        @SuppressWarnings("unused")
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		    try {
                // The items are numeric strings; anything that does not parse is drawn as width 1.
                mLineWidth = Integer.parseInt(value.toString());
            }
            catch (@SuppressWarnings("hiding") NumberFormatException e) {
                mLineWidth = 1;
            }
            // Passing null as the value suppresses the default text, since paint draws the number
            // itself.
            return super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
        }

    }
    
}
