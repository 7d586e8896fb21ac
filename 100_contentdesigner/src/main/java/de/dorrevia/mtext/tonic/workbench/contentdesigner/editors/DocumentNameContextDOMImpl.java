/*
 * Holds the active document name and resolves the document name for a DOM element. An element with
 * a URI, as found by ContentDesignerDOMUtils.findUri, is resolved against its root's base folder
 * through the ResourceLoaderContext registered in the ContextRegistry; an element without one gets
 * the active name.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.DocumentNameContextDOM;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public final class DocumentNameContextDOMImpl implements DocumentNameContextDOM {

	private DocumentName mDocName = null;
	
	public DocumentNameContextDOMImpl() {
	}
	
	public DocumentNameContextDOMImpl(DocumentName aDocName) {
		this.mDocName = aDocName;
	}

	public DocumentName getActiveDocumentName() {
		return mDocName;
	}


	public void setActiveDocumentName(DocumentName aDocName) {
		// The net effect is that the field always ends up equal to aDocName, null included.
		if ( mDocName == null || !mDocName.equals(aDocName)) 
			mDocName = aDocName;
	}


	public DocumentName getDocumentName(Element element)
	{
		DocumentName result = null;
		String uri = ContentDesignerDOMUtils.findUri( element );
		// A null URI falls back to the active name; a present URI goes through resolution, which
		// may itself return null.
		if ( uri != null)
			result = getDocumentNameFromUri( element, uri );
		else 
			result = mDocName;
		return result;
	}

	private DocumentName getDocumentNameFromUri(Element element, String uri) {
		// An empty URI gives null, not the active name, and so does a missing loader context.
		if ( Utils.isEmpty( uri) == false ) {
			ResourceLoaderContext loader = ( ResourceLoaderContext ) ContextRegistry.getInstance().get( ResourceLoaderContext.class );
			if ( loader != null ) {
				try {
					FolderName base = element.getRoot().getBase();
					// The registered loader is cast to ResourceProviderResourceLoader, and the URI
					// is read as a path relative to the root's base folder.
					return ( ( ResourceProviderResourceLoader ) loader ).resolveResourceName( base, DocumentName.fromPath(uri), null );
				}
				catch ( ResourceLoaderException e ) {
					// When resolution fails, the name is built from the raw URI without the base
					// folder.
					return DocumentName.fromResourceName( uri );
				}
			}	
		}
		return null;
	}
}
