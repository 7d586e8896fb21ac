/*
 * Adapts a Swing action to a JFace Action for Eclipse menus; running the JFace action calls the
 * Swing action's actionPerformed with a null event. setSwingAction copies the tooltip, text,
 * enabled state, selected flag and small icon into the JFace action. It also registers a listener,
 * so later changes to the Swing action's enabled and selected properties update the JFace action.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.workbench.plainmodel.PlainModelPlugin;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A {@link SwingAction} is used to wrap an {@link javax.swing.Action} so that it can
 * be used in an eclipse menubar.  
 */ 
public class SwingAction extends Action {
	private javax.swing.Action mSwingAction;
	private static final String SWING_SELECTED_PROPERTY = "selected";
	
	public SwingAction(javax.swing.Action swingAction, int style) {
		// The text starts as null and is filled by setSwingAction from the Swing action's NAME
		// value.
		super(null, style);
		setSwingAction(swingAction);
	}
	
	public void run() {
		mSwingAction.actionPerformed(null);
	}
	
	/**
	 * Any non-Boolean value, null included, counts as false, so a Swing action without a selected
	 * value leaves this action unchecked.
	 */
	private boolean booleanValue(Object value) {
		return (value instanceof Boolean ? ((Boolean)value).booleanValue() : false);
	}

	private class SwingActionPropertyChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			if (Action.ENABLED.equals(evt.getPropertyName())) {
				setEnabled(booleanValue(evt.getNewValue()));
			}
			else if (SWING_SELECTED_PROPERTY.equals(evt.getPropertyName())) {
				setChecked(booleanValue(evt.getNewValue()));
			}
		}
	}

	public javax.swing.Action getSwingAction() {
		return mSwingAction;
	}

	public void setSwingAction(javax.swing.Action swingAction) {
		mSwingAction = swingAction;
		if (swingAction != null) {
			SwingActionPropertyChangeListener swingListener = new SwingActionPropertyChangeListener(); 
			this.mSwingAction.addPropertyChangeListener(swingListener);
			setToolTipText((String)swingAction.getValue(javax.swing.Action.SHORT_DESCRIPTION));
			setText((String)swingAction.getValue(javax.swing.Action.NAME));
			setEnabled(swingAction.isEnabled());
			setChecked(booleanValue(swingAction.getValue(SWING_SELECTED_PROPERTY)));
			ImageIcon icon = (ImageIcon)swingAction.getValue(javax.swing.Action.SMALL_ICON);
			if (icon != null) {
				try {
					// The icon's description is parsed as a URL for the image descriptor. When it
					// is not a valid URL, the error is logged and the current image stays
					// unchanged.
					URL url = new URL(icon.getDescription());
					setImageDescriptor(ImageDescriptor.createFromURL(url));
				}
				catch (MalformedURLException e) {
					PlainModelPlugin.logError(SwingAction.class, e.getMessage(), e);
				}
			}
			else {
				// Without a small icon, any image set earlier is cleared.
				setImageDescriptor(null);
			}
		}
	}
}
