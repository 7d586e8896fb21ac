/*
 * Lets the user enter a hyperlink's display text and target, and checks both while typing. The
 * constructors build the content pane, size and place the dialog, then store the bookmark list.
 * One document listener shared by both fields re-runs the checks after every edit, shows an error
 * or warning and enables or disables OK through the button panel. getHyperlink, setHyperlink and
 * clearAllFields read and fill the same two fields, and JTextFieldLimit caps each field at 255
 * characters.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.Hyperlink;
import de.dorrevia.mtext.editor.model.NamedBookmark;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Dialog for entering a hyperlink with its display text and link target.
 */
public class SwingHyperlinkDialog extends SwingUIDialog {

	private JPanel jContentPane = null;

	SwingOkCancelPanel panelButtons = null;

	private JTextField mText;

	private JTextField mLink;

	private DocumentListener mDocumentListener;

	protected SwingLocalizator mLocalizator;

	private JLabel mError;

	private List<Bookmark> mBookmarks;
	
	/**
	 * Konstruktor
	 * 
	 * @param owner
	 * @throws HeadlessException
	 */
	SwingHyperlinkDialog(Dialog owner, DialogConfiguration dialogConfiguration, IHelpSystemProvider helpSystemProvider, List<Bookmark> bookmarks) throws HeadlessException {
		super(owner, dialogConfiguration);
		initialize(helpSystemProvider);
		pack();
		setLocationRelativeTo(owner);
		// Stored after initialize; the listener reads it only when a field changes, which happens
		// after construction returns.
		mBookmarks = bookmarks;
	}

	/**
	 * Konstruktor
	 * 
	 * @param owner
	 * @throws HeadlessException
	 */
	SwingHyperlinkDialog(Frame owner, DialogConfiguration dialogConfiguration, IHelpSystemProvider helpSystemProvider, List<Bookmark> bookmarks) throws HeadlessException {
		super(owner, dialogConfiguration);
		initialize(helpSystemProvider);
		pack();
		setLocationRelativeTo(owner);
		mBookmarks = bookmarks;
	}

	/**
	 * Liefert das Button-Panel
	 * 
	 * @return SwingOkCancelPanel <underline>not </underline>null
	 */
	SwingOkCancelPanel getPanelButtons() {
		// Created on first call. getJContentPane and checkFields both reach the panel through
		// here.
		if (panelButtons == null) {
			panelButtons = new SwingOkCancelPanel();
		}
		return panelButtons;
	}

	/**
	 * Initialisieren
	 */
	private void initialize(IHelpSystemProvider helpSystemProvider) {

		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
		this.setContentPane(getJContentPane());

		// Uses the field directly, which works only because getJContentPane above has already
		// created the panel through getPanelButtons.
		panelButtons.setupDefaultButton(getRootPane());
		helpSystemProvider.enableHelpKey(getRootPane(), "variableeinfgen.htm");
		applyDialogConfiguration();
		this.setResizable(false);
	}

