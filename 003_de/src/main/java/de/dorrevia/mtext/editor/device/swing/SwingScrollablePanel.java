/*
 * Wraps the panel's focus component in a JScrollPane and exposes that scroll pane as the Swing
 * component to embed. Until the scroll pane exists, the bare control is exposed instead.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Scrollable panel.
 */
public class SwingScrollablePanel extends SwingPanel
{
	private JScrollPane mScroll;
	
	SwingScrollablePanel(IComposite parent)
	{
		super(parent);
	}
	
	SwingScrollablePanel(Object createForComponent,
	IComposite parent)
	{
		super(createForComponent,parent);
	}
	
	protected void initializeControls(Object createForComponent)
	{
		super.initializeControls(createForComponent);
		mScroll = new JScrollPane(getFocusComponent());
	}

	Component getSwingComponent()
	{
		return mScroll == null ? mSwingControl : mScroll;
	}
}
