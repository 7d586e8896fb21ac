/*
 * Builds a DataBindingDefinition from a ".template" resource. The resource-based load parses the
 * XML into a RootPart while several contexts are pushed onto the shared ContextRegistry. It then
 * hands the RootPart to the RootPart-based load, which copies the title, description, icon and
 * preview image and turns ParamDef nodes into data source and mapping entries. Contexts are popped
 * in finally blocks, so they are removed whether reading returns or throws. A document whose
 * unexpected root element is "Root" yields a definition holding only the resource itself.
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

public class DataBindingDefinitionLoader implements de.dorrevia.mtext.format.dataprovider.DataBindingDefinitionLoader
{
  // --- constructors ------------------------------------------------------------------------------

  public DataBindingDefinitionLoader()
  {
  }

  // --- interface DataBindingDefinitionLoader -----------------------------------------------------

  public DataBindingDefinition load(DocumentName templateName, RootPart rootPart)
  {
    TonicDataBindingDefinition result = new TonicDataBindingDefinition(templateName);

    // Each metadata wrapper may be absent; a null wrapper becomes a null property instead of being
    // dereferenced.
    result.setTitle(rootPart.getTitle() == null ? null : rootPart.getTitle().getValue());
    result.setDescription(rootPart.getDescription() == null ? null : rootPart.getDescription().getValue());
    result.setIconName(rootPart.getIconUri() == null ? null : rootPart.getIconUri().getValue());
    result.setImageName(rootPart.getPreviewImageUri() == null ? null : rootPart.getPreviewImageUri().getValue());

    // Only ParamDef nodes contribute to data sources; every other kind of data node definition is
    // skipped here.
    for (final AbstractDataNodeDef def : rootPart.getDataDefinition())
    {
      if (def instanceof ParamDef)
      {
        loadParamDef(result, (ParamDef)def);
      }
    }

    result.setRootPart(rootPart);

    return result;
  }

  /**
   * Params with a non-empty constant data ref are ignored. Params that share an effective data
   * source name share one DataSourceDefinition. For example, if params "a" and "b" both name
   * source "S", "a" creates S from its own ref and data source definition ref, and "b" only adds
   * to it.
   */
  private void loadParamDef(DataBindingDefinition result, ParamDef paramDef)
  {
    if (Utils.isEmpty(paramDef.getConstantDataRef()))
    {
      String dataSourceName = paramDef.getEffectiveDataSourceName();
      String paramName = paramDef.getName();
      DataBindingDefinition.DataSourceDefinition dataSource = result.getDataSource(dataSourceName);
      if (dataSource == null)
      {
        dataSource = new DataBindingDefinition.DataSourceDefinition(dataSourceName, paramDef.getRef(), paramDef.getDataSourceDefinitionRef());
        result.addDataSource(dataSource);
      }

      String mappingResource = paramDef.getDataMappingRef();
      // With a mapping resource, a mapping keyed by the param name is added; if one with that name
      // already exists, the first one is kept. Without a mapping resource, the param becomes the
      // source's target param name, and a later such param overwrites it.
      if (!Utils.isEmpty(mappingResource))
      {
        DataBindingDefinition.DataMappingDefinition mapping = dataSource.getMapping(paramName);
        if (mapping == null)
        {
          String paramRef = paramDef.getRef();
          mapping = new DataBindingDefinition.DataMappingDefinition(paramName, mappingResource, paramRef);
          dataSource.addMapping(mapping);
        }
      }
      else
      {
        dataSource.setTargetParamName(paramName);
      }
    }
  }

  @Override
  public boolean canLoadFrom(DocumentName resourceName)
  {
    // Only the name suffix is checked, and case-sensitively: "a.template" matches but "a.Template"
    // does not.
    return resourceName.getName().endsWith(".template");
  }

  @Override
  public DataBindingDefinition load(IResource resource, IResourceProvider resourceProvider)
    throws IllegalArgumentException, MTextException
  {
    // The check runs before any context is pushed, so if it throws, the registry is left
    // untouched.
    Util.checkCanLoadResource(this, resource);

    // The folder of the resource's full path is captured for the base context, which resolves
    // against that folder's project folder.
    DocumentName resourceName = DocumentName.fromPath(resource.getName().getFullName());
    final FolderName bindingFolderName = resourceName.getFolderName();

    ContextRegistry contextRegistry = ContextRegistry.getInstance();

    // The base context and exception collector are pushed outside the outer try and popped by its
    // finally. The resource loader and metadata provider are pushed inside it and popped by the
    // inner finally.
    contextRegistry.push(BaseContext.class, createBaseContext(bindingFolderName));

    ContextExceptionCollector exceptions = new ContextExceptionCollector();
    contextRegistry.push(ContextExceptionHandler.class, exceptions);

    try
    {
      contextRegistry.push(ResourceLoaderContext.class, createResourceLoaderContext(resourceProvider));
      contextRegistry.push(MetadataDefinitionProvider.class, new ResourceProviderMetadataDefinitionProvider(resourceProvider));

      try
      {
        XMLStreamReader streamReader;
        try
        {
          XMLInputFactory factory = XMLInputFactory.newInstance();
          try
          {
            // Implementations that do not recognise a property throw IllegalArgumentException; it
            // is ignored, and the factory keeps its defaults for that property.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
          }
          catch (IllegalArgumentException ignore)
          {
          }
          streamReader = factory.createXMLStreamReader(resource.getSource());
        }
        catch (XMLStreamException | FactoryConfigurationError e)
        {
          // Parser creation failures reach callers only as MTextException.
          throw new MTextException(e.getLocalizedMessage(), e);
        }

        XMLStreamReaderInput readerInput = new XMLStreamReaderInput(streamReader);
        Reader reader = new Reader();

        // The input context exists only during the read; the finally directly below pops it before
        // the definition is built.
        ContextRegistry.getInstance().push(InputContext.class, new InputContext(readerInput, resource.getName()));

        try
        {
          RootPart rootPart;
          try
          {
            rootPart = reader.read(readerInput, RootPart.class, null);
          }
          catch (UnexpectedElementException e)
          {
            // An unexpected "Root" element marks a template without a data binding definition. The
            // result then carries the resource instead of a RootPart. Any other unexpected element
            // becomes a TemplateInstantiationException.
            if ("Root".equals(e.getActualElementName()))
            {
              // convert to special case when template does not define data binding definition
              TonicDataBindingDefinition result = new TonicDataBindingDefinition(resource.getName());
              result.setRootResource(resource);
              return result;
            }
            throw new TemplateInstantiationException(e.getMessage(), Collections.singleton(e));
          }
          finally
          {
            ContextRegistry.getInstance().pop(InputContext.class);
          }

          DataBindingDefinition result = load(resource.getName(), rootPart);
          // Problems collected through the exception handler context do not fail the load; each
          // one is reported through Debug, and the result is still returned.
          if (exceptions.hasExceptions())
          {
            for (Exception e : exceptions.getAllExceptions())
            {
              Debug.reportException("Error when loading data binding definition from "
                + resource.getName().toString(), e, 3);
            }
          }
          return result;
        }
        catch (SerializationException e)
        {
          throw new MTextException(e.getLocalizedMessage(), e);
        }
      }
      finally
      {
        contextRegistry.pop(ResourceLoaderContext.class);
        contextRegistry.pop(MetadataDefinitionProvider.class);
      }
    }
    finally
    {
      contextRegistry.pop(BaseContext.class);
      contextRegistry.pop(ContextExceptionHandler.class);
    }
  }

  private ResourceLoaderContext createResourceLoaderContext(final IResourceProvider provider)
  {
    return new ResourceProviderResourceLoader(provider);
  }

  private BaseContext createBaseContext(final FolderName bindingFolderName)
  {
    // getBase is evaluated on each call, returning the project folder of the folder that contains
    // the template.
    return new BaseContext()
    {
      @Override
      protected FolderName getBase()
      {
        return bindingFolderName.getProjectFolder();
      }
    };
  }
}
