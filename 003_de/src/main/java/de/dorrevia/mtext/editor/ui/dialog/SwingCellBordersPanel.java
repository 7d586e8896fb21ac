/*
 * Builds the Swing panel where the user picks, for the cells being edited, which of six border
 * lines to set, clear or leave unchanged, together with one line style, width and color, and sees
 * a live preview. setValues stores the incoming values as the originals and loads them into a
 * working copy and the six tri-state side buttons, then derives the style, width and color
 * controls from the sides that are set. Preset buttons, side buttons, the style list, the width
 * combo and the color chooser all write into that working copy, through applyBorderChange for all
 * sides or performChangeBorder for one side. The preview component holds the same working object
 * and is repainted after each change. Callers read the result through getValues and isWholeTable.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingGraphicsStrokeFactory;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Border.BorderType;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues.CellSide;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.LookAndFeelUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Panel for cell borders dialog.<br>
 * Allows the user to select borders for cell(s) and their attributes (line width, style and color).
 * 
 */
public class SwingCellBordersPanel extends JPanel implements DialogResources.BordersDialogStrings
{
    private static final long serialVersionUID = -6122344656666075992L;

    /**
     * Key under which a preset action records whether it is the selected one;
     * selectActionAndButton writes it together with the button's own selection, so the two never
     * disagree.
     */
    private static final String SELECTED_VALUE_NAME = "checked";
    /**
     * Shared row height for captions, combos and style-list cells, also used to place each control
     * one caption height below its label.
     */
    private static final int LABEL_HEIGHT = 22;

    private JPanel pnlLeft = null;
    private JToggleButton btnNoBorder = null;
    private JToggleButton btnBordersAround = null;
    private JToggleButton btnAllBorders = null;
    private JToggleButton btnBordersGrid = null;
    private JToggleButton btnBordersNoChange = null;
    private JLabel lblBordersCaption = null;
    private JLabel lblNoBordersCaption = null;
    private JLabel lblBordersAroundCaption = null;
    private JLabel lblBordersAllCaption = null;
    private JLabel lblBordersGridCaption = null;
    private JLabel lblBordersNoChangeCaption = null;
    private JPanel pnlBorderStyle = null;
    private JPanel pnlSplit1 = null;
    private JLabel lblStyleCaption = null;
    private JScrollPane scrollLineStyles = null;

    /**
     * Built in initDialog: four select a preset through SelectBordersAction, the fifth is a
     * ResetAction.
     */
    private Action actionNoBorders, actionBordersAll, actionBordersAround, actionBordersGrid, actionBordersNoChange;

    private SwingLocalizator mLocalizator;

    /**
     * Values handed in through setValues, kept unchanged so ResetAction can restore them after the
     * user has edited the working values.
     */
    CellBordersDialogValues mOriginalBorderDialogValues = new CellBordersDialogValues();

    /**
     * Working values that every control writes into. The preview component gets this same instance
     * in getPnlPreview, so the field is only changed in place (copyFrom, set*Attributes);
     * assigning a new object would leave the preview drawing the old one.
     */
    CellBordersDialogValues mNewBorderDialogValues = new CellBordersDialogValues();
    /**
     * Creates the color dialog that showColorChooser runs.
     */
    private ColorDialogFactory mColorDialogFactory;

    /**
     * Constructor.
     *
     * @param colorDialogFactory The color dialog factory.
     */
    public SwingCellBordersPanel(ColorDialogFactory colorDialogFactory)
    {
        super();
        mColorDialogFactory = colorDialogFactory;
        // Order matters: initialize creates every component through the lazy getters, the
        // side-button array can only then be filled with existing buttons, and initDialog
        // dereferences the component fields directly, so it has to come last.
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();
        initDialog();
    }

    /**
     * Constructor.
     *
     * @param isDoubleBuffered The is double buffered.
     * @param colorDialogFactory The color dialog factory.
     */
    public SwingCellBordersPanel(boolean isDoubleBuffered, ColorDialogFactory colorDialogFactory)
    {
        super(isDoubleBuffered);
        mColorDialogFactory = colorDialogFactory;
        // Same construction order as the first constructor, for the same reasons.
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();
        initDialog();
    }

    /**
     * Constructor.
     *
     * @param layout        The layout.
     * @param colorDialogFactory The color dialog factory.
     */
    public SwingCellBordersPanel(LayoutManager layout, ColorDialogFactory colorDialogFactory)
    {
        super(layout);
        mColorDialogFactory = colorDialogFactory;
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();
        initDialog();
    }

    /**
     * Constructor.
     *
     * @param layout        The layout.
     * @param isDoubleBuffered The is double buffered.
     * @param colorDialogFactory The color dialog factory.
     */
    public SwingCellBordersPanel(LayoutManager layout, boolean isDoubleBuffered, ColorDialogFactory colorDialogFactory)
    {
        super(layout, isDoubleBuffered);
        mColorDialogFactory = colorDialogFactory;
        initialize();
        BORDER_BUTTONS = initBorderButtonsArray();
        initDialog();
    }

