/*
 * Panel for entering a document password twice and for clearing it, reading from and writing to a
 * DocumentProperties object. The constructor builds every component through lazy getters, so all
 * widgets exist before setValues, localize or setReadOnly run. setValues must precede closePanel,
 * the reset button and setReadOnly's use of the stored password, because they read mValues.
 * localize must precede a mismatch in closePanel, which reads mLocalizator. localize replaces the
 * placeholder texts starting with "--".
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SwingPasswordPanel extends JPanel
	implements DialogPanel, DialogResources.DocumentPropertiesDialogStrings {

	private static final long serialVersionUID = 9048910948169924028L;
	private JLabel labelPasswordHint = null;
	private JPanel panelPasswordMain = null;
	private JPanel panelPasswordCaptions = null;
	private JPanel panelPasswordEntries = null;
	private JPanel panelPasswordButtons = null;
	private JLabel labelPasswordCaption = null;
	private JPanel panelPasswordFields = null;
	private JLabel labelConfirmationCaption = null;
	private JPasswordField editConfirmation = null;
	private JPasswordField editPassword = null;
	private JButton buttonResetPassword = null;
	/**
	 * Properties being edited. setValues sets them, and closePanel and the reset button write the
	 * password back.
	 */
	private DocumentProperties mValues;
	/**
	 * Set by localize; closePanel needs it for the mismatch message.
	 */
	private Localizator mLocalizator;

	/**
	 * This is the default constructor
	 */
	public SwingPasswordPanel() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		labelPasswordHint = new JLabel();
		labelPasswordHint.setText("-- Enter password and confirmation");
		labelPasswordHint.setBorder(BorderFactory.createEmptyBorder(3, 0, 4,
				0));
		labelPasswordHint.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.setLayout(new BorderLayout());
		this.add(labelPasswordHint, java.awt.BorderLayout.NORTH);
		this.add(getPanelPasswordMain(), java.awt.BorderLayout.CENTER);
		// The caption labels are created only inside getPanelPasswordCaptions, which is reached
		// through getPanelPasswordMain above, so these calls must follow it.
		labelPasswordCaption.setLabelFor(getEditPassword());
		labelConfirmationCaption.setLabelFor(getEditConfirmation());
	}

	/**
	 * This method initializes panelPasswordMain
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelPasswordMain() {
		if (panelPasswordMain == null) {
			panelPasswordMain = new JPanel();
			panelPasswordMain.setLayout(new BorderLayout());
			panelPasswordMain.add(getPanelPasswordFields(),
					java.awt.BorderLayout.NORTH);
		}
		return panelPasswordMain;
	}

	/**
	 * This method initializes panelPasswordCaptions
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelPasswordCaptions() {
		// Also creates the two caption labels that initialize later links to the fields. The
		// two-row grid stacks password over confirmation, lining up with the rows in
		// getPanelPasswordEntries.
		if (panelPasswordCaptions == null) {
			labelConfirmationCaption = new JLabel();
			labelConfirmationCaption.setText("-- Confirmation");
			labelPasswordCaption = new JLabel();
			labelPasswordCaption.setText("-- Password");
			GridLayout gridLayout = new GridLayout();
			gridLayout.setRows(2);
			gridLayout.setVgap(2);
			panelPasswordCaptions = new JPanel();
			panelPasswordCaptions.setLayout(gridLayout);
			panelPasswordCaptions.add(labelPasswordCaption, null);
			panelPasswordCaptions.add(labelConfirmationCaption, null);
		}
		return panelPasswordCaptions;
	}

	/**
	 * This method initializes panelPasswordEntries
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelPasswordEntries() {
		// Same two-row grid as the captions, with a left gap of 5 pixels separating fields from
		// labels.
		if (panelPasswordEntries == null) {
			GridLayout gridLayout1 = new GridLayout();
			gridLayout1.setRows(2);
			gridLayout1.setVgap(2);
			panelPasswordEntries = new JPanel();
			panelPasswordEntries.setBorder(BorderFactory.createEmptyBorder(0,
					5, 0, 0));
			panelPasswordEntries.setLayout(gridLayout1);
			panelPasswordEntries.add(getEditPassword(), null);
			panelPasswordEntries.add(getEditConfirmation(), null);
		}
		return panelPasswordEntries;
	}

	/**
	 * This method initializes panelPasswordButtons
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelPasswordButtons() {
		if (panelPasswordButtons == null) {
			panelPasswordButtons = new JPanel();
			panelPasswordButtons.add(getButtonResetPassword(), null);
		}
		return panelPasswordButtons;
	}

	/**
	 * This method initializes panelPasswordFields
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPanelPasswordFields() {
		// Captions go on the left, fields in the centre and the reset button below both.
		if (panelPasswordFields == null) {
			panelPasswordFields = new JPanel();
			panelPasswordFields.setLayout(new BorderLayout());
			panelPasswordFields.add(getPanelPasswordCaptions(),
					java.awt.BorderLayout.WEST);
			panelPasswordFields.add(getPanelPasswordEntries(),
					java.awt.BorderLayout.CENTER);
			panelPasswordFields.add(getPanelPasswordButtons(),
					java.awt.BorderLayout.SOUTH);
		}
		return panelPasswordFields;
	}

	/**
	 * This method initializes editConfirmation
	 * 
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEditConfirmation() {
		if (editConfirmation == null) {
			editConfirmation = new JPasswordField();
		}
		return editConfirmation;
	}

	/**
	 * This method initializes editPassword
	 * 
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getEditPassword() {
		if (editPassword == null) {
			editPassword = new JPasswordField();
		}
		return editPassword;
	}

	/**
	 * This method initializes buttonResetPassword
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtonResetPassword() {
		if (buttonResetPassword == null) {
			buttonResetPassword = new JButton();
			buttonResetPassword.setText("-- Reset password");
			// Clears both fields and the stored password at once, then disables the button because
			// nothing is left to reset. The change reaches mValues immediately rather than waiting
			// for closePanel.
			buttonResetPassword.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getEditPassword().setText(null);
					getEditConfirmation().setText(null);
					mValues.setPassword(null);
					buttonResetPassword.setEnabled(false);
				}
			});
		}
		return buttonResetPassword;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.dorrevia.mtext.editor.ui.dialog.DialogPanel#setDialogConfiguration(de
	 * .dorrevia.mtext.editor.device.DialogConfiguration)
	 */
	public void setDialogConfiguration(DialogConfiguration configuration) {
	}

	/**
	 * Enables reset only for a non-empty stored password, and puts that password into both fields
	 * so an unchanged pair passes the equality check in closePanel.
	 */
	void setValues(DocumentProperties values) {
		mValues = values;
		String pwd = mValues.getPassword();
		buttonResetPassword.setEnabled(pwd != null && pwd.length() > 0);
		getEditPassword().setText(pwd);
		getEditConfirmation().setText(pwd);
	}

	/**
	 * When the two entries differ, shows the localized message, leaves mValues untouched and
	 * returns false so the panel stays open. Otherwise it stores the password, turning an empty
	 * entry into null, so two empty fields clear any existing password.
	 */
	public boolean closePanel() {
		final String pwd1 = new String(getEditPassword().getPassword());
		final String pwd2 = new String(getEditConfirmation().getPassword());
		if (!pwd1.equals(pwd2)) {
			JOptionPane.showMessageDialog(this, mLocalizator
					.getString("DocumentPropertiesDialogPASSWORD_NOMATCH_MESSAGE"));
			return false;
		}
		if (!"".equals(pwd1)) {
			mValues.setPassword(pwd1);
		} else {
			mValues.setPassword(null);
		}
		return true;
	}

	public void localize(final Localizator localizator) {
		mLocalizator = localizator;
		final SwingLocalizator swingLoc = (SwingLocalizator) localizator;
		// Replaces the placeholder captions with localized texts.
		swingLoc.setupLabel("DocumentPropertiesDialogENTER_PASSWORD_CAPTION",
				labelPasswordHint);
		swingLoc.setupLabel("DocumentPropertiesDialogCONFIRMATION_CAPTION",
				labelConfirmationCaption);
		swingLoc.setupLabel(
				"DocumentPropertiesDialogPASSWORD_CAPTION",
				labelPasswordCaption);

		if (mLocalizator instanceof SwingLocalizator) {
			((SwingLocalizator) mLocalizator).setupButtonText(
					"DocumentPropertiesDialogRESET_PASSWORD_CAPTION",
					buttonResetPassword);
		} else {
			buttonResetPassword.setText(localizator
					.getString("DocumentPropertiesDialogRESET_PASSWORD_CAPTION"));
		}
	}

	/**
	 * Read-only disables both fields. Reset stays enabled only when the panel is editable and a
	 * non-empty password is stored. Before setValues, mValues is null, so the button is disabled.
	 */
	public void setReadOnly(boolean readOnly) {
		editPassword.setEnabled(!readOnly);
		editConfirmation.setEnabled(!readOnly);
		String pwd = mValues != null ? mValues.getPassword() : null;
		buttonResetPassword.setEnabled(!readOnly && pwd != null && pwd.length() > 0);
	}

}
