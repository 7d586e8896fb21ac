/*
 * Keeps the intro page's "do not show again" checkbox in step with the workbench preference
 * showIntro. When the intro renders XHTML, createContent finds the element with id doNotShowIntro
 * and sets or removes its checked attribute from the stored preference. run, invoked as the intro
 * action, flips that preference and saves it. The remaining content-provider callbacks do nothing.
 */
package de.dorrevia.afpviewer.standalone.rcp.intro;

import de.dorrevia.afpviewer.standalone.rcp.application.Logger;

import java.io.PrintWriter;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler for intro page.
 * Handles the checkbox "Do not show this page ..."
 */
public class IntroHandler implements IIntroXHTMLContentProvider, IIntroAction {

	@Override
	public void createContent(String id, PrintWriter out) {
		// Ignore
	}

	@Override
	public void createContent(String id, Composite parent, FormToolkit toolkit) {
		// Ignore
	}

	@Override
	public void init(IIntroContentProviderSite site) {
		// Ignore
	}

	@Override
	public void createContent(String id, Element parent) {
		// Check if checkbox needs to be checked/unchecked
		final XPath xpath = XPathFactory.newInstance().newXPath();
		Document doc = parent.getOwnerDocument();
		final Element root = doc.getDocumentElement(); 
		try {
			// The search runs over the whole owner document from its root, not just under parent;
			// a missing element yields null and nothing is changed.
			final Node doNotShowIntroAgain = (Node) xpath.evaluate( "//*[@id='doNotShowIntro']", root, XPathConstants.NODE );
			if (doNotShowIntroAgain instanceof Element) {
				try {
					Element doNotShowAgainCheckbox = (Element)doNotShowIntroAgain;
					// The box means "do not show", so it is checked exactly when showIntro is
					// false.
					if (isIntroEnabled())
						doNotShowAgainCheckbox.removeAttribute("checked");
					else
						doNotShowAgainCheckbox.setAttribute("checked", null);
				} catch (Exception ex) {
					Logger.logError(IntroHandler.class, "Error setting initial value of checkbox \"doNotShowIntro\"", ex);					
				}
			}			
		} catch (XPathExpressionException ex) {
			Logger.logError(IntroHandler.class, "Error locating checkbox \"doNotShowIntro\" in intro page", ex);
		}
	}
	
	private boolean isIntroEnabled() {
		return PrefUtil.getAPIPreferenceStore().getBoolean("showIntro");
	}
	
	private void setShowIntro(boolean enabled) {
		// Saving right after setting writes the new value to the API preference store's persistent
		// storage.
		PrefUtil.getAPIPreferenceStore().setValue("showIntro", enabled);
		PrefUtil.saveAPIPrefs();
	}

	/**
	 * The action ignores the checkbox state and inverts the stored value, so each click flips it:
	 * true becomes false, and false becomes true.
	 */
	@Override
	public void run(IIntroSite site, Properties params) {
		// Toggle whether the intro page is shown
		setShowIntro(!isIntroEnabled());
	}

	@Override
	public void dispose() {
		// Ignore
	}
}
