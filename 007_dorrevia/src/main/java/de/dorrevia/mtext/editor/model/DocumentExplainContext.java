/*
 * Adapts an explain reader to the scripting context interface by forwarding variable,
 * data-provider, embedded-image and embedded-object calls to that reader, and rethrows most of its
 * MTextFormatException failures as ScriptExecutionException carrying the same message, localized
 * message and cause. Each writable data provider handed out is wrapped, and so is any child,
 * iterator element or sub-provider reached through it. Every value change or add through a wrapper
 * first records an original value with the reader under a metadata key, then reports the change to
 * the reader. Wrappers are inner classes sharing the outer reader, and providers passed back
 * through setDataProvider or remove are unwrapped before the reader sees them.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.api.scripting.DataValidationProblem;
import de.dorrevia.mtext.api.scripting.IDocumentExplainContext;
import de.dorrevia.mtext.api.scripting.ScriptExecutionException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.resource.ResourceProviderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocumentExplainContext implements IDocumentExplainContext {
  /**
   * Created empty per context and returned by reference from getCustomData, so callers read and
   * write it directly; the raw type enforces no key or value types.
   */
  private final Map mCustomMap;
  private final AbstractMTextDocumentExplainReader mExplainReader;
  private final MTextClient mClient;
  private final ResourceProviderImpl mResourceProvider;

  DocumentExplainContext(AbstractMTextDocumentExplainReader reader_, MTextClient client_, IResourceProvider resourceProvider_) {
    mExplainReader = reader_;
    mCustomMap = new HashMap();
    mClient = client_;
    // The docstore provider is adapted once here, so getResourceProvider returns the same instance
    // on every call.
    mResourceProvider = new ResourceProviderImpl(resourceProvider_);
  }

  public Map getCustomData() {
    return mCustomMap;
  }

  public String getVariableValue(int numberedVariable_) throws ScriptExecutionException {
    return getVariableValue(VariableName.newVariableName(numberedVariable_));
  }

  public String getVariableValue(String variableName_) throws ScriptExecutionException {
    // A null index selects the unindexed form of the name.
    return getVariableValue(VariableName.newVariableName(variableName_, null));
  }

  public String getVariableValue(String variableName_, int variableIndex_) throws ScriptExecutionException {
    // The index becomes its decimal string, so 3 is passed as "3".
    return getVariableValue(VariableName.newVariableName(variableName_, Integer.toString(variableIndex_)));
  }

  public String getVariableValue(VariableName variable_) throws ScriptExecutionException {
    try {
      return mExplainReader.valueOf(variable_);
    } catch (MTextFormatException ex_) {
      // The original exception is kept as the cause so the reader's failure stays traceable from
      // the script error.
      throw new ScriptExecutionException(ex_.getMessage(), ex_.getLocalizedMessage(), ex_);
    }
  }

  public void setVariableValue(int numberedVariable_, String value_) throws ScriptExecutionException {
    setVariableValue(VariableName.newVariableName(numberedVariable_), value_);
  }

  public void setVariableValue(String variableName_, int variableIndex_, String value_) throws ScriptExecutionException {
    setVariableValue(VariableName.newVariableName(variableName_, Integer.toString(variableIndex_)), value_);
  }

  public void setVariableValue(String variableName, String value_) throws ScriptExecutionException {
    setVariableValue(VariableName.newVariableName(variableName, null), value_);
  }

  public void setVariableValue(VariableName variableName_, String value_) throws ScriptExecutionException {
    try {
      mExplainReader.setVariableValue(variableName_, value_);
    } catch (MTextFormatException ex) {
      throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
    }
  }

  public DataProvider getDataProvider(String providerName_) throws ScriptExecutionException {
    return getDataProvider(VariableName.newDataProviderName(providerName_));
  }

  public DataProvider getDataProvider(VariableName providerName_) throws ScriptExecutionException {
    try {
      DataProvider result = mExplainReader.getDataProvider(providerName_);
      // Read-only providers are returned as they are; only writable ones get the change-tracking
      // wrapper.
      return wrapDataProvider(result);

    } catch (MTextFormatException ex_) {
      throw new ScriptExecutionException(ex_.getMessage(), ex_.getLocalizedMessage(), ex_);
    }
  }

  protected DataProvider wrapDataProvider(DataProvider result) {
    // A null result passes through unchanged because instanceof is false for null.
    return (result instanceof WritableDataProvider ? new WritableProviderWrapper((WritableDataProvider) result) : result);
  }

  /**
   * Wraps each element on next so children reached by iteration are tracked as well; remove is not
   * overridden, so the Iterator default throws UnsupportedOperationException.
   */
  private class IteratorWrapper implements Iterator<DataProvider> {
    private final Iterator<DataProvider> mDelegate;

    public IteratorWrapper(Iterator<DataProvider> delegate_) {
      mDelegate = delegate_;
    }

    @Override
    public boolean hasNext() {
      return mDelegate.hasNext();
    }

    @Override
    public DataProvider next() {
      return wrapDataProvider(mDelegate.next());
    }
  }

  public class WritableProviderWrapper implements WritableDataProvider {
    private final WritableDataProvider mDelegate;

    public WritableProviderWrapper(WritableDataProvider delegate_) {
      mDelegate = delegate_;
    }

    @Override
    public Iterator<DataProvider> iterator() {
      return new IteratorWrapper(mDelegate.iterator());
    }

    @Override
    public void setValue(String value) {
      // Recomputing defaults to true for the one-argument form.
      setValue(value, true);
    }

    @Override
    public void setValue(String value_, boolean recompute_) {
      // The key and old value are taken before the delegate changes, so the reader receives the
      // value from before the write.
      String name = getFullName();
      if (name != null) {
        // save original value only, if fullname is known
        mExplainReader.preserveOriginalValue(name, mDelegate, mDelegate.getValue());
      }
      mDelegate.setValue(value_);
      // Value writes pass true as the second flag, whereas add and remove pass false.
      mExplainReader.dataProviderChanged(mDelegate, true, recompute_);
    }

    /**
     * Builds the key under which an original value is stored: the node's metadata key, plus
     * ".instance(n)" for nodes whose model node is multiple. For example, with parent children A,
     * B, A, A and this delegate being the third child, idx rises to 0 at the first A and to 1 at
     * the third child, then stops, giving key + ".instance(1)". Providers that are not
     * DataModelNodeInstance yield null, and callers then skip preserving.
     */
    protected String getFullName() {
      if (mDelegate instanceof DataModelNodeInstance) {
        String name = mDelegate.getName();
        DataModelNodeInstance node = (DataModelNodeInstance) mDelegate;
        int idx = -1;
        if (node.getNode().isMultiple()) {
          DataModelNodeInstance parent = node.getParent();
          // Siblings are matched by name and compared by identity with the unwrapped delegate, so
          // only same-named siblings before this node advance the index.
          for (int i = 0; i < parent.count(); i++) {
            DataProvider next = parent.get(i);
            if (name.equals(next.getName())) {
              idx++;
              if (next == mDelegate) {
                break;
              }
            }
          }
        }
        // The provider name served only for sibling matching; the returned key is the metadata
        // key.
        name = node.getMetadataKey();
        if (idx > -1) {
          name = name + ".instance(" + idx + ")";
        }
        return name;
      } else {
        return null;
      }
    }

    @Override
    public String getName() {
      return mDelegate.getName();
    }

    @Override
    public void add(DataProvider child_) {
      mDelegate.add(child_);
    }

    @Override
    public String getNodeName() {
      return mDelegate.getNodeName();
    }

    @Override
    public void normalizeValue() {
      mDelegate.normalizeValue();
    }

    @Override
    public void normalizeValue(boolean preserveRecurringBlanks) {
      mDelegate.normalizeValue(preserveRecurringBlanks);
    }

    @Override
    public String getValue() {
      return mDelegate.getValue();
    }

    @Override
    public DataProvider getSubProvider(String name_) {
      return wrapDataProvider(mDelegate.getSubProvider(name_));
    }

    @Override
    public void remove(DataProvider dataProvider_) {
      if (dataProvider_ instanceof WritableProviderWrapper) {
        // Wrappers are unwrapped so the delegate receives its own child object rather than the
        // wrapper around it.
        mDelegate.remove(((WritableProviderWrapper) dataProvider_).mDelegate);
      } else {
        mDelegate.remove(dataProvider_);
      }
      // Removal always asks the reader to recompute, unlike add and setValue where the caller
      // chooses.
      mExplainReader.dataProviderChanged(mDelegate, false, true);
    }

    @Override
    public WritableDataProvider add(String name_) {
      return add(name_, true);
    }

    @Override
    public WritableDataProvider add(String name_, boolean recompute_) {
      // The new child is wrapped at once, so later writes to it are tracked too.
      WritableDataProvider result = (WritableDataProvider) wrapDataProvider(mDelegate.add(name_));
      if (result instanceof WritableProviderWrapper) {
        WritableProviderWrapper wrapper = (WritableProviderWrapper) result;
        String fullName = wrapper.getFullName();
        if (fullName != null) {
          // A null original value is recorded because the node did not exist before this add.
          mExplainReader.preserveOriginalValue(fullName, wrapper.mDelegate, null);
        }
      }
      // The change is reported for the parent delegate, not for the new child.
      mExplainReader.dataProviderChanged(mDelegate, false, recompute_);
      return result;
    }

    @Override
    public int count() {
      return mDelegate.count();
    }

    @Override
    public DataProvider get(int index_) throws IndexOutOfBoundsException {
      // Children fetched by position or by name are wrapped like those from the iterator.
      return wrapDataProvider(mDelegate.get(index_));
    }

    @Override
    public DataProvider get(String name_, int index_) throws IndexOutOfBoundsException {
      return wrapDataProvider(mDelegate.get(name_, index_));
    }

    @Override
    public int count(String name_) {
      return mDelegate.count(name_);
    }

    /**
     * Exposes the raw delegate so setDataProvider can hand the reader the underlying provider.
     */
    public WritableDataProvider unwrap() {
      return mDelegate;
    }
  }

  public void setDataProvider(DataProvider provider) throws ScriptExecutionException {
    try {
      // Only the wrapper is stripped; other providers reach the reader as passed.
      if (provider instanceof WritableProviderWrapper)
        provider = ((WritableProviderWrapper) provider).unwrap();
      mExplainReader.setDataProvider(provider);
    } catch (MTextFormatException ex_) {
      throw new ScriptExecutionException(ex_.getMessage(), ex_.getLocalizedMessage(), ex_);
    }
  }

  public InputStream getEmbeddedImage(String name_) throws ScriptExecutionException
  {
    try
    {
      return mExplainReader.getEmbeddedImage(name_);
    }
    catch(MTextFormatException ex)
    {
      throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
    }
  }

  public Iterator<String> getEmbeddedImageNames() throws ScriptExecutionException
  {
    try
    {
      return mExplainReader.getEmbeddedImageNames();
    }
    catch(MTextFormatException ex)
    {
      throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
    }
  }

  public void setEmbeddedImage(String name_, InputStream data_) throws ScriptExecutionException, IOException
  {
    try
    {
      mExplainReader.setEmbeddedImage(name_, data_);
    }
    catch(MTextFormatException ex)
    {
      throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
    }
  }

  public void removeEmbeddedImage(String name_) throws ScriptExecutionException
  {
    try
    {
      // The reader reports a missing image by returning false, which becomes an exception naming
      // the image.
      if (!mExplainReader.removeEmbeddedImage(name_))
      {
        throw new ScriptExecutionException(MessageFormat.format("Remove embedded image failed. Image \"{0}\" not found.", name_));
      }
    }
    catch(MTextFormatException ex)
    {
      throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
    }
  }

  public MTextClient getMTextClient() {
    return mClient;
  }

  public boolean isShowingModelDialogs() {
    return mExplainReader.isShowingDialogs();
  }

  public boolean isTopLevelModel() {
    return mExplainReader.isFirstModelLevel();
  }

  public boolean isModelDialogVisible()
  {
    return mExplainReader.isDialogVisible();
  }

  public DataValidationProblem[] getDataValidationProblems() {
    List<DataValidationProblem> result = new ArrayList<>();
    // The reader calls back once per model error, and each error becomes a problem entry with its
    // model name and index.
    mExplainReader.getDocument().getModelErrors(
        (modelName_, modelIndex_, error_) -> {
          // A missing target variable becomes an empty string, and the node instance is wrapped so
          // scripts editing it are tracked.
          result.add(new DataValidationProblem(error_.getMessage(),
            (error_.getTargetVariable() == null ? "" : error_.getTargetVariable().toOriginalMTextString()),
            (WritableDataProvider) wrapDataProvider(error_.getNodeInstance()), modelIndex_, modelName_));
        });
    // The array is sized to the list and is empty when the document reports no errors.
    return result.toArray(new DataValidationProblem[result.size()]);
  }

  public ResourceProvider getResourceProvider() {
    return mResourceProvider;
  }

  public void setEmbeddedObject(String name, InputStream data_) throws ScriptExecutionException, IOException {
    try {
      String newName = null;
      // A bare name with neither slash nor backslash is placed under the attachments folder, so
      // "logo.png" becomes "/targetFormatAttachments/logo.png" while "img/logo.png" is used
      // unchanged.
      if (!name.contains("\\") && !name.contains("/"))
        newName = "/targetFormatAttachments/" + name;
      else
        newName = name;
      mExplainReader.setEmbeddedObjects(newName, data_);
    } catch (MTextFormatException ex) {
      throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
    }
  }

  public Iterator<String> getEmbeddedObjectNames() throws ScriptExecutionException {
    // Unlike the image methods, the object getters and remover forward to the reader without
    // exception conversion.
    return mExplainReader.getEmbeddedObjectNames();
  }

  public InputStream getEmbeddedObject(String name) throws ScriptExecutionException {
    return mExplainReader.getEmbeddedObject(name);
  }

  public void removeEmbeddedObject(String name) throws ScriptExecutionException {
    mExplainReader.removeEmbeddedObject(name);
  }

  public Iterator<String> getDataProviderNames() throws ScriptExecutionException {
    try {
      // Names come from the reader's getDataProvidersNames, and its format errors are converted
      // like the other calls.
      return mExplainReader.getDataProvidersNames();
    } catch (MTextFormatException ex_) {
      throw new ScriptExecutionException(ex_.getMessage(), ex_.getLocalizedMessage(), ex_);
    }
  }
}
