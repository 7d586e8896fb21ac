/*
 * Serves one root, fixed at construction, as both the only root and, through its root part, the
 * only document, so reload has nothing to refresh.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Root;

import java.util.Collections;
import java.util.List;

/**
 * Default implementation that uses a single given document.
 * 
 */
public class DefaultDocumentProvider implements DocumentProvider
{
	private final Root mRoot;
	
	public DefaultDocumentProvider(Root root)
	{
		mRoot = root;
	}
		
	@Override
	public List<Root> getRoots()
	{
		return Collections.singletonList(mRoot);
	}

	@Override
	public List<Document> getDocuments()
	{
		// The document is looked up through the root part on every call rather than stored.
		return Collections.singletonList(mRoot.getRootPart().getDocument());
	}
	
	@Override
	public void reload()
	{
		// no operation
	}
}
