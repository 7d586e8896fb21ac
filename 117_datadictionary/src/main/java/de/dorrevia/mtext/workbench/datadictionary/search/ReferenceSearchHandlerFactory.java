package de.dorrevia.mtext.workbench.datadictionary.search;

import de.dorrevia.mtext.workbench.datadictionary.indexer.AbstractModelDependenciesHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceParserHandler;

/**
 * Factory to create a source parser handler to search for references on other compiler source
 * files.
 */
public interface ReferenceSearchHandlerFactory
{
    /**
     * Create the reference search handler for a specific handler.
     * 
     * @param parentHandler
     *            the handler to create a search handler for.
     * @return the search handler.
     */
    public SourceParserHandler createHandler(AbstractModelDependenciesHandler parentHandler);
}
