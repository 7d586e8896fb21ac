package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataMappingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataSourceDefinition;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.wizards.DocumentTemplateResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Helper class for saving a <code>DataBindingDefinition</code>
 * 
 */
public class DataBindingSaver
{
   /** ID for template resolver */
   private static final String DATABINDING_FILE_TEMPLATE_ID = "databinding_file_template"; //$NON-NLS-1$

   /** Name of the root element */
   public static String DOCUMENT_DATA_BINDING = "DocumentDataBinding"; //$NON-NLS-1$

   /**
    * Returns an input stream for retrieving the content of the specified data binding
    * definition.
    * 
    * @param databinding
    *           the data binding definition to persist
    * @return the input stream
    */
   public static InputStream getDataBindingContentStream(
         DataBindingDefinition databinding)
   {
      // The whole document is serialized into memory and returned as a byte stream.
      Document document = getDataBindingDocument(databinding);
      return createDataBindingContentStream(document);
   }

   /**
    * Returns the DOM document that contains the specified data binding definition.
    * 
    * @param dataBinding
    *           the data binding definition
    * @return the DOM document
    */
   public static Document getDataBindingDocument(DataBindingDefinition dataBinding)
   {
      // Each call starts from a freshly loaded template, so nothing from an earlier save carries
      // over.
      Document document = createNewDataBindingDocument();
      save(dataBinding, document);
      // Normalizing merges adjacent text nodes and removes empty ones before the document is
      // serialized.
      document.normalizeDocument();
      return document;
   }

   /**
    * Creates a new <code>Document</code> instance which represents a data binding file.
    * 
    * @return the document instance
    */
   private static Document createNewDataBindingDocument()
   {
      URL textDocumentTemplate = DocumentTemplateResolver.getURL(DATABINDING_FILE_TEMPLATE_ID);
      InputStream stream = null;
      Document document;
      try
      {
         stream = textDocumentTemplate.openStream();
         document = DOMUtils.loadDocument(stream, Boolean.TRUE);
      }
      catch (IOException e)
      {
         // Checked load failures are rethrown unchecked, so callers get no document at all instead
         // of a partial one.
         throw new RuntimeException(e);
      }
      catch (SAXException e)
      {
         throw new RuntimeException(e);
      }
      finally
      {
         try
         {
            if (stream != null)
            {
               stream.close();
            }
         }
         catch (IOException e)
         {
            // A close failure thrown here replaces any exception already propagating from the try
            // block.
            throw new RuntimeException(e);
         }
      }
      return document;
   }

   /**
    * Creates an input stream that provides the data binding document data.
    * 
    * @param document
    *           the data binding document instance
    * @return the input stream
    */
   private static InputStream createDataBindingContentStream(Document document)
   {
      String xmlString = ""; //$NON-NLS-1$
      try
      {
         // If serialization fails, the error is logged and rethrown unchecked, so no stream is
         // returned.
         xmlString = DOMUtils.serializeDocument(document);
      }
      catch (TransformerException e)
      {
         CommonPlugin.logError(DataBindingSaver.class, "Error serializing document.", e); //$NON-NLS-1$
         throw new RuntimeException(e);
      }
      catch (IOException e)
      {
         CommonPlugin.logError(DataBindingSaver.class, "Error serializing document.", e); //$NON-NLS-1$
         throw new RuntimeException(e);
      }
      byte[] bytes = null;
      try
      {
         bytes = xmlString.getBytes("UTF-8"); //$NON-NLS-1$
      }
      catch (UnsupportedEncodingException e)
      {
         // UTF-8 not supported: fall back to the platform default encoding
         bytes = xmlString.getBytes();
      }
      ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
      return inputStream;
   }

