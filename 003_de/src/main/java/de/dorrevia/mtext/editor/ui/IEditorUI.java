/*
 * Creates the application JFrame, attaches a menu using a given root pane and content pane, and
 * sets a frame's icon from an icon name. Attaching the menu may throw OperationFailedException.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JRootPane;

public interface IEditorUI {
	String	UI_RIBBON	= "ribbon";	
	
	/**
	 * Create the application frame window.
	 */
	JFrame createFrame();
	
	public void addMenu(JRootPane rootPane, Container contentPane) throws OperationFailedException;
	
	void setIconImage(String iconName, Frame frame);

}
