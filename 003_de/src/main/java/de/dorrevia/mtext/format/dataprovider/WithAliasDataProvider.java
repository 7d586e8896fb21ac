/*
 * Wraps another data provider and forwards read calls to it, returning null or 0 when no wrapped
 * provider is set. Write calls and absent-node lookups are forwarded only when the wrapped
 * provider implements the matching interface; otherwise they do nothing or return null. The
 * reported name comes from the loop variable when one is given, else from the wrapped provider,
 * with a leading "$" removed. The wrapped provider and the parent it was resolved against are the
 * mutable state: when that parent is replaced, updateWrappedProvider re-resolves the provider name
 * through the manager and either swaps in the new result or unregisters this wrapper.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.AbstractUserDataHolder;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.editor.model.VariableName;

import java.util.Iterator;

/**
 * A data provider that adds an additional alias name to a wrapped data
 * provider. This alias name can also contain variables. Further, this class
 * provides updating of the wrapped provider if the parent provider changes.
 */
public class WithAliasDataProvider extends AbstractUserDataHolder implements DataProvider, IWrappedDataProvider,
        IAbsentDataModelNodeInstanceParent, WritableDataProvider {

    /**
     * Target of every delegating call; may be null, in which case reads yield null or 0 and writes
     * are ignored.
     */
    private DataProvider mProvider;
    /**
     * Parent that mProvider was resolved against; updateWrappedProvider compares it with the
     * previous parent to decide whether a parent change concerns this wrapper.
     */
    private DataProvider mParentProvider;
    /**
     * Expression that is re-parsed, in its MText string form, to recompute mProvider after a
     * parent change.
     */
    private VariableName mProviderName;
    /**
     * When set, its name takes precedence over the wrapped provider's name in getName.
     */
    private VariableName mLoopVariable;

    public WithAliasDataProvider(VariableName providerName, VariableName loopVariable, DataProvider parent,
            DataProvider provider) {
        mProviderName = providerName;
        mLoopVariable = loopVariable;
        mProvider = provider;
        mParentProvider = parent;
    }

    @Override
    public Iterator<DataProvider> iterator() {
        // Yields null rather than an empty iterator when nothing is wrapped, so callers must check
        // before iterating.
        return mProvider != null ? mProvider.iterator() : null;
    }

    @Override
    public String getName() {
        // Example: loop variable "$item" gives "item"; with no loop variable and a provider named
        // "order" the result is "order"; only one leading "$" is stripped, so "$$x" gives "$x".
        String name = mLoopVariable != null ? mLoopVariable.getName() : (mProvider != null ? mProvider.getName() : null);
        if (name != null && name.startsWith("$")) {
            name = name.substring(1);
        }
        return name;
    }

    @Override
    public String getNodeName() {
        return mProvider != null ? mProvider.getNodeName() : null;
    }

    @Override
    public String getValue() {
        return mProvider != null ? mProvider.getValue() : null;
    }

    @Override
    public DataProvider getSubProvider(String name) {
        return mProvider != null ? mProvider.getSubProvider(name) : null;
    }

    @Override
    public int count() {
        return mProvider != null ? mProvider.count() : 0;
    }

    @Override
    public DataProvider get(int index) throws IndexOutOfBoundsException {
        return mProvider != null ? mProvider.get(index) : null;
    }

    @Override
    public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
        return mProvider != null ? mProvider.get(name, index) : null;
    }

    @Override
    public int count(String name) {
        return mProvider != null ? mProvider.count(name) : 0;
    }

    @Override
    public void updateWrappedProvider(DataProviderManager manager, DataProvider previousParent, DataProvider newParent) {
        // Reacts only when the replaced parent is the one this wrapper was computed with; a null
        // previousParent or any other parent leaves the wrapper unchanged.
        if (previousParent != null && previousParent.equals(mParentProvider)) {
            // The provider was computed with the same data provider as parent...
            // This is what we expected.
            DataProviderManager.ParseResult res = manager.parse(0, mProviderName.toMTextString(), null, null);
            // newParent is dereferenced here, so it must not be null once the old parent matched;
            // a result that resolves under a different parent is rejected and leads to removal.
            if (res != null && res.getProvider() != null && newParent.equals(res.getParent())) {
                // The same provider name now computes to a provider with the same parent
                mProvider = res.getProvider();
                // Recording the new parent makes the next parent change compare against it instead
                // of the stale one.
                mParentProvider = newParent;
            }
            else {
                // Either the provider name can't be resolved now or
                // it refers to another parent than before.
                // Now the provider is useless and will be removed.
                manager.removeProvider(getName(), this);
            }
        }
    }

    @Override
    public DataProvider getProvider() {
        return mProvider;
    }

    @Override
    public void setValue(String value) {
        // Defaults to recomputing after the value is set.
        setValue(value, true);
    }

    @Override
    public void setValue(String value, boolean recompute) {
        // instanceof is false for null, so a missing or read-only wrapped provider makes the write
        // a silent no-op.
        if (mProvider instanceof WritableDataProvider) {
            ((WritableDataProvider) mProvider).setValue(value, recompute);
        }
    }

    @Override
    public void add(DataProvider child) {
        if (mProvider instanceof WritableDataProvider) {
            ((WritableDataProvider) mProvider).add(child);
        }
    }

    @Override
    public void normalizeValue() {
        if (mProvider instanceof WritableDataProvider) {
            ((WritableDataProvider) mProvider).normalizeValue();
        }
    }

    @Override
    public void normalizeValue(boolean preserveRecurringBlanks) {
        if (mProvider instanceof WritableDataProvider) {
            ((WritableDataProvider) mProvider).normalizeValue(preserveRecurringBlanks);
        }
    }

    @Override
    public void remove(DataProvider dataProvider) {
        if (mProvider instanceof WritableDataProvider) {
            ((WritableDataProvider) mProvider).remove(dataProvider);
        }
    }

    @Override
    public WritableDataProvider add(String name) {
        return add(name, true);
    }

    @Override
    public WritableDataProvider add(String name, boolean recompute) {
        // Returns null when the wrapped provider cannot accept children, so callers get no new
        // node.
        if (mProvider instanceof WritableDataProvider) {
            return ((WritableDataProvider) mProvider).add(name, recompute);
        }
        return null;
    }

    @Override
    public DataProvider getAbsentSubProvider(String name) {
        // Absent-node lookups work only if the wrapped provider supports them; otherwise null is
        // returned.
        if (mProvider instanceof IAbsentDataModelNodeInstanceParent) {
            return ((IAbsentDataModelNodeInstanceParent) mProvider).getAbsentSubProvider(name);
        }
        return null;
    }

    @Override
    public DataProvider getAbsentSubProvider(String name, int index) {
        if (mProvider instanceof IAbsentDataModelNodeInstanceParent) {
            return ((IAbsentDataModelNodeInstanceParent) mProvider).getAbsentSubProvider(name, index);
        }
        return null;
    }
}