   /**
    * Saves the specified data binding to the document.
    * 
    * @param databindingDef
    *           the data binding definition
    * @param document
    *           the document
    */
   private static void save(DataBindingDefinition databindingDef, Document document)
   {
      // With a null definition the document is left exactly as loaded from the template.
      if (databindingDef == null || document == null)
      {
         return;
      }
      // Any content the template places under its root element is discarded, and the root itself
      // is kept. A new root is created only when the template has none.
      Element documentElement = document.getDocumentElement();
      if (documentElement != null)
      { // remove current elements
         while (documentElement.hasChildNodes())
         {
            documentElement.removeChild(documentElement.getFirstChild());
         }
      }
      else
      { // create root element
         documentElement = DOMUtils.createElement(document, DOCUMENT_DATA_BINDING);
      }
      // Header elements are written in a fixed order: title, description, icon, image, Template.
      // Each is written only when its value is non-empty. Element names are case-sensitive.
      String value = databindingDef.getTitle();
      if (!StringUtilities.isEmpty(value))
      {
         DOMUtils.createElement(documentElement, "title", value); //$NON-NLS-1$
      }
      value = databindingDef.getDescription();
      if (!StringUtilities.isEmpty(value))
      {
         DOMUtils.createElement(documentElement, "description", value); //$NON-NLS-1$
      }
      value = databindingDef.getIconName();
      if (!StringUtilities.isEmpty(value))
      {
         DOMUtils.createElement(documentElement, "icon", value); //$NON-NLS-1$
      }
      value = databindingDef.getImageName();
      if (!StringUtilities.isEmpty(value))
      {
         DOMUtils.createElement(documentElement, "image", value); //$NON-NLS-1$
      }
      value = databindingDef.getTemplateName();
      if (!StringUtilities.isEmpty(value))
      {
         DOMUtils.createElement(documentElement, "Template", value); //$NON-NLS-1$
      }
      DataSourceDefinition dataSource;
      Iterator<DataSourceDefinition> dataSources = databindingDef.getDataSources();
      if (dataSources != null)
      {
         while (dataSources.hasNext())
         {
            dataSource = dataSources.next();
            saveDataSource(dataSource, documentElement);
         }
      }
   }

   /**
    * Saves the specified data source.
    * 
    * @param dataSource
    *           the data source definition
    * @param parentElement
    *           the parent element
    */
   private static void saveDataSource(DataSourceDefinition dataSource,
         Element parentElement)
   {
      if (dataSource == null || parentElement == null)
      {
         return;
      }
      Document document = parentElement.getOwnerDocument();
      Element dataSourceElement = DOMUtils.createElement(parentElement, "DataSource"); //$NON-NLS-1$
      String value = dataSource.getName();
      // The Name element is always written, and stays empty when the source has no name. Resource
      // and Produces are written only when they are set.
      Element child = DOMUtils.createElement(dataSourceElement, "Name"); //$NON-NLS-1$
      if (!StringUtilities.isEmpty(value))
      {
         child.appendChild(document.createTextNode(value));
      }
      value = dataSource.getDataSourceResourceName();
      if (!StringUtilities.isEmpty(value))
      {
         DOMUtils.createElement(dataSourceElement, "Resource", value); //$NON-NLS-1$
      }
      value = dataSource.getProduces();
      if (!StringUtilities.isEmpty(value))
      {
         DOMUtils.createElement(dataSourceElement, "Produces", value); //$NON-NLS-1$
      }
      DataMappingDefinition dataMapping;
      Iterator<DataMappingDefinition> dataMappings = dataSource.getMappings();
      if (dataMappings != null)
      {
         while (dataMappings.hasNext())
         {
            dataMapping = dataMappings.next();
            saveDataMapping(dataMapping, dataSourceElement);
         }
      }
   }

   /**
    * Saves the specified data mapping.
    * 
    * @param dataMapping
    *           the data mapping definition
    * @param parentElement
    *           the parent element
    */
   private static void saveDataMapping(DataMappingDefinition dataMapping,
         Element parentElement)
   {
      if (dataMapping == null || parentElement == null)
      {
         return;
      }
      Document document = parentElement.getOwnerDocument();
      Element dataMappingElement = DOMUtils
            .createElement(parentElement, "DataMapping"); //$NON-NLS-1$
      String value = dataMapping.getName();
      // Name and Mapping elements are always present, and stay empty when unset. Produces appears
      // only when set.
      Element child = DOMUtils.createElement(dataMappingElement, "Name"); //$NON-NLS-1$
      if (!StringUtilities.isEmpty(value))
      {
         child.appendChild(document.createTextNode(value));
      }
      value = dataMapping.getMappingUrl();
      child = DOMUtils.createElement(dataMappingElement, "Mapping"); //$NON-NLS-1$
      if (!StringUtilities.isEmpty(value))
      {
         child.appendChild(document.createTextNode(value));
      }
      value = dataMapping.getProduces();
      if (!StringUtilities.isEmpty(value))
      {
         child = DOMUtils.createElement(dataMappingElement, "Produces", value); //$NON-NLS-1$
      }
   }
}
