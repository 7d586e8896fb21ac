/*
 * Tells the source indexer which workbench resource types this module indexes: Tonic models, Tonic
 * templates and style collections; registerHandlers adds nothing to the parser and returns null as
 * its variable index.
 */
package de.dorrevia.mtext.tonic.workbench.common.compiler;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.datadictionary.IVariableIndex;
import de.dorrevia.mtext.workbench.datadictionary.indexer.ModelDependenciesHandler;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceIndexHandlerFactory;
import de.dorrevia.mtext.workbench.datadictionary.indexer.SourceParser;

import java.io.IOException;

public class SourceHandlerFactory implements SourceIndexHandlerFactory
{
    public SourceHandlerFactory()
    {
    }

    @Override
    public IVariableIndex registerHandlers(SourceParser parser,
            ModelDependenciesHandler modelDependenciesHandler, boolean indexAll)
            throws IOException
    {
        return null;
    }

    @Override
    public WorkbenchResourceType[] indexedResourceTypes()
    {
        // A new array is built on each call, so a caller may change the returned array without
        // affecting later calls.
        WorkbenchResourceType[] result =
                new WorkbenchResourceType[] { WorkbenchResourceType.TONIC_MODEL,
                        WorkbenchResourceType.TONIC_TEMPLATE, WorkbenchResourceType.STYLE_COLLECTION };
        return result;
    }

}
