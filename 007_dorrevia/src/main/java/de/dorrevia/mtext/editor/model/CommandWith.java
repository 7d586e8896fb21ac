/*
 * Represents a .WITH or .FOREACH command, or the .END that closes one, and also acts as the data
 * provider it places in the document. Reads, counts, iteration and writes are forwarded to
 * mProvider. When mProvider is null, they return empty results or throw IndexOutOfBoundsException;
 * when it is not writable, writes are ignored. mParentProvider and mWithExpression record where
 * the provider came from, so updateWrappedProvider can resolve it again after its parent changes.
 * mAsVariable is the key in the DataProviderManager, and beforeRemoval deregisters it.
 * mFromForeach decides whether the command serializes as .WITH, .FOREACH or nothing.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.UserDataHolder;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.IAbsentDataModelNodeInstanceParent;
import de.dorrevia.mtext.format.dataprovider.IWrappedDataProvider;
import de.dorrevia.mtext.format.dataprovider.LocalDataProvider;

import java.util.Collections;
import java.util.Iterator;

/**
 * Implementation of the .WITH command.
 */
public class CommandWith extends Command implements DataProvider,
    LocalDataProvider, IAbsentDataModelNodeInstanceParent,
    IWrappedDataProvider, WritableDataProvider, UserDataHolder
{

    /**
     * Enum type indicating the position in a foreach-loop.
     */
    static enum Foreach
    {
        /**
         * NONE means the command is not part of a loop, START means it opens a .FOREACH, and
         * CONTINUATION means it continues a loop and serializes to an empty string.
         */
        NONE, START, CONTINUATION
    };

    /**
     * Not final, because updateWrappedProvider replaces it when the provider is resolved under a
     * new parent.
     */
    private DataProvider mParentProvider;

    /**
     * May be null; the delegating methods then return "", 0 or an empty iterator, or throw
     * IndexOutOfBoundsException. updateWrappedProvider can replace it.
     */
    private DataProvider mProvider;

    /**
     * Name of the provider. getName and getNodeName use it as a fallback when there is no provider
     * or no as-variable.
     */
    private final VariableName mProviderName;

    /**
     * Key under which the provider is registered in the DataProviderManager. beforeRemoval,
     * updateWrappedProvider, isAlwaysStoreInList and toMTextString call getName on it without a
     * null check.
     */
    private final VariableName mAsVariable;

    /**
     * A null value marks this command as an .END; see isEnd and toMTextString.
     */
    private final VariableName mWithExpression;

    /**
     * Specifies whether this .WITH command is for a .START of a
     * .FOREACH-loop, for a contination of the loop or not part of a loop.
     */
    private Foreach mFromForeach;

    /**
     * Opaque object kept only for the UserDataHolder interface; nothing else in this class reads
     * it.
     */
    private Object mUserData;

    /**
     * Main constructor.
     * @param parent
     * @param font
     * @param parentProvider
     * @param provider
     * @param withExpression
     */
    public CommandWith(final AbstractDocumentPart parent,
        final FontData font, final DataProvider parentProvider,
        final DataProvider provider, final VariableName withExpression,
        final VariableName providerName, final VariableName asVariable,
        final Foreach fromForeach)
    {
        // All arguments are stored as given, without validation; null providers and a null
        // with-expression are allowed.
        super(parent, font, MTextCommand.WITH);
        this.mParentProvider = parentProvider;
        this.mProvider = provider;
        this.mWithExpression = withExpression;
        this.mProviderName = providerName;
        this.mAsVariable = asVariable;
        this.mFromForeach = fromForeach;
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#toMTextString()
     */
    public String toMTextString(final String crlf)
    {
        // The .END check comes first, so a closing command serializes as ".END" whatever
        // mFromForeach holds.
        if (this.mWithExpression == null)
        {
            return ".END";
        }
        // A loop continuation repeats a .FOREACH that already appears earlier, so it writes no
        // text of its own.
        if (this.isForeachContinuation())
        {
            // no commands for continuation of foreach
            return "";
        }
        final StringBuffer result = new StringBuffer();
        String withExpression = this.mWithExpression.getName();
        // For a loop start, the stored expression ends in a segment after its last dot that is not
        // written. For example, "$order.items.item" is written as ".FOREACH $order.items as ...".
        if (this.isForeachStart())
        {
            result.append(".FOREACH");
            final int idx = withExpression.lastIndexOf('.');
            withExpression = withExpression.substring(0, idx);
        }
        else
        {
            result.append(".WITH");
        }
        result.append(' ');
        result.append(withExpression);
        // A plain command gives, for example, ".WITH $order as $o", using the as-variable's
        // getName form.
        result.append(" as ").append(mAsVariable.getName());
        return result.toString();
    }

    /**
     * @see de.dorrevia.mtext.editor.model.DocumentPart#newUndoDeleteOperation(int)
     */
    public UndoRedoOperation newUndoDeleteOperation(final int position)
    {
        // The undo operation captures the current parent provider and provider, which may have
        // been replaced by updateWrappedProvider, together with the names and the loop state.
        return new UndoInsertWithCommand(true, position, this.getFont(),
            this.mParentProvider, this.mProvider, this.mWithExpression,
            this.mProviderName, this.mAsVariable, this.mFromForeach);
    }

    /**
     * @see de.dorrevia.mtext.editor.model.Command#evaluate(de.dorrevia.mtext.format.VariableValues)
     */
    public String evaluate(
        final VariableValues variableValues,
        final String completeName)
    {
        // Evaluating yields the provider's value, or "" when there is no provider.
        return this.getValue();
    }

    public boolean isNotifyOnPageChange()
    {
        return false;
    }

    /**
     * Name order: the as-variable without its first character, else the provider's own name, else
     * the provider-name variable without its first character, else "". For example, an as-variable
     * "$o" gives "o".
     */
    public String getName()
    {
        String providerName = mProviderName == null ? ""
            : getVariableName(mProviderName);
        return mAsVariable == null ? (mProvider == null ? providerName
            : mProvider.getName()) : getVariableName(mAsVariable);
    }

    /**
     * Drops the first character of the name. Case-sensitive names use their original spelling, so
     * letter case is preserved.
     */
    private String getVariableName(final VariableName name)
    {
        if (name == null)
        {
            return "";
        }
        if (name instanceof VariableName.CaseSensitiveVariableName)
        {
            return ((VariableName.CaseSensitiveVariableName)name)
                .getOriginalName().substring(1);
        }
        return name.getName().substring(1);
    }

    /**
     * Unlike getName, this ignores the as-variable: it prefers the provider's name and otherwise
     * uses the provider-name variable without its first character.
     */
    public String getNodeName()
    {
        if (mProvider == null)
        {
            return mProviderName == null ? "" : mProviderName.getName()
                .substring(1);
        }
        return this.mProvider.getName();
    }

    public DataProvider getSubProvider(final String name)
    {
        // Without a provider there are no sub-providers, so any name gives null.
        return this.mProvider == null ? null : this.mProvider
            .getSubProvider(name);
    }

    public String getValue()
    {
        return this.mProvider == null ? "" : this.mProvider.getValue();
    }

    public Iterator<DataProvider> iterator()
    {
        // Without a provider, iteration yields an empty iterator instead of null, so callers can
        // loop without a check.
        return this.mProvider == null ? Collections.<DataProvider> emptyList()
            .iterator() : this.mProvider.iterator();
    }

    public DataProvider getProvider()
    {
        return this.mProvider;
    }

    protected void beforeRemoval()
    {
        // Deregistration is skipped while the parent Paragraph reports that it is splitting, so
        // the registration survives a split. Otherwise the as-variable's entry for this command is
        // removed from the document's manager.
        if (!this.isParagraphSplitting())
        {
            final Document document = this.getDocument();
            final DataProviderManager dpm = document.getDataProviderManager();
            dpm.removeProvider(this.mAsVariable.getName(), this);
        }
        super.beforeRemoval();
    }

    /**
     * Only a Paragraph parent can report splitting; any other parent, or none, gives false.
     */
    private boolean isParagraphSplitting()
    {
        final AbstractDocumentPart parent = this.getParent();
        if (parent instanceof Paragraph)
        {
            return ((Paragraph)parent).isSplitting();
        }
        return false;
    }

    public int count()
    {
        return this.mProvider == null ? 0 : this.mProvider.count();
    }

    /**
     * Without a provider, every index is out of bounds, including 0.
     */
    public DataProvider get(final int index) throws IndexOutOfBoundsException
    {
        if (this.mProvider == null)
        {
            throw new IndexOutOfBoundsException();
        }
        return this.mProvider.get(index);
    }

    public DataProvider get(final String name, final int index)
        throws IndexOutOfBoundsException
    {
        if (this.mProvider == null)
        {
            throw new IndexOutOfBoundsException();
        }
        return this.mProvider.get(name, index);
    }

    public int count(final String name)
    {
        if (this.mProvider == null)
        {
            return 0;
        }
        return this.mProvider.count(name);
    }

    /**
     * Debug form: the base string followed by the serialized command, with an empty line
     * separator.
     */
    public String toString()
    {
        return super.toString() + toMTextString("");
    }

    public DataProvider getParentProvider()
    {
        return this.mParentProvider;
    }

    public VariableName getAsVariable()
    {
        return this.mAsVariable;
    }

    public VariableName getWithExpression()
    {
        return this.mWithExpression;
    }

    /**
     * Returns the real data provider, unwrapping all nested CommandWith
     * providers.
     * @param maybeWithProvider
     * @return The innermost provider that is not a CommandWith.
     */
    public static DataProvider unwrap(DataProvider maybeWithProvider)
    {
        // Follows getProvider through nested commands until it reaches a provider that is not a
        // CommandWith. For example, With(With(x)) gives x. A null provider ends the loop, and null
        // is returned.
        while (maybeWithProvider instanceof CommandWith)
        {
            maybeWithProvider = ((CommandWith)maybeWithProvider).getProvider();
        }
        return maybeWithProvider;
    }

    /**
     * Returns an absent sub-provider if there is such a sub-provider. See
     * {@link DataModelNodeInstance#getAbsentSubProvider(String)} for details.
     * @param name The name of the node for which the absent sub-provider
     *            information is retrieved.
     * @return The absent sub-provider or null if it does not exist.
     */
    public DataProvider getAbsentSubProvider(final String name)
    {
        // Only DataModelNodeInstance providers know about absent sub-providers; any other
        // provider, or none, gives null.
        if (this.mProvider instanceof DataModelNodeInstance)
        {
            return ((DataModelNodeInstance)this.mProvider)
                .getAbsentSubProvider(name);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the information about an absent sub-provider for the given name
     * and sub-index. See
     * {@link DataModelNodeInstance#getAbsentSubProvider(String, int)} for
     * details.
     * @param name The name of the parent provider.
     * @param subIndex The sub-index of the child provider.
     * @return The absent sub-provider or null if it does not exist.
     */
    public DataProvider getAbsentSubProvider(final String name,
        final int subIndex)
    {
        if (this.mProvider instanceof DataModelNodeInstance)
        {
            return ((DataModelNodeInstance)this.mProvider)
                .getAbsentSubProvider(name, subIndex);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns whether this with command is the start of a .FOREACH loop.
     * @return true
     */
    public boolean isForeachStart()
    {
        // The enum constant is the receiver of equals, so a null mFromForeach simply gives false.
        return Foreach.START.equals(this.mFromForeach);
    }

    /**
     * Returns whether this command starts a continuation of a .FOREACH loop.
     * @return
     */
    public boolean isForeachContinuation()
    {
        return Foreach.CONTINUATION.equals(this.mFromForeach);
    }

    /**
     * Returns the value for the indicator whether and which type of .FOREACH
     * this command is.
     * @return NONE if this .WITH does not contain a loop, START if the loop is
     *         started with this .WITH and CONTINUATION if this command starts a
     *         continuation of a loop.
     */
    public Foreach getFromForeach()
    {
        return this.mFromForeach;
    }

    /**
     * True exactly for the closing command, which has no with-expression.
     */
    public boolean isEnd()
    {
        return this.mWithExpression == null;
    }

    /*
     * (non-Javadoc)
     * @see
     * de.dorrevia.mtext.format.dataprovider.IAbsentDataModelNodeInstanceParent
     * #getRootPath()
     */
    public String getRootPath()
    {
        // Builds a dot-separated path. It starts with the path of an enclosing .WITH, then
        // prepends the names of a DataModelNodeInstance parent and its ancestors, then appends
        // this node's name. For example, parent "items" under root "order" with node "item" gives
        // "order.items.item".
        final StringBuilder result = new StringBuilder();
        if (this.mParentProvider instanceof CommandWith)
        {
            result.append(((CommandWith)this.mParentProvider).getRootPath());
        }
        if (this.mParentProvider instanceof DataModelNodeInstance)
        {
            DataModelNodeInstance parent = (DataModelNodeInstance)this.mParentProvider;
            while (parent != null)
            {
                // A dot is inserted only when text is already present, so the path never starts
                // with a dot.
                if (result.length() > 0)
                {
                    result.insert(0, ".");
                }
                result.insert(0, parent.getNodeName());
                parent = parent.getParent();
            }
        }
        // Same rule for the final segment: a dot is added only if a prefix exists.
        if (result.length() > 0)
        {
            result.append(".");
        }
        result.append(this.getNodeName());
        return result.toString();
    }

    /**
     * @see de.dorrevia.mtext.format.dataprovider.LocalDataProvider#getPosition()
     */
    public LocalDataProvider.Position getPosition()
    {
        // A new FieldPosition wrapping this command is created on each call.
        return new FieldPosition(this);
    }

    public boolean isFromHeaderOrFooter()
    {
        final AbstractDocumentPart parent = getParent();
        // A detached command has no parent and counts as not coming from a header or footer.
        return parent != null && parent.isFromHeaderOrFooter();
    }

    public boolean isEditorFormat()
    {
        final Document document = this.getDocument();
        // Editor format means the owning document inserts commands; a detached command gives
        // false.
        return document != null && document.isInsertCommands();
    }

    /**
     * @see de.dorrevia.mtext.format.dataprovider.IWrappedDataProvider#updateWrappedProvider(de.dorrevia.mtext.format.dataprovider.DataProviderManager,
     *      de.dorrevia.mtext.api.databinding.DataProvider,
     *      de.dorrevia.mtext.api.databinding.DataProvider)
     */
    public void updateWrappedProvider(final DataProviderManager manager,
        final DataProvider previousParent, final DataProvider newParent)
    {
        // Acts only for a non-.END command whose current parent equals the previous parent being
        // replaced. The with-expression is parsed again at this offset, using the document's
        // command list, or null when the command is detached.
        if (!isEnd() && previousParent != null
            && previousParent.equals(this.mParentProvider))
        {
            final Document document = this.getDocument();
            final CommandList commands = document != null ? document
                .getCommands() : null;
            final DataProviderManager.ParseResult res = manager.parse(
                this.getDocumentOffset(),
                this.mWithExpression.toMTextString(), commands, null);
            // The new provider is adopted only if parsing found one whose parent is newParent.
            // Otherwise the provider is deregistered under the as-variable, and mProvider and
            // mParentProvider keep their old values.
            if (res != null && res.getProvider() != null
                && newParent.equals(res.getParent()))
            {
                this.mProvider = res.getProvider();
                this.mParentProvider = newParent;
            }
            else
            {
                manager.removeProvider(this.mAsVariable.getName(), this);
            }
        }
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#setValue(java.lang.String)
     */
    public void setValue(final String string)
    {
        // Writes are forwarded only to a writable provider; otherwise the value is silently
        // dropped. The other write methods below follow the same rule.
        if (this.mProvider instanceof WritableDataProvider)
        {
            ((WritableDataProvider)this.mProvider).setValue(string);
        }
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#setValue(java.lang.String,
     *      boolean)
     */
    public void setValue(final String string, final boolean recompute)
    {
        if (this.mProvider instanceof WritableDataProvider)
        {
            ((WritableDataProvider)this.mProvider).setValue(string, recompute);
        }
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#add(de.dorrevia.mtext.api.databinding.DataProvider)
     */
    public void add(final DataProvider child)
    {
        if (this.mProvider instanceof WritableDataProvider)
        {
            ((WritableDataProvider)this.mProvider).add(child);
        }
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#normalizeValue()
     */
    public void normalizeValue()
    {
        if (this.mProvider instanceof WritableDataProvider)
        {
            ((WritableDataProvider)this.mProvider).normalizeValue();
        }
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#normalizeValue(boolean)
     */
    public void normalizeValue(final boolean preserveRecurringBlanks)
    {
        if (this.mProvider instanceof WritableDataProvider)
        {
            ((WritableDataProvider)this.mProvider)
                .normalizeValue(preserveRecurringBlanks);
        }
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#remove(de.dorrevia.mtext.api.databinding.DataProvider)
     */
    public void remove(final DataProvider dataProvider)
    {
        if (this.mProvider instanceof WritableDataProvider)
        {
            ((WritableDataProvider)this.mProvider).remove(dataProvider);
        }
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#isAlwaysStoreInList()
     */
    public boolean isAlwaysStoreInList()
    {
        // True only when the document's header data providers contain the as-variable's name; a
        // detached command gives false.
        final Document document = this.getDocument();
        return document != null
            && document.getHeaderDataProviders().contains(
                this.mAsVariable.getName());
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#add(java.lang.String)
     */
    public WritableDataProvider add(final String name)
    {
        // Returns null when the provider is missing or not writable, so no child is created.
        if (this.mProvider instanceof WritableDataProvider)
        {
            return ((WritableDataProvider)this.mProvider).add(name);
        }
        return null;
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.WritableDataProvider#add(java.lang.String,
     *      boolean)
     */
    public WritableDataProvider add(final String name, final boolean recompute)
    {
        if (this.mProvider instanceof WritableDataProvider)
        {
            return ((WritableDataProvider)this.mProvider).add(name, recompute);
        }
        return null;
    }

    /**
     * Sets the value of the foreach-indicator. See
     * {@link #isForeachContinuation()} and {@link #isForeachStart()}.
     * @param fromForeach See
     *            {@link CommandWith#CommandWith(AbstractDocumentPart, FontData, DataProvider, DataProvider, VariableName, VariableName, VariableName, Foreach)}
     *            for details.
     */
    public void setFromForeach(final Foreach fromForeach)
    {
        // Changing the indicator changes what toMTextString writes: .WITH, .FOREACH or nothing.
        this.mFromForeach = fromForeach;
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.UserDataHolder#setUserData(java.lang.Object)
     */
    public void setUserData(final Object userData)
    {
        this.mUserData = userData;
    }

    /**
     * @see de.dorrevia.mtext.api.databinding.UserDataHolder#getUserData()
     */
    public Object getUserData()
    {
        return this.mUserData;
    }

}
