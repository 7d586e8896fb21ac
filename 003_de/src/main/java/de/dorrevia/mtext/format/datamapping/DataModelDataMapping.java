package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.api.databinding.StyleSheetDataMapping;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.IMappingResource;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.DOMXmlBuilder;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Datenmodell-abhängiges Informationszuordnungsmodell.
 * 
 * <p>
 * Aus dem Informationszuordnungsmodell wird ein Stylesheet erzeugt; der Name
 * des erzeugten Datenmodells wird über {@link #getProducesDataModel()} geliefert.
 * </p>
 */
public class DataModelDataMapping extends StyleSheetDataMapping
{
   /**
    * Enthält das Informationszuordnungsmodell, sofern eines geladen bzw.
    * übergeben wurde.
    */
   private DataMappingModel mMappingModel;
   
   /**
    *  Name des Datenmodells, daraus stehen die Daten zum filtern zur Verfügung
    */
   private String mProducesDataModel;
   
   /**
    * Erstellt eine neue Datenzuordnung
    * 
    * @param name Name des Zuordnungsmodell
    * @param resourceProvider Kontext der Ressourcen
    * @param resource Resource der Datenzuordnung
    * @throws IOException
    * @throws ProviderException
    * @throws ParserConfigurationException 
    */
   public DataModelDataMapping(String name, IResourceProvider resourceProvider,
      IMappingResource resource) throws ParserConfigurationException, ProviderException, IOException, SAXException
   {
      // With precompiled templates the source is not parsed, so no mapping model is built. The
      // cast types that branch as Source, which keeps the call on the Source-based constructor.
      this(name, resourceProvider, resource, resource.getTemplates() != null ?
         (Source)null : resource.getSource());
   }

   /**
    * Erstellt eine neues Datenzuordnung
    * 
    * @param name Name des Zuordnungsmodell
    * @param resourceProvider Kontext der Ressourcen
    * @param source Quelle der Datenzuordnung
    * @throws IOException
    * @throws ProviderException
    * @throws ParserConfigurationException 
    */
   public DataModelDataMapping(String name, IResourceProvider resourceProvider,
      Source source) throws ParserConfigurationException, ProviderException, IOException, SAXException
   {
      this(name, resourceProvider, null, source);
   }

   private DataModelDataMapping(String name, IResourceProvider resourceProvider,
      IMappingResource resource, Source source) throws ParserConfigurationException, 
      ProviderException, IOException, SAXException
   {
      // The source is parsed into a DOM document and then loaded into a model. A null source
      // passes null down the whole chain.
      this(name, resourceProvider, resource, source == null ? null : DOMUtils.loadDocument(source));
   }

   private DataModelDataMapping(String name, IResourceProvider resourceProvider,
      IMappingResource resource, Document mapping) throws ParserConfigurationException, 
      ProviderException, IOException, SAXException
   {
      this(name, resourceProvider, resource, loadModel(resourceProvider, mapping));
   }

   public DataModelDataMapping(String name, IResourceProvider resourceProvider,
      DataMappingModel mappingModel) throws ParserConfigurationException, ProviderException, IOException, SAXException
   {
      this(name, resourceProvider, null, mappingModel);
   }

   private DataModelDataMapping(String name, IResourceProvider resourceProvider,
      IMappingResource resource, DataMappingModel mappingModel) 
      throws ParserConfigurationException, ProviderException, IOException, SAXException
   {
      // The JSON root flag comes from the model if there is one, else from the resource, else
      // true. Static helpers compute the arguments because no instance field can be set before
      // super runs.
      super(name, getStylesheetSource(resourceProvider, mappingModel), mappingModel != null ? 
         mappingModel.isAlwaysAddJsonRootElement() : resource != null ?
         resource.isAlwaysAddJsonRootElement() : true);
      // mResource is inherited from the superclass.
      mResource = resource;
      mMappingModel = mappingModel;
      if (mMappingModel != null)
      {
         // The produced data model name is derived from the model and written back to the
         // resource, together with the model's JSON root flag, so the resource matches the model.
         mProducesDataModel = buildProducesDataModel();
         if (mResource != null)
         {
            mResource.setProducesDataModel(mProducesDataModel);
            mResource.setAlwaysAddJsonRootElement(mMappingModel.isAlwaysAddJsonRootElement());
         }
      }
      else if (mResource != null)
         mProducesDataModel = mResource.getProducesDataModel();
   }
   
   /**
    * Example: filename "kunde.xml" with path "a/b" gives "kunde.xml:a/b", and without a path just
    * "kunde.xml". A null filename makes the StringBuilder constructor throw NullPointerException.
    */
   private String buildProducesDataModel()
   {
      StringBuilder result = new StringBuilder(mMappingModel.getDataModelFilename());
      if (mMappingModel.getDataModelPath() != null)
      {
         result.append(':');
         result.append(mMappingModel.getDataModelPath());
      }
      return result.toString();
   }
   
   private static Source getStylesheetSource(IResourceProvider resourceProvider, 
      DataMappingModel mappingModel) throws ParserConfigurationException, ProviderException, IOException
   {
      if (mappingModel == null)
         return null;
      // Converts the model into a DOM stylesheet document, which is wrapped as the source for the
      // superclass.
      StyleSheetConverter styleSheetConveter = new StyleSheetConverter(resourceProvider);
      DOMXmlBuilder domXmlBuilder = new DOMXmlBuilder();
      styleSheetConveter.convert(mappingModel, domXmlBuilder);
      return new DOMSource(domXmlBuilder.getDocument());      
   }

   private static DataMappingModel loadModel(IResourceProvider resourceProvider, 
      Document mapping) throws ProviderException, IOException
   {
      return mapping == null ? null : DataMappingLoader.loadDataMappingModel(mapping, 
         resourceProvider);
   }
   
   @Override
   protected void loadParamNames()
   {
      // Without a model no parameter names are added. Names arrive in HashMap order.
      if (mMappingModel != null)
      {
         for (String param : mMappingModel.getParamNames())
            addParameterName(param);
      }
   }
   
   DataMappingModel getMappingModel()
   {
      return mMappingModel;
   }
   
   public String getProducesDataModel()
   {
      return mProducesDataModel;
   }
}
