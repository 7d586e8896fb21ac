/*
 * Modal dialog with three tabs, for borders, cell and table, that edits values supplied by the
 * caller and reports whether the user confirmed. Callers pass values in through setValues and
 * setCellBackgroundSettings, then call execute, which blocks until OK or Cancel hides the dialog.
 * Afterwards they read getResult and the getters. Border values live in the borders panel. One
 * CellSettings object is handed to both the cell and table panels and is the one that
 * getCellBackgroundSettings returns.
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
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Dialog for editing table cell borders, cell settings and table settings.
 */
class SwingCellBordersDialog extends SwingUIDialog
	implements ICellBordersDialog
{
	private static final long serialVersionUID = -4864747827392139688L;

	private JPanel jContentPane = null;

	private JPanel panelMain = null;

	private SwingCellBordersPanel mBordersPanel;
	private SwingCellTablePanel mTabelPanel;
	private SwingCellCellPanel mCellPanel;

	private SwingOkCancelPanel panelButtons = null;

	// 128 = cancelled, 1 = confirmed
	private int mResult = 128;

	SwingLocalizator mLocalizator;

	private CellSettings mSettings;

	private ColorDialogFactory mColorDialogFactory;

	/**
	 * The colour dialog factory must be stored before initialize, because building the tabs passes
	 * it to the borders and cell panels; pack runs only once the content exists.
	 */
	SwingCellBordersDialog(Dialog owner, DialogConfiguration configuration,
												IHelpSystemProvider helpSystem, ColorDialogFactory colorDialogFactory)
		throws java.awt.HeadlessException {
		super(owner, configuration);
		mColorDialogFactory = colorDialogFactory;
		initialize(helpSystem);
		applyDialogConfiguration();
		pack();
		setLocationRelativeTo(owner);
	}

	SwingCellBordersDialog(Frame owner, DialogConfiguration configuration,
												IHelpSystemProvider helpSystem, ColorDialogFactory colorDialogFactory)
		throws java.awt.HeadlessException {
		super(owner, configuration);
		mColorDialogFactory = colorDialogFactory;
		initialize(helpSystem);
		applyDialogConfiguration();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Creates the three panels in tab order borders, cell, table. Every value getter and setter
	 * relies on these panels, so they work only after the constructor's initialize has run.
	 */
	private javax.swing.JPanel getPanelMain() {
		if (panelMain == null) {
			panelMain = new JPanel();
			JTabbedPane tabbedPane = new JTabbedPane();
			panelMain.add(tabbedPane);

			mBordersPanel = new SwingCellBordersPanel(mColorDialogFactory);
			mTabelPanel = new SwingCellTablePanel();
			mCellPanel = new SwingCellCellPanel(mColorDialogFactory);

			tabbedPane.addTab(mLocalizator.getString("CellBordersDialogTAB_TITLE_BORDERS"), mBordersPanel);
			tabbedPane.addTab(mLocalizator.getString("CellBordersDialogTAB_TITLE_CELL"), mCellPanel);
			tabbedPane.addTab(mLocalizator.getString("CellBordersDialogTAB_TITLE_TABLE"), mTabelPanel);

		}
		return panelMain;
	}

	private void initialize(IHelpSystemProvider helpSystem) {
		// The localizator is set before the content pane is built, because building the tabs and
		// buttons reads their texts through it.
		mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
		this.getContentPane().add(getJContentPane());
		this.setTitle(mLocalizator.getString("CellBordersDialogDIALOG_TITLE"));
		// Binds the help key on the root pane to the table-border help page.
		helpSystem.enableHelpKey(getRootPane(), "tabellenrahmen.htm");
		setResizable(false);

	}

	private javax.swing.JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getPanelMain(), BorderLayout.CENTER);
			jContentPane.add(getPanelButtons(), BorderLayout.SOUTH);

		}
		return jContentPane;
	}

	private void performOkClicked() {
		// Cell spacing is applied to the contents before the result is marked as confirmed.
		mCellPanel.applySpacingToContents();
		mResult = 1;
		hide();
	}

	private void performCancelClicked() {
		// Resets the result to the cancelled value in case an earlier execute ended with OK.
		mResult = 128;
		hide();
	}

	private de.dorrevia.mtext.editor.ui.dialog.SwingOkCancelPanel getPanelButtons() {
		if (panelButtons == null) {
			panelButtons = new SwingOkCancelPanel();
			panelButtons.addOkListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					performOkClicked();
				}
			});
			panelButtons.addCancelListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					performCancelClicked();
				}
			});
			panelButtons.setButtonsText(mLocalizator, "MessageDialogOK_BUTTON",
																	"MessageDialogCANCEL_BUTTON");
			// The OK button is set up as the root pane's default button, so Enter confirms.
			panelButtons.setupDefaultButton(getRootPane());
		}
		return panelButtons;
	}

	public int getResult() {
		return mResult;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog#getValues()
	 */
	public CellBordersDialogValues getValues() {
		return mBordersPanel.getValues();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog#setValues(de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues)
	 */
	public void setValues(CellBordersDialogValues values) {
		mBordersPanel.setValues(values);
	}

	public int execute() {
		// The modal show blocks until performOkClicked or performCancelClicked hides the dialog,
		// so getResult then holds 1 for OK or 128 for Cancel.
		setModal(true);
		show();
		return getResult();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog#isWholeTableBorders()
	 */
	public boolean isWholeTableBorders() {
		return mBordersPanel.isWholeTable();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog#isWholeTableCell()
	 */
	public boolean isWholeTableCell() {
		return mCellPanel.isWholeTable();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog#setCellBackgroundSettings(de.dorrevia.mtext.editor.ui.dialog.CellSettings)
	 */
	public void setCellBackgroundSettings(CellSettings settings) {
		// The same object goes to both the table and cell panels, so both tabs work on one set of
		// cell settings.
		mSettings = settings;
		mTabelPanel.setCellBackgroundSettings(mSettings);
		mCellPanel.setCellBackgroundSettings(mSettings);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog#getCellBackgroundSettings()
	 */
	public CellSettings getCellBackgroundSettings() {
		// When the caller never supplied settings, a fresh default CellSettings is returned; it
		// was never given to the panels, so it carries no edits.
		if (mSettings == null) {
			mSettings = new CellSettings();
		}
		return mSettings;
	}

}
