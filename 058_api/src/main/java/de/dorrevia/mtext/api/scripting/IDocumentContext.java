package de.dorrevia.mtext.api.scripting;

import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.api.databinding.DataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Document access handed to scripts; nearly every data operation may fail with
 * ScriptExecutionException.
 */
public interface IDocumentContext
{
   /**
    * Returns the custom data of this document.
    */
   public Map getCustomData();

   /**
    * Reads a document variable by its index, the same index used by setVariableValue(int, String).
    */
   public String getVariableValue(int documentVariableIndex)
      throws ScriptExecutionException;

   public String getVariableValue(String variableName)
      throws ScriptExecutionException;

   /**
    * Addresses a variable by model name together with its model index.
    */
   public String getVariableValue(String modelName, int modelIndex)
      throws ScriptExecutionException;

   /**
    * Sets the document variable value.
    *
    * @param index The index of the document variable.
    * @param variableValue The new value.
    */
   public void setVariableValue(int index, String variableValue)
      throws ScriptExecutionException;

   public void setVariableValue(String modelName, int modelIndex, String variableValue)
      throws ScriptExecutionException;

   public void setVariableValue(String variableName, String variableValue)
      throws ScriptExecutionException;

   /**
    * Defines a new data provider instance for this document model. Set to null if no data is bound to the document.
    */
   public void setDataProvider(DataProvider dataProvider)
      throws ScriptExecutionException;

   /**
    * Returns a data provider instance for this document model.
    */
   public DataProvider getDataProvider(String restrictionNodeName)
      throws ScriptExecutionException;

   /**
    * Embedded objects and embedded images have separate accessors, each keyed by a string name.
    */
   public Iterator<String> getEmbeddedObjectNames()
      throws ScriptExecutionException;

   public void removeEmbeddedObject(String identifier)
      throws ScriptExecutionException;

   public InputStream getEmbeddedObject(String identifier)
      throws ScriptExecutionException;

   /**
    * The content comes in as a stream, so reading it can also fail with IOException.
    */
   public void setEmbeddedObject(String identifier, InputStream objectWithAdditionalContentStream)
      throws ScriptExecutionException, IOException;

   public InputStream getEmbeddedImage(String name)
      throws ScriptExecutionException;

   public Iterator<String> getEmbeddedImageNames()
      throws ScriptExecutionException;

   public void setEmbeddedImage(String imageName, InputStream valueAsStream)
      throws ScriptExecutionException, IOException;

   public void removeEmbeddedImage(String imageName)
      throws ScriptExecutionException;

   /**
    * Returns the resource provider for accessing resources like documents, layouts, images, etc.
    */
   public ResourceProvider getResourceProvider();

   /**
    * Returns list of the names of all attached data providers.
    */
   public Iterator<String> getDataProviderNames()
      throws ScriptExecutionException;
}
