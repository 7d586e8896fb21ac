package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.resource.FolderName;

/**
 * Wizard front end for editing input data bindings. getResult reports only the outcome of the most
 * recent executeWizard call, and the Localizator supplies its texts.
 */
public interface IDataMappingUI
{

  /**
   * Use this method to show the wizard UI and let the user edit the input data bindings. Only the document of the
   * current editor input is used for document processing.
   * 
   * @param provider
   */
  public int executeWizard(DataMappingProvider provider) throws OperationFailedException;

  /**
   * Use this method to show the wizard UI and let the user edit the input data bindings.
   * 
   * @param provider
   * @param document
   *          document that is used for document processing
   */
  public int executeWizard(DataMappingProvider provider, FolderName document) throws OperationFailedException;

  /**
   * Return the result of the last executed wizard
   */
  public DataMappingResult getResult();

  /**
   * Return the localizator object.
   */
  public Localizator getLocalizator();

}
