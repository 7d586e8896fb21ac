/*
 * Assigns prefixes to namespace URIs while a source model is built and records each prefix and URI
 * pair in the model's namespace map. A URI keeps the prefix it was first given. Otherwise a
 * prepared mapping for the URI is used, then the prefix from the document, then "ns", with a
 * numeric suffix while that prefix is already taken. The visitors call extractNamespace for each
 * element or attribute name to get the prefixed name stored on the nodes.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.format.datamapping.StyleSheetConverter;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class VisitorNamespaceSupport
{
	private static final String DEFAULT_PREFIX = "ns";
	
	private final Map<String, String> mPrefixes = new HashMap<>();
	private final DataMappingUtils.NamespaceMap mPreparedNamespaces = new DataMappingUtils.NamespaceMap();
	private final SourceModel mSourceModel;
	
	public VisitorNamespaceSupport(SourceModel sourceModel)
	{
		mSourceModel = sourceModel;
	}
	
	public String extractNamespace(String prefix, String uri, String localName)
	{
		// Names without a namespace come back as the bare local name and nothing is recorded.
		if(StringUtilities.isEmpty(uri))
			return localName;
		
		// mPrefixes is the reverse map, from URI to prefix, so a URI seen again reuses its prefix.
		String prefixName = mPrefixes.get(uri);
		
		Map<String, String> namespaces = mSourceModel.getNamespaces();
		
		if(!StringUtilities.isEmpty(prefixName))
		{
			// ok
		}
		else
		{
			prefixName = mPreparedNamespaces.getPrefix(uri);
			if(StringUtilities.isEmpty(prefixName))
			{
				if(StringUtilities.isEmpty(prefix))
					prefix = DEFAULT_PREFIX;
				
				prefixName = prefix;
				
				// Example: with "ns" already in the model, the URI gets "ns1"; if "ns1" is taken
				// too, "ns2", and so on.
				int suffixNum = 1;
				while(namespaces.containsKey(prefixName))
					prefixName = prefix + suffixNum++;
			}
		}
		
		namespaces.put(prefixName, uri);
		mPrefixes.put(uri, prefixName);
		
		return (!prefixName.isEmpty() ? prefixName + ":" : "") + localName;
	}
	
	public void setNamespace(String name, String uri)
	{
		// A null name is stored as "ns", replacing any URI already mapped to that prefix.
		if(name == null)
			name = DEFAULT_PREFIX;
		
		Map<String, String> namespaces = mSourceModel.getNamespaces();
		namespaces.put(name, uri);
		mPrefixes.put(uri, name);
	}
	
	public void putPreparedNamespaces(Map<String, String> preparedNamespaces)
	{
		if (preparedNamespaces == null || preparedNamespaces.isEmpty())
			return;
		
		// Copied so that removing system namespaces leaves the caller's map untouched.
		Map<String, String> cloneMap = new HashMap<>(preparedNamespaces);
		removeSystemNamespace(cloneMap);
		mPreparedNamespaces.loadNamespaces(cloneMap);
	}
	
	public Map<String, String> getNamespaces()
	{
		return mSourceModel.getNamespaces();
	}
	
	public static void removeSystemNamespace(Map<String, String> namespaceMap)
	{
		// Entries are removed when their value, the URI, is a system namespace; removing through
		// the iterator allows changes during the loop.
		for (Iterator<Map.Entry<String, String>> it = namespaceMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> entry = it.next();
			String value = entry.getValue();
			if (isSystemNamespace(value))
				it.remove();
		}
	}

	public static boolean isSystemNamespace(String namespace)
	{
		return StyleSheetConverter.isSystemNamespace(namespace);
	}
}
