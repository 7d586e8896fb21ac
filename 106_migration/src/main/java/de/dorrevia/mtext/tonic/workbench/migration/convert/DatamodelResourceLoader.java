/*
 * Loads datamodel files from a resource root directory as XML stream input for tonic
 * deserialization, and checks whether datamodels already exist in a conversion destination. Only
 * loadResource reads files; the translation and listing lookups always report nothing, and no
 * ResourceLoader is supplied. Both directories are fixed at construction and only read afterwards.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DatamodelResourceLoader implements ResourceLoaderContext
{
    /**
     * Directory against which every datamodel name is resolved when loading or resolving.
     */
    private final Path mResourceRoot;
    /**
     * Consulted only by isDatamodelPresentInDestination.
     */
    private final Path mConversionDestination;
    
    public DatamodelResourceLoader(
        Path resourceRoot,
        Path conversionDestination
    )
    {
        mResourceRoot = resourceRoot;
        mConversionDestination = conversionDestination;
    }
    
    /**
     * The base folder argument is not used; the file is found from the full name alone, so a full
     * name of data/model.xml under root /ws gives /ws/data/model.xml.
     */
    @Override
    public Resource loadResource(FolderName base, DocumentName resourceName) throws ResourceLoaderException
    {
        final String fullName = resourceName.getFullName();
        final Resource resource = new Resource(resourceName);
        try
        {
            File datamodel = mResourceRoot.resolve(fullName).toAbsolutePath().toFile();
            // A missing file is reported as FileNotFoundException with a formatted message, which
            // the catch below wraps in a RuntimeException.
            if (!datamodel.exists())
            {
                throw new FileNotFoundException(
                    Messages.format("PlainModelConverter.REFERENCED_DATAMODEL_MISSING", "", datamodel)
                );
            }
            // The whole file is read into memory first, so no file handle stays open while the XML
            // reader is in use.
            ByteArrayInputStream fis = new ByteArrayInputStream(Files.readAllBytes(datamodel.toPath()));
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off, so doctype declarations are not
            // processed and outside entities are not fetched.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The bytes are always decoded as UTF-8.
            XMLStreamReader streamReader = factory.createXMLStreamReader(fis, "UTF-8");
            XMLStreamReaderInput fileInput = new XMLStreamReaderInput(streamReader);
            // Stored under Input.INPUT, where deserializers look up the XML reader of the returned
            // resource.
            resource.putRepresentation(Input.INPUT, fileInput);
            return resource;
        }
        catch (IOException | XMLStreamException | FactoryConfigurationError ce)
        {
            // Missing files, read errors and XML factory or parser errors all leave as an
            // unchecked RuntimeException wrapping the cause, not as ResourceLoaderException.
            throw new RuntimeException(ce);
        }
    }
    
    @Override
    public DocumentName[] findTranslationResources(DocumentName resourceName) throws ResourceLoaderException, ResourceLoadPendingException
    {
        // An empty array is returned for every name, so no translation resources are ever found.
        return new DocumentName[0];
    }
    
    @Override
    public DocumentName[] listResources(FolderName base, DocumentName resourceName) throws ResourceLoaderException, ResourceLoadPendingException
    {
        // Listing yields an empty array for every base and name.
        return new DocumentName[0];
    }
    
    @Override
    public ResourceLoader getResourceLoader()
    {
        // No resource loader is supplied; callers get null.
        return null;
    }
    
    /**
     * Resolve the given datamodel path against the resource root.
     * @param datamodelRef datamodel reference path to resolve
     * @return resolved datamodel path
     */
    public Path resolveDatamodel(String datamodelRef)
    {
        // Only builds the path and does not check that the file exists; an absolute reference
        // replaces the root, as Path.resolve does.
        return mResourceRoot.resolve(datamodelRef);
    }
    
    /**
     * Check if the given datamodel reference is present in the destination.
     * @param datamodelRef datamodel reference path
     * @return true if datamodel is present in the destination
     */
    public boolean isDatamodelPresentInDestination(String datamodelRef)
    {
        // Looks in the destination directory, not the resource root, for the referenced file.
        return Files.exists(mConversionDestination.resolve(datamodelRef));
    }
}
