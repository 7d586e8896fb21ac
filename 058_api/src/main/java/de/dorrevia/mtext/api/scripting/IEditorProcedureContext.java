package de.dorrevia.mtext.api.scripting;

import de.dorrevia.mtext.api.ModelLine;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.KeyValuePair;

import java.util.Iterator;

/**
 * Procedure context inside a document editor; getDataProvider returns null for an unknown name, so
 * callers must check.
 */
public interface IEditorProcedureContext extends IProcedureContext
{
   /**
    * Read-only state of the current document.
    */
   public boolean isReadOnly();

   /**
    * Returns the modified state of the current document.
    */
   public boolean isModified();

   /**
    * Returns a data provider that can be used for retrieving information about a custom data source. Returns null if no
    * data provider was found.
    *
    * @param name The name of the data provider.
    *
    * @return The data provider or null.
    */
   public DataProvider getDataProvider(String name);

   /**
    * Returns an iterator over the current data provider names.
    */
   public Iterator<String> getDataProviderNames();

   /**
    * Returns an iterator over all key-value pairs in this file.
    */
   public Iterator<KeyValuePair> getKeys();

   /**
    * Returns an iterator over all currently loaded model lines.
    */
   public Iterator<ModelLine> getModelLines();
}
