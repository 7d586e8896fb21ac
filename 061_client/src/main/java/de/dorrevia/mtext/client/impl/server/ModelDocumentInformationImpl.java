package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ModelDocumentInformation;
import de.dorrevia.mtext.api.ModelParameterInformation;
import de.dorrevia.mtext.clientserver.TaskModelKeysData;
import de.dorrevia.mtext.clientserver.TaskModelPreviewData;
import de.dorrevia.mtext.clientserver.TaskModelVarInfoData;
import de.dorrevia.mtext.clientserver.TaskResultContent;
import de.dorrevia.mtext.clientserver.TaskResultDocHeader;
import de.dorrevia.mtext.clientserver.TaskResultModelKeys;
import de.dorrevia.mtext.clientserver.TaskResultModelPreview;
import de.dorrevia.mtext.clientserver.TaskResultModelVarInfo;
import de.dorrevia.mtext.clientserver.TaskResultVarInfoSet;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of publicly available {@link ModelDocumentInformation} interface.
 */
public class ModelDocumentInformationImpl extends DocumentInformationImpl implements ModelDocumentInformation {

  /**
   * Model preview text.
   */
  protected ModelWeakReference mModelPreview = new ModelWeakReference(null);
  
  /**
   * Model keys.
   */
  protected ModelWeakReference mModelKeys = new ModelWeakReference(null);
  
  /**
   * Model parameters.
   */
  protected ModelParameterList mModelVariableInfo = null;
  
  /**
   * The empty list used if the key or preview list is empty.
   */
  protected final static List EMPTY_ARRAYLIST = new ArrayList();

  /**
   * Creates a new instance of ModelDocumentInformationImpl
   * @param aMText MText instance this document belongs to.
   * @param aFolder Folder this document belongs to.
   * @param aDocHeaderData Document header data.
   * @param aDocument Optional document.
   * @param someDefaults Containing default values.
   * @throws MTextInstanceClosedException If the MText instance is closed.
   * @throws MTextCommunicationException If trying to get information while disconnected
   * from the server.
   */
  public ModelDocumentInformationImpl(MTextImpl aMText, FolderImpl aFolder, TaskResultDocHeader aDocHeaderData, DocumentImpl aDocument, 
                                      DocumentInformationImpl someDefaults) throws MTextInstanceClosedException, MTextCommunicationException {
    super(aMText, aFolder, aDocHeaderData, null, aDocument, someDefaults);
  }

  /**
   * Returns the resource type of this document info.
   * @return {@link ResourceType#MODEL}
   */
  @Override
  protected ResourceType getNativeResourceType() {
    return ResourceType.MODEL;
  }

  /**
   * Gets the model preview text associated with this document.
   * @return Iterator containing text {@link String Strings}.
   * @throws MTextInstanceClosedException If the MText instance is closed.
   * @throws MTextCommunicationException If trying to get information while disconnected
   * from the server.
   */
  public Iterator getModelPreviewText() throws MTextInstanceClosedException, MTextCommunicationException {
    // A soft reference, so the GC may clear it under memory pressure; the preview is then fetched
    // from the server again.
    List preview = (List)mModelPreview.get();
    
    if (preview != null) {
      return preview.iterator();
    }
    
    TaskModelPreviewData taskData = new TaskModelPreviewData();
    FolderImpl folder = getFolderImpl();

    taskData.setFolder(folder.getQualifiedName());
    
    String modelName = mDocument != null ? mDocument.getPrefixedName() : intGetDocumentName();
    
    taskData.setDocument(modelName);
    taskData.setLocale(mMText.getPrincipalLocale());
    
    // Return code 1003 is logged at level 4 and other non-zero codes at level 2. Both yield an
    // empty preview.
    TaskResultModelPreview result = (TaskResultModelPreview) mMText.executeSingleTask(taskData);

    // 1003: model not found
    if (result.getReturnCode() == 1003) {
      Debug.message("Model preview not found, folder: " + folder.getName() + " model: " + modelName, 4);
      // Held statically, so a cached empty result is never cleared and errors are not retried for
      // this object. The list is shared by all instances, so nothing may modify it through the
      // returned iterator.
      preview = EMPTY_ARRAYLIST;
    }
    else if (result.getReturnCode() != 0) {
      Debug.message("Error getting model preview, folder: " + folder.getName() + " model: " + modelName, 2);
      preview = EMPTY_ARRAYLIST;
    }
    else {
      // Only the first content block is read.
      TaskResultContent content = result.getContent(0);
      
      if (content == null) {
        preview = EMPTY_ARRAYLIST;
      }
      else {
        Iterator it = content.listIterator();
        
        preview = new ArrayList();
        
        while (it.hasNext()) {
          String line = (String)it.next();
        
          // ignore ".DSC TEXT HINT" on client side
          if (!line.startsWith(".DSC TEXT HINT")) {
            preview.add(line);
          }
        }
      }
    }
    
    // Replaces the old reference, so the new list is always cached, including empty results.
    mModelPreview = new ModelWeakReference(preview);
    
    return preview.iterator();
  }

