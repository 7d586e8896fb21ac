/*
 * Runs a modal Swing dialog where the user picks a column count of one, two or three and a scope
 * for applying it. It returns the choice as a ColumnsDialogResults, or null when cancelled. The
 * constructors build the component tree through lazy getter methods, then initDialog replaces the
 * "-- " placeholder texts with localized strings and icons. Button listeners write the chosen
 * values into mColumnCount and mUseOn, and the OK and Cancel handlers set mResult and hide the
 * dialog, which lets execute() continue. setInitialValues uses the buttons created during
 * construction, so it must run after the constructor and before execute.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class SwingColumnsDialog extends SwingUIDialog implements DialogResources.ColumnsDialogStrings {

    private static final long serialVersionUID = 8884403000330275968L;
    
    private JPanel jContentPane = null;

    private SwingOkCancelPanel panelOkCancel = null;
    
    /**
     * Set by the OK and Cancel handlers; execute reads it once the modal show returns.
     */
    private boolean mResult;

    private JPanel panelColumnButtons = null;

    private JToggleButton buttonOneColumn = null;

    private JToggleButton buttonTwoColumns = null;

    private JToggleButton buttonThreeColumns = null;

    private ButtonGroup groupColumnButtons = null;

    private JPanel panelLeft = null;

    private JPanel panelUseOn = null;

    private JRadioButton buttonUseWholeDocument = null;

    private JRadioButton buttonUseFromCaret = null;

    private JRadioButton buttonUseForSelection = null;

    /**
     * Holds 1, 2 or 3 to match the toggle buttons; it starts at 1 because the one-column button is
     * preselected when it is created.
     */
    private int mColumnCount = 1;

    /**
     * Scope code: 1 is the whole document, 2 is from the caret and 4 is the selection (3 is not
     * used). It starts at 1 to match the preselected whole-document radio button.
     */
    private int mUseOn = 1;
    
    /**
     * Kept as fields so initDialog can replace the placeholder border titles after the layout has
     * been built.
     */
    private TitledBorder titleUseFor;
    private TitledBorder titleColumnButtons;


    /**
     * initialize must run before initDialog, because initDialog dereferences the borders and
     * buttons that initialize creates. setLocationRelativeTo comes after setSize, so centering on
     * the owner uses the final 300x200 size.
     */
    public SwingColumnsDialog(Dialog owner, DialogConfiguration configuration, SwingLocalizator localizator, IHelpSystemProvider helpSystem) throws HeadlessException {
        super (owner, configuration);
        initialize();
        setLocationRelativeTo (owner);
        initDialog (localizator, helpSystem);
    }


    /**
     * Swaps every placeholder text for a localized string or icon, keyed by resource names. It
     * also binds the help key on the root pane to the column-formatting help page.
     */
    private void initDialog(SwingLocalizator localizator, IHelpSystemProvider helpSystem) {
        setTitle (localizator.getString ("ColumnsDialogDIALOG_TITLE"));
        helpSystem.enableHelpKey (getRootPane(), "spaltenformatieren.htm");
        
        titleColumnButtons.setTitle (localizator.getString ("ColumnsDialogCOLUMNS_label"));
        buttonOneColumn.setIcon (localizator.getIcon ("ColumnsDialogONE_COL_icon"));
        localizator.setupButtonText ("ColumnsDialogONE_COL_label", buttonOneColumn);
        buttonTwoColumns.setIcon (localizator.getIcon ("ColumnsDialogTWO_COLS_icon"));
        localizator.setupButtonText ("ColumnsDialogTWO_COLS_label", buttonTwoColumns);
        buttonThreeColumns.setIcon (localizator.getIcon ("ColumnsDialogTHREE_COLS_icon"));
        localizator.setupButtonText ("ColumnsDialogTHREE_COLS_label", buttonThreeColumns);

        titleUseFor.setTitle (localizator.getString ("ColumnsDialogUSE_FOR_label"));
        localizator.setupButtonText ("ColumnsDialogUSE_FOR_DOCUMENT_label", buttonUseWholeDocument);
        localizator.setupButtonText ("ColumnsDialogUSE_FROM_HERE_label", buttonUseFromCaret);
        localizator.setupButtonText ("ColumnsDialogUSE_FOR_SELECTION_label", buttonUseForSelection);
    }


    /**
     * Same construction order as the Dialog-owner constructor, for a Frame owner.
     */
    public SwingColumnsDialog(Frame owner, DialogConfiguration configuration, SwingLocalizator localizator, IHelpSystemProvider helpSystem) throws HeadlessException {
        super(owner, configuration);
        initialize();
        setLocationRelativeTo (owner);
        initDialog (localizator, helpSystem);
    }


    /**
     * This method initializes this
     */
    private void initialize() {
        // Placeholder title; initDialog overwrites it once localization is available.
        setTitle ("-- Set columns");
        setSize (300, 200);
        setContentPane (getJContentPane());
        setResizable (false);
        // panelOkCancel is non-null here only because getJContentPane, called just above, created
        // it through getPanelOkCancel. Reversing these two steps would throw a
        // NullPointerException.
        panelOkCancel.setupDefaultButton (getRootPane());
    }


    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout (new BorderLayout());
            // Only the south and west regions are filled; the buttons and scope choices all sit in
            // the left panel.
            jContentPane.add (getPanelOkCancel(), BorderLayout.SOUTH);
            jContentPane.add (getPanelLeft(), BorderLayout.WEST);
        }
        return jContentPane;
    }


    /**
     * This method initializes panelOkCancel
     * 
     * @return SwingOkCancelPanel
     */
    private SwingOkCancelPanel getPanelOkCancel() {
        if (panelOkCancel == null) {
            panelOkCancel = new SwingOkCancelPanel();
            // Both listeners only record the outcome and hide the dialog; the chosen values are
            // already held in the fields.
            panelOkCancel.addOkListener (new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    performOkClicked();
                }
            });
            panelOkCancel.addCancelListener (new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    performCancelClicked();
                }
            });
        }
        return panelOkCancel;
    }
    
    /**
     * Hiding the modal dialog returns control from show() inside execute.
     */
    private void performOkClicked() {
        mResult = true;
        hide();
    }
    
    
    private void performCancelClicked() {
        mResult = false;
        hide();
    }
    
    
	/**
	 * setModal(true) comes before show() so that show blocks until OK or Cancel hides the dialog.
	 * For example, if the user clicks Two, then "for selection", then OK, the result is
	 * ColumnsDialogResults(2, 4). Cancel yields null.
	 */
	public ColumnsDialogResults execute() {
	    setModal (true);
		show();
		if (!mResult) {
			return null;
		}
		return new ColumnsDialogResults (mColumnCount, mUseOn);
	}


    private JPanel getPanelColumnButtons() {
        if (panelColumnButtons == null) {
            // A single row, so the three toggle buttons sit side by side.
            GridLayout gridLayout = new GridLayout();
            gridLayout.setRows (1);
            // The group must exist before the button getters below run, because each getter adds
            // its button to it. Calling those getters any other way would dereference a null
            // group.
            groupColumnButtons = new ButtonGroup();
            panelColumnButtons = new JPanel();
            titleColumnButtons = 
                BorderFactory.createTitledBorder (null, "-- Columns", 
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, 
                        null, null);
            panelColumnButtons.setBorder (titleColumnButtons);
            panelColumnButtons.setLayout (gridLayout);
            panelColumnButtons.add (getButtonOneColumn(), null);
            panelColumnButtons.add (getButtonTwoColumns(), null);
            panelColumnButtons.add (getButtonThreeColumns(), null);
        }
        return panelColumnButtons;
    }

    
    /**
     * Binds one fixed column count to each toggle button, so one listener class serves all three.
     */
    private class ColumnButtonListener implements ActionListener {
        
        private final int mValue;

        ColumnButtonListener (int columnCount) {
            mValue = columnCount;
        }
        
        @Override
        public void actionPerformed (ActionEvent e) {
            performSetColumnCount (mValue);
        }
    }
    

    /**
     * This method initializes buttonOneColumn  
     *  
     * @return javax.swing.JToggleButton    
     */    
    private JToggleButton getButtonOneColumn() {
        if (buttonOneColumn== null) {
            buttonOneColumn = new JToggleButton();
            buttonOneColumn.setText ("-- One");
            buttonOneColumn.setVerticalAlignment (SwingConstants.CENTER);
            buttonOneColumn.setHorizontalTextPosition (SwingConstants.CENTER);
            // Only the first button gets explicit margins; the other two keep their default
            // insets.
            buttonOneColumn.setMargin (new Insets (6, 14, 6, 14));
            buttonOneColumn.setVerticalTextPosition (SwingConstants.BOTTOM);
            groupColumnButtons.add (buttonOneColumn);
            // Setting the model's selected state fires no ActionEvent, so mColumnCount is not
            // touched here; it already starts at 1.
            buttonOneColumn.getModel().setSelected (true);
            buttonOneColumn.addActionListener (new ColumnButtonListener (1));
        }
        return buttonOneColumn;
    }
    
    
    /**
     * Only records the value; it does not change which toggle button is selected.
     */
    private void performSetColumnCount (int columnCount) {
        mColumnCount = columnCount;
    }


    /**
     * This method initializes buttonTwoColumns     
     *  
     * @return javax.swing.JToggleButton    
     */    
    private JToggleButton getButtonTwoColumns() {
        if (buttonTwoColumns== null) {
            buttonTwoColumns = new JToggleButton();
            buttonTwoColumns.setText ("-- Two");
            buttonTwoColumns.setVerticalAlignment (SwingConstants.CENTER);
            buttonTwoColumns.setHorizontalTextPosition (SwingConstants.CENTER);
            buttonTwoColumns.setVerticalTextPosition (SwingConstants.BOTTOM);
            buttonTwoColumns.addActionListener (new ColumnButtonListener (2));
            groupColumnButtons.add (buttonTwoColumns);
        }
        return buttonTwoColumns;
    }
    

    /**
     * This method initializes buttonThreeColumns   
     *  
     * @return javax.swing.JToggleButton    
     */    
    private JToggleButton getButtonThreeColumns() {
        if (buttonThreeColumns== null) {
            buttonThreeColumns = new JToggleButton();
            buttonThreeColumns.setText ("-- Three");
            buttonThreeColumns.setHorizontalTextPosition (SwingConstants.CENTER);
            buttonThreeColumns.setVerticalTextPosition (SwingConstants.BOTTOM);
            buttonThreeColumns.addActionListener (new ColumnButtonListener (3));
            groupColumnButtons.add (buttonThreeColumns);
        }
        return buttonThreeColumns;
    }


    /**
     * This method initializes panelLeft    
     *  
     * @return javax.swing.JPanel   
     */    
    private JPanel getPanelLeft() {
        if (panelLeft == null) {
            GridLayout gridLayout2 = new GridLayout();
            // Two rows: the column buttons above and the scope choices below.
            gridLayout2.setRows (2);
            panelLeft = new JPanel();
            panelLeft.setLayout(gridLayout2);
            panelLeft.add(getPanelColumnButtons(), null);
            panelLeft.add(getPanelUseOn(), null);
        }
        return panelLeft;
    }


    /**
     * This method initializes panelUseOn   
     *  
     * @return javax.swing.JPanel   
     */    
    private JPanel getPanelUseOn() {
        if (panelUseOn == null) {
            titleUseFor = 
                BorderFactory.createTitledBorder (null, "-- Use this settings", 
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, 
                        null, null);
            GridLayout gridLayout1 = new GridLayout();
            // With two rows and three buttons, GridLayout computes (3 + 2 - 1) / 2 = 2 columns.
            // The result is a 2x2 grid whose last cell stays empty.
            gridLayout1.setRows (2);
            panelUseOn = new SwingRadioPanel();
            panelUseOn.setLayout (gridLayout1);
            panelUseOn.setBorder (titleUseFor);
            panelUseOn.add (getButtonUseWholeDocument(), null);
            panelUseOn.add (getButtonUseFromCaret(), null);
            panelUseOn.add (getButtonUseForSelection(), null);
        }
        return panelUseOn;
    }
    
    
    /**
     * Binds one fixed scope code (1, 2 or 4) to each radio button.
     */
    private class ButtonUseOnListener implements ActionListener {

        private final int mValue;
        
        ButtonUseOnListener (int useOn) {
            mValue = useOn;
        }
        
        @Override
        public void actionPerformed (ActionEvent e) {
            performSetUseOn (mValue);
        }
    }
    

    /**
     * This method initializes buttonUseWholeDocument   
     *  
     * @return javax.swing.JRadioButton 
     */    
    private JRadioButton getButtonUseWholeDocument() {
        if (buttonUseWholeDocument == null) {
            buttonUseWholeDocument = new JRadioButton();
            buttonUseWholeDocument.setText ("-- on the whole document");
            // Preselected to agree with the initial mUseOn of 1; as with the toggle button, no
            // listener fires.
            buttonUseWholeDocument.getModel().setSelected (true);
            buttonUseWholeDocument.addActionListener (new ButtonUseOnListener (1));
        }
        return buttonUseWholeDocument;
    }
    
    
    private void performSetUseOn (int value) {
        mUseOn = value;
    }


    /**
     * This method initializes buttonUseFromCaret   
     *  
     * @return javax.swing.JRadioButton 
     */    
    private JRadioButton getButtonUseFromCaret() {
        if (buttonUseFromCaret == null) {
            buttonUseFromCaret = new JRadioButton();
            buttonUseFromCaret.setText ("-- from current position");
            buttonUseFromCaret.addActionListener(new ButtonUseOnListener (2));
        }
        return buttonUseFromCaret;
    }
    

    /**
     * This method initializes buttonUseForSelection    
     *  
     * @return javax.swing.JRadioButton 
     */    
    private JRadioButton getButtonUseForSelection() {
        if (buttonUseForSelection == null) {
            buttonUseForSelection = new JRadioButton();
            buttonUseForSelection.setText("-- for selection");
            // The selection scope uses code 4, the same value that setInitialValues and
            // isButtonEnabled check.
            buttonUseForSelection.addActionListener(new ButtonUseOnListener (4));
        }
        return buttonUseForSelection;
    }


    /**
     * Column buttons are selected through their models, which fires no listeners, so
     * performSetColumnCount is called explicitly. Scope buttons use doClick, which fires their
     * ButtonUseOnListener and so updates mUseOn. A count outside 1 to 3, or a scope other than 1,
     * 2 or 4, leaves the current selection and field value unchanged.
     */
    void setInitialValues (ColumnsDialogInput initialValues) {
        switch (initialValues.getColumnCount()) {
        case 1:
            buttonOneColumn.getModel().setSelected (true); 
            performSetColumnCount (1);
            break;
        case 2:
            buttonTwoColumns.getModel().setSelected (true); 
            performSetColumnCount (2);
            break;
        case 3:
            buttonThreeColumns.getModel().setSelected (true); 
            performSetColumnCount (3);
            break;
        }
        switch (initialValues.getUseOn()) {
        
        case 4:
            buttonUseForSelection.doClick(); 
            break;
            
        case 1:
            buttonUseWholeDocument.doClick(); 
            break;
            
        case 2:
            buttonUseFromCaret.doClick(); 
            break;
        }
        // Enabling is applied after the selection, so a scope option can stay selected even when
        // its button ends up disabled.
        buttonUseForSelection.setEnabled (initialValues.isButtonEnabled (4));
        buttonUseWholeDocument.setEnabled (initialValues.isButtonEnabled (1));
        buttonUseFromCaret.setEnabled (initialValues.isButtonEnabled (2));
    }

}
