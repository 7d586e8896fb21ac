/*
 * Inline variant of the picture dialog that puts all its controls on a single tab. getTabPanel
 * builds that one tab lazily around getPositionSizeRotationPanel. That panel stacks the size panel
 * above the rotation and options panels, with the link and description panels below. The size
 * panel is given three rows, and addBaselineShiftRow fills one of them with a baseline shift label
 * and unit spinner.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SwingInlinePictureDialog extends SwingPictureDialog
{

	public SwingInlinePictureDialog(Dialog owner, DialogConfiguration configuration,
								   IHelpSystemProvider helpSystem, OptionStorage optionStorage) throws HeadlessException
	{
		super(owner, configuration, helpSystem, optionStorage);
	}

	public SwingInlinePictureDialog(Frame owner, DialogConfiguration configuration,
								   IHelpSystemProvider helpSystem, OptionStorage optionStorage) throws HeadlessException
	{
		super(owner, configuration, helpSystem, optionStorage);
	}

	@Override
	protected JTabbedPane getTabPanel()
	{
		// Built once and cached in mTabPanel, so later calls return the same pane with its one
		// main tab.
		if (mTabPanel == null)
		{
			mTabPanel = new JTabbedPane();
			mTabPanel.add(mLocalizator.getString("PictureDialogMAIN_TAB_CAPTION"), getPositionSizeRotationPanel());
		}
		return mTabPanel;
	}

	@Override
	JPanel getPositionSizeRotationPanel()
	{
		// Built once and cached in positionSizePanel. Its north region holds the size panel over a
		// two-column row of rotation and options, and its center holds the link panel over the
		// description panel.
		if (positionSizePanel == null)
		{
			positionSizePanel = new JPanel();
			positionSizePanel.setLayout(new BorderLayout());
			JPanel outer = new JPanel();
			outer.setLayout(new BorderLayout());
			positionSizePanel.add(outer, BorderLayout.NORTH);
			JPanel inner = new JPanel();
			inner.setLayout(new GridLayout(1, 1));
			inner.add(getSizePanel());
			outer.add(inner, BorderLayout.NORTH);
			JPanel inner2 = new JPanel();
			inner2.setLayout(new GridLayout(1, 2));
			inner2.add(getRotationPanel());
			inner2.add(getOptionsPanel());
			outer.add(inner2, BorderLayout.CENTER);
			
			outer = new JPanel();
			outer.setLayout(new BorderLayout());
			outer.add(getLinkPanel(), BorderLayout.NORTH);
			outer.add(getDescriptionPanel(), BorderLayout.CENTER);
			positionSizePanel.add(outer, BorderLayout.CENTER);
		}
		return positionSizePanel;
	}
	
	@Override
	protected int getSizePanelRows()
	{
		return 3;
	}

	@Override
	protected void addBaselineShiftRow(JPanel sizeLabelsPanel, JPanel sizeTfPanel)
	{
		lblBaselineShift = new JLabel();
		mLocalizator.setupLabel("PictureDialogBASELINE_SHIFT", lblBaselineShift);
		sizeLabelsPanel.add(lblBaselineShift);
		tfBaselineShift = new EnhancedJSpinner();
		// The spinner starts at 0.0, so a new picture has no baseline shift, and it is formatted
		// through the shared unit formatter factory.
		setupUnitValueSpinner(tfBaselineShift, 0.0, null, null, mUnitFormaterFactory);
		sizeTfPanel.add(tfBaselineShift);
	}

}
