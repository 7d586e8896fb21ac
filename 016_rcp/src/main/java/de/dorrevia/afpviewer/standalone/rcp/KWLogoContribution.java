/*
 * Shows a 150×22 logo image in a window trim or toolbar area, and clicking it opens an external
 * browser at a URL read from the message bundle. The image is owned by the label and disposed with
 * it.
 */
package de.dorrevia.afpviewer.standalone.rcp;

import de.dorrevia.afpviewer.standalone.rcp.application.Logger;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class KWLogoContribution extends WorkbenchWindowControlContribution{

	private static Label createLogoLabel(Composite parent) {
		Label imageLabel = new Label(parent, SWT.NONE);
		ImageDescriptor imageDesc = AbstractUIPlugin.imageDescriptorFromPlugin("de.dorrevia.afpviewer.standalone.rcp", "icons/kwlogo-150x22px.png");
		// The image is created here, so the dispose listener below must release it with the label,
		// or it leaks.
		final Image image = imageDesc.createImage();
		imageLabel.setImage(image);
		imageLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});
		imageLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// The URL is read on each click, not once when the label is built.
				final String url = Messages.getString("AFPViewerStandalone.logo.url"); 
				try {
					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
				} catch(PartInitException | MalformedURLException ex) {
					// A malformed URL or a browser that can't be opened is only logged, and the
					// click does nothing.
					Logger.logError(KWLogoContribution.class, "Error opening browser to URL " + url, ex);
				}
			}
		});
		return imageLabel;
	}

	@Override
	protected Control createControl(Composite parent) {
		// Turns redrawing on for the grandparent composite before the label is added.
		parent.getParent().setRedraw(true);
		return createLogoLabel(parent);
	}

	@Override
	public boolean isDynamic() {
		// Being dynamic, the contribution manager rebuilds this control on updates instead of
		// keeping it fixed.
		return true;
	}
}
