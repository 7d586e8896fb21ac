/*
 * Shows a modal dialog with a SwingCuaInfoPanel table above a right-aligned close button, taking
 * its title and button text from the DialogResources localizer. Callers fill the table through
 * setData and then call execute. execute blocks in show() until the dialog is hidden and returns 1
 * when CloseAction ended it (the button, Enter through the default button, or Escape) and 0
 * otherwise. The lazy getters all read the shared localizer field, so it must be set before they
 * run.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class SwingCuaInfoDialog extends SwingUIDialog 
        implements ICuaInfoDialog, DialogResources.CuaInfoDialogStrings {
    
    private static final long serialVersionUID = -1783252215795971236L;

    /**
     * Result handed back by execute: reset to 0 on each call and set to 1 only by
     * performCloseClicked.
     */
    private int mModalResult;
    
    private SwingLocalizator mLocalizator; 

    private JPanel jContentPane;

    private SwingCuaInfoPanel mCuaInfoPanel;
    private JPanel mClosePanel;
    private JButton mCloseButton;
    
    public SwingCuaInfoDialog(Frame owner, DialogConfiguration configuration) throws HeadlessException {
        super(owner, configuration);
        initialize();
    }
    public SwingCuaInfoDialog(Dialog owner, DialogConfiguration configuration) throws HeadlessException {
        super(owner, configuration);
        initialize();
    }
    
    private void initialize() {
        
        // Must run before getJContentPane, because getCloseButton reads mLocalizator to set the
        // button text and would fail on null.
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        setTitle(mLocalizator.getString("CuaInfoDialogCUA_CAPTION"));
        
        setContentPane(getJContentPane());

        JRootPane rp = getRootPane();
        // Makes Enter press the close button while focus is anywhere in the dialog, as long as the
        // focused component does not consume Enter itself.
        rp.setDefaultButton(getCloseButton());

        applyDialogConfiguration();
        pack();
        
        setLocationRelativeTo(getParent());
    }
    
    // Baut das Dialogfenster auf
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel(new BorderLayout());
            jContentPane.add(getCuaInfoPanel(), BorderLayout.CENTER);
            jContentPane.add(getClosePanel(), BorderLayout.SOUTH);

            // Window-wide binding, so Escape closes the dialog even while the table has focus; the
            // table maps Escape to "none", which keeps its own binding from taking the key.
            jContentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "close");
            jContentPane.getActionMap().put("close", new CloseAction());
        }
        return jContentPane;
    }

    // Ruft die View zur Anzeige auf
    private SwingCuaInfoPanel getCuaInfoPanel() {
        if (mCuaInfoPanel == null) {
            mCuaInfoPanel = new SwingCuaInfoPanel();
        }
        return mCuaInfoPanel;
    }

    /**
     * Generiere das Bedienfeld mit den Schaltknöpfen
     */
    JPanel getClosePanel() {
        if (mClosePanel == null) {
            mClosePanel = new JPanel(new BorderLayout());
            mClosePanel.add(getCloseButton(), BorderLayout.EAST);
            mClosePanel.setBorder(BorderFactory.createEmptyBorder(5, 3, 3, 3));
        }
        return mClosePanel;
    }

    JButton getCloseButton() {
        if (mCloseButton == null) {
            mCloseButton = new JButton("--Close");
            // setAction replaces the button text with the action's name, which CloseAction never
            // sets, so the localized text has to be applied after this call.
            mCloseButton.setAction(new CloseAction());
            mLocalizator.setupButtonText("CuaInfoDialogCLOSE_BTN_TEXT", mCloseButton);
        }
        return mCloseButton;
    }

    private void performCloseClicked() {
        // 1 marks an explicit close; closing through the window frame disposes the dialog and
        // leaves the 0 set by execute.
        mModalResult = 1;
        hide();
    }

    // Implementation

    /**
     * @see de.dorrevia.mtext.editor.ui.dialog.ICuaInfoDialog#execute()
     */
    public int execute() {
        // Reset on every call so a reused dialog does not report an earlier close.
        mModalResult = 0;
        setModal(true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        applyDialogConfiguration();
        pack();
        // show blocks here because the dialog is modal, so mModalResult is read only after the
        // dialog has been hidden or disposed.
        show();
        return mModalResult;
    }

    /**
     * @see de.dorrevia.mtext.editor.ui.dialog.ICuaInfoDialog#setData(java.util.List)
     */
    public void setData(List data) {
        // Can be called before execute; the panel replaces all existing rows with the new list.
        getCuaInfoPanel().setData(data);
    }
    
    // Inner classes
    
    class CloseAction extends AbstractAction {
        private static final long serialVersionUID = -8415907806297875344L;
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            performCloseClicked();
        }
    }
    
}  //  @jve:decl-index=0:visual-constraint="10,10"
