/*
 * Wraps one extension pack reference for the editor and owns the ExtensionPackOverridesOwner that
 * manages its overriding stack extensions. Serializing first marshals the reference to XML. It
 * then hands each editable StackExtension element, with its temporary id attribute, to the
 * overrides owner. Finally it strips that attribute and returns the XML as a UTF-8 string.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.model.stack.ExtensionPackReference;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.StreamUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Wrapper für Objekte vom Typ ExtensionPackReference.
 */
public class ExtensionPackReferenceWrapper extends AbstractConfigurationWrapper
{
	private ExtensionPackReference mExtPackReference;
	private ExtensionPackOverridesOwner mExtPackOverridesOwner;


	/**
	 * Konstruktor.
	 * @param reference ExtensionPackReference-Objekt.
	 * @param handler Referenz auf MomsConfigurationHandler.
	 * @param stack ConfigurationOwner-Objekt.
	 */
	public ExtensionPackReferenceWrapper(ExtensionPackReference reference, MomsConfigurationHandler handler,
			ExtensionOwner stack, boolean autoCreated)
	{
		super(handler, stack, autoCreated);
		mExtPackReference = reference;
		this.setName(mExtPackReference.getExtensionPackName());
		// Created last, because the overrides owner's constructor already loads overrides through
		// getExtPackReference, which needs mExtPackReference to be set.
		mExtPackOverridesOwner = new ExtensionPackOverridesOwner(this, handler);
	}


	/**
	 * Gibt die Klasse der verwalteten Konfiguration zurück.
	 * @see AbstractConfigurationWrapper.getConfigurationClass
	 */
	@Override
	public String getConfigurationClass()
	{
		return "de.dorrevia.moms.configuration.model.stack.ExtensionPackReference";
	}


	/**
	 * Serialisiert das verwaltete Konfiguration-Objekt.
	 * @see AbstractConfigurationWrapper.serializeConfiguration
	 */
	@Override
	public String serializeConfiguration() throws ExtensionException
	{
		try
		{
			// Runs before marshalling; saveExtensionConfigurations later relies on tmpDomNodeId
			// attributes in the marshalled XML.
			mExtPackOverridesOwner.updateExtensionConfigurationIds();

			String s = ObjectMarshaller.serializeExtPackReference(mExtPackReference);

			Document document = null;
			try
			{
				document = DOMUtils.loadDocument(new StringReader(s), Boolean.TRUE);
			}
			catch (IOException e)
			{
				// Parse failures are rethrown unchecked and end in the outer catch, so they are
				// logged and the method returns null like any other failure.
				throw new RuntimeException(e);
			}
			catch (SAXException e)
			{
				throw new RuntimeException(e);
			}

			if (document != null)
			{
				NodeList stackExtensionNodes = document.getElementsByTagName("StackExtension");
				saveExtensionConfigurations(stackExtensionNodes);

				// Removal comes after saving, because saveExtensionConfigurations still reads
				// tmpDomNodeId.
				DOMUtils.removeAttribute(document.getDocumentElement(), "tmpDomNodeId", true);
			}

			ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();
			Transformer transformer = DOMUtils.newTransformer();
			transformer.transform(new DOMSource(document), new StreamResult(stream));

			return StreamUtilities.toStringUTF8(stream);
		}
		catch (Exception e)
		{
			// Any failure is only logged; callers receive null instead of an exception.
			CommonPlugin.logError(getClass(), e.getMessage());
		}

		return null;
	}


	private void saveExtensionConfigurations(NodeList extensionNodes)
	{
		// An element is handed to the overrides owner only if it carries both a className and a
		// tmpDomNodeId attribute and its class names one of the three editable extensions,
		// compared case-insensitively. All other elements stay as marshalled.
		for (int i = 0; i < extensionNodes.getLength(); i++)
		{
			Node extension = extensionNodes.item(i);
			Node classNameNode = extension.getAttributes().getNamedItem("className");
			Node idNode = extension.getAttributes().getNamedItem("tmpDomNodeId");

			if (classNameNode != null && idNode != null)
			{
				String nodeValue = classNameNode.getNodeValue();
				if (nodeValue.equalsIgnoreCase("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension")
						|| nodeValue.equalsIgnoreCase("de.dorrevia.moms.server.stack.extension.extensions.ImageExtension")
						|| nodeValue.equalsIgnoreCase("de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension"))
				{
					mExtPackOverridesOwner.saveConfigurations(idNode, extension);
				}
			}
		}
	}


	@Override
	public String getNameSpaceUri()
	{
		return null;
	}


	/**
	 * XPath-Ausdruck für dieses Konfigurations-Objekt.
	 * @see AbstractConfigurationWrapper.createXPath
	 */
	@Override
	public String createXPath()
	{
		int index = getOwner().getConfigurationWrapperIndex(this);
		// Only a positive index yields a path. The index just gates the result, and the pack is
		// selected by its extensionPackName attribute, e.g. name "P" gives xPath +
		// "[@extensionPackName='P']".
		if (index > 0)
		{
			String xPath = ((ExtensionOwner)getOwner()).createXPath(true);
			return xPath + "[@extensionPackName='" + getName() + "']";
		}
		return null;
	}


	public ExtensionPackOverridesOwner getExtPackOverridesOwner()
	{
		return mExtPackOverridesOwner;
	}


	public ExtensionPackReference getExtPackReference()
	{
		return mExtPackReference;
	}
}
