/*
 * Supplies dynamic parts of the workbench intro page. init replaces a default resource perspective
 * with a perspective registered under one of two fixed ids. The XHTML variant of createContent
 * shows one element of the intro document and hides another when
 * ProductUtils.existsCheckoutConfigurationFile reports true. The text variant writes a fixed
 * paragraph followed by the current time.
 */
package de.dorrevia.mtext.workbench.product.intro;

import de.dorrevia.mtext.workbench.product.ProductUtils;

import java.io.PrintWriter;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.intro.config.IIntroContentProviderSite;
import org.eclipse.ui.intro.config.IIntroXHTMLContentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IntroContentProvider implements IIntroXHTMLContentProvider {

	@Override
	public void createContent(String id, PrintWriter out) {
		// date
		Date date = new Date();
		// Formats the current time in the default locale's style; it is written right after the
		// paragraph with no markup around it.
		String c = date.toLocaleString();
		
		// content
		out.write("<p>Hello world</p>"); //$NON-NLS-1$
		out.write(c);
	}

	@Override
	public void createContent(String id, Composite parent, FormToolkit toolkit) {
		// nothing

	}

	@Override
	public void dispose() {
		// nothing

	}

	@Override
	public void init(IIntroContentProviderSite site) {
		final IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
		final String def = reg.getDefaultPerspective();
		// Acts only while the default perspective is the resource perspective, so any other
		// default the user chose is left alone.
		if (def != null && def.equals("org.eclipse.ui.resourcePerspective"))
		{
		   final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(); 
		   final IPerspectiveDescriptor desc = page.getPerspective();
         IPerspectiveDescriptor classicdesc = reg.findPerspectiveWithId("de.dorrevia.mtext.workbench.product.perspective");
         if (classicdesc != null)
         {
            page.setPerspective(classicdesc);
            reg.setDefaultPerspective(classicdesc.getId());
         }
         // Looked up after the first perspective, so when both exist this one ends up as the
         // active and default perspective.
         IPerspectiveDescriptor tonicdesc = reg.findPerspectiveWithId("de.dorrevia.mtext.tonic.workbench.core.tonicPerspective");
         if (tonicdesc != null)
         {
            page.setPerspective(tonicdesc);
            reg.setDefaultPerspective(tonicdesc.getId());
         }
         // Closes the perspective that was showing before the switch, only if it was the resource
         // perspective and a replacement was found, without saving its parts and without closing
         // the page.
         if ((tonicdesc != null || classicdesc != null) && desc != null && desc.getId().equals("org.eclipse.ui.resourcePerspective"))
         {
            page.closePerspective(desc, false, false);
         }
		}
	}

	@Override
	public void createContent(String id, Element parent) {
		boolean existsCheckoutConfigurationFile = ProductUtils.existsCheckoutConfigurationFile();
		if (existsCheckoutConfigurationFile)
		{
			final String xpathExpression = "//*[@id='kwsoft.env.checkout.conf']";
			XPathFactory xpf = XPathFactory.newInstance();
			XPath xpath = xpf.newXPath();
			Document doc = parent.getOwnerDocument();
			
			Element documentElement = doc.getDocumentElement();
			
			Node item;
			
			try {
				// XPathConstants.NODE yields the first match in document order or null, and the
				// instanceof check below also rejects null, so a missing element is simply
				// skipped.
				item = (Node)xpath.evaluate(xpathExpression, documentElement, XPathConstants.NODE);
			} catch (XPathExpressionException ex) {
				throw new RuntimeException(ex);
			}
			if (item instanceof Element)
			{
				((Element)item).setAttribute("style", "display: block");
			}

			// The second element gets the opposite style, so it is hidden while the first is
			// shown; when the file does not exist both keep their authored styles.
			try {
				item = (Node)xpath.evaluate("//*[@id='dorrevia.env.checkout.disabled']", documentElement, XPathConstants.NODE);
			} catch (XPathExpressionException ex) {
				throw new RuntimeException(ex);
			}
			if (item instanceof Element)
			{
				((Element)item).setAttribute("style", "display: none");
			}
		}
	}
}
