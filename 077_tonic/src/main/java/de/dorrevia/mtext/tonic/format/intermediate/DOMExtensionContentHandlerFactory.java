/*
 * Lets FOP create DOMExtensionContentHandler instances for the TONIC DOM namespace, passing each
 * one the resource provider found behind the user agent's URI resolvers.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.URIResolver;

import org.apache.fop.apps.DelegatingURIResolver;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.util.ContentHandlerFactory;
import org.apache.fop.util.UserAgentAwareContentHandlerFactoy;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class DOMExtensionContentHandlerFactory
		implements ContentHandlerFactory, UserAgentAwareContentHandlerFactoy {

	private FOUserAgent mUserAgent;

	@Override
	public String[] getSupportedNamespaces() {
		return new String[] { "urn:dorrevia:mtext:tonic:dom" };
	}

	@Override
	public ContentHandler createContentHandler() throws SAXException {
		try {
			// Parser configuration errors from creating the handler's backing document are wrapped
			// in SAXException.
			return new DOMExtensionContentHandler(getResourceProvider());
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Looks first at the user agent's own resolver and then at its factory's. Without a user
	 * agent, or when neither chain reaches a ResourceProviderURIResolver, handlers get a null
	 * provider and read without the frozen-resource and metadata contexts.
	 */
	private IResourceProvider getResourceProvider() {
		if (mUserAgent != null) {
			IResourceProvider result = findResourceProvider(mUserAgent.getURIResolver());
			if (result == null) {
				result = findResourceProvider(mUserAgent.getFactory().getURIResolver());
			}
			return result;
		}
		return null;
	}

	/**
	 * Follows FOP resolver wrappers recursively, through a FOURIResolver's custom resolver or a
	 * DelegatingURIResolver's delegate, and stops with null at a null or unrecognized resolver.
	 */
	private IResourceProvider findResourceProvider(URIResolver resolver) {
		if (resolver == null) {
			return null;
		}
		if (resolver instanceof ResourceProviderURIResolver) {
			return ((ResourceProviderURIResolver) resolver).getResourceProvider();
		}
		if (resolver instanceof FOURIResolver) {
			return findResourceProvider(((FOURIResolver) resolver).getCustomURIResolver());
		}
		if (resolver instanceof DelegatingURIResolver) {
			return findResourceProvider(((DelegatingURIResolver) resolver).getDelegate());
		}
		return null;
	}

	@Override
	public void setUserAgent(FOUserAgent userAgent) {
		mUserAgent = userAgent;
	}
}
