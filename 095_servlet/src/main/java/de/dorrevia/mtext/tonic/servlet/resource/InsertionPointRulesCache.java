/*
 * Loads an insertion point rules resource from a provider by resolved name and resource hash,
 * parses it with the shared factory, and caches the parsed data. Double-checked locking on the
 * interned key makes concurrent requests for the same key wait for one load instead of each
 * parsing it.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.InsertionPointRulesFactory;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

public class InsertionPointRulesCache {

	private final InsertionPointRulesFactory mFactory = new InsertionPointRulesFactory();

	private final Cache<String, InsertionPointRules.InsertionPointRulesData> mInsertionPointRulesCache = new Cache<>(4096L);

	public InsertionPointRules.InsertionPointRulesData getInsertionPointRules(IResourceProvider provider,
			           String resolvedName,
			           String resourceHash,
			           String providersHash) throws InvalidFolderNameException, ProviderException, ParserConfigurationException, SAXException, IOException {
		// A null hash turns into the text "null" within the key.
		String cacheKey = resourceHash + providersHash;

		InsertionPointRules.InsertionPointRulesData insertionPointRulesData = mInsertionPointRulesCache.find(cacheKey);

		if (insertionPointRulesData == null) {
			// Interning gives equal keys the same String object, so threads asking for the same
			// key share one lock. The second find picks up data stored by a thread that held the
			// lock first.
			synchronized(cacheKey.intern()) {
				insertionPointRulesData = mInsertionPointRulesCache.find(cacheKey);
				if (insertionPointRulesData == null) {
					IResource resource = provider.loadResource(null,
							DocumentName.fromPath(resolvedName),
							ResourceType.GENERIC,
							null,
							null, 
							resourceHash);
					// The resource's source must be a StreamSource; any other type fails here with
					// a ClassCastException.
					StreamSource source = (StreamSource) resource.getSource();
	
					insertionPointRulesData = mFactory.read(resource.getName(), source.getInputStream()).getData();
	
					// When Utils.isEmpty reports the resource hash as empty, the parsed data is
					// returned but not stored, so it is reloaded on each call.
					if (!Utils.isEmpty(resourceHash)) {
						mInsertionPointRulesCache.add(cacheKey, insertionPointRulesData);
					}
				}
			}
		}

		return insertionPointRulesData;
	}

}
