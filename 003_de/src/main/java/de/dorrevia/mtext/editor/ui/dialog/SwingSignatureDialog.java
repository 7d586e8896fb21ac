/*
 * Shows a dialog where the user chooses how to sign a document: left signature, right signature or
 * acceptance, optionally after entering a password. Construction builds the component tree lazily
 * through the getter chain that starts at getJContentPane, and initDialog then fills in the
 * localized captions, the icon and the help key. A caller may preset the choice with
 * setSignatureType and then calls execute, which shows the dialog and, once it is hidden, returns
 * the chosen type or null. The radio-button listeners write mSignatureType, and the OK listener
 * sets mModalResult only after validateInput accepts the input.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

public class SwingSignatureDialog extends SwingUIDialog implements DialogResources.SignatureDialogStrings // $codepro.audit.disable explicitThisUsage
{
   private static final long serialVersionUID = 2474573445936585556L;

   private SwingLocalizator mLocalizator;

   /**
    * Defaults to LEFT to match the initially selected left button. execute does not reset it, so a
    * reused dialog keeps the last choice.
    */
   private SignatureType mSignatureType = SignatureType.LEFT;
   /**
    * Set true only by the OK listener after validation passes. execute clears it before showing,
    * so Cancel or closing the window yields null.
    */
   private boolean mModalResult;
   /**
    * The user information and the password switch are both read by validateInput and assigned by
    * execute just before the dialog is shown.
    */
   private DocumentUserInformation mUserInfo;
   private boolean mVerifyPassword;

   private JPanel jContentPane = null;
   private JPanel panelMain = null;
   private JPanel panelIcon = null;
   private JLabel labelIcon = null;
   private JPanel panelEntries = null;
   private JPanel panelPassword = null;
   private JLabel labelPassword = null;
   private JPanel panelPasswordEntry = null;
   private JPasswordField editPassword = null;
   private JPanel panelTypeSelection = null;
   private JRadioButton buttonLeft = null;
   private JPanel panelTypeButtons = null;
   private JRadioButton buttonRight = null;
   private JRadioButton buttonAccept = null;
   private SwingOkCancelPanel panelOkCancel = null;

   public SwingSignatureDialog(final Dialog owner, final DialogConfiguration configuration, final IHelpSystemProvider helpSystem) throws HeadlessException
   {
      super(owner, configuration);
      initialize();

      // initialize must run first, because initDialog uses labelIcon, labelPassword and
      // editPassword, which exist only once the getter chain in initialize has built them.
      initDialog(helpSystem);
   }

   public SwingSignatureDialog(final Frame owner, final DialogConfiguration configuration, final IHelpSystemProvider helpSystem) throws HeadlessException
   {
      super(owner, configuration);
      initialize();

      // Same build order as the constructor with a Dialog owner.
      initDialog(helpSystem);
   }

   private void initDialog(final IHelpSystemProvider helpSystem)
   {
      // Strings and the icon come from the DialogResources bundle; validateInput reads this field
      // again later for its error message.
      mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

      final Icon icon = mLocalizator.getIcon("SignatureDialogDIALOG_icon");
      // A missing icon leaves the label without an image instead of failing.
      if (icon != null)
         labelIcon.setIcon(icon);
      setTitle(mLocalizator.getString("SignatureDialogDIALOG_TITLE"));

      // These replace the placeholder texts set in the getters, such as "-- Left signature".
      mLocalizator.setupButtonText("SignatureDialogLEFT_CAPTION", getButtonLeft());
      mLocalizator.setupButtonText("SignatureDialogRIGHT_CAPTION", getButtonRight());
      mLocalizator.setupButtonText("SignatureDialogACCEPT_CAPTION", getButtonAccept());
      mLocalizator.setupLabel("SignatureDialogPASSWORD_CAPTION", labelPassword);

      // Ties the label to the field, so a mnemonic on the label moves focus to the password field.
      labelPassword.setLabelFor(editPassword);

      helpSystem.enableHelpKey(getRootPane(), "dokumentabzeichnen.htm");
   }

   private void initialize()
   {
      // Initial size only; execute calls pack, which resizes the dialog to the preferred size of
      // its content.
      setSize(300, 200);
      setContentPane(getJContentPane());
   }

   /**
    * Returns the chosen type, or null if the dialog was cancelled or closed. Reading mModalResult
    * after show relies on show blocking until a listener hides the dialog, which holds when the
    * dialog is modal, as the list panel sets it.
    */
   SignatureType execute(final DocumentUserInformation info, final boolean verifyPassword)
   {
      applyDialogConfiguration();
      pack();

      mUserInfo = info;
      mVerifyPassword = verifyPassword;
      mModalResult = false;
      // Without password verification the field and its label are hidden, so the dialog offers
      // only the type choice.
      editPassword.setVisible(verifyPassword);
      labelPassword.setVisible(verifyPassword);
      show();

      if (mModalResult)
         return mSignatureType;
      return null;
   }

   /**
    * Presets the choice before execute; null falls back to LEFT. The field is assigned directly
    * because setSelected fires no action event, so the button listeners would not update it.
    */
   void setSignatureType(SignatureType type)
   {
      if (type == null)
         type = SignatureType.LEFT;
      mSignatureType = type;
      if (SignatureType.LEFT.equals(type))
         getButtonLeft().setSelected(true);
      else if (SignatureType.ACCEPT.equals(type))
         getButtonAccept().setSelected(true);
      else if (SignatureType.RIGHT.equals(type))
         getButtonRight().setSelected(true);
   }

   /**
    * This method initializes jContentPane
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getJContentPane()
   {
      if (jContentPane == null)
      {
         jContentPane = new JPanel();
         jContentPane.setLayout(new BorderLayout());
         jContentPane.add(getPanelMain(), BorderLayout.CENTER);
      }
      return jContentPane;
   }

   /**
    * This method initializes panelMain
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelMain()
   {
      if (panelMain == null)
      {
         panelMain = new JPanel();
         panelMain.setLayout(new BorderLayout());
         panelMain.add(getPanelIcon(), BorderLayout.WEST);
         panelMain.add(getPanelEntries(), BorderLayout.CENTER);
         panelMain.add(getPanelOkCancel(), BorderLayout.SOUTH);
      }
      return panelMain;
   }

   /**
    * This method initializes panelIcon
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelIcon()
   {
      if (panelIcon == null)
      {
         // labelIcon is created inside this getter, so it stays null until getPanelIcon has run.
         labelIcon = new JLabel();
         labelIcon.setText("");
         labelIcon.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
         labelIcon.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 5));
         labelIcon.setVerticalAlignment(javax.swing.SwingConstants.TOP);
         panelIcon = new JPanel();
         panelIcon.add(labelIcon, null);
      }
      return panelIcon;
   }

   /**
    * This method initializes panelEntries
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelEntries()
   {
      if (panelEntries == null)
      {
         panelEntries = new JPanel();
         panelEntries.setLayout(new BorderLayout());
         panelEntries.add(getPanelPassword(), BorderLayout.NORTH);
         panelEntries.add(getPanelTypeSelection(), BorderLayout.CENTER);
      }
      return panelEntries;
   }

   /**
    * This method initializes panelPassword
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelPassword()
   {
      if (panelPassword == null)
      {
         labelPassword = new JLabel();
         // Placeholder text; initDialog replaces it with the localized caption.
         labelPassword.setText("-- Password:");
         labelPassword.setVerticalAlignment(javax.swing.SwingConstants.TOP);
         labelPassword.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 5));
         panelPassword = new JPanel();
         // The nested getPanelPassword call returns the panel assigned just above, so the
         // BoxLayout targets that same panel. If the field were assigned after this line, the call
         // would recurse without end.
         panelPassword.setLayout(new BoxLayout(getPanelPassword(), BoxLayout.X_AXIS));
         panelPassword.add(labelPassword, null);
         panelPassword.add(getPanelPasswordEntry(), null);
      }
      return panelPassword;
   }

   /**
    * This method initializes panelPasswordEntry
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelPasswordEntry()
   {
      if (panelPasswordEntry == null)
      {
         panelPasswordEntry = new JPanel();
         panelPasswordEntry.setLayout(new BorderLayout());
         panelPasswordEntry.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 10));
         panelPasswordEntry.add(getEditPassword(), BorderLayout.NORTH);
      }
      return panelPasswordEntry;
   }

   /**
    * This method initializes editPassword
    * 
    * @return javax.swing.JPasswordField
    */
   private JPasswordField getEditPassword()
   {
      if (editPassword == null)
      {
         editPassword = new JPasswordField();
      }
      return editPassword;
   }

   /**
    * This method initializes panelTypeSelection
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelTypeSelection()
   {
      if (panelTypeSelection == null)
      {
         panelTypeSelection = new JPanel();
         panelTypeSelection.setLayout(new BorderLayout());
         panelTypeSelection.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 10));
         panelTypeSelection.add(getPanelTypeButtons(), BorderLayout.NORTH);
      }
      return panelTypeSelection;
   }

   /**
    * Each radio button gets its own instance bound to one type. A click copies that type into the
    * dialog's mSignatureType, which execute returns after OK.
    */
   private class SignatureTypeButtonListener implements ActionListener
   {
      final SignatureType mType;

      SignatureTypeButtonListener(final SignatureType type)
      {
         mType = type;
      }

      @Override
      public void actionPerformed(final ActionEvent e)
      {
         mSignatureType = mType;
      }
   }

   /**
    * This method initializes buttonLeft
    * 
    * @return javax.swing.JRadioButton
    */
   private JRadioButton getButtonLeft()
   {
      if (buttonLeft == null)
      {
         buttonLeft = new JRadioButton();
         buttonLeft.setText("-- Left signature");
         buttonLeft.addActionListener(new SignatureTypeButtonListener(SignatureType.LEFT));
         // Selected from the start so the visible state matches the LEFT default of
         // mSignatureType.
         buttonLeft.setSelected(true);
      }
      return buttonLeft;
   }

   /**
    * This method initializes panelTypeButtons
    * 
    * @return javax.swing.JPanel
    */
   private JPanel getPanelTypeButtons()
   {
      if (panelTypeButtons == null)
      {
         panelTypeButtons = new SwingRadioPanel();
         // As in getPanelPassword, the recursive getter call works only because the field is
         // already set.
         panelTypeButtons.setLayout(new BoxLayout(getPanelTypeButtons(), BoxLayout.Y_AXIS));
         panelTypeButtons.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED));
         panelTypeButtons.add(getButtonLeft(), null);
         panelTypeButtons.add(getButtonRight(), null);
         panelTypeButtons.add(getButtonAccept(), null);
      }
      return panelTypeButtons;
   }

   /**
    * This method initializes buttonRight
    * 
    * @return javax.swing.JRadioButton
    */
   private JRadioButton getButtonRight()
   {
      if (buttonRight == null)
      {
         buttonRight = new JRadioButton();
         buttonRight.setText("-- Right signature");
         buttonRight.addActionListener(new SignatureTypeButtonListener(SignatureType.RIGHT));
      }
      return buttonRight;
   }

   /**
    * This method initializes buttonAccept
    * 
    * @return javax.swing.JRadioButton
    */
   private JRadioButton getButtonAccept()
   {
      if (buttonAccept == null)
      {
         buttonAccept = new JRadioButton();
         buttonAccept.setText("-- Accept document");
         buttonAccept.addActionListener(new SignatureTypeButtonListener(SignatureType.ACCEPT));
      }
      return buttonAccept;
   }

   /**
    * This method initializes panelOkCancel
    * 
    * @return javax.swing.JPanel
    */
   private SwingOkCancelPanel getPanelOkCancel()
   {
      if (panelOkCancel == null)
      {
         panelOkCancel = new SwingOkCancelPanel(2.8);
         panelOkCancel.setupDefaultButton(getRootPane());
         panelOkCancel.addOkListener(new ActionListener()
         {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
               // A failed validation leaves the dialog open with mModalResult unchanged, so the
               // user can retry or cancel.
               if (validateInput())
               {
                  mModalResult = true;
                  // Hiding ends the blocking show call in execute, which then reads mModalResult.
                  SwingSignatureDialog.this.hide();
               }
            }
         });
         panelOkCancel.addCancelListener(new ActionListener()
         {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
               mModalResult = false;
               SwingSignatureDialog.this.hide();
            }
         });
      }
      return panelOkCancel;
   }

   /**
    * Is invoked when clicking OK
    * 
    * @return true if input is valid
    */
   private boolean validateInput()
   {
      // Returns true at once when no verification was requested. Otherwise mUserInfo, supplied
      // through execute, is asked to check the entered text.
      if (mVerifyPassword)
      {
         final boolean result = mUserInfo.verifyPassword(getPassword());
         if (!result)
         {
            // On a wrong password the message is shown and focus returns to the field. The entered
            // text is not cleared.
            JOptionPane.showMessageDialog(this, mLocalizator.getString("SignatureDialogMESSAGE_INVALID_PASSWORD"));
            getEditPassword().requestFocus();
         }
         return result;
      }

      return true;
   }

   private String getPassword()
   {
      // Converts the char array from the password field into a String for verifyPassword.
      return new String(getEditPassword().getPassword());
   }
}