    /**
     * This method initializes pnlLeft.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlLeft()
    {
        // Captions are created before the panel so that setLabelFor can lazily create each button
        // through its getter. With the null layout every child sits at absolute coordinates:
        // buttons step 63 px down from y 43, and each 22 px caption sits 13 px below its 48 px
        // button, (48 - 22) / 2 = 13, which centres it, e.g. 43 + 13 = 56.
        if (pnlLeft == null)
        {
            lblBordersNoChangeCaption = new JLabel();
            lblBordersNoChangeCaption.setText("-- Reset");
            lblBordersNoChangeCaption.setSize(new Dimension(98, LABEL_HEIGHT));
            lblBordersNoChangeCaption.setLabelFor(getBtnBordersNoChange());
            lblBordersNoChangeCaption.setLocation(new Point(74, 308));
            lblBordersGridCaption = new JLabel();
            lblBordersGridCaption.setText("-- Grid");
            lblBordersGridCaption.setSize(new Dimension(98, LABEL_HEIGHT));
            lblBordersGridCaption.setLabelFor(getBtnBordersGrid());
            lblBordersGridCaption.setLocation(new Point(74, 245));
            lblBordersAllCaption = new JLabel();
            lblBordersAllCaption.setLocation(new Point(74, 182));
            lblBordersAllCaption.setSize(new Dimension(98, LABEL_HEIGHT));
            lblBordersAllCaption.setLabelFor(getBtnAllBorders());
            lblBordersAllCaption.setText("-- All");
            lblBordersAroundCaption = new JLabel();
            lblBordersAroundCaption.setSize(new Dimension(98, LABEL_HEIGHT));
            lblBordersAroundCaption.setLocation(new Point(74, 119));
            lblBordersAroundCaption.setLabelFor(getBtnBordersAround());
            lblBordersAroundCaption.setText("-- Around");
            lblNoBordersCaption = new JLabel();
            lblNoBordersCaption.setBounds(new Rectangle(74, 56, 98, LABEL_HEIGHT));
            lblNoBordersCaption.setLabelFor(getBtnNoBorder());
            lblNoBordersCaption.setText("--- None");
            lblBordersCaption = new JLabel();
            lblBordersCaption.setText("-- Set borders");
            lblBordersCaption.setLocation(new Point(10, 11));
            lblBordersCaption.setSize(new Dimension(157, LABEL_HEIGHT));
            pnlLeft = new JPanel();
            pnlLeft.setLayout(null);
            // Only the width counts; BorderLayout stretches a WEST child to the full panel height,
            // so the height of 10 is never used.
            pnlLeft.setPreferredSize(new Dimension(188, 10));
            pnlLeft.add(lblBordersCaption, null);
            pnlLeft.add(getBtnNoBorder(), null);
            pnlLeft.add(lblNoBordersCaption, null);
            pnlLeft.add(getBtnBordersAround(), null);
            pnlLeft.add(lblBordersAroundCaption, null);
            pnlLeft.add(getBtnAllBorders(), null);
            pnlLeft.add(lblBordersAllCaption, null);
            pnlLeft.add(getBtnBordersGrid(), null);
            pnlLeft.add(lblBordersGridCaption, null);
            pnlLeft.add(getBtnBordersNoChange(), null);
            pnlLeft.add(lblBordersNoChangeCaption, null);
            pnlLeft.add(getPnlSplit1(), null);
        }
        return pnlLeft;
    }

    /**
     * This method initializes this panel.
     *
     */
    private void initialize()
    {
        // Left holds the presets, centre the style, color and width, right the side buttons and
        // preview. The side panels take their preferred widths and the centre gets the rest, 598 -
        // 188 - 200 = 210.
        setLayout(new BorderLayout());
        setSize(new Dimension(598, 370));
        setPreferredSize(new Dimension(598, 370));
        add(getPnlLeft(), BorderLayout.WEST);
        add(getPnlBorderStyle(), BorderLayout.CENTER);
        add(getPnlPreview(), BorderLayout.EAST);
    }

    /**
     * This method initializes btnNoBorder.
     *
     * @return javax.swing.JToggleButton
     */
    private JToggleButton getBtnNoBorder()
    {
        // Only size and position are set here; the action, text and icon arrive in initDialog
        // through setAction. The same holds for the other four preset buttons.
        if (btnNoBorder == null)
        {
            btnNoBorder = new JToggleButton();
            btnNoBorder.setFocusPainted(false);
            btnNoBorder.setLocation(new Point(15, 43));
            btnNoBorder.setSize(new Dimension(48, 48));
        }
        return btnNoBorder;
    }

    /**
     * This method initializes btnBordersAround.
     *
     * @return javax.swing.JToggleButton
     */
    private JToggleButton getBtnBordersAround()
    {
        if (btnBordersAround == null)
        {
            btnBordersAround = new JToggleButton();
            btnBordersAround.setLocation(new Point(15, 106));
            btnBordersAround.setFocusPainted(false);
            btnBordersAround.setSize(new Dimension(48, 48));
        }
        return btnBordersAround;
    }

    /**
     * This method initializes btnAllBorders.
     *
     * @return javax.swing.JToggleButton
     */
    private JToggleButton getBtnAllBorders()
    {
        if (btnAllBorders == null)
        {
            btnAllBorders = new JToggleButton();
            btnAllBorders.setLocation(new Point(15, 169));
            btnAllBorders.setFocusPainted(false);
            btnAllBorders.setSize(new Dimension(48, 48));
        }
        return btnAllBorders;
    }

    /**
     * This method initializes btnBordersGrid.
     *
     * @return javax.swing.JToggleButton
     */
    private JToggleButton getBtnBordersGrid()
    {
        if (btnBordersGrid == null)
        {
            btnBordersGrid = new JToggleButton();
            btnBordersGrid.setLocation(new Point(15, 232));
            btnBordersGrid.setFocusPainted(false);
            btnBordersGrid.setSize(new Dimension(48, 48));
        }
        return btnBordersGrid;
    }

    /**
     * This method initializes btnBordersNoChange.
     *
     * @return javax.swing.JToggleButton
     */
    private JToggleButton getBtnBordersNoChange()
    {
        if (btnBordersNoChange == null)
        {
            btnBordersNoChange = new JToggleButton();
            btnBordersNoChange.setLocation(new Point(15, 295));
            btnBordersNoChange.setFocusPainted(false);
            btnBordersNoChange.setSize(new Dimension(48, 48));
        }
        return btnBordersNoChange;
    }

    /**
     * Binds one preset code to a button. A click goes to performSelectBorders, which marks the
     * matching preset button, fills the side buttons and writes the working values.
     */
    private class SelectBordersAction extends AbstractAction
    {
        private static final long serialVersionUID = -8595862715147495154L;

        private final int mBorders;

        SelectBordersAction(int borders)
        {
            mBorders = borders;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            performSelectBorders(mBorders);
        }

    }

