/*
 * Supplies the reference search with its parser handler: each call wraps the given dependency
 * indexer in a new DataBindingHandler, the same handler type SourceIndexHandlerFactoryImpl
 * registers during indexing, and returns it as a SourceParserHandler.
 */
package de.dorrevia.mtext.workbench.datadictionary.classic;

import de.dorrevia.mtext.workbench.datadictionary.indexer.AbstractModelDependenciesHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.DataBindingHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceParserHandler;

/**
 * Factory for reference search handler.
 *
 */
public class ReferenceSearchHandlerFactory implements
		de.dorrevia.mtext.workbench.datadictionary.search.ReferenceSearchHandlerFactory {
	
	/**
	 * @see de.dorrevia.mtext.workbench.datadictionary.search.ReferenceSearchHandlerFactory#createHandler(de.dorrevia.mtext.workbench.datadictionary.indexer.AbstractModelDependenciesHandler)
	 */
	public SourceParserHandler createHandler(AbstractModelDependenciesHandler dependencyIndexer) {
		return new DataBindingHandler(dependencyIndexer);
	}
}
