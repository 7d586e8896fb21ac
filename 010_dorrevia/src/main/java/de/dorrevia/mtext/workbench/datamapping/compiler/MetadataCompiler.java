/*
 * Runs the inherited data model checks and marker handling on metadata files, replacing only how
 * the model is loaded. For the root metadata file, ErrorHandlerDelegate reporting is started
 * around the load so that errors raised while loading are collected. Reporting is stopped and the
 * stream closed afterwards, whether or not loading succeeds.
 */
package de.dorrevia.mtext.workbench.datamapping.compiler;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.handlers.ErrorHandlerDelegate;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

/**
 * Validates metadata resources using DataModelCompiler.
 */
public class MetadataCompiler extends DataModelCompiler {

    /**
     * Load metadata from resource.
     */
    @Override
    protected DataModel loadDataModel(IFile file) throws CoreException, IOException, SAXException, ProviderException {
        InputStream input;

        // The stream is opened before the try, and the finally below closes it.
        input = file.getContents();
        if (file.getName().equals(MetadataBuilder.METADATAFILENAME)) {
            // collect errors while loading the root metadata file
            ErrorHandlerDelegate.startMetadataReporting();
        }
        try {
            MetadataNodeInstance datamodelFromContent = MetadataBuilder.loadMetadata(input, CommonPlugin.getWorkbenchResourceProvider(),
                    PathUtil.toDocumentName(file.getFullPath()), -1, -1, false, false, true);
            // A null result becomes null, so the inherited compile stops early; otherwise the
            // loaded node is cast to DataModel.
            return datamodelFromContent == null ? null : (DataModel) datamodelFromContent.getNode();
        } finally {
            // Called for every file, including those where reporting was never started.
            ErrorHandlerDelegate.stopMetadataReporting();
            input.close();
        }
    }
}
