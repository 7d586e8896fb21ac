package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.datadictionary.IVariableIndex;

import java.io.IOException;

/**
 * Handler that registers all required handlers for indexing.
 *
 */
public interface SourceIndexHandlerFactory {

	/**
	 * Registers the required source parser handlers.
	 * 
	 * @param sourceParser the parser.
	 * @param modelDependenciesHandler handler that stores the model dependencies.
	 * @param doDictionary flag on whether to collect the dictionary (if the own dictionary shall be also filled)
	 * @return the dictionary that is filled.
	 * @throws IOException in case of I/O errors.
	 */
	IVariableIndex registerHandlers(SourceParser sourceParser, ModelDependenciesHandler modelDependenciesHandler,
		boolean doDictionary) throws IOException;

	/**
	 * @return resource types supported for indexing.
	 */
	WorkbenchResourceType[] indexedResourceTypes();
}