	/**
	 * Liefert das Content-Pane
	 * 
	 * @return javax.swing.JPanel <underline>not </underline>null
	 */
	private JPanel getJContentPane() {

		// Built once; later calls return the same panel.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getPanelButtons(), BorderLayout.SOUTH);
			jContentPane.add(createHyperlinkPane(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * Liefert das Panel mit den Eingabefeldern für den Hyperlink
	 * 
	 * @return javax.swing.JPanel <underline>not</underline> null
	 */
	private Component createHyperlinkPane() {

		mDocumentListener = new DocumentListener() {

			// Checks in order. Empty display text (ignoring white space) is an error, and an empty
			// link or a lone "#" is an error. A "#name" link without a matching NamedBookmark only
			// warns. Anything else passes.
			private void checkFields() {
				boolean okEnabled = false;
				String displayedError;

				String itemText;
				String linkValue;

				itemText = mText.getText();
				linkValue = mLink.getText();

				if (StringUtilities.isEmptyWithIgnoreWhiteSpace(itemText)) {
					displayedError = mLocalizator.getString("HyperlinkDialogMSG_ERROR_EMPTY_DISPLAY_NAME");
				} else if (StringUtilities.isEmptyWithIgnoreWhiteSpace(linkValue)||linkValue.equals("#")) {
					displayedError = mLocalizator.getString("HyperlinkDialogMSG_ERROR_EMPTY_LINK");
				} else if (linkValue.startsWith("#")) {
					// Bookmark-Referenz prüfen
					boolean isBookmarkReference = false;
					// "#intro" gives "intro", which is compared exactly to each named bookmark's
					// name; bookmarks of other kinds are skipped.
					String boormarkRef = linkValue.substring(1);
					if (!StringUtilities.isEmpty(boormarkRef)) {
						for (Bookmark bookmark : mBookmarks) {
							if (bookmark instanceof NamedBookmark) {
								if (boormarkRef.equals(((NamedBookmark) bookmark).getName())) {
									isBookmarkReference = true;
									break;
								}	
							}
						}
					}
					if (!isBookmarkReference) {
						displayedError = mLocalizator.getString("HyperlinkDialogMSG_WARNING_BOOKMARK_DOESNT_EXIST");
					} else {
						displayedError = null;
					}
					// A missing bookmark is only a warning, so OK stays enabled.
					okEnabled = true;
				} else {
					displayedError = null;
					okEnabled = true;
				}

				if (!StringUtilities.isEmpty(displayedError)) {
					Color color;
					// Red marks a message that blocks OK; orange marks one that does not.
					if (!okEnabled) {
						color = Color.RED;
					} else {
						color = Color.ORANGE;
					}
					mError.setForeground(color);
					mError.setText(displayedError);
				} else {
					mError.setText("");
				}

				getPanelButtons().setOkEnabled(okEnabled);

			}

			public void insertUpdate(DocumentEvent e) {
				checkFields();
			}

			public void removeUpdate(DocumentEvent e) {
				checkFields();
			}

			public void changedUpdate(DocumentEvent e) {
				checkFields();
			}

		};

		JPanel hyperlinkPanel = new JPanel();
		SwingFormLayout layout = new SwingFormLayout(hyperlinkPanel);

		JLabel labelText = new JLabel();
		mLocalizator.setupLabel("HyperlinkDialogTEXT_LABEL", labelText);
		hyperlinkPanel.add(labelText);
		mText = new JTextField();
		// The listener is added after setDocument, because setDocument replaces the document the
		// listener would otherwise sit on.
		mText.setDocument(new JTextFieldLimit(255));
		mText.getDocument().addDocumentListener(mDocumentListener);
		hyperlinkPanel.add(mText);

		JLabel labelLink = new JLabel();
		mLocalizator.setupLabel("HyperlinkDialogLINK_LABEL", labelLink);
		hyperlinkPanel.add(labelLink);
		mLink = new JTextField();
		mLink.setDocument(new JTextFieldLimit(255));
		mLink.getDocument().addDocumentListener(mDocumentListener);
		hyperlinkPanel.add(mLink);

		mError = new JLabel();
		SwingLocalizator.setLabelTitle(" ", mError);
		hyperlinkPanel.add(mError);

		layout.constrain(labelText, 0, 1, null, 5);
		layout.constrain(labelText, 1, 1, null, 5);
		layout.constrain(mText, 0, 1, null, 5);
		layout.constrain(mText, 3, 1, null, 5);

		layout.constrain(labelLink, 0, 2, mText, 5);
		layout.constrain(labelLink, 1, 1, null, 5);
		layout.constrain(mLink, 0, 2, mText, 5);
		layout.constrain(mLink, 3, 1, null, 5);

		layout.constrain(mError, 0, 2, mLink, 5);
		layout.constrain(mError, 1, 1, null, 5);

		Component widestLabel;

		widestLabel = SwingUtil.widestComponent(new Component[] { labelText, labelLink });
		layout.constrain(mText, 1, 2, widestLabel, 10);
		layout.constrain(mLink, 1, 2, widestLabel, 10);

		Dimension prefLabelSize = widestLabel.getPreferredSize();
		// Width is three label widths but at least 500, and height is three label heights plus 30;
		// a label of 80 x 16 gives 500 x 78.
		hyperlinkPanel.setPreferredSize(new Dimension(Math.max(3 * prefLabelSize.width, 500), 3 * prefLabelSize.height + 30));

		return hyperlinkPanel;
	}

	public Hyperlink getHyperlink() {
		// Takes the fields as they stand; checkFields is not run again here.
		return new Hyperlink(mText.getText(), mLink.getText());
	}

	static class JTextFieldLimit extends PlainDocument {
		private int mLimit;

		JTextFieldLimit(int limit) {
			super();
			mLimit = limit;
		}

		JTextFieldLimit(int limit, boolean upper) {
			super();
			mLimit = limit;
		}

		/**
		 * A null string adds nothing. An insert that would push the length past the limit is
		 * dropped whole, not cut: with 250 characters present, pasting 10 inserts none of them.
		 */
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			if (str == null) {
				return;
			} else if ((getLength() + str.length()) <= mLimit) {
				super.insertString(offset, str, attr);
			}
		}
	}

	public void setHyperlink(Hyperlink hyperlink) {
		// setText fires the document listener, so the fields are checked again. Text longer than
		// 255 characters is rejected by the document and leaves the field empty.
		mText.setText(hyperlink.getText());
		mLink.setText(hyperlink.getLink());

	}

	public void clearAllFields() {
		// Emptying a field that held text fires the listener, which then shows the empty display
		// text error and disables OK.
		mText.setText("");
		mLink.setText("");
	}
}
