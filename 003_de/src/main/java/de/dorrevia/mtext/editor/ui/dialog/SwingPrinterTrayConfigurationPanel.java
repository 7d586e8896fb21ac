/*
 * Shows a vertical split with the print services found by PrintServiceLookup on top and, below,
 * the tray options of the selected printer mapped to that printer's media trays. Selecting a
 * printer row looks up its options in the list set by setOptions, fills the tray model and reloads
 * the combo-box editor with that service's tray names. The tray model and the tray renderer share
 * mTrayOptions by row index. The selected printer name and the divider position are read from the
 * "printerconfigurationpanel" option storage when the panel is built and written back in
 * closePanel. The selection listener reads mPrinterOptions and the editor needs mLocalizator, so
 * setOptions and localize must be called before selections take effect.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.PrinterConfigurationOptions;
import de.dorrevia.mtext.editor.ui.PrinterListConfigurationOptions;
import de.dorrevia.mtext.editor.ui.SwingUITable;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.options.ConfigurationOption;
import de.dorrevia.mtext.util.options.Option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.PrinterName;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

class SwingPrinterTrayConfigurationPanel extends JPanel implements ConfigurationPanel {

	/**
	 * Dialog options are loaded from the same sub-storage that closePanel writes, so the last
	 * printer and divider position come back on the next open.
	 */
	SwingPrinterTrayConfigurationPanel() {
		mDialogOptions = new PrinterTrayConfigurationPanelOptions();
		mDialogOptions.load(UI.getInstance().getOptionStorage()
				.getSubStorage("printerconfigurationpanel"));
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());
		add(getTableSplitter(), BorderLayout.CENTER);
	}

	/**
	 * Built lazily and shared by initialize, setOptions and closePanel; the divider location of
	 * 120 only holds until setOptions applies the stored position.
	 */
	private JSplitPane getTableSplitter() {
		if (mTableSplitter == null) {
			mTableSplitter = new JSplitPane();
			mTableSplitter.setOrientation(JSplitPane.VERTICAL_SPLIT);
			mTableSplitter.setLeftComponent(createPrinterListTableScrollPane());
			mTableSplitter
					.setRightComponent(createTrayEditorTableScrollPane());
			mTableSplitter.setDividerLocation(120);
			return mTableSplitter;
		}
		return mTableSplitter;
	}

	private JScrollPane createPrinterListTableScrollPane() {
		JScrollPane result = new JScrollPane();
		result.setViewportView(getPrinterListTable());
		return result;
	}

	/**
	 * Builds a localization key from a media name by turning spaces into '-' and '#' into 'n', so
	 * "Tray #1" is looked up as "ConfigurationDialogMedia.Tray-n1". A result that still starts
	 * with "ConfigurationDialog" counts as no translation, and the raw key is returned. A missing
	 * localizator or a null key also returns the key unchanged.
	 */
	private String getMediaName(String key) {
		if (mLocalizator == null || key == null) {
			return key;
		}
		String newkey = key.replace(' ', '-');
		newkey = newkey.replace('#', 'n');
		String result = mLocalizator
				.getString("ConfigurationDialogMedia." + newkey);
		if (result.startsWith("ConfigurationDialog")) {
			return key;
		}
		return result;
	}

	private JTable getPrinterListTable() {
		if (mPrinterListTable == null) {
			mPrinterListTable = new SwingUITable();
			mPrinterListTable.setShowGrid(false);
			mPrinters = new PrinterListTableModel();
			mPrinterListTable.setModel(mPrinters);
			mPrinterListTable
					.setDefaultRenderer(Object.class,
							new BorderedTableCellRendererComponent());
			final ListSelectionModel selectionModel = mPrinterListTable
					.getSelectionModel();
			selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			selectionModel
					.addListSelectionListener(new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							// mTrays is null until getTrayEditorTable has run, because the printer
							// table is built first. Adjusting events are skipped so that each
							// settled selection loads the trays only once.
							if (mTrays == null || e.getValueIsAdjusting()) {
								return;
							}
							SwingPrinterTrayConfigurationPanel.this
									.setCursor(new Cursor(Cursor.WAIT_CURSOR));
							try {
								// With no selection the lead index is -1, getService returns null,
								// and the tray table is cleared.
								PrintService service = mPrinters
										.getService(selectionModel
												.getLeadSelectionIndex());
								if (service != null) {
									// Per-printer options are keyed by service name. The name is
									// also remembered so setOptions can reselect it, and the
									// options are assigned the service before the tray model reads
									// their tray options.
									PrinterConfigurationOptions printerOptions = mPrinterOptions
											.getPrinter(service.getName());
									mDialogOptions.setSelectedPrinter(service
											.getName());
									printerOptions.assign(service, false);
									mTrays.setPrinterOptions(printerOptions);
									// Refills the combo editor with this service's trays; this
									// does nothing if the same service is already loaded or there
									// is no localizator yet.
									mTraySelection.setPrintService(service);
								} else {
									mTrays.setPrinterOptions(null);
								}
							} finally {
								// The finally block restores the cursor even when the options
								// lookup or assignment throws.
								SwingPrinterTrayConfigurationPanel.this
										.setCursor(new Cursor(
												Cursor.DEFAULT_CURSOR));
							}
						}
					});
		}
		return mPrinterListTable;
	}

	private JComponent createTrayEditorTableScrollPane() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// Label whose visibility setPrinterOptions toggles when server-supplied mappings are
		// present; its minimum height is raised by 15 pixels.
		mServerTraysInfo = new JLabel();
		panel.add(mServerTraysInfo, BorderLayout.NORTH);
		Dimension minimumSize = mServerTraysInfo.getMinimumSize();
		mServerTraysInfo.setMinimumSize(new Dimension(minimumSize.width,
				minimumSize.height + 15));
		JScrollPane result = new JScrollPane();
		result.setViewportView(getTrayEditorTable());
		panel.add(result, BorderLayout.CENTER);
		return panel;
	}

	private JTable getTrayEditorTable() {
		if (mTrayEditorTable == null) {
			mTrayEditorTable = new SwingUITable();
			mTrays = new TrayEditorTableModel();
			mTrayEditorTable.setModel(mTrays);
			final ListSelectionModel selectionModel = mTrayEditorTable
					.getSelectionModel();
			selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mTrayEditorTable.setShowGrid(false);
			mTraySelection = new PrinterTrayTableCellEditor();
			// Column 1 reports MediaTray.class in getColumnClass, so this editor handles exactly
			// that column.
			mTrayEditorTable.setDefaultEditor(MediaTray.class, mTraySelection);
			mTrayEditorTable
					.setDefaultRenderer(Object.class,
							new TraysTableCellRendererComponent());
			selectionModel
					.addListSelectionListener(new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							if (!e.getValueIsAdjusting()) {
								int row = selectionModel
										.getLeadSelectionIndex();
								// Selecting a row starts editing its tray column straight away;
								// editCellAt refuses rows whose option is not persistent, because
								// isCellEditable returns false for them.
								if (row > -1
										&& !mTrayEditorTable.isEditing()) {
									mTrayEditorTable.editCellAt(row, 1);
								}
							}
						}
					});
		}
		return mTrayEditorTable;
	}

	@Override
	public OptionList getOptions() {
		return mOptions;
	}

	/**
	 * Option 0 must be the PrinterListConfigurationOptions. After restoring the divider, the
	 * remembered printer is searched by name, and selecting it fires the list listener that loads
	 * its trays. If the name is unknown or absent, nothing is selected and the tray table stays
	 * empty.
	 */
	@Override
	public void setOptions(OptionList options) {
		mOptions = options;
		mPrinterOptions = (PrinterListConfigurationOptions) options
				.getOption(0);
		getTableSplitter().setDividerLocation(
				mDialogOptions.getSplitterPosition());
		int printerCount = mPrinters.getRowCount();
		if (printerCount > 0) {
			int selection = -1;
			String pref = mDialogOptions.getSelectedPrinter();
			if (pref != null) {
				for (int i = 0; i < printerCount; i++) {
					if (pref.equals(mPrinters.getPrinterName(i))) {
						selection = i;
						break;
					}
				}
			}
			if (selection > -1) {
				ListSelectionModel selectionModel = getPrinterListTable()
						.getSelectionModel();
				selectionModel.setSelectionInterval(selection, selection);
			}
		}
	}

	@Override
	public boolean closePanel() {
		// Saves the current divider position together with the selected printer set by the
		// listener; the panel never blocks closing.
		mDialogOptions.setSplitterPosition(getTableSplitter()
				.getDividerLocation());
		mDialogOptions.store(UI.getInstance().getOptionStorage()
				.getSubStorage("printerconfigurationpanel"));
		return true;
	}

	@Override
	public void localize(Localizator localizator) {
		// Set first, because getMediaName, setPrintService and the column 0 tray formatting all
		// read mLocalizator.
		mLocalizator = localizator;
		mTrays
				.setColumnNames(new String[] {
						localizator
								.getString("ConfigurationDialogMTEXT_TRAY_TITLE"),
						localizator
								.getString("ConfigurationDialogPRINTER_TRAY_TITLE"), });
		// The printer selection index is read before the printer column names are replaced and
		// applied again afterwards.
		int index = mPrinterListTable.getSelectionModel().getMinSelectionIndex();
		mPrinters
				.setColumnNames(new String[] { localizator
						.getString("ConfigurationDialogPRINTER_LIST_TITLE") });
		if (index > -1) {
			mPrinterListTable.getSelectionModel().setSelectionInterval(index,
					index);
		}
		mServerTraysInfo.setText(mLocalizator.getString("ConfigurationDialogHAS_SERVER_TRAYS"));
	}

	private JSplitPane mTableSplitter;

	private JTable mPrinterListTable;

	private JTable mTrayEditorTable;

	private PrinterTrayTableCellEditor mTraySelection;

	private PrinterListTableModel mPrinters;

	private TrayEditorTableModel mTrays;

	private PrinterListConfigurationOptions mPrinterOptions;

	private final PrinterTrayConfigurationPanelOptions mDialogOptions;

	private OptionList mOptions;

	private Localizator mLocalizator;

	/**
	 * Tray options of the currently selected printer, filled by
	 * TrayEditorTableModel.setPrinterOptions and read by both the model and
	 * TraysTableCellRendererComponent by row.
	 */
	private List<ConfigurationOption> mTrayOptions = new ArrayList<ConfigurationOption>();

	private JLabel mServerTraysInfo;

	/**
	 * Adds 6 pixels of left padding by wrapping the default border in a compound border. One
	 * border is cached per focus state, built from the border the superclass returned the first
	 * time that state was rendered.
	 */
	private class BorderedTableCellRendererComponent extends
			DefaultTableCellRenderer {

		private final Border emptyBorder = BorderFactory.createEmptyBorder(0,
				6, 0, 0);

		private Border focusedBorder;

		private Border unfocusedBorder;

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JComponent result = (JComponent) super
					.getTableCellRendererComponent(table, value, isSelected,
							hasFocus, row, column);
			Border border;
			if (hasFocus) {
				if (focusedBorder == null) {
					focusedBorder = BorderFactory.createCompoundBorder(result
							.getBorder(), emptyBorder);
				}
				border = focusedBorder;
			} else {
				if (unfocusedBorder == null) {
					unfocusedBorder = BorderFactory.createCompoundBorder(result
							.getBorder(), emptyBorder);
				}
				border = unfocusedBorder;
			}
			result.setBorder(border);
			return result;
		}
	}

	private class TraysTableCellRendererComponent extends
			BorderedTableCellRendererComponent {

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			Component result = super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
			// non-persistent tray mappings come from the server and are shown greyed
			if (mTrayOptions.size() > row
					&& !((Option) mTrayOptions.get(row)).isPersistent()
					&& !isSelected) {
				// The renderer component is reused for every cell, so the normal background is
				// saved before greying and put back on the next unselected row that is not greyed.
				if (mOldBackgroud == null) {
					mOldBackgroud = result.getBackground();
				}
				result.setBackground(Color.LIGHT_GRAY);
			} else if (isSelected == false && mOldBackgroud != null) {
				result.setBackground(mOldBackgroud);
				mOldBackgroud = null;
			}
			return result;
		}

		private Color mOldBackgroud = null;

	}

	/**
	 * The service array is fetched once when the model is created; row indexes are positions in
	 * it, and the single column shows each service's PrinterName attribute.
	 */
	private static class PrinterListTableModel extends LocalizableTableModel
			implements TableModel {

		public Object getValueAt(int rowIndex, int columnIndex) {
			return mPrinters[rowIndex].getAttribute(PrinterName.class);
		}

		public int getColumnCount() {
			return 1;
		}

		public int getRowCount() {
			return mPrinters.length;
		}

		/**
		 * A negative index, meaning no selection, yields null rather than an array exception.
		 */
		PrintService getService(int index) {
			if (index < 0) {
				return null;
			}
			return mPrinters[index];
		}

		public String getColumnName(int column) {
			return super.getColumnName(column);
		}

		String getPrinterName(int index) {
			return mPrinters[index].getName();
		}

		/**
		 * Passing null flavor and null attributes asks the lookup for every available print
		 * service.
		 */
		private final PrintService[] mPrinters = PrintServiceLookup
				.lookupPrintServices(null, null);
	}

	private class TrayEditorTableModel extends LocalizableTableModel
			implements TableModel {

		private ConfigurationOption getOption(int index) {
			return mTrayOptions.get(index);
		}

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			return mTrayOptions.size();
		}

		/**
		 * Column 0 shows the tray name; a numeric name such as "2" is formatted through
		 * "ConfigurationDialogMTEXT_TRAY" with the integer 2, and any other name is shown as is.
		 * Column 1 shows the option's value run through getMediaName.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			ConfigurationOption option = getOption(rowIndex);
			if (columnIndex == 0) {
				String trayName = PrinterConfigurationOptions.getTrayName(option);
				try {
					int trayIdx = Integer.parseInt(trayName);
					return mLocalizator.formatString(
							"ConfigurationDialogMTEXT_TRAY", new Object[] { Integer
									.valueOf(trayIdx) });
				} catch (NumberFormatException e) {
					// ignore, return as is
				}
				return trayName;
			}
			return getMediaName((String)option.getValueAsObject());
		}

		/**
		 * A null argument clears the table and hides the server-trays label; otherwise the label
		 * is shown when at least one option is non-persistent.
		 */
		void setPrinterOptions(PrinterConfigurationOptions options) {
			mTrayOptions.clear();
			boolean hasServerMappings = false;
			if (options != null) {
				Iterator<ConfigurationOption> it = options.getTrayOptions();
				while (it.hasNext()) {
					ConfigurationOption next = it.next();
					mTrayOptions.add(next);
					if (!((Option) next).isPersistent()) {
						hasServerMappings = true;
					}
				}
			}
			mServerTraysInfo.setVisible(hasServerMappings);
			fireTableDataChanged();
		}

		/**
		 * Only the tray column of persistent options can be edited, so server-supplied rows stay
		 * read-only.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == 1
					&& ((Option) getOption(rowIndex)).isPersistent()) {
				return true;
			}
			return false;
		}

		public Class getColumnClass(int columnIndex) {
			return columnIndex == 0 ? String.class : MediaTray.class;
		}

		/**
		 * Receives the raw tray name from getCellEditorValue, not the localized text shown in the
		 * combo box.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			ConfigurationOption option = mTrayOptions
					.get(rowIndex);
			option.setValue(value);
		}
	}

	/**
	 * The combo box shows localized tray names in the same order as mTrayNames, so the selected
	 * combo index picks the raw name to return.
	 */
	private class PrinterTrayTableCellEditor extends DefaultCellEditor
			implements TableCellEditor {

		public PrinterTrayTableCellEditor() {
			super(new JComboBox());
			JComboBox combo = (JComboBox) getComponent();
			combo.setEditable(false);
		}

		void setPrintService(PrintService printService) {
			// Returning early for the same service keeps the combo items as they are; without a
			// localizator the list is not built at all.
			if (mLocalizator == null || printService == null
					|| printService.equals(mPrintService)) {
				return;
			}
			mPrintService = printService;
			mTrayNames = PrinterConfigurationOptions
					.listTrayNames(printService);
			JComboBox combo = (JComboBox) getComponent();
			combo.removeAllItems();
			for (int i = 0; i < mTrayNames.length; i++) {
				combo.addItem(getMediaName(mTrayNames[i]));
			}
		}

		/**
		 * Returns null when no tray names have been loaded or nothing is selected in the combo
		 * box.
		 */
		public Object getCellEditorValue() {
			if (mTrayNames == null) {
				return null;
			}
			JComboBox combo = (JComboBox) getComponent();
			int selectedIndex = combo.getSelectedIndex();
			if (selectedIndex < 0) {
				return null;
			}
			return mTrayNames[selectedIndex];
		}

		private String[] mTrayNames;

		private PrintService mPrintService;
	}

	@Override
	public void setDialogConfiguration(
			DialogConfiguration configuration) {
		
	}
}