  /**
   * Get the model keys, if any keys exist.
   * @return Iterator of keys as {@link String}s.
   * @throws MTextInstanceClosedException If the MText instance is closed.
   * @throws MTextCommunicationException If trying to get information while disconnected
   * from the server.
   */
  public Iterator getModelKeys() throws MTextInstanceClosedException, MTextCommunicationException {
    List keys = (List)mModelKeys.get();
    
    if (keys != null) {
      return keys.iterator();
    }
    
    TaskModelKeysData taskData = new TaskModelKeysData();
    FolderImpl folder = getFolderImpl();
    String modelName;
    long inDocumentUID;

    // Unlike the preview request, this sends folder name and folder id instead of the qualified
    // name.
    taskData.setFolder(folder.getName(), folder.getFolderId());
    
    if (mDocument != null) {
      modelName = mDocument.getPrefixedName();
      inDocumentUID = mDocument.getDocumentId();
    }
    else {
      modelName = intGetDocumentName();
      inDocumentUID = -1; // no document
    }
    
    long inSectionUID = -1;
    
    // -1 is "no information", 0 would be invalid model section!
    taskData.setDocument(modelName, inDocumentUID, inSectionUID); 
    
    TaskResultModelKeys result = (TaskResultModelKeys) mMText.executeSingleTask(taskData);

    // 1003: model not found
    if (result.getReturnCode() == 1003) {
      Debug.message("Model not found, folder: " + folder.getName() + " model: " + modelName, 4);
      keys = EMPTY_ARRAYLIST;
    }
    else if (result.getReturnCode() != 0) {
      Debug.message("Error getting model keys, folder: " + folder.getName() + " model: " + modelName, 2);
      keys = EMPTY_ARRAYLIST;
    }
    else {
      List list = result.getKeyList();
      
      if (list == null) {
        Debug.message("No model keys found, folder: " + folder.getName() + " model: " + modelName, 4);
        keys = EMPTY_ARRAYLIST;
      }
      else {
        // The result's own list is cached and iterated, not a copy.
        keys = list;
      }
    }
    
    mModelKeys = new ModelWeakReference(keys);
    
    return keys.iterator();
  }
  
