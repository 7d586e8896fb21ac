/*
 * Contract for running a document data binding that statically pulls data from other documents and
 * returning the execution result.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.databinding.DataMappingParameterNotSetException;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;

import java.io.IOException;

/**
 * Interface mit der Aufbereitung des Datenbindungsverfahrens für statisch aus anderen
 * Dokumenten eingebundenen Daten.
 */
public interface IDocumentDataBindingExecutor {

    /**
     * Takes the embedded objects of the original document, user information, password and resource
     * provider plus three flags; the checked exceptions separate missing documents, unset data
     * sources or mapping parameters, template instantiation failures and I/O errors.
     */
    DocumentDataBindingLoader.DataBindingExecutionResult executeDocumentDataBinding(
            DocumentDataBinding binding,
            EmbeddedObjects originalEmbeddedObjects,
            DocumentUserInformationProvider userInformationProvider, String password,
            IResourceProvider resourceProvider,
            boolean recursive, boolean compatibilityMode, boolean restartProjects)
            throws IOException, DataMappingParameterNotSetException, DataSourceNotSetException,
            DocumentNotFoundException, TemplateInstantiationException;

}
