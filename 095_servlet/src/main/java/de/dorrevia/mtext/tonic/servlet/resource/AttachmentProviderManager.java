/*
 * Resolves attachment URIs to streams for a document. URIs starting with mtx: are loaded directly
 * from the resource provider given to the constructor. Any other URI is offered in turn to
 * AttachmentProvider services found by ServiceLoader, using a class loader built over the project
 * folder when a resource provider is present. createAttachmentContext builds the context those
 * services receive. That context answers whether the document embeds an object for a URI by
 * mapping the URI through attachmentUriToEmbeddedObjectName and comparing it with the document's
 * embedded object names.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.TextDocument;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProvider;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderContext;
import de.dorrevia.mtext.tonic.api.provisioning.AttachmentProviderException;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

public class AttachmentProviderManager {
	private static final String MTX_URL_PROTOCOL = "mtx:";
	public static final String EMBEDDED_EXTERNAL_ATTACHMENTS_PATH = "externalAttachments\\";
	public static final String EMBEDDED_CACHE_EXTERNAL_ATTACHMENTS = "cachedExternalAttachments";
	public static final String EMBEDDED_CACHE_EXTERNAL_ATTACHMENTS_PATH = EMBEDDED_CACHE_EXTERNAL_ATTACHMENTS + "\\";

	/**
	 * Source for mtx: URIs and for the project class loader; when null, service lookup uses this
	 * class's own class loader.
	 */
	IResourceProvider mResourceProvider;
	
	public AttachmentProviderManager(IResourceProvider provider) {
		super();
		mResourceProvider= provider;
	}
	
	public AttachmentProviderContext createAttachmentContext(TextDocument doc) {
		AttachmentProviderContext result = new AttachmentProviderContext() {

			private List<String> mAttachmentNames = new LinkedList<>();
			{
				// The name list is captured once when the context is created, so objects embedded
				// afterwards are not seen by hasAttachment.
				Iterator<String> embeddedObjectsNames = doc.getEmbeddedObjectsNames();
				while (embeddedObjectsNames.hasNext()) {
					String name = embeddedObjectsNames.next();
					// Names are normalised to backslash separators, and only names with a leading
					// backslash are kept, stripped of it; e.g. "/http__host/a.png" becomes
					// "http__host\a.png", the same form attachmentUriToEmbeddedObjectName
					// produces.
					name = name.replace('/', '\\');
					if(name.startsWith("\\")) {
						name = name.substring("\\".length());
						mAttachmentNames.add(name);
					}
				}
			}

			public boolean hasAttachment(String attachmentURI) {
				return mAttachmentNames.contains(attachmentUriToEmbeddedObjectName(attachmentURI));
			}
			
		};
		return result;
	}
	
	public InputStream provideAttachment(AttachmentProviderContext context, FolderName base, String attachmentURI) throws AttachmentProviderException {
		// mtx: URIs never reach the service providers.
		if(attachmentURI.startsWith(MTX_URL_PROTOCOL)) {			
			try {
				return loadFromResourceProvider(base, attachmentURI);
			} catch (IOException | ProviderException e) {
				throw new AttachmentProviderException(e.getMessage(), e.getCause());
			}
		}
		
		ClassLoader classLoader = getClass().getClassLoader();
		if(mResourceProvider != null) {
			try {
				classLoader = ResourceClassLoaderFactory.getInstance(mResourceProvider, base, classLoader);
			} catch (IOException e) {
				throw new AttachmentProviderException(e.getMessage(), e.getCause());
			}
		}
		
		ServiceLoader<AttachmentProvider> serviceLoader = ServiceLoader.load(AttachmentProvider.class, classLoader);
		Iterator<AttachmentProvider> iterator = serviceLoader.iterator();
		if(!iterator.hasNext()) {
			Debug.message("No attachment service provider implementation found in project '"+base+"'.", 
					2);
		}
		// The first provider returning a non-null stream wins, and null means the next one is
		// tried. Any exception stops the search and is rethrown wrapped. If no provider answers,
		// the method returns null.
		while(iterator.hasNext()) {
			AttachmentProvider service = iterator.next();
			try {
				InputStream result = service.provideAttachment(context, attachmentURI);
				if(result == null) {
					continue;
				}
				return result;
			} catch (Exception e) {
				throw new AttachmentProviderException(e.getMessage(), e);
			}
		}
		return null;
	}

	private InputStream loadFromResourceProvider(FolderName base, String attachmentURI)
			throws IOException, ProviderException {
		DocumentName docName = DocumentNameUriUtil.fromUri(attachmentURI, base == null ? null : base.toMTextString(false));
		return mResourceProvider.loadResource(base, docName).getStream();
	}
	
	public static String attachmentUriToEmbeddedObjectName(String attachmentPath) {
		return attachmentPath.replace(':', '_').replace("//", "_").replace('/','\\');
	}
}
