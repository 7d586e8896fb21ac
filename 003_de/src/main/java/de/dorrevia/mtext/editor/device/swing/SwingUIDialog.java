/*
 * A JDialog that holds a DialogConfiguration and, once applyDialogConfiguration runs, shifts every
 * explicitly set font in the content pane by the configuration's size correction, including
 * titled-border and table-header fonts. It records whether an owner exists, so that a modal dialog
 * with an owner is switched to document modality through Modality. The two Frame constructors
 * without existsParent replace a null owner with ApplicationFrame.getOwnerFrame, and dispose calls
 * ApplicationFrame.release when the parent is an application frame. A counter tracks nested
 * beginUpdate and endUpdate calls.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.util.gui.ApplicationFrame;
import de.dorrevia.mtext.util.gui.Modality;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;

public class SwingUIDialog extends JDialog
{
	private DialogConfiguration mUIConfiguration;
	private boolean mConfigurationApplied;
	// Set to true if a parent frame or a parent dialog exists
	private boolean isParent = false;
	private int mUpdating;
	
	/**
	 * Dialog Constructor
	 */
	public SwingUIDialog(Dialog owner, DialogConfiguration configuration)
							throws HeadlessException
	{
		// This constructor leaves isParent false, so a later setModal(true) applies no document
		// modality.
		super(owner);
		mUIConfiguration = configuration;
	}
	
	public SwingUIDialog(Dialog owner, boolean modal, DialogConfiguration configuration)
			throws HeadlessException
	{
		super(owner, modal);
		if (owner != null) {
			isParent = true;
		}
		// applyModality reads isParent, so it must run after isParent is set.
		applyModality(modal);
		mUIConfiguration = configuration;
	}
	
	@Override
	public void setModal(boolean value) {
		// Only switching to modal changes the modality type; setModal(false) goes through the
		// superclass alone.
		super.setModal(value);
		applyModality(value);
	}
	
	private void applyModality(boolean value) {
		if (value && isParent) {
			Modality.applyModality(this, Modality.DOCUMENT_MODAL);
		}
	}
	
	/**
	 * Frame Constructor
	 */
	public SwingUIDialog(boolean existsParent, Frame owner, DialogConfiguration configuration)
							throws HeadlessException
	{
		super(owner);
		// Here isParent follows the caller's flag, not whether owner is null, and a null owner is
		// not replaced.
		if (existsParent) {
			isParent = true;
		}
		mUIConfiguration = configuration;
	}
	
	/**
	 * Frame Constructor
	 */
	public SwingUIDialog(Frame owner, DialogConfiguration configuration)
			throws HeadlessException
	{
		super(checkOwnerFrame(owner));
		// isParent reflects the owner that was passed in: with null the dialog gets the
		// substituted frame, but isParent stays false.
		if (owner != null) {
			isParent = true;
		}
		mUIConfiguration = configuration;
	}
	

	private static Frame checkOwnerFrame(Frame owner) {
		if (owner == null) {
			return ApplicationFrame.getOwnerFrame(null);
		}
		return owner;
	}
	
	
	/**
	 * Frame Constructor
	 */
	public SwingUIDialog(Frame owner, boolean modal, DialogConfiguration configuration)
			throws HeadlessException
	{
		super(checkOwnerFrame(owner),modal);
		if (owner != null) {
			isParent = true;
		}
		applyModality(modal);
		mUIConfiguration = configuration;
	}

	
	@Override
	public void dispose() {
		if (ApplicationFrame.isApplicationFrame(getParent())) {
			ApplicationFrame.release();
		}
		super.dispose();
	}
	
	private static Font adjustFont(Font f, DialogConfiguration configuration)
	{
		// Adds the correction in points to the float size, so 12pt with a correction of 2 becomes
		// 14pt, and a negative correction shrinks it.
		return f.deriveFont(f.getSize2D() + configuration.getFontSizeCorrection());
	}
	
	/**
	 * Applies the dialog configuration to the content pane once.
	 */
	public void applyDialogConfiguration()
	{

		// The flag stops a second pass, which would add the correction again, for example 12 to 14
		// to 16; setUIConfiguration clears it.
		if (mConfigurationApplied == false) {
			mConfigurationApplied = true;
			configure(getContentPane(), mUIConfiguration);
		}
	}
	
	private static void changeBorderFonts(Border border, DialogConfiguration configuration)
	{
		// Only titled borders change; compound borders are searched on both sides, and any other
		// border is left alone.
		if (border != null)
		{
			if (border instanceof TitledBorder)
			{
				TitledBorder titledBorder = (TitledBorder)border;
				Font f = titledBorder.getTitleFont();
				if (f != null) 
				{
					f = adjustFont(f,configuration);
					titledBorder.setTitleFont(f);
				}
			}
			else if (border instanceof CompoundBorder)
			{
				CompoundBorder compoundBorder = (CompoundBorder)border;
				changeBorderFonts(compoundBorder.getInsideBorder(),configuration);
				changeBorderFonts(compoundBorder.getOutsideBorder(),configuration);
			}		
		}
	}
	
	private static void applyConfiguration(Container container, DialogConfiguration configuration)
	{
		int count = container.getComponentCount();
		for (int i = 0; i < count; i++)
		{
			Component c = container.getComponent(i);
			configure(c,configuration);
		}	
	}
	
	public static void configure(Component c, DialogConfiguration configuration)
	{
		// Null components, a missing configuration and an empty configuration all return early;
		// otherwise children are configured before the component itself.
		if (c == null)
			return;
		if (configuration == null)
			return;
		if (configuration.isEmpty())
			return;
			
		if (c instanceof Container)
			applyConfiguration((Container)c,configuration);

		// A header that belongs to a table gets its font together with that table.
		if (!(c instanceof JTableHeader && ((JTableHeader)c).getTable() != null))
			setComponentFont(c,configuration);
		
		if (c instanceof JComponent)
		{	
			JComponent jc = (JComponent)c;
			Border border = jc.getBorder();
			changeBorderFonts(border,configuration);
		
			if (c instanceof JTable)
			{
				JTable table = (JTable)c;
				// The header is adjusted here together with its table, and the skip above keeps it
				// from being adjusted a second time when reached as a child.
				setComponentFont(table.getTableHeader(),configuration);
			}
		}
	}
	
	private static void setComponentFont(Component c, DialogConfiguration configuration)
	{
		// Only fonts set on the component itself are changed; an inherited font comes from a
		// parent that is adjusted on its own.
		if (c.isFontSet()) 
		{
			Font f = c.getFont();
			if (f != null) 
			{
				f = adjustFont(f,configuration);
				c.setFont(f);
			}
		}
	}
	
	protected DialogConfiguration getUIConfiguration()
	{
		return mUIConfiguration;
	}
	
	void setUIConfiguration(DialogConfiguration configuration)
	{
		mUIConfiguration = configuration;
		// Clearing the flag lets the new configuration be applied, and the correction is added to
		// the fonts as they stand at that time.
		mConfigurationApplied = false;
	}
	
	boolean isConfigurationApplied()
	{
		return mConfigurationApplied;
	}
	
	public boolean isUpdating()
	{
		// Nested beginUpdate calls count up, so isUpdating stays true until each one has a
		// matching endUpdate.
		if (mUpdating > 0) 
			return true;
		return false;
	}
	
	public void beginUpdate()
	{
		mUpdating++;
	}
	
	public void endUpdate()
	{
		// An unmatched endUpdate drives the counter below zero, and isUpdating then stays false
		// until enough beginUpdate calls raise it again.
		mUpdating--;
	}
}
