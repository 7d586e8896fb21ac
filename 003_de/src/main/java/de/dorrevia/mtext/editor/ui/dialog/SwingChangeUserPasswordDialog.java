/*
 * Shows a modal Swing dialog that asks for the old password, a new password and its confirmation.
 * The constructors bind a help topic and build every component through lazy getters, which read
 * the shared localizator for their texts. Edits to either new-password field re-run the match
 * check, which enables or disables the OK action. `execute` clears the fields, shows the dialog
 * until OK, Cancel or a window close, and returns the result code; the caller then reads both
 * passwords through the two public getters.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SwingChangeUserPasswordDialog extends SwingUIDialog implements IChangeUserPasswordDialog,
    DialogResources.ChangeUserPasswordDialogStrings
{
    /**
     * Result code returned by `execute`: 0 before showing, 1 after OK, 128 after Cancel. Closing
     * the window sets nothing, so that path leaves 0.
     */
    private int mModalResult;
    private SwingLocalizator mLocalizator;
    private javax.swing.JPanel mContentPane;
    private SwingOkCancelPanel mPanelOkCancel;
    private javax.swing.JPanel mPanelMain;
    private javax.swing.JPanel mPanelLabels;
    private javax.swing.JPanel mPanelData;
    private javax.swing.JLabel mLblOldPasswd;
    private javax.swing.JLabel mLblNewPasswd;
    private javax.swing.JLabel mLblConfirmPasswd;
    private javax.swing.JPasswordField mTfOldPasswd;
    private javax.swing.JPasswordField mTfNewPasswd;
    private javax.swing.JPasswordField mTfConfirmPasswd;
    private javax.swing.JCheckBox mChkShowPasswd;
    /**
     * Overwritten in `initDialog` with the field's actual echo char, so hiding text restores the
     * look-and-feel's own masking char rather than this initial value.
     */
    private char mDefaultEchoChar = '*';

    public SwingChangeUserPasswordDialog(Dialog parent, IServerSideProvider ssp, DialogConfiguration configuration,
        IHelpSystemProvider hsp) throws HeadlessException
    {
        // Both constructors run the same sequence: help binding first, then localizer, layout and
        // sizing.
        super(parent, configuration);
        initialize(hsp);
        initDialog();
    }

    public SwingChangeUserPasswordDialog(Frame parent, IServerSideProvider ssp, DialogConfiguration configuration, IHelpSystemProvider hsp)
        throws HeadlessException
    {
        super(parent, configuration);
        initialize(hsp);
        initDialog();
    }

    /*
     * setup help system
     */
    private void initialize(IHelpSystemProvider helpSystem)
    {
        // Binds the help key on the root pane to this dialog's help page.
        helpSystem.enableHelpKey(getRootPane(), "changeuserpassword.htm");
    }

    /*
     * initialize and layout the dialog elements
     */
    private void initDialog()
    {
        // Must be assigned before any label or checkbox getter runs, because they read
        // `mLocalizator`; `getJContentPane` below triggers them.
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

        // Creates the old-password field early, only to capture its default echo char.
        mDefaultEchoChar = getTfOldPasswd().getEchoChar();

        setTitle(mLocalizator.getString("ChangeUserPasswordDialogCHANGE_PASSWORD_CAPTION"));

        setContentPane(getJContentPane());

        getPanelOkCancel().setupDefaultButton(getRootPane());
        initActions();

        Dimension okCancelSize = getPanelOkCancel().getPreferredSize();
        Dimension dataSize = getPanelData().getPreferredSize();
        Dimension labelsSize = getPanelLabels().getPreferredSize();
        // Width is the wider of the button row and the two side-by-side columns plus 10 px,
        // matching the labels panel's right gap. Example: buttons 250, data 150, labels 120 gives
        // max(250, 280) = 280.
        int width = Math.max(okCancelSize.width, dataSize.width + labelsSize.width + 10);
        // Height allows the data rows plus twice the button row. Example: data 110 and buttons 35
        // give 180.
        int height = dataSize.height + 2 * okCancelSize.height;

        // Adds margins and enforces a 300×230 minimum; with 280×180 from above this yields
        // 310×230.
        setSize(Math.max(width + 30, 300), Math.max(height + 20, 230));
        setResizable(false);

        // Centred only after the size is fixed, so the final bounds are used.
        setLocationRelativeTo(getParent());
    }

    /*
     * initialize the actions and register listeners
     */
    private void initActions()
    {
        Action showPasswdAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reads the selection from the event source, and only when that source is a
                // checkbox.
                if (e.getSource() instanceof javax.swing.JCheckBox)
                {
                    boolean isSelected = ((javax.swing.JCheckBox) e.getSource()).isSelected();
                    performShowPasswdAction(isSelected);
                }
            }
        };

        getChkShowPasswd().addActionListener(showPasswdAction);
    }

    /*
     * perform the show password action
     */
    private void performShowPasswdAction(boolean isSelected)
    {
        char c;

        if (isSelected)
        {
            // An echo char of 0 makes a `JPasswordField` show its text as typed.
            c = 0;
        }
        else
        {
            c = mDefaultEchoChar;
        }

        // All three fields switch together, so old, new and confirmation are always shown or
        // masked alike.
        getTfNewPasswd().setEchoChar(c);
        getTfOldPasswd().setEchoChar(c);
        getTfConfirmPasswd().setEchoChar(c);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Getter Methods
    // ///////////////////////////////////////////////////////////////////////////
    private javax.swing.JPanel getJContentPane()
    {
        if (mContentPane == null)
        {
            mContentPane = new javax.swing.JPanel();
            mContentPane.setLayout(new BorderLayout());
            // Buttons go at the bottom; the bordered label/field area goes at the top.
            mContentPane.add(getPanelOkCancel(), BorderLayout.SOUTH);
            mContentPane.add(getPanelMain(), BorderLayout.NORTH);
        }

        return mContentPane;
    }

    private SwingOkCancelPanel getPanelOkCancel()
    {
        if (mPanelOkCancel == null)
        {
            mPanelOkCancel = new SwingOkCancelPanel();
            mPanelOkCancel.addOkListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Hiding the modal dialog returns control from `setVisible(true)` in
                    // `execute`, which then returns this code.
                    mModalResult = 1;
                    setVisible(false);
                }
            });
            mPanelOkCancel.addCancelListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    mModalResult = 128;
                    setVisible(false);
                }
            });
        }

        return mPanelOkCancel;
    }

    private javax.swing.JPanel getPanelMain()
    {
        if (mPanelMain == null)
        {
            mPanelMain = new javax.swing.JPanel();

            // Nested borders give a 5 px outer margin, then a gray line, then 10 px inner padding
            // around the fields.
            Border lineBorder = BorderFactory.createLineBorder(Color.GRAY);
            Border innerEmptyBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
            Border outerEmptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);

            Border innerCompoundBorder = BorderFactory.createCompoundBorder(lineBorder, innerEmptyBorder);
            Border border = BorderFactory.createCompoundBorder(outerEmptyBorder, innerCompoundBorder);

            mPanelMain.setBorder(border);
            mPanelMain.setLayout(new BorderLayout());
            mPanelMain.add(getPanelLabels(), BorderLayout.WEST);
            mPanelMain.add(getPanelData(), BorderLayout.CENTER);
        }

        return mPanelMain;
    }

    private javax.swing.JPanel getPanelLabels()
    {
        if (mPanelLabels == null)
        {
            mPanelLabels = new javax.swing.JPanel();

            // A 10 px right gap separates the label column from the field column.
            Border border = BorderFactory.createEmptyBorder(0, 0, 0, 10);

            mPanelLabels.setBorder(border);

            // Five rows, matching the five rows of `getPanelData` so each label lines up with its
            // field.
            GridLayout gridLayout = new GridLayout(5, 1);
            gridLayout.setVgap(4);

            mPanelLabels.setLayout(gridLayout);

            mPanelLabels.add(getLblOldPasswd());
            // Blank cell pairing with the spacer row under the old-password field.
            mPanelLabels.add(new JLabel());

            mPanelLabels.add(getLblNewPasswd());
            mPanelLabels.add(getLblConfirmPasswd());
            // Blank cell beside the show-password checkbox.
            mPanelLabels.add(new JLabel());
        }

        return mPanelLabels;
    }

    private javax.swing.JPanel getPanelData()
    {
        if (mPanelData == null)
        {
            mPanelData = new javax.swing.JPanel();

            GridLayout gridLayout = new GridLayout(5, 1);
            mPanelData.setLayout(gridLayout);
            // Same 4 px gap as the labels panel, keeping rows aligned.
            gridLayout.setVgap(4);

            mPanelData.add(getTfOldPasswd());
            mPanelData.add(new JLabel());

            mPanelData.add(getTfNewPasswd());
            mPanelData.add(getTfConfirmPasswd());
            mPanelData.add(getChkShowPasswd());
        }

        return mPanelData;
    }

    private javax.swing.JCheckBox getChkShowPasswd()
    {
        if (mChkShowPasswd == null)
        {
            mChkShowPasswd = new javax.swing.JCheckBox();
            mChkShowPasswd.setText(mLocalizator.getString("ChangeUserPasswordDialogSHOW_PASSWD_LABEL"));
        }

        return mChkShowPasswd;
    }

    private JLabel getLblOldPasswd()
    {
        if (mLblOldPasswd == null)
        {
            mLblOldPasswd = new JLabel();
            mLblOldPasswd.setText(mLocalizator.getString("ChangeUserPasswordDialogOLD_PASSWD_LABEL"));
        }

        return mLblOldPasswd;
    }

    private JLabel getLblNewPasswd()
    {
        if (mLblNewPasswd == null)
        {
            mLblNewPasswd = new JLabel();
            mLblNewPasswd.setText(mLocalizator.getString("ChangeUserPasswordDialogNEW_PASSWD_LABEL"));
        }

        return mLblNewPasswd;
    }

    private JLabel getLblConfirmPasswd()
    {
        if (mLblConfirmPasswd == null)
        {
            mLblConfirmPasswd = new JLabel();
            mLblConfirmPasswd.setText(mLocalizator.getString("ChangeUserPasswordDialogCONFIRM_PASSWD_LABEL"));
        }

        return mLblConfirmPasswd;
    }

    private JPasswordField getTfOldPasswd()
    {
        if (mTfOldPasswd == null)
        {
            mTfOldPasswd = new JPasswordField();
        }

        return mTfOldPasswd;
    }

    private JPasswordField getTfNewPasswd()
    {
        if (mTfNewPasswd == null)
        {
            mTfNewPasswd = new JPasswordField();
            // Any insert, removal or attribute change re-checks the match. The confirmation field
            // carries the same listener, so editing either one updates OK.
            mTfNewPasswd.getDocument().addDocumentListener(new DocumentListener()
            {
                public void removeUpdate(DocumentEvent e)
                {
                    checkPassword();
                }

                public void insertUpdate(DocumentEvent e)
                {
                    checkPassword();
                }

                public void changedUpdate(DocumentEvent e)
                {
                    checkPassword();
                }
            });
        }

        return mTfNewPasswd;
    }

    private JPasswordField getTfConfirmPasswd()
    {
        if (mTfConfirmPasswd == null)
        {
            mTfConfirmPasswd = new JPasswordField();
            mTfConfirmPasswd.getDocument().addDocumentListener(new DocumentListener()
            {
                public void removeUpdate(DocumentEvent e)
                {
                    checkPassword();
                }

                public void insertUpdate(DocumentEvent e)
                {
                    checkPassword();
                }

                public void changedUpdate(DocumentEvent e)
                {
                    checkPassword();
                }
            });
        }

        return mTfConfirmPasswd;
    }

    /*
     * Check if new password and confirmation are equal. OK action will be enabled iff the password are equal, else disabled.  
     */
    private void checkPassword()
    {
        char[] newPassword = getTfNewPasswd().getPassword();
        char[] confirmPassword = getTfConfirmPasswd().getPassword();

        SwingOkCancelPanel panelOkCancel = getPanelOkCancel();
        boolean enableOk = comparePasswords(newPassword, confirmPassword);
        // OK stays disabled while the two entries differ, so OK can only close the dialog on a
        // match.
        panelOkCancel.getActionOk().setEnabled(enableOk);
    }

    /*
     * Compare the two password arrays and return true iff all character are equal.
     */
    private boolean comparePasswords(char[] newPassword, char[] confirmPassword)
    {
        // Unequal lengths fail at once; otherwise characters are compared one by one. "abc" vs
        // "abd" fails at index 2, and two empty fields count as equal.
        if (newPassword.length == confirmPassword.length)
        {
            for (int i = 0; i < newPassword.length; i++)
            {
                if (newPassword[i] != confirmPassword[i])
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Blanks all three fields and masks them, so each `execute` starts fresh. `setSelected` does
     * not fire the checkbox's action listener, so the echo char is reset directly.
     */
    private void resetDialogData()
    {
        getTfOldPasswd().setText("");
        getTfNewPasswd().setText("");
        getTfConfirmPasswd().setText("");
        getChkShowPasswd().setSelected(false);
        performShowPasswdAction(false);
    }

    public int execute()
    {
        resetDialogData();

        // Reset before showing, so a window close instead of OK or Cancel returns 0.
        mModalResult = 0;

        // Modal, so `setVisible(true)` below blocks until the dialog is hidden or disposed.
        setModal(true);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Configuration is applied before showing, on every call.
        applyDialogConfiguration();
        setVisible(true);

        return mModalResult;
    }

    /**
     * Returns the field's current contents; call after `execute` returns and before the next
     * `execute` clears it.
     */
    public char[] getOldPassword()
    {
        return getTfOldPasswd().getPassword();
    }

    /**
     * Returns the new password. After OK it equals the confirmation, because OK is only enabled on
     * a match.
     */
    public char[] getNewPassword()
    {
        return getTfNewPasswd().getPassword();
    }
}
