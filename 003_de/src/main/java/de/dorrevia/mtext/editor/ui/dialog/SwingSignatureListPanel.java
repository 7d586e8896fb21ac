/*
 * Lists a document's signatures and lets the user add one or remove them all. setValues supplies
 * the DocumentProperties, the global settings and whether signing needs a password.
 * SignatureListModel reads signatures straight from those values and formats each row with a
 * MessageFormat pattern chosen by signature type. Adding opens a SwingSignatureDialog owned by the
 * enclosing window; on OK it appends a new Signature built from the document user and the
 * settings' date format, then refreshes the list. localize swaps in translated captions and format
 * patterns.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.MTextDateFormat;
import de.dorrevia.mtext.editor.model.Signature;
import de.dorrevia.mtext.editor.model.SignatureType;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.format.config.GlobalSettings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SwingSignatureListPanel extends JPanel implements DialogResources.DocumentPropertiesDialogStrings
{
   private static final long serialVersionUID = 8363032265194517676L;

   private JList listSignatures = null;
   private JPanel panelButtons = null;
   private JButton buttonAdd = null;
   private JButton buttonRemoveAll = null;
   private JPanel panelRight = null;

   /**
    * Null until setValues is called; until then the list model reports no rows.
    */
   private DocumentProperties mValues;
   private boolean mSignPasswordRequired;
   private final IHelpSystemProvider mHelpSystem;

   private final DialogConfiguration mConfiguration;

   public SwingSignatureListPanel(final DialogConfiguration configuration, final IHelpSystemProvider helpSystem)
   {
      mConfiguration = configuration;
      mHelpSystem = helpSystem;
      initialize();
   }

   private void initialize()
   {
      setLayout(new BorderLayout());
      setSize(300, 200);
      add(getScrollSignatures(), BorderLayout.CENTER);
      add(getPanelRight(), BorderLayout.EAST);
   }

   /**
    * Default patterns where {0} is the user name, {1} the date and {2} the time. localize
    * overwrites them with translated ones.
    */
   private String ACCEPTED_FORMAT = "Accepted by {0} on {1} {2}";
   private String LEFT_SIGNATURE_FORMAT = "Left signature by {0} on {1} {2}";
   private String RIGHT_SIGNATURE_FORMAT = "Right signature by {0} on {1} {2}";

   private GlobalSettings mGlobalSettings;
   private JScrollPane scrollSignatures = null;

   /**
    * Picks the pattern by signature type. For example, a LEFT signature becomes "Left signature
    * by", then the user name, " on ", the date, a space and the time. A type that matches none of
    * the three gives an empty string.
    */
   private String formatSignature(final Signature signature)
   {
      final Object[] args = new Object[] { signature.getUserName(), signature.getDate(), signature.getTime() };

      final SignatureType type = signature.getType();
      if (SignatureType.ACCEPT.equals(type))
         return MessageFormat.format(ACCEPTED_FORMAT, args);
      else if (SignatureType.LEFT.equals(type))
         return MessageFormat.format(LEFT_SIGNATURE_FORMAT, args);
      else if (SignatureType.RIGHT.equals(type))
         return MessageFormat.format(RIGHT_SIGNATURE_FORMAT, args);
      return "";
   }

   private JList getListSignatures()
   {
      if (listSignatures == null)
      {
         listSignatures = new JList<Object>();
         listSignatures.setOpaque(true);
         listSignatures.setBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
         listSignatures.setModel(new SignatureListModel());
      }
      return listSignatures;
   }

   /**
    * Reads from mValues on every call instead of keeping a copy, so after the signatures change
    * the panel must call refresh for the list to redraw.
    */
   private class SignatureListModel extends AbstractListModel
   {
      private static final long serialVersionUID = 198542945462776870L;

      @Override
      public int getSize()
      {
         return mValues == null ? 0 : mValues.getSignatureCount();
      }

      @Override
      public Object getElementAt(final int index)
      {
         return mValues == null ? "" : formatSignature(mValues.getSignature(index));
      }

      void refresh()
      {
         // Marks every row as changed so the JList rereads the size and contents from mValues.
         fireContentsChanged(this, 0, mValues.getSignatureCount());
      }
   }

   private JPanel getPanelButtons()
   {
      if (panelButtons == null)
      {
         final GridLayout gridLayout = new GridLayout();
         // With two rows and no fixed column count, the two buttons stack vertically in one column
         // at equal size.
         gridLayout.setRows(2);
         panelButtons = new JPanel();
         panelButtons.setLayout(gridLayout);
         panelButtons.add(getButtonAdd(), null);
         panelButtons.add(getButtonRemoveAll(), null);
      }
      return panelButtons;
   }

   private JButton getButtonAdd()
   {
      if (buttonAdd == null)
      {
         buttonAdd = new JButton();
         buttonAdd.setText("-- Add signature");
         buttonAdd.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
               performAddSignature();
            }
         });
      }
      return buttonAdd;
   }

   private JButton getButtonRemoveAll()
   {
      if (buttonRemoveAll == null)
      {
         buttonRemoveAll = new JButton();
         buttonRemoveAll.setText("-- Remove all");
         buttonRemoveAll.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
               performRemoveAll();
            }
         });
      }
      return buttonRemoveAll;
   }

   private JPanel getPanelRight()
   {
      if (panelRight == null)
      {
         panelRight = new JPanel();
         panelRight.setLayout(new BorderLayout());
         panelRight.add(getPanelButtons(), BorderLayout.NORTH);
      }
      return panelRight;
   }

   void setValues(final DocumentProperties values, final GlobalSettings aGlobalSettings, final boolean signPasswordRequired)
   {
      mValues = values;
      mGlobalSettings = aGlobalSettings;
      mSignPasswordRequired = signPasswordRequired;
      // Refreshes so the displayed rows reflect the newly supplied values.
      if (listSignatures != null)
      {
         final SignatureListModel m = (SignatureListModel) listSignatures.getModel();
         m.refresh();
      }
   }

   void performRemoveAll()
   {
      // Does nothing before setValues has supplied values.
      if (mValues != null)
      {
         mValues.removeSignatures();
         final SignatureListModel m = (SignatureListModel) listSignatures.getModel();
         m.refresh();
      }
   }

   void performAddSignature()
   {
      // Walks up the container chain to the nearest Window so the dialog can be owned by it.
      Container parent = this;
      while (parent != null && !(parent instanceof Window))
         parent = parent.getParent();
      // locate parent...
      SwingSignatureDialog signDialog;
      // A Dialog or Frame ancestor becomes the owner; with neither, the dialog is created with no
      // owner.
      if (parent instanceof Dialog)
         signDialog = new SwingSignatureDialog((Dialog) parent, mConfiguration, getHelpSystem());
      else if (parent instanceof Frame)
         signDialog = new SwingSignatureDialog((Frame) parent, mConfiguration, getHelpSystem());
      else signDialog = new SwingSignatureDialog((Dialog) null, mConfiguration, getHelpSystem());

      // Modality makes execute block until OK or Cancel hides the dialog.
      signDialog.setModal(true);
      signDialog.setLocationRelativeTo(this);
      final DocumentUserInformation user = mValues.getDocumentUser();
      // Null means the dialog was cancelled or closed, and then nothing is added.
      final SignatureType sign = signDialog.execute(user, mSignPasswordRequired);

      if (sign != null)
      {
         // The new signature gets the user's login and presentation names, the chosen type and the
         // date format from the global settings passed to setValues.
         mValues.addSignature(new Signature(user.getLoginName(), user.getPresentationName(), sign, MTextDateFormat.fromDateFormat(mGlobalSettings.getDateFormat())));
         final SignatureListModel m = (SignatureListModel) listSignatures.getModel();
         m.refresh();
      }
   }

   void localize(final SwingLocalizator localizator)
   {
      localizator.setupButtonText("DocumentPropertiesDialogADD_SIGNATURE_CAPTION", buttonAdd);
      localizator.setupButtonText("DocumentPropertiesDialogREMOVE_SIGNATURES_CAPTION", buttonRemoveAll);

      // Replaces the default English patterns; formatSignature fills {0}, {1} and {2} with the
      // user name, date and time.
      ACCEPTED_FORMAT = localizator.getString("DocumentPropertiesDialogACCEPTED_FORMAT_STRING", true);
      LEFT_SIGNATURE_FORMAT = localizator.getString("DocumentPropertiesDialogLEFT_SIGNATURE_FORMAT_STRING", true);
      RIGHT_SIGNATURE_FORMAT = localizator.getString("DocumentPropertiesDialogRIGHT_SIGNATURE_FORMAT_STRING", true);
   }

   private JScrollPane getScrollSignatures()
   {
      if (scrollSignatures == null)
      {
         scrollSignatures = new JScrollPane();
         scrollSignatures.setViewportView(getListSignatures());
      }
      return scrollSignatures;
   }

   /**
    * Disables only the two buttons; the list can still be scrolled.
    */
   public void setReadOnly(final boolean readOnly)
   {
      buttonAdd.setEnabled(!readOnly);
      buttonRemoveAll.setEnabled(!readOnly);
   }

   private IHelpSystemProvider getHelpSystem()
   {
      return mHelpSystem;
   }
}
