/*
 * Wires up workspace indexing: registerHandlers obtains a VariableIndex for the indexAll flag,
 * adds four handlers to the parser and returns that index to the caller. Definition and usage
 * handlers write into the index, while the data binding handler feeds the supplied dependencies
 * handler. indexedResourceTypes names six types, fewer than the set in DataDictionaryClassic,
 * which also holds data models, mappings, configurations, scripts, Tonic files and style
 * collections.
 */
package de.dorrevia.mtext.workbench.datadictionary.classic;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.datadictionary.IVariableIndex;
import de.dorrevia.mtext.workbench.datadictionary.indexer.DataBindingHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.ModelDependenciesHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.ModelPropertiesHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexHandlerFactory;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceParser;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableDefinitionHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.VariableUsageHandler;
import de.dorrevia.mtext.workbench.datadictionary.variableindex.VariableIndex;

import java.io.IOException;

/**
 * Registers the source parser handler that receive the files of the workspace for indexing.
 *
 */
public class SourceIndexHandlerFactoryImpl implements
		SourceIndexHandlerFactory {
	/**
	 * Replaced on each registerHandlers call, so it holds the index from the most recent
	 * registration.
	 */
	private VariableIndex mVariableindex;
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexHandlerFactory#registerHandlers(de.dorrevia.mtext.workbench.datadictionary.indexer.SourceParser, de.dorrevia.mtext.workbench.datadictionary.indexer.ModelDependenciesHandler, boolean)
	 */
	public IVariableIndex registerHandlers(SourceParser parser, ModelDependenciesHandler modelDependenciesHandler, boolean indexAll) throws IOException {
		// Whether repeated calls share one index instance is decided by VariableIndex.getInstance.
		mVariableindex = VariableIndex.getInstance(indexAll);
		// Both variable handlers receive the same index, so definitions and usages are recorded in
		// one place.
		parser.addSourceParserHandler(new VariableDefinitionHandler(mVariableindex));
		parser.addSourceParserHandler(new VariableUsageHandler(mVariableindex));
		parser.addSourceParserHandler(new ModelPropertiesHandler());
		parser.addSourceParserHandler(new DataBindingHandler(modelDependenciesHandler));
		return mVariableindex;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexHandlerFactory#indexedResourceTypes()
	 */
	public WorkbenchResourceType[] indexedResourceTypes() {
		// A new array is built on each call, so a caller changing it does not affect later
		// results.
		WorkbenchResourceType[] result = new WorkbenchResourceType[] {
			WorkbenchResourceType.DOCUMENT,
			WorkbenchResourceType.MODEL,
			WorkbenchResourceType.DOCUMENT_DATA_BINDING,
			WorkbenchResourceType.TEMPLATE,
			WorkbenchResourceType.DOCUMENT_CONTAINER,
			WorkbenchResourceType.VARIABLE
		};
		
		return result;
	}
}