    private class ResetAction extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The preset call comes first so the reset button shows as selected, and resetValues
            // runs last to overwrite what applyBorderChange just wrote. In the reverse order,
            // applyBorderChange would stamp the current style, width and color over the restored
            // originals.
            performSelectBorders(BORDERS_NOCHANGE);
            resetValues();
        }

    }

    /**
     * Codes passed to performSelectBorders. NOCHANGE leaves the side buttons as they are and
     * ResetAction follows it with a reset. CUSTOM deselects every preset and writes nothing; a
     * single side toggle uses it, and so does start-up.
     */
    private static final int BORDERS_NONE = 0;

    private static final int BORDERS_AROUND = 1;

    private static final int BORDERS_ALL = 2;

    private static final int BORDERS_GRID = 3;

    private static final int BORDERS_NOCHANGE = 4;

    private static final int BORDERS_CUSTOM = 5;

    /**
     * Every preset array is indexed like BORDER_BUTTONS: left, middle vertical, right, top, middle
     * horizontal, bottom. This one sets the four outer lines and clears both middle lines.
     */
    private static final TriState[] BORDERS_AROUND_STATE = new TriState[] { TriState.SET, TriState.CLEAR, TriState.SET,
            TriState.SET, TriState.CLEAR, TriState.SET };

    private static final TriState[] BORDERS_ALL_STATE = new TriState[] { TriState.SET, TriState.SET, TriState.SET,
            TriState.SET, TriState.SET, TriState.SET };

    private static final TriState[] BORDERS_NONE_STATE = new TriState[] { TriState.CLEAR, TriState.CLEAR,
            TriState.CLEAR, TriState.CLEAR, TriState.CLEAR, TriState.CLEAR };

    /**
     * Sets only the two inner lines and marks the outer four NOCHANGE, so the outer borders keep
     * whatever they already had.
     */
    private static final TriState[] BORDERS_GRID_STATE = new TriState[] { TriState.NOCHANGE, TriState.SET,
            TriState.NOCHANGE, TriState.NOCHANGE, TriState.SET, TriState.NOCHANGE };

    /**
     * The six side buttons in fixed order. applyButtonValue indexes it by CellSide ordinal, so the
     * ordinal order of CellSide decides which button a side maps to. Each constructor assigns it
     * after initialize.
     */
    private final JTriStateToggleButton[] BORDER_BUTTONS;

    /**
     * Init the border buttons array.
     *
     * @return border buttons array
     */
    private JTriStateToggleButton[] initBorderButtonsArray()
    {
        // The getters return the buttons that getPnlPreview already created during initialize.
        // This order must match the preset state arrays.
        return new JTriStateToggleButton[]{getButtonLeftLine(), getButtonMiddleVLine(), getButtonRightLine(),
                    getButtonTopLine(), getButtonMiddleHLine(), getButtonBottomLine()

        };
    }

    private JLabel lblColorCaption = null;
    private JButton buttonColorChooser = null;
    private JPanel pnlColor = null;
    private JLabel lblSelectedColor = null;
    private JComboBox comboLineWidth = null;
    private JLabel labelLineWidthCaption = null;
    private JPanel pnlPreview = null;
    private JLabel labelPreviewCaption = null;
    private JTriStateToggleButton buttonLeftLine = null;
    private JTriStateToggleButton buttonMiddleVLine = null;
    private JTriStateToggleButton buttonRightLine = null;
    private JTriStateToggleButton buttonTopLine = null;
    private JTriStateToggleButton buttonMiddleHLine = null;
    private JTriStateToggleButton buttonBottomLine = null;
    private JList listStyles = null;
    private JPanel pnlSplit2 = null;
    private JLabel paintLines = null;
    private JLabel labelApplyOnCaption = null;
    private JComboBox comboApplyOn = null;

    /**
     * Current line color. It is only assigned in setLineColor and stays null until that is first
     * called.
     */
    private Color mLineColor;

    private void initDialog()
    {
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

        actionNoBorders = new SelectBordersAction(BORDERS_NONE);
        actionBordersAll = new SelectBordersAction(BORDERS_ALL);
        actionBordersAround = new SelectBordersAction(BORDERS_AROUND);
        actionBordersGrid = new SelectBordersAction(BORDERS_GRID);
        actionBordersNoChange = new ResetAction();

        mLocalizator.setupAction("CellBordersDialogac_BORDERS_NONE", actionNoBorders);
        mLocalizator.setupAction("CellBordersDialogac_BORDERS_ALL", actionBordersAll);
        mLocalizator.setupAction("CellBordersDialogac_BORDERS_AROUND", actionBordersAround);
        mLocalizator.setupAction("CellBordersDialogac_BORDERS_GRID", actionBordersGrid);
        mLocalizator.setupAction("CellBordersDialogac_BORDERS_NOCHANGE", actionBordersNoChange);

        // setAction copies the action's properties onto the button, so the text and icon set up in
        // setupAction above appear on the buttons.
        btnNoBorder.setAction(actionNoBorders);
        btnAllBorders.setAction(actionBordersAll);
        btnBordersAround.setAction(actionBordersAround);
        btnBordersGrid.setAction(actionBordersGrid);
        btnBordersNoChange.setAction(actionBordersNoChange);

        Action actionChooseColor = new AbstractAction()
        {
            private static final long serialVersionUID = -8928240906762435986L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                performSelectColor();
            }
        };
        buttonColorChooser.setAction(actionChooseColor);

        // Each side button gets three icons: the normal one shown for CLEAR, the selected one for
        // SET, and a no-change icon that updateIcons swaps in as the selected icon for NOCHANGE.
        // Vertical sides share one no-change icon and horizontal sides share another.
        buttonLeftLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_LEFT_icon"));
        buttonLeftLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_LEFT_SELECTED_icon"));
        buttonLeftLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_VERT_NOCHANGE_icon"));

        buttonRightLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_RIGHT_icon"));
        buttonRightLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_RIGHT_SELECTED_icon"));

        buttonRightLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_VERT_NOCHANGE_icon"));

        buttonMiddleHLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_HMIDDLE_icon"));
        buttonMiddleHLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_HMIDDLE_SELECTED_icon"));

        buttonMiddleHLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_HORIZ_NOCHANGE_icon"));

        buttonTopLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_TOP_icon"));
        buttonTopLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_TOP_SELECTED_icon"));

        buttonTopLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_HORIZ_NOCHANGE_icon"));

        buttonBottomLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_BOTTOM_icon"));
        buttonBottomLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_BOTTOM_SELECTED_icon"));
        buttonBottomLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_HORIZ_NOCHANGE_icon"));

        buttonMiddleVLine.setIcon(mLocalizator.getIcon("CellBordersDialogBORDER_VMIDDLE_icon"));
        buttonMiddleVLine.setSelectedIcon(mLocalizator.getIcon("CellBordersDialogBORDER_VMIDDLE_SELECTED_icon"));
        buttonMiddleVLine.setNoChangeIcon(mLocalizator.getIcon("CellBordersDialogBORDER_VERT_NOCHANGE_icon"));

        mLocalizator.setupLabel("CellBordersDialogBORDERS_ALL_CAPTION", lblBordersAllCaption);
        lblBordersAllCaption.setLabelFor(btnAllBorders);

        mLocalizator.setupLabel("CellBordersDialogBORDERS_NONE_CAPTION", lblNoBordersCaption);
        lblNoBordersCaption.setLabelFor(btnNoBorder);

        mLocalizator.setupLabel("CellBordersDialogBORDERS_AROUND_CAPTION", lblBordersAroundCaption);
        lblBordersAroundCaption.setLabelFor(btnBordersAround);

        mLocalizator.setupLabel("CellBordersDialogBORDERS_GRID_CAPTION", lblBordersGridCaption);
        lblBordersGridCaption.setLabelFor(btnBordersGrid);

        mLocalizator.setupLabel("CellBordersDialogBORDERS_NOCHANGE_CAPTION", lblBordersNoChangeCaption);
        lblBordersNoChangeCaption.setLabelFor(btnBordersNoChange);

        mLocalizator.setupLabel("CellBordersDialogSTYLE_CAPTION", lblStyleCaption);
        lblStyleCaption.setLabelFor(listStyles);

        mLocalizator.setupLabel("CellBordersDialogLINE_COLOR_CAPTION", lblColorCaption);
        lblColorCaption.setLabelFor(buttonColorChooser);

        labelPreviewCaption.setText(mLocalizator.getString("CellBordersDialogPREVIEW_CAPTION"));

        mLocalizator.setupLabel("CellBordersDialogWIDTH_CAPTION", labelLineWidthCaption);
        labelLineWidthCaption.setLabelFor(comboLineWidth);

        lblBordersCaption.setText(mLocalizator.getString("CellBordersDialogSET_BORDERS_CAPTION"));

        mLocalizator.setupLabel("CellBordersDialogAPPLY_TO_CAPTION", labelApplyOnCaption);
        labelApplyOnCaption.setLabelFor(comboApplyOn);
        // Item order matters: isWholeTable treats index 1 as the table entry, so the selection
        // entry has to stay first.
        comboApplyOn.addItem(mLocalizator.getString("CellBordersDialogAPPLY_TO_SELECTION"));
        comboApplyOn.addItem(mLocalizator.getString("CellBordersDialogAPPLY_TO_TABLE"));

        buttonColorChooser.setIcon(mLocalizator.getIcon("CellBordersDialogSELECT_COLOR_icon"));

        // Starts with no preset highlighted. CUSTOM writes nothing, so the working values stay as
        // constructed until setValues loads real ones.
        performSelectBorders(BORDERS_CUSTOM);
    }

    /**
     * This method initializes pnlBorderStyle.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlBorderStyle()
    {
        if (pnlBorderStyle == null)
        {
            // The captions must exist before the getters below run, because the scroll pane, color
            // button, swatch and width combo compute their positions from caption coordinates;
            // otherwise those getters would throw a NullPointerException.
            labelLineWidthCaption = new JLabel();
            labelLineWidthCaption.setText("-- Width");
            labelLineWidthCaption.setSize(new Dimension(189, LABEL_HEIGHT));
            labelLineWidthCaption.setLocation(new Point(9, 283));
            lblColorCaption = new JLabel();
            lblColorCaption.setText("-- Color");
            lblColorCaption.setSize(new Dimension(189, LABEL_HEIGHT));
            lblColorCaption.setLocation(new Point(9, 225));
            lblStyleCaption = new JLabel();
            lblStyleCaption.setText("-- Style");
            lblStyleCaption.setLocation(new Point(9, 11));
            lblStyleCaption.setSize(new Dimension(189, LABEL_HEIGHT));
            pnlBorderStyle = new JPanel();
            pnlBorderStyle.setLayout(null);
            // At a minimum width of 190 the divider at x 188 in getPnlSplit2 stays visible.
            pnlBorderStyle.setPreferredSize(new Dimension(190, 200));
            pnlBorderStyle.setMinimumSize(new Dimension(190, 200));
            pnlBorderStyle.add(lblStyleCaption, null);
            pnlBorderStyle.add(getScrollLineStyles(), null);
            pnlBorderStyle.add(lblColorCaption, null);
            pnlBorderStyle.add(getButtonColorChooser(), null);
            pnlBorderStyle.add(getPnlColor(), null);
            pnlBorderStyle.add(getComboLineWidth(), null);
            pnlBorderStyle.add(labelLineWidthCaption, null);
            pnlBorderStyle.add(getPnlSplit2(), null);
        }
        return pnlBorderStyle;
    }

    /**
     * This method initializes pnlSplit1.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlSplit1()
    {
        if (pnlSplit1 == null)
        {
            // A thin etched panel serving as a vertical divider between the presets and the style
            // controls.
            pnlSplit1 = new JPanel();
            pnlSplit1.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            pnlSplit1.setSize(new Dimension(5, 326));
            pnlSplit1.setLocation(new Point(170, 10));
        }
        return pnlSplit1;
    }

    /**
     * This method initializes scrollLineStyles.
     *
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrollLineStyles()
    {
        if (scrollLineStyles == null)
        {
            // Placed 1 px under the style caption: y = 11 + 22 + 1 = 34, at the caption's x of 9.
            scrollLineStyles = new JScrollPane();
            scrollLineStyles.setLocation(new Point(lblStyleCaption.getX(), lblStyleCaption.getY()
                    + lblStyleCaption.getHeight() + 1));
            scrollLineStyles.setSize(new Dimension(162, 181));
            scrollLineStyles.setViewportView(getListStyles());
            scrollLineStyles.setColumnHeader(new JViewport());
            scrollLineStyles.getColumnHeader().setVisible(false);
        }
        return scrollLineStyles;
    }

    /**
     * This method initializes buttonColorChooser.
     *
     * @return javax.swing.JButton
     */
    private JButton getButtonColorChooser()
    {
        if (buttonColorChooser == null)
        {
            buttonColorChooser = new JButton();
            // x 144 puts the 28 px button to the right of the swatch, whose x range is 9 to 143.
            // The y of 225 + 22 = 247 is directly under the color caption; the swatch sits 1 px
            // lower at 248.
            buttonColorChooser.setLocation(new Point(144, lblColorCaption.getY() + lblColorCaption.getHeight()));
            buttonColorChooser.setSize(new Dimension(28, 28));
        }
        return buttonColorChooser;
    }

    /**
     * This method initializes pnlColor.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlColor()
    {
        if (pnlColor == null)
        {

            // paintComponent only fills the background, so the label shows the line color as a
            // solid block with no text or look-and-feel decoration; setLineColor changes that
            // background.
            lblSelectedColor = new JLabel()
            {
                @Override
                protected void paintComponent(Graphics g)
                {
                    g.setColor(getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                }

            };
            // The swatch starts black, before any color is loaded.
            lblSelectedColor.setBackground(java.awt.Color.black);
            lblSelectedColor.setOpaque(true);
            lblSelectedColor.setText("");
            lblSelectedColor.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            pnlColor = new JPanel();
            pnlColor.setLayout(new BorderLayout());
            pnlColor.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            pnlColor.setLocation(new Point(lblColorCaption.getX(), getButtonColorChooser().getY() + 1));
            pnlColor.setSize(new Dimension(134, 26));
            pnlColor.add(lblSelectedColor, BorderLayout.CENTER);
        }
        return pnlColor;
    }

    /**
     * Sets the selected flag on the button's action (when it has one) and on the button itself, so
     * both report the same state.
     */
    private void selectActionAndButton(AbstractButton btn, boolean sel)
    {
        Action a = btn.getAction();
        if (a != null)
            a.putValue(SELECTED_VALUE_NAME, Boolean.valueOf(sel));
        btn.setSelected(sel);
    }

    /**
     * Only the four real presets change side buttons; NOCHANGE and CUSTOM return through the
     * default branch and leave them as they are.
     */
    private void selectLineButtons(int borders)
    {
        TriState[] states;
        switch (borders)
        {
        case BORDERS_NONE:
            states = BORDERS_NONE_STATE;
            break;
        case BORDERS_AROUND:
            states = BORDERS_AROUND_STATE;
            break;
        case BORDERS_ALL:
            states = BORDERS_ALL_STATE;
            break;
        case BORDERS_GRID:
            states = BORDERS_GRID_STATE;
            break;
        default:
            return;
        }

        // Buttons without a state are left untouched
        for (int i = 0; i < states.length; ++i)
        {
            // A null state marks a side for which the loaded values had no value; applyButtonValue
            // also hides that button.
            if (BORDER_BUTTONS[i].getState() != null)
                BORDER_BUTTONS[i].setState(states[i]);
        }
    }

    /**
     * After this call at most one preset button is selected, and none for CUSTOM. Example:
     * BORDERS_AROUND selects only btnBordersAround, fills the sides with SET, CLEAR, SET, SET,
     * CLEAR, SET, and applyBorderChange then writes those states with the current style, width and
     * color.
     */
    private void performSelectBorders(int borders)
    {
        selectActionAndButton(btnNoBorder, BORDERS_NONE == borders);
        selectActionAndButton(btnAllBorders, BORDERS_ALL == borders);
        selectActionAndButton(btnBordersAround, BORDERS_AROUND == borders);
        selectActionAndButton(btnBordersGrid, BORDERS_GRID == borders);
        selectActionAndButton(btnBordersNoChange, BORDERS_NOCHANGE == borders);
        selectLineButtons(borders);
        // CUSTOM writes nothing here because performChangeBorder writes its single side itself,
        // and at start-up there is nothing to write yet.
        if (borders != BORDERS_CUSTOM)
            applyBorderChange();
    }

    /**
     * Reads the current state of each side button into an array; sides whose button has no state
     * stay as null entries. All six sides get the same style, width and color. It runs after each
     * preset, style, width or color change.
     */
    private void applyBorderChange()
    {
        TriState[] states = new TriState[BORDER_BUTTONS.length];
        for (int i = 0; i < states.length; ++i)
        {
            if (BORDER_BUTTONS[i].getState() != null)
                states[i] = BORDER_BUTTONS[i].getState();
        }
        mNewBorderDialogValues.setAllBorderAttributes(states, getLineType(), getLineWidth(), getLineColor());
        paintLines.repaint();
    }

    /**
     * Unlike the preset path, this writes only the one side, so the other sides keep their
     * attributes. It is called after the button's toggleState, so it reads the new state.
     */
    private void performChangeBorder(final CellSide borderIndex, final JTriStateToggleButton button)
    {
        performSelectBorders(BORDERS_CUSTOM);
        TriState state = button.getState();
        mNewBorderDialogValues.setSingleBorderAttributes(borderIndex, state, getLineType(), getLineWidth(),
                getLineColor());
        paintLines.repaint();
    }

    /**
     * Returns the chosen color only when the dialog reports confirmation, otherwise null, and the
     * caller then changes nothing.
     */
    private Color showColorChooser(Component component, String title, Color initialColor)
    {
        Color color = null;
        IColorDialog colorDialog = mColorDialogFactory.newDialog(initialColor);
        // 1 means the dialog was confirmed
        if (colorDialog.execute() == 1)
            color = colorDialog.getColor();
        return color;
    }

    /**
     * When the dialog is cancelled nothing changes. A chosen color is written to every side
     * through applyBorderChange, and the full repaint refreshes the width combo and style list,
     * which draw their samples in the line color.
     */
    private void performSelectColor()
    {
        Color color = showColorChooser(this, mLocalizator.getString("CellBordersDialogSELECT_COLOR_CAPTION"),
                getLineColor());
        if (color != null)
        {
            setLineColor(color);
            applyBorderChange();
            repaint();
        }
    }

    Color getLineColor()
    {
        return mLineColor;
    }

    /**
     * Keeps the swatch and the style-list samples in step with the new color.
     */
    void setLineColor(Color color)
    {
        mLineColor = color;
        lblSelectedColor.setBackground(SwingDeviceUtil.colorToAwtColor(color));
        listStyles.repaint();
    }

    /**
     * The items are "1" to "6" in order, so width = index + 1, e.g. index 2 gives 3. A JComboBox
     * selects its first added item, so the width starts at 1.
     */
    int getLineWidth()
    {
        return comboLineWidth.getSelectedIndex() + 1;
    }

    /**
     * Out-of-range values are ignored, e.g. 0 or 7 leave the current width. Choosing a different
     * index fires the combo's item listener, which applies the width to all sides; the same index
     * fires nothing.
     */
    void setLineWidth(int value)
    {
        if (value > 0 && value <= comboLineWidth.getItemCount())
        {
            comboLineWidth.setSelectedIndex(value - 1);
            listStyles.repaint();
        }
    }

    void setLineType(Border.BorderType type)
    {
        // The style list has no NONE entry, so NONE is shown as SIMPLE.
        if (Border.BorderType.NONE.equals(type))
            type = Border.BorderType.SIMPLE;

        ListModel model = listStyles.getModel();
        // A type that is not in the list leaves the selection unchanged. A changed selection fires
        // the list listener, which applies the type to all sides.
        for (int i = 0; i < model.getSize(); ++i)
        {
            Border.BorderType item = (Border.BorderType)model.getElementAt(i);
            if (item.equals(type))
            {
                listStyles.setSelectedIndex(i);
                break;
            }
        }
    }

    Border.BorderType getLineType()
    {
        int selected = listStyles.getSelectedIndex();
        // With nothing selected, the first entry (SIMPLE) is used.
        if (selected == -1)
            selected = 0;
        return (Border.BorderType)listStyles.getModel().getElementAt(selected);
    }

    /**
     * This method initializes comboLineWidth.
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getComboLineWidth()
    {
        if (comboLineWidth == null)
        {
            comboLineWidth = new JComboBox();
            comboLineWidth.setRenderer(new LineComboRenderer());
            comboLineWidth.setSize(new Dimension(162, LABEL_HEIGHT));
            comboLineWidth.setLocation(new Point(labelLineWidthCaption.getX(), labelLineWidthCaption.getY()
                    + labelLineWidthCaption.getHeight() + 1));
            comboLineWidth.addItem("1");
            comboLineWidth.addItem("2");
            comboLineWidth.addItem("3");
            comboLineWidth.addItem("4");
            comboLineWidth.addItem("5");
            comboLineWidth.addItem("6");
            // The listener is added after the items because the first addItem auto-selects "1". At
            // that moment initialize has not yet run getPnlPreview, so paintLines and
            // BORDER_BUTTONS are still null. A selection change fires a deselect and a select
            // event, so applyBorderChange runs twice; each run reads the current controls.
            comboLineWidth.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    applyBorderChange();
                    repaint();
                }
            });
        }
        return comboLineWidth;
    }

    /**
     * Draws each width entry as its number followed by a sample line in the current line color,
     * instead of plain text.
     */
    private class LineComboRenderer extends BasicComboBoxRenderer
    {
        private static final long serialVersionUID = 3981570972706076308L;

        /**
         * Width of the row most recently prepared by getListCellRendererComponent; paint reads it,
         * since this single renderer instance serves every row.
         */
        private int mLineWidth;

        private static final int MARGIN = 6;

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            if (g instanceof Graphics2D)
            {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setColor(SwingDeviceUtil.colorToAwtColor(getLineColor()));
                FontMetrics fm = g.getFontMetrics();
                int h = getHeight();
                // Centres the line and the digit vertically. Example: with height 22 and width 4,
                // lineY = (22 - 4) / 2 = 9; with an ascent of 12, textY = (22 + 12) / 2 - 2 = 15.
                // The line starts at x 16 to leave room for the digit drawn at x 6.
                int lineY = (h - mLineWidth) / 2;
                int textY = (h + fm.getAscent()) / 2 - 2;
                final int wid = getWidth() - MARGIN;
                g2d.drawString(Integer.toString(mLineWidth), MARGIN, textY);
                // Antialiasing is on only for the sample line and is set back to off after it.
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setStroke(SwingGraphicsStrokeFactory.createStroke(PenStyle.PS_SOLID, new LineWidth(mLineWidth)));
                g2d.drawLine(16, lineY, wid, lineY);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            try
            {
                mLineWidth = Integer.parseInt(value.toString());
            }
            catch (NumberFormatException e)
            {
                // An entry that does not parse as an integer is drawn with width 1.
                mLineWidth = 1;
            }
            // Passing null as the value makes the base renderer paint only the background and
            // selection colors without text; paint then draws the digit itself.
            return super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
        }

    }

    /**
     * This method initializes pnlPreview.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlPreview()
    {
        if (pnlPreview == null)
        {
            // The caption is built before getComboApplyOn runs through setLabelFor, because the
            // combo takes its position from it: y = 283 + 22 + 1 = 306, x 35.
            labelApplyOnCaption = new JLabel();
            labelApplyOnCaption.setSize(new Dimension(151, LABEL_HEIGHT));
            labelApplyOnCaption.setLocation(new Point(35, 283));
            labelApplyOnCaption.setText("-- Apply on");
            labelApplyOnCaption.setLabelFor(getComboApplyOn());
            // The preview draws mNewBorderDialogValues and is repainted after every change to it.
            paintLines = new SwingGridDisplayComponent(mNewBorderDialogValues);
            paintLines.setBounds(new Rectangle(59, 94, 128, 121));
            paintLines.setText("");
            labelPreviewCaption = new JLabel();
            labelPreviewCaption.setText("-- Preview");
            labelPreviewCaption.setLocation(new Point(7, 11));
            labelPreviewCaption.setSize(new Dimension(162, LABEL_HEIGHT));
            pnlPreview = new JPanel();
            pnlPreview.setLayout(null);
            // Only the width of 200 counts; as the EAST child it is stretched to full height.
            pnlPreview.setPreferredSize(new Dimension(200, 10));
            pnlPreview.add(labelPreviewCaption, null);
            pnlPreview.add(getButtonLeftLine(), null);
            pnlPreview.add(getButtonMiddleVLine(), null);
            pnlPreview.add(getButtonRightLine(), null);
            pnlPreview.add(getButtonTopLine(), null);
            pnlPreview.add(getButtonMiddleHLine(), null);
            pnlPreview.add(getButtonBottomLine(), null);
            pnlPreview.add(paintLines, null);
            pnlPreview.add(labelApplyOnCaption, null);
            pnlPreview.add(getComboApplyOn(), null);
        }
        return pnlPreview;
    }

    /**
     * This method initializes buttonLeftLine.
     *
     * @return javax.swing.JToggleButton
     */
    private JTriStateToggleButton getButtonLeftLine()
    {
        // Side buttons are 40 px. The vertical-line buttons form a row at y 47 (x 60, 104, 148, 44
        // px apart) and the horizontal-line buttons form a column at x 8 (y 90, 134, 178), framing
        // the preview at 59, 94.
        if (buttonLeftLine == null)
        {
            buttonLeftLine = new JTriStateToggleButton();
            buttonLeftLine.setLocation(new Point(60, 47));
            buttonLeftLine.setSize(new Dimension(40, 40));
            buttonLeftLine.setAction(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The state is toggled first so performChangeBorder stores the new value, e.g.
                    // a click on a CLEAR side writes SET.
                    buttonLeftLine.toggleState();
                    performChangeBorder(CellSide.VERTICAL_LEFT, buttonLeftLine);
                }
            });
        }
        return buttonLeftLine;
    }

    /**
     * This method initializes buttonMiddleVLine.
     *
     * @return javax.swing.JToggleButton
     */
    private JTriStateToggleButton getButtonMiddleVLine()
    {
        if (buttonMiddleVLine == null)
        {
            buttonMiddleVLine = new JTriStateToggleButton();
            buttonMiddleVLine.setLocation(new Point(104, 47));
            buttonMiddleVLine.setSize(new Dimension(40, 40));
            buttonMiddleVLine.setAction(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Same pattern as the left button, written to the centre vertical side.
                    buttonMiddleVLine.toggleState();
                    performChangeBorder(CellSide.VERTICAL_CENTER, buttonMiddleVLine);
                }
            });
        }
        return buttonMiddleVLine;
    }

    /**
     * This method initializes buttonRightLine.
     *
     * @return javax.swing.JToggleButton
     */
    private JTriStateToggleButton getButtonRightLine()
    {
        if (buttonRightLine == null)
        {
            buttonRightLine = new JTriStateToggleButton();
            buttonRightLine.setLocation(new Point(148, 47));
            buttonRightLine.setSize(new Dimension(40, 40));
            buttonRightLine.setAction(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    buttonRightLine.toggleState();
                    performChangeBorder(CellSide.VERTICAL_RIGHT, buttonRightLine);
                }
            });
        }
        return buttonRightLine;
    }

    /**
     * This method initializes buttonTopLine.
     *
     * @return javax.swing.JToggleButton
     */
    private JTriStateToggleButton getButtonTopLine()
    {
        if (buttonTopLine == null)
        {
            buttonTopLine = new JTriStateToggleButton();
            buttonTopLine.setLocation(new Point(8, 90));
            buttonTopLine.setSize(new Dimension(40, 40));
            buttonTopLine.setAction(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    buttonTopLine.toggleState();
                    // Same pattern, written to the top side.
                    performChangeBorder(CellSide.HORIZONTAL_TOP, buttonTopLine);
                }
            });
        }
        return buttonTopLine;
    }

    /**
     * This method initializes buttonMiddleHLine.
     *
     * @return javax.swing.JToggleButton
     */
    private JTriStateToggleButton getButtonMiddleHLine()
    {
        if (buttonMiddleHLine == null)
        {
            buttonMiddleHLine = new JTriStateToggleButton();
            buttonMiddleHLine.setLocation(new Point(8, 134));
            buttonMiddleHLine.setSize(new Dimension(40, 40));
            buttonMiddleHLine.setAction(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    buttonMiddleHLine.toggleState();
                    performChangeBorder(CellSide.HORIZONTAL_CENTER, buttonMiddleHLine);
                }
            });
        }
        return buttonMiddleHLine;
    }

    /**
     * This method initializes buttonBottomLine.
     *
     * @return javax.swing.JToggleButton
     */
    private JTriStateToggleButton getButtonBottomLine()
    {
        if (buttonBottomLine == null)
        {
            buttonBottomLine = new JTriStateToggleButton();
            buttonBottomLine.setLocation(new Point(8, 178));
            buttonBottomLine.setSize(new Dimension(40, 40));
            buttonBottomLine.setAction(new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Same pattern, written to the bottom side.
                    buttonBottomLine.toggleState();
                    performChangeBorder(CellSide.HORIZONTAL_BOTTOM, buttonBottomLine);
                }
            });
        }
        return buttonBottomLine;
    }

    /**
     * This method initializes listStyles.
     *
     * @return javax.swing.JList
     */
    private JList getListStyles()
    {
        if (listStyles == null)
        {
            // Entry order matters: getLineType falls back to index 0, and setLineType relies on
            // SIMPLE being in the list to stand in for NONE.
            listStyles = new JList(new Object[] { Border.BorderType.SIMPLE, Border.BorderType.LINES,
                    Border.BorderType.DOTTED, Border.BorderType.DOUBLE_LINE });
            listStyles.setFixedCellHeight(LABEL_HEIGHT);
            listStyles.setCellRenderer(new ListStylesRenderer());
            // During construction nothing is selected, so no event fires. Later, a click or
            // setLineType applies the chosen type to all sides.
            listStyles.addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    applyBorderChange();
                    repaint();
                }
            });
        }
        return listStyles;
    }

    /**
     * Draws each style as a sample line in the current color and width, without text.
     */
    private class ListStylesRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 2436539146706148548L;

        private Border.BorderType mLineType;

        private static final int MARGIN = 6;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // The list only holds BorderType values, so this cast holds for every row.
            mLineType = (BorderType)value;
            return super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            if (g instanceof Graphics2D)
            {
                Graphics2D g2d = (Graphics2D)g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(SwingDeviceUtil.colorToAwtColor(getLineColor()));
                int mid = getHeight() / 2;
                final int wid = getWidth() - MARGIN;
                int lineWidth = getLineWidth();
                // The stroke comes from the style's pen style and the width combo, so the samples
                // follow the chosen width; this is why setLineWidth repaints the list.
                g2d.setStroke(SwingGraphicsStrokeFactory.createStroke(mLineType.getPenStyle(), new LineWidth(lineWidth)));
                // id 5 is drawn as two parallel lines
                if (mLineType.getId() == 5)
                {
                    // Gap from the middle to each of the two lines: width 1 or 2 gives 1, 3 or 4
                    // gives 2, 5 or 6 gives 3. Example: height 22 and width 4 give mid 11, so
                    // lines at y 9 and 13.
                    int space = 1;
                    switch (lineWidth)
                    {
                    case 3:
                    case 4:
                        space = 2;
                        break;
                    case 5:
                    case 6:
                        space = 3;
                        break;
                    }
                    g2d.drawLine(MARGIN, mid - space, wid, mid - space);
                    g2d.drawLine(MARGIN, mid + space, wid, mid + space);
                }
                else
                    g2d.drawLine(MARGIN, mid, wid, mid);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
        }

    }

    /**
     * This method initializes pnlSplit2.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPnlSplit2()
    {
        if (pnlSplit2 == null)
        {
            // Vertical divider at the right edge of the 190 px centre panel.
            pnlSplit2 = new JPanel();
            pnlSplit2.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            pnlSplit2.setSize(new Dimension(5, 326));
            pnlSplit2.setLocation(new Point(188, 10));
        }
        return pnlSplit2;
    }

    /**
     * This method initializes comboApplyOn.
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getComboApplyOn()
    {
        if (comboApplyOn == null)
        {
            // Left empty here; initDialog adds the two localized entries.
            comboApplyOn = new JComboBox();
            comboApplyOn.setSize(new Dimension(154, LABEL_HEIGHT));
            comboApplyOn.setLocation(new Point(labelApplyOnCaption.getX(), labelApplyOnCaption.getY()
                    + labelApplyOnCaption.getHeight() + 1));
        }
        return comboApplyOn;
    }

    void setValues(CellBordersDialogValues values)
    {
        // Stores the originals, then resetValues loads them into the working values and the side
        // buttons before the shared line attributes are worked out.
        mOriginalBorderDialogValues.copyFrom(values);
        resetValues();
        int presetWidth = -1;
        boolean isDifWidth = false;
        Color presetColor = null;
        boolean isDifColor = false;
        BorderType presetType = null;
        boolean isDifType = false;
        for (CellSide index : CellSide.values())
        {
            CellBordersDialogValues.BorderAttributes attrs = mOriginalBorderDialogValues.getSingleBorderAttributes(index);
            // Only SET sides contribute; CLEAR and NOCHANGE sides are ignored. Once a flag marks a
            // mismatch, later sides are no longer compared for that attribute.
            if (TriState.SET.equals(attrs.getValue()))
            {
                Color nextColor;
                int nextWidth;
                BorderType nextType;
                CellBordersDialogValues.BorderAttributes attr = mOriginalBorderDialogValues.getSingleBorderAttributes(index);
                nextWidth = attr.getLineWidth();
                nextColor = attr.getColor();
                nextType = attr.getBorderType();
                if (presetWidth == -1)
                    presetWidth = nextWidth;
                else
                    if (!isDifWidth && presetWidth != nextWidth)
                        isDifWidth = true;

                if (presetColor == null)
                    presetColor = nextColor;
                else
                    if (!isDifColor && !presetColor.equals(nextColor))
                        isDifColor = true;
                if (presetType == null)
                    presetType = nextType;
                else
                    if (!isDifType && presetType != nextType)
                        isDifType = true;
            }
        }
        // Defaults apply when no side is set or the set sides disagree. Example: left SET with
        // width 2 and top SET with width 3 gives width 1; if both had width 2, the result would be
        // 2.
        if (isDifWidth || presetWidth == -1)
            presetWidth = 1;
        if (isDifColor || presetColor == null)
            presetColor = Color.BLACK;
        if (isDifType || presetType == null)
            presetType = BorderType.SIMPLE;
        // Changing the width or type fires its listener, which calls applyBorderChange with
        // whatever color is set at that moment, so the color is set first. setLineColor itself
        // applies nothing. As a result, an effective change rewrites the attributes of every side
        // with one uniform set.
        setLineColor(presetColor);
        setLineWidth(presetWidth);
        setLineType(presetType);
    }

    private void resetValues()
    {
        // Discards all edits made in the panel and reloads the values that setValues stored.
        setValuesInternal(mOriginalBorderDialogValues);
    }

    private void applyButtonValue(CellSide side)
    {
        // A null value hides the side's button and clears its state, so selectLineButtons and
        // applyBorderChange skip that side.
        TriState value = mNewBorderDialogValues.get(side).getValue();
        if (value == null)
        {
            BORDER_BUTTONS[side.ordinal()].setVisible(false);
            BORDER_BUTTONS[side.ordinal()].setState(null);
        }
        else
            BORDER_BUTTONS[side.ordinal()].setState(value);
    }

    private void setValuesInternal(CellBordersDialogValues values)
    {
        // Loads the given values into the working copy, updates each side button to match, then
        // repaints the preview.
        mNewBorderDialogValues.copyFrom(values);
        for (CellSide side : CellSide.values())
        {
            applyButtonValue(side);
        }
        paintLines.repaint();
    }

    public CellBordersDialogValues getValues()
    {
        // Returns the working object itself, which the panel keeps updating as the user edits.
        return mNewBorderDialogValues;
    }

    public static void main(String[] args)
    {
        try
        {
            // If the look and feel fails to load, the error is reported and the panel still opens
            // with the default one.
            LookAndFeelUtil.setLookAndFeel(null);
        }
        catch (Exception exc)
        {
            Debug.reportException("Error loading L&F.", exc);
        }

        final JFrame frame = new JFrame();
        frame.getContentPane().add(new SwingCellBordersPanel(new ColorDialogFactory(null, true, null,
                SwingLocalizator.getLocalizator(DialogResources.class.getName()))));
        frame.pack();
        // pack computes a size first, and setSize then replaces it with a fixed 600 x 400.
        frame.setSize(new Dimension(600, 400));
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * Toggle button with a tri state (set, clear, no change).
     *
     * The no change state is handled via an extra icon that must be set.
     */
    protected static class JTriStateToggleButton extends JToggleButton
    {
        /**
         * New buttons start in SET; applyButtonValue and the presets overwrite this.
         */
        private TriState mState = TriState.SET;

        private Icon mNoChangeIcon;

        /**
         * Kept so updateIcons can put it back after NOCHANGE has replaced the superclass's
         * selected icon.
         */
        private Icon mSelectedIcon;

        /**
         * null is accepted; updateIcons then leaves the icon and selection as they were.
         */
        public void setState(TriState val)
        {
            mState = val;
            updateIcons();
        }

        public TriState getState()
        {
            return mState;
        }

        @Override
        public void setSelectedIcon(Icon icon)
        {
            // Remembering the icon lets updateIcons switch between it and the no-change icon.
            mSelectedIcon = icon;
            super.setSelectedIcon(icon);
        }

        public void setNoChangeIcon(Icon icon)
        {
            mNoChangeIcon = icon;
        }

        private void updateIcons()
        {
            // SET and NOCHANGE both show the button as selected and differ only in the selected
            // icon; CLEAR deselects it, so the normal icon shows.
            if (mState == null)
                return;
            if (mState.isSet())
            {
                super.setSelectedIcon(mSelectedIcon);
                this.setSelected(true);
            }
            else
                if (mState.isClear())
                {
                    super.setSelectedIcon(mSelectedIcon);
                    this.setSelected(false);
                }
                else
                    if (mState.isNoChange())
                    {
                        super.setSelectedIcon(mNoChangeIcon);
                        this.setSelected(true);
                    }
        }

        public void toggleState()
        {
            // Cycles CLEAR to SET to NOCHANGE to CLEAR; a null state stays null, so a side with no
            // value never toggles.
            if (mState == null)
                return;
            if (mState == TriState.CLEAR)
                this.setState(TriState.SET);
            else
                if (mState == TriState.SET)
                    this.setState(TriState.NOCHANGE);
                else
                    if (mState == TriState.NOCHANGE)
                        this.setState(TriState.CLEAR);
        }

    }

    public boolean isWholeTable()
    {
        // Index 1 is the table entry added in initDialog; index 0 or no selection (-1) means the
        // selection only.
        if (comboApplyOn.getSelectedIndex() == 1)
            return true;
        else
            return false;
    }
}
