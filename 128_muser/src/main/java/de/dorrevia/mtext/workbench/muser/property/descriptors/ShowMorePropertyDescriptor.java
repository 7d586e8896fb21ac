/*
 * Describes a property row with an empty id and a localized "show more" display name. Its label
 * provider draws the row in blue with the bold default JFace font and leaves the background at its
 * default.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ShowMorePropertyDescriptor extends PropertyDescriptor  {

	public ShowMorePropertyDescriptor() {
		super("", Messages.getString("ShowMorePropertyDescriptor.Show_more"));
		setLabelProvider(new ShowMoreLabelProvider());
	}
	
	private class ShowMoreLabelProvider extends LabelProvider implements IColorProvider, IFontProvider {

		@Override
		public Color getForeground(Object element) {
			// Display.getCurrent() is null outside the UI thread, so this must be called on the UI
			// thread.
			return Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
		}

		@Override
		public Color getBackground(Object element) {
			// Returning null keeps the viewer's default background.
			return null;
		}

		@Override
		public Font getFont(final Object ob) {
			// The bold font comes from the shared JFace font registry, so this class neither
			// creates nor disposes it.
			return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		}
		
	}

}