  /**
   * Return the model parameter information.
   * @return The list of model parameters, empty if none could be retrieved. 
   * @throws MTextInstanceClosedException If the MText instance is closed.
   * @throws MTextCommunicationException If trying to get information while disconnected
   * from the server.
   */
  public ModelParameterList getVariableInformation() throws MTextInstanceClosedException, MTextCommunicationException {
    // Held strongly, not softly, so once the server has answered it is not asked again. It is
    // assigned only after the request returns, so if the request throws, a later call retries it.
    if (mModelVariableInfo != null) {
      return mModelVariableInfo;
    }
    
    TaskModelVarInfoData taskData = new TaskModelVarInfoData();
    FolderImpl folder = getFolderImpl();
    String modelName;
    long inDocumentUID;

    taskData.setFolder(folder.getName(), folder.getFolderId());

    if (mDocument != null) {
      modelName = mDocument.getPrefixedName();
      inDocumentUID = mDocument.getDocumentId();
    }
    else {
      modelName = intGetDocumentName();
      inDocumentUID = -1; // no document
    }

    long inSectionUID = -1;

    // -1 is "no information", 0 would be invalid model section!
    taskData.setDocument(modelName, inDocumentUID, inSectionUID); 

    TaskResultVarInfoSet result = (TaskResultVarInfoSet) mMText.executeSingleTask(taskData);

    // 1003: model not found
    if (result.getReturnCode() == 1003) {
      Debug.message("Model not found, folder: " + folder.getName() + " model: " + modelName, 4);
      mModelVariableInfo = new ModelParameterList();
      return mModelVariableInfo;
    }
    else if (result.getReturnCode() != 0) {
      Debug.message("Error getting model variable information, folder: " + folder.getName() + " model: " + modelName, 2);
      mModelVariableInfo = new ModelParameterList();
      return mModelVariableInfo;
    }
    
    // The count is set before the entries are added.
    mModelVariableInfo = new ModelParameterList();
    mModelVariableInfo.setLocalVariableCount(result.getVarCount());
    
    ArrayList resultVarInfoList = result.getVarInfoList();
    
    for (int i = 0; i < resultVarInfoList.size(); i++) {
      TaskResultModelVarInfo resultVarInfo = (TaskResultModelVarInfo)resultVarInfoList.get(i);        
      
      mModelVariableInfo.setLocalVariableInfo(resultVarInfo);
    }
    
    return mModelVariableInfo;
  }
  
  /**
   * Returns an array of {@link ModelParameterInformation} containing this models 
   * parameters.
   * 
   * @return An Array of {@link ModelParameterInformation} objects.
   * @throws MTextInstanceClosedException If the MText instance is closed.
   * @throws MTextCommunicationException If trying to get information while disconnected
   * from the server.
   */
  public ModelParameterInformation[] getModelParameterInformation() throws MTextInstanceClosedException, MTextCommunicationException {
    // This and the two methods below trigger the server request on first use.
    return getVariableInformation().toArray();
  }

  /**
   * @param index Index of the variable to query.
   * @return {@link ModelParameterInformation} object describing the variable at position index.
   * @throws IndexOutOfBoundsException If a variable at position index doesn't exist.
   * @see #getModelParameterInformation()
   * @throws MTextInstanceClosedException If the MText instance is closed.
   * @see #getNumberOfParameters()
   * @throws MTextCommunicationException If trying to get information while disconnected
   * from the server.
   */
  public ModelParameterInformation getModelParameterInformation(int index) throws IndexOutOfBoundsException, MTextInstanceClosedException, MTextCommunicationException {
    return getVariableInformation().getInfo(index);
  }

  /**
   * Get the number of parameters of this model document.
   * @return The number of parameters defined by the model.
   * @throws MTextInstanceClosedException If the MText instance is closed.
   * @see #getModelParameterInformation()
   * @throws MTextCommunicationException If trying to get information while disconnected
   * from the server.
   */
  public int getNumberOfParameters() throws MTextInstanceClosedException, MTextCommunicationException {
    return getVariableInformation().getCount();
  }
  
  /**
   * Gives a string representation of this object.
   */
  @Override
  public String toString() {
    StringBuffer res = new StringBuffer("ModelDocument ");
    res.append(getDocumentName());
    res.append(" "); //$NON-NLS-1$
    res.append(getDocumentDescription());
    return res.toString();
  }
  
  /**
   * SoftReference subclass of model information to preserve them for later
   * access, one reference per object holding these datas.
   */
  protected static class ModelWeakReference extends SoftReference {
    /**
     * Despite the name, this is a SoftReference, which is cleared later than a weak one.
     */
    ModelWeakReference(Object aReferent) {
      super(aReferent);
    }

    ModelWeakReference(Object aReferent, ReferenceQueue aQueue) {
      super(aReferent, aQueue);
    }

  }

}
