/*
 * Modal dialog that lets the user pick a printer from a combo box and returns the chosen printer's
 * name. getPrinterList supplies the entries: the configured local OMS printer names if there are
 * any, otherwise the system's Java print services, default first and then sorted by display name.
 * Each entry is a PrintServiceInfo, which keeps the label shown apart from the name returned. open
 * skips the dialog when there is exactly one entry; otherwise it blocks until OK or Cancel hides
 * the dialog, then returns the stored result.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.PrinterName;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class SwingPrinterSelectionDialog extends SwingUIDialog implements
		DialogResources.PrinterSelectionDialogStrings {

	private SwingOkCancelPanel mPanelButtons;
	private JPanel mMainPanel;
	private JPanel mContentPanel;
	private JComboBox mPrinterNamesCombo;
	/**
	 * Name chosen on OK; null before any choice and after Cancel.
	 */
	private String mResult;
	private SwingLocalizator mLocalizator;

	public SwingPrinterSelectionDialog(final Frame owner,
			final DialogConfiguration configuration,
			IHelpSystemProvider helpSystem) {
		super(owner, configuration);
		initialize(helpSystem);
		setLocationRelativeTo(owner);
	}

	public SwingPrinterSelectionDialog(final Dialog owner,
			final DialogConfiguration configuration,
			IHelpSystemProvider helpSystem) {
		super(owner, configuration);
		initialize(helpSystem);
		setLocationRelativeTo(owner);
	}

	private void initialize(IHelpSystemProvider helpSystem) {
		// Must be set first, because getContentPanel, reached through setContentPane below, reads
		// it for the label text.
		mLocalizator = SwingLocalizator
				.getLocalizator(DialogResources.class.getName());
		setTitle(mLocalizator.getString("PrinterSelectionCAPTION"));
		String iconName = mLocalizator.getString("PrinterSelectionICON");
		if (iconName != null && iconName.length() > 0) {
			URL iconUrl = mLocalizator.getResourceUrl(iconName);
			if (iconUrl != null) {
				setIconImage(Toolkit.getDefaultToolkit().getImage(iconUrl));
			}
		}
		setModal(true);
		setResizable(false);
		setContentPane(getMainPanel());
		// mPanelButtons exists only once getMainPanel has built it, so this call has to follow
		// setContentPane.
		mPanelButtons.setupDefaultButton(getRootPane());
		applyDialogConfiguration();
		pack();

		if (helpSystem != null) {
			helpSystem.enableHelpKey(getRootPane(), "sonderzeichen.htm");
		}

	}

	private JPanel getMainPanel() {
		if (mMainPanel == null) {
			mMainPanel = new JPanel();
			mMainPanel.setLayout(new BorderLayout(5, 10));
			mMainPanel.setBorder(new EmptyBorder(15, 5, 5, 5));
			mMainPanel.add(getContentPanel(), BorderLayout.CENTER);
			mMainPanel.add(getPanelButtons(), BorderLayout.SOUTH);
		}
		return mMainPanel;
	}

	private SwingOkCancelPanel getPanelButtons() {
		if (mPanelButtons == null) {
			mPanelButtons = new SwingOkCancelPanel();
			mPanelButtons.addOkListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					performOkClicked();
				}
			});

			mPanelButtons.addCancelListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					performCancelClicked();
				}
			});
		}
		return mPanelButtons;
	}

	/**
	 * Stores the selected entry's result and hides the dialog, which lets a blocked open return.
	 * With nothing selected, the earlier result is kept.
	 */
	private void performOkClicked() {
		PrintServiceInfo selected = (PrintServiceInfo) mPrinterNamesCombo
				.getSelectedItem();
		if (selected != null) {
			mResult = selected.getResult();
		}
		setVisible(false);
	}

	private void performCancelClicked() {
		mResult = null;
		setVisible(false);
	}

	public String getResult() {
		return mResult;
	}

	private JPanel getContentPanel() {
		if (mContentPanel == null) {
			mContentPanel = new JPanel();
			mContentPanel.setLayout(new BorderLayout(5, 10));
			mContentPanel.setBorder(new EmptyBorder(0, 3, 0, 8));
			final JLabel label = new JLabel();
			mLocalizator.setupLabel("PrinterSelectionCOMBO_LABEL", label);
			mContentPanel.add(label, BorderLayout.WEST);
			mContentPanel.add(getPrinterNamesCombo(), BorderLayout.EAST);
			label.setLabelFor(getPrinterNamesCombo());
		}
		return mContentPanel;
	}

	private JComboBox getPrinterNamesCombo() {
		if (mPrinterNamesCombo == null) {
			mPrinterNamesCombo = new JComboBox();
			// Filled once, in the order getPrinterList returns.
			PrintServiceInfo[] printers = getPrinterList();
			for (int i = 0; i < printers.length; i++) {
				mPrinterNamesCombo.addItem(printers[i]);
			}

			// Shows each entry's display name instead of its toString, and an empty string for a
			// null value such as the cell with no selection.
			mPrinterNamesCombo.setRenderer(new DefaultListCellRenderer() {

				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					PrintServiceInfo info = (PrintServiceInfo) value;
					String label = (info == null ? "" : info.getDisplayName());
					return super.getListCellRendererComponent(list, label,
							index, isSelected, cellHasFocus);
				}

			});
		}
		return mPrinterNamesCombo;
	}

	/**
	 * OMS names are used in their configured order and none is marked as default. Otherwise all
	 * print services are looked up and the one equal to the system default is flagged.
	 */
	public PrintServiceInfo[] getPrinterList() {
		String[] omsPrinters = UI.getInstance().getConfiguration()
				.getLocalOMSPrinters();

		if (omsPrinters != null && omsPrinters.length > 0) {
			PrintServiceInfo[] result = new PrintServiceInfo[omsPrinters.length];
			for (int i = 0; i < omsPrinters.length; i++) {
				result[i] = new PrinterNameWrapper(omsPrinters[i], false);
			}
			return result;
		} else {
			PrintService[] printers = PrintServiceLookup.lookupPrintServices(
					null, null);
			PrintService defaultPrinter = PrintServiceLookup
					.lookupDefaultPrintService();
			PrintServiceInfo[] result = new PrintServiceInfo[printers.length];
			for (int i = 0; i < printers.length; i++) {
				// The default service is matched by equality, not by name.
				result[i] = new PrintServiceWrapper(printers[i],
						printers[i].equals(defaultPrinter));
			}

			final Collator collator = Collator.getInstance(UI.getInstance()
					.getLocale());
			// Moves the default printer to the front. For default o1 against a non-default o2,
			// def1 is 1 and def2 is 0, so res is -1 and the default sorts first. Ties fall back to
			// locale-aware collation of display names.
			Arrays.sort(result, new Comparator() {
				public int compare(Object o1, Object o2) {
					PrintServiceInfo si1 = (PrintServiceInfo) o1;
					PrintServiceInfo si2 = (PrintServiceInfo) o2;

					int def1 = (si1.isDefaultPrinter() ? 1 : 0);
					int def2 = (si2.isDefaultPrinter() ? 1 : 0);
					int res = def2 - def1;
					if (res != 0) {
						return res;
					}

					return collator.compare(si1.getDisplayName(), si2
							.getDisplayName());
				}
			});
			return result;
		}
	}

	/**
	 * Common view of both printer sources: a label for the combo, the string handed back to
	 * callers, and a default flag used for sorting.
	 */
	private static interface PrintServiceInfo {

		boolean isDefaultPrinter();

		String getDisplayName();

		String getResult();

	}

	private static class PrintServiceWrapper implements PrintServiceInfo {

		private final PrintService mValue;
		private final boolean mDefaultPrinter;

		public PrintServiceWrapper(PrintService value, boolean defaultPrinter) {
			mValue = value;
			mDefaultPrinter = defaultPrinter;
		}

		/**
		 * Prefers the PrinterName attribute and falls back to the service name, then drops
		 * everything up to the last backslash, so a\b is shown as b.
		 */
		public String getDisplayName() {
			PrinterName nameAttribute = mValue.getAttribute(PrinterName.class);
			String printerName = nameAttribute != null ? nameAttribute
					.toString() : null;
			if (printerName == null) {
				printerName = mValue.getName();
			}

			if (printerName != null) {
				// TODO Remove this condition??
				int idx = printerName.lastIndexOf('\\');
				if (idx > -1) {
					printerName = printerName.substring(idx + 1);
				}
			}
			return printerName;
		}

		/**
		 * Returns the full service name, not the trimmed display name.
		 */
		public String getResult() {
			return mValue.getName();
		}

		public boolean isDefaultPrinter() {
			return mDefaultPrinter;
		}

	}

	private static class PrinterNameWrapper implements PrintServiceInfo {

		private final String mValue;
		private final boolean mDefaultPrinter;

		public PrinterNameWrapper(String value, boolean defaultPrinter) {
			mValue = value;
			mDefaultPrinter = defaultPrinter;
		}

		/**
		 * Same backslash trimming as PrintServiceWrapper; a null value would throw here.
		 */
		public String getDisplayName() {
			String printerName = mValue;
			int idx = printerName.lastIndexOf('\\');
			if (idx > -1) {
				printerName = printerName.substring(idx + 1);
			}
			return printerName;
		}

		public String getResult() {
			return mValue;
		}

		public boolean isDefaultPrinter() {
			return mDefaultPrinter;
		}

	}

	/**
	 * With exactly one printer, returns its result without showing anything. With zero or several,
	 * shows the modal dialog and returns only after it is hidden.
	 */
	public String open() {
		if (mPrinterNamesCombo.getItemCount() == 1) {
			return ((PrintServiceInfo) mPrinterNamesCombo.getItemAt(0))
					.getResult();
		} else {
			setVisible(true);
			return getResult();
		}
	}

	/**
	 * Standalone run: applies the system look and feel, opens the dialog without owner or help
	 * system, prints the result and exits.
	 */
	public static void main(String[] args) throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		SwingPrinterSelectionDialog dlg = new SwingPrinterSelectionDialog(
				(Dialog) null, new DialogConfiguration(0),
				(IHelpSystemProvider) null);
		dlg.setInitialSelection("\\\\printserver.example\\Office Printer (PCL)");
		System.out.println(dlg.open());
		System.exit(0);
	}

	/**
	 * Selects the first entry whose result, not its display name, equals the given string exactly.
	 * Null, empty or unmatched input leaves the current selection.
	 */
	public void setInitialSelection(String defaultSelection) {
		// TODO Cleck if there is a OMS specific format which should be
		// supported.
		if (defaultSelection == null || defaultSelection.length() <= 0) {
			return;
		}

		JComboBox combo = getPrinterNamesCombo();
		int cnt = combo.getItemCount();
		for (int i = 0; i < cnt; i++) {
			PrintServiceInfo next = (PrintServiceInfo) combo.getItemAt(i);
			if (defaultSelection.equals(next.getResult())) {
				combo.setSelectedIndex(i);
				return;
			}
		}
	}

}
