/*
 * Gives document scripts access to the variables, data providers, embedded images and objects and
 * model state of an explain run by forwarding each call to the AbstractMTextDocumentExplainReader.
 * Where the reader's call throws MTextFormatException, the call rethrows it as
 * ScriptExecutionException with the same messages and the original as cause. Writable data
 * providers going to a script are wrapped, and child lookups and iterators wrap their results
 * again, so each value change, addition or removal made by a script first records the original
 * value and then notifies the reader. Wrappers coming back from a script are unwrapped before they
 * reach the reader.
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
     * An inner class so that each element can go through the enclosing wrapDataProvider; remove is
     * not overridden, so Iterator's default throws UnsupportedOperationException.
     */
    private class IteratorWrapper implements Iterator<DataProvider> {
        private final Iterator<DataProvider> mDelegate;

        public IteratorWrapper(Iterator<DataProvider> delegate) {
            mDelegate = delegate;
        }

        @Override
        public boolean hasNext() {
            return mDelegate.hasNext();

        }

        @Override
        public DataProvider next() {
            DataProvider next = mDelegate.next();
            return wrapDataProvider(next);
        }

    }

    /**
     * Created empty per context and returned as is by getCustomData, so scripts share and modify
     * the same map.
     */
    private final Map mCustomMap;
    private final AbstractMTextDocumentExplainReader mExplainReader;
    private final MTextClient mClient;
    private final ResourceProviderImpl mResourceProvider;

    DocumentExplainContext(AbstractMTextDocumentExplainReader reader, MTextClient client,
        IResourceProvider resourceProvider) {
        mExplainReader = reader;
        mCustomMap = new HashMap();
        mClient = client;
        // The docstore provider is wrapped once here; getResourceProvider always returns this same
        // wrapper.
        mResourceProvider = new ResourceProviderImpl(resourceProvider);
    }

    @Override
    public Map getCustomData() {
        return mCustomMap;
    }

    /**
     * The three public overloads build a VariableName and end in getVariableValue(VariableName): a
     * numbered variable, a plain name with a null index, or a name with the index turned into a
     * string, e.g. 2 becomes "2".
     */
    @Override
    public String getVariableValue(int numberedVariable)
        throws ScriptExecutionException {
        return getVariableValue(VariableName.newVariableName(numberedVariable));
    }

    @Override
    public String getVariableValue(String variableName) throws ScriptExecutionException {
        return getVariableValue(VariableName.newVariableName(variableName, null));
    }

    @Override
    public String getVariableValue(String variableName, int variableIndex)
        throws ScriptExecutionException {
        return getVariableValue(VariableName.newVariableName(variableName, Integer.toString(variableIndex)));
    }

    /**
     * The exception keeps both the plain and the localized message, with the format error as
     * cause.
     */
    public String getVariableValue(VariableName variable)
        throws ScriptExecutionException {
        try {
            return mExplainReader.valueOf(variable);
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same three forms as for reading, ending in setVariableValue(VariableName, String).
     */
    @Override
    public void setVariableValue(int numberedVariable, String value)
        throws ScriptExecutionException {
        setVariableValue(VariableName.newVariableName(numberedVariable), value);
    }

    @Override
    public void setVariableValue(String variableName, int variableIndex, String value)
        throws ScriptExecutionException {
        setVariableValue(VariableName.newVariableName(variableName, Integer.toString(variableIndex)), value);
    }

    @Override
    public void setVariableValue(String variableName, String value)
        throws ScriptExecutionException {
        setVariableValue(VariableName.newVariableName(variableName, null), value);
    }

    public void setVariableValue(VariableName variableName, String value)
        throws ScriptExecutionException {
        try {
            mExplainReader.setVariableValue(variableName, value);
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public DataProvider getDataProvider(String providerName) throws ScriptExecutionException {
        return getDataProvider(VariableName.newDataProviderName(providerName));
    }

    /**
     * The provider name goes through VariableName.newDataProviderName before the reader resolves
     * it.
     */
    public DataProvider getDataProvider(VariableName providerName) throws ScriptExecutionException {
        try {
            DataProvider result = mExplainReader.getDataProvider(providerName);
            return wrapDataProvider(result);
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * A null or read-only provider is returned unchanged; each call makes a new wrapper, so two
     * wrappers of one node are different objects.
     */
    protected DataProvider wrapDataProvider(DataProvider result) {
        return result instanceof WritableDataProvider
            ? new WritableProviderWrapper((WritableDataProvider) result)
            : result;
    }

    /**
     * Wraps a writable provider so that changes are reported to the reader and every child handed
     * out is wrapped too.
     */
    public class WritableProviderWrapper implements WritableDataProvider {
        private final WritableDataProvider mDelegate;

        public WritableProviderWrapper(WritableDataProvider delegate) {
            mDelegate = delegate;
        }

        @Override
        public Iterator<DataProvider> iterator() {
            return new IteratorWrapper(mDelegate.iterator());
        }

        @Override
        public void setValue(String value) {
            setValue(value, true);
        }

        /**
         * The old value is saved under the node's full name before it is overwritten; nodes
         * without a full name are changed and reported without saving it.
         */
        @Override
        public void setValue(String value, boolean recompute) {
            String name = getFullName();
            if (name != null) {
                mExplainReader.preserveOriginalValue(name, mDelegate, mDelegate.getValue());
            }
            mDelegate.setValue(value);
            mExplainReader.dataProviderChanged(mDelegate, true, recompute);
        }

        /**
         * For a node marked multiple, counts the same-named children of its parent up to and
         * including itself: with children a, b, a and the node being the second a, idx becomes 1
         * and the result is the metadata key plus ".instance(1)". Providers other than
         * DataModelNodeInstance yield null.
         */
        protected String getFullName() {
            if (mDelegate instanceof DataModelNodeInstance) {
                String name = mDelegate.getName();
                DataModelNodeInstance node = (DataModelNodeInstance)mDelegate;
                // For a multiple node, determine its index among the same-named siblings.
                int idx = -1;
                // A node not marked multiple keeps idx at -1 and gets the bare metadata key.
                if (node.getNode().isMultiple()) {
                    DataModelNodeInstance parent = node.getParent();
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
                name = node.getMetadataKey();
                if (idx > -1) {
                    name = name + ".instance(" + idx + ")";
                }
                return name;
            }
            return null;
        }

        @Override
        public String getName() {
            return mDelegate.getName();
        }

        @Override
        public void add(DataProvider child) {
            mDelegate.add(child);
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
        public DataProvider getSubProvider(String name) {
            return wrapDataProvider(mDelegate.getSubProvider(name));
        }

        /**
         * The wrapper is stripped first so the delegate can find its own child; the change is
         * always reported with recompute set.
         */
        @Override
        public void remove(DataProvider dataProvider) {
            if (dataProvider instanceof WritableProviderWrapper) {
                mDelegate.remove(((WritableProviderWrapper) dataProvider).mDelegate);
            } else {
                mDelegate.remove(dataProvider);
            }
            mExplainReader.dataProviderChanged(mDelegate, false, true);
        }

        @Override
        public WritableDataProvider add(String name) {
            return add(name, true);
        }

        /**
         * The new child is recorded with a null original value, and the parent is then reported
         * changed.
         */
        @Override
        public WritableDataProvider add(String name, boolean recompute) {
            WritableDataProvider result = (WritableDataProvider) wrapDataProvider(mDelegate.add(name));
            if(result instanceof WritableProviderWrapper) {
                String fullName = ((WritableProviderWrapper)result).getFullName();
                if(fullName != null) {
                    mExplainReader.preserveOriginalValue(fullName, ((WritableProviderWrapper)result).mDelegate, null);
                }
            }
            mExplainReader.dataProviderChanged(mDelegate, false, recompute);
            return result;
        }

        @Override
        public int count() {
            return mDelegate.count();
        }

        @Override
        public DataProvider get(int index) throws IndexOutOfBoundsException {
            return wrapDataProvider(mDelegate.get(index));
        }

        @Override
        public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
            return wrapDataProvider(mDelegate.get(name, index));
        }

        @Override
        public int count(String name) {
            return mDelegate.count(name);
        }

        /**
         * Lets setDataProvider hand the reader the underlying provider rather than the wrapper.
         */
        public WritableDataProvider unwrap() {
            return mDelegate;
        }

    }

    /**
     * Wrapped providers are unwrapped before the reader receives them.
     */
    @Override
    public void setDataProvider(DataProvider provider) throws ScriptExecutionException {
        try {
            if (provider instanceof WritableProviderWrapper) {
                provider = ((WritableProviderWrapper) provider).unwrap();
            }
            mExplainReader.setDataProvider(provider);
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public InputStream getEmbeddedImage(String name) throws ScriptExecutionException {
        try {
            return mExplainReader.getEmbeddedImage(name);
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public Iterator<String> getEmbeddedImageNames() throws ScriptExecutionException {
        try {
            return mExplainReader.getEmbeddedImageNames();
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void setEmbeddedImage(String name, InputStream data) throws ScriptExecutionException, IOException {
        try {
            mExplainReader.setEmbeddedImage(name, data);
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * A false result from the reader becomes a ScriptExecutionException naming the image.
     */
    @Override
    public void removeEmbeddedImage(String name) throws ScriptExecutionException {
        try {
            if (!mExplainReader.removeEmbeddedImage(name)) {
                throw new ScriptExecutionException(
                    MessageFormat.format("Remove embedded image failed. Image \"{0}\" not found.", name));
            }
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public MTextClient getMTextClient() {
        return mClient;
    }

    @Override
    public boolean isShowingModelDialogs() {
        return mExplainReader.isShowingDialogs();
    }

    @Override
    public boolean isTopLevelModel() {
        return mExplainReader.isFirstModelLevel();
    }

    @Override
    public boolean isModelDialogVisible() {
        return mExplainReader.isDialogVisible();
    }

    /**
     * The reader's model errors are collected through its callback; an error without target
     * variable gets an empty string, and its node instance is wrapped so a script's changes to it
     * reach the reader.
     */
    @Override
    public DataValidationProblem[] getDataValidationProblems() {
        List<DataValidationProblem> result = new ArrayList<>();
        mExplainReader.getDocument().getModelErrors((modelName, modelIndex, error) -> {
            result.add(new DataValidationProblem(error.getMessage(), error.getTargetVariable() == null
                ? ""
                : error.getTargetVariable().toOriginalMTextString(), (WritableDataProvider) wrapDataProvider(error
                .getNodeInstance()), modelIndex, modelName));
        });
        return result.toArray(new DataValidationProblem[result.size()]);
    }

    @Override
    public ResourceProvider getResourceProvider() {
        return mResourceProvider;
    }

    @Override
    public void setEmbeddedObject(String name, InputStream data) throws ScriptExecutionException, IOException {
        try {
            // "logo.png" becomes "/targetFormatAttachments/logo.png", while "img/logo.png" or
            // "img\logo.png" is passed on unchanged.
            String newName = null;
            // names without a path go into the target format attachments folder
            if (!name.contains("\\") && !name.contains("/")) {
                newName = "/targetFormatAttachments/" + name;
            } else {
                newName = name;
            }
            mExplainReader.setEmbeddedObjects(newName, data);
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }

    }

    /**
     * These object calls pass the name straight through without adding a folder and do not catch
     * MTextFormatException.
     */
    @Override
    public Iterator<String> getEmbeddedObjectNames() throws ScriptExecutionException {
        return mExplainReader.getEmbeddedObjectNames();
    }

    @Override
    public InputStream getEmbeddedObject(String name) throws ScriptExecutionException {
        return mExplainReader.getEmbeddedObject(name);
    }

    @Override
    public void removeEmbeddedObject(String name) throws ScriptExecutionException {
        mExplainReader.removeEmbeddedObject(name);
    }

    @Override
    public Iterator<String> getDataProviderNames() throws ScriptExecutionException {
        try {
            return mExplainReader.getDataProvidersNames();
        } catch (MTextFormatException e) {
            throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
        }
    }


}
