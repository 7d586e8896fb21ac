/*
 * Builds data binding definitions for templates. One path copies a parsed RootPart's title,
 * description, icon and preview image. It also turns each ParamDef that has no constant data
 * reference into data-source entries. The resource path first pushes a base folder, an exception
 * collector, a resource loader and a metadata provider onto the shared ContextRegistry. It then
 * reads the resource as XML into a RootPart with the serialization Reader and feeds that part to
 * the first path. Every pushed context is popped in finally blocks, so a failed load does not
 * leave them registered.
 */
package de.dorrevia.mtext.tonic.format.data;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.ResourceProviderMetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.InputContext;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.UnexpectedElementException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.Collections;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class DataBindingDefinitionLoader implements de.dorrevia.mtext.format.dataprovider.DataBindingDefinitionLoader {

    /**
     * Parts missing on the root become null fields, and only ParamDef entries among the data
     * definitions are processed.
     */
    public DataBindingDefinition load(DocumentName templateName, RootPart rootPart) {
        TonicDataBindingDefinition result = new TonicDataBindingDefinition(templateName);
        result.setTitle(rootPart.getTitle() == null ? null : rootPart.getTitle().getValue());
        result.setDescription(rootPart.getDescription() == null ? null : rootPart.getDescription().getValue());
        result.setIconName(rootPart.getIconUri() == null ? null : rootPart.getIconUri().getValue());
        result.setImageName(rootPart.getPreviewImageUri() == null ? null : rootPart.getPreviewImageUri().getValue());
        for (AbstractDataNodeDef def : rootPart.getDataDefinition()) {
            if (def instanceof ParamDef) {
                loadParamDef(result, (ParamDef) def);
            }
        }

        result.setRootPart(rootPart);

        return result;
    }

    private void loadParamDef(DataBindingDefinition result, ParamDef paramDef) {
        // A parameter with a constant data reference adds nothing to the definition.
        if (Utils.isEmpty(paramDef.getConstantDataRef())) {
            String dataSourceName = paramDef.getEffectiveDataSourceName();
            String paramName = paramDef.getName();

            DataBindingDefinition.DataSourceDefinition dataSource = result.getDataSource(dataSourceName);
            // Sources are keyed by effective data source name. The first parameter with a given
            // name creates the source from its ref and definition ref, and later ones reuse that
            // source unchanged.
            if (dataSource == null) {
                dataSource = new DataBindingDefinition.DataSourceDefinition(dataSourceName,
                        paramDef.getRef(), paramDef.getDataSourceDefinitionRef());
                result.addDataSource(dataSource);
            }

            String mappingResource = paramDef.getDataMappingRef();
            // With a mapping resource, the parameter gets a mapping keyed by its name, and the
            // first one wins for duplicates. Without one, it becomes the source's target
            // parameter, and a later such parameter overwrites an earlier one.
            if (!Utils.isEmpty(mappingResource)) {
                DataBindingDefinition.DataMappingDefinition dataMapping = dataSource.getMapping(paramName);
                if (dataMapping == null) {
                    String paramRef = paramDef.getRef();
                    dataMapping = new DataBindingDefinition.DataMappingDefinition(paramName,
                            mappingResource, paramRef);
                    dataSource.addMapping(dataMapping);
                }
            } else {
                dataSource.setTargetParamName(paramName);
            }
        }
    }

    public boolean canLoadFrom(DocumentName resourceName) {
        // This is a case-sensitive suffix check: "offer.template" passes, "offer.TEMPLATE" does
        // not.
        return resourceName.getName().endsWith(".template");
    }

    public DataBindingDefinition load(IResource resource, IResourceProvider resourceProvider)
            throws IllegalArgumentException, MTextException {
        Util.checkCanLoadResource(this, resource);

        // The base folder comes from the folder that holds the resource.
        final FolderName bindingFolderName = DocumentName.fromPath(resource.getName().getFullName()).getFolderName();

        ContextRegistry contextRegistry = ContextRegistry.getInstance();
        // This and the collector are pushed before the outer try, and the outer finally pops them.
        contextRegistry.push(BaseContext.class, createBaseContext(bindingFolderName));

        ContextExceptionCollector exceptions = new ContextExceptionCollector();
        // The collector gathers errors reported while reading instead of letting them end the
        // read, and they are examined once the RootPart exists.
        contextRegistry.push(ContextExceptionHandler.class, exceptions);

        try {
            contextRegistry.push(ResourceLoaderContext.class, createResourceLoaderContext(resourceProvider));
            contextRegistry.push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(
                    resourceProvider));
            try {
                XMLStreamReader streamReader;
                try {
                    XMLInputFactory factory = XMLInputFactory.newInstance();
                    try {
                        // External entities and DTDs are switched off when the StAX implementation
                        // accepts these properties; if it rejects them, parsing goes on with its
                        // defaults.
                        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                    } catch (IllegalArgumentException e) {
                        // ignore - property not supported by this StAX implementation
                    }
                    streamReader = factory.createXMLStreamReader(resource.getSource());
                } catch (XMLStreamException | FactoryConfigurationError e) {
                    // Failures to create the parser surface as MTextException.
                    throw new MTextException(e.getLocalizedMessage(), e);
                }

                XMLStreamReaderInput readerInput = new XMLStreamReaderInput(streamReader);

                Reader reader = new Reader();
                // The inner finally pops InputContext right after reading, whether reading
                // succeeded or not, before the definition is built.
                ContextRegistry.getInstance().push(InputContext.class, new InputContext(readerInput, resource.getName()));
                try {
                    RootPart rootPart;
                    try {
                        rootPart = reader
                                .read(readerInput, RootPart.class, null);
                    } catch (UnexpectedElementException e) {
                        // If the element found is "Root", the result is a definition that has only
                        // the name and resource set, with no title, data sources or root part. Any
                        // other unexpected element becomes a TemplateInstantiationException
                        // carrying that single exception.
                        if ("Root".equals(e.getActualElementName())) {
                            TonicDataBindingDefinition result = new TonicDataBindingDefinition(resource.getName());
                            result.setRootResource(resource);
                            return result;
                        } else {
                            throw new TemplateInstantiationException(e.getMessage(), Collections.singleton(e));
                        }
                    } finally {
                        ContextRegistry.getInstance().pop(InputContext.class);
                    }
                    DataBindingDefinition result = load(resource.getName(), rootPart);
                    // Collected errors are only logged, each with level 3, and the built
                    // definition is still returned.
                    if (exceptions.hasExceptions()) {
                        for (Exception e : exceptions.getAllExceptions()) {
                            Debug.reportException(
                                    "Error when loading data binding definition from "
                                            + resource.getName().toString(), e, 3);
                        }
                    }
                    return result;
                } catch (SerializationException e) {
                    // Serialization failures reach the caller as MTextException.
                    throw new MTextException(e.getLocalizedMessage(), e);
                }
            } finally {
                // Contexts are popped by class key, which undoes the pushes made inside the outer
                // try.
                contextRegistry.pop(ResourceLoaderContext.class);
                contextRegistry.pop(MetadataDefinitionProvider.class);
            }
        } finally {
            contextRegistry.pop(BaseContext.class);
            contextRegistry.pop(ContextExceptionHandler.class);
        }
    }

    private ResourceLoaderContext createResourceLoaderContext(IResourceProvider resourceProvider) {
        return new ResourceProviderResourceLoader(resourceProvider);
    }

    private BaseContext createBaseContext(final FolderName bindingFolderName) {
        return new BaseContext() {
            @Override
            protected FolderName getBase() {
                // The base handed out is the project folder of the template's folder, not the
                // template's folder itself.
                return bindingFolderName.getProjectFolder();
            }
        };
    }
}
