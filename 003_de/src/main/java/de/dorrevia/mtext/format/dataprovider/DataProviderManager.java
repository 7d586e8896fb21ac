package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.CommandWith;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentExplainContext;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.DataProviderFunction;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.IScriptableResource;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * <p>
 * MText data provider management.
 * </p>
 * <p>
 * Data providers build up a tree model of data which can be referenced by expressions like
 * <code>$xyz.subXyz.counter</code>.
 * </p>
 */
public class DataProviderManager implements Iterable<DataProvider>
{
    /**
     * <p>
     * Information on a parsed data provider expression.
     * </p>
     * <p>
     * For expressions like <code>$xyz.subnode1.subnode2(param1).subnode3</code> the following information is provided:
     * <ul>
     * <li><code>provider</code>: The last parsed provider, e.g. subnode3 in above expression to retrieve a value.</li>
     * <li><code>pos</code>: The index of the character after the last character belonging to the expression.</li>
     * <li><code>parent</code>: The parent of the last parsed provider.</li>
     * </ul>
     * </p>
     */
    public static class ParseResult
    {
        final private DataProvider mProvider;
        final private int mPos;
        final private DataProvider mParent;
        final private boolean mChildren;

        /**
         * <p>
         * Creates a new parse result object.
         * </p>
         *
         * @param provider the final resolved data provider.
         * @param parent the parent of the final resolved data provider.
         * @param pos the expression's end position.
         * @param children indicates that the value should be taken from the children of the provider.
         */
        public ParseResult(DataProvider provider, DataProvider parent, int pos, boolean children)
        {
            mProvider = provider;
            mParent = parent;
            mPos = pos;
            mChildren = children;
        }

        private ParseResult(RootDataProvider rootProvider)
        {
            this(rootProvider, null, 0, false);
        }

        public String getValue()
        {
            return mProvider.getValue();
        }

        public boolean setValue(String value)
        {
            if (mProvider instanceof WritableDataProvider)
            {
                WritableDataProvider writableProvider = (WritableDataProvider) mProvider;
                // Writing an equal value is skipped, so the instance is only marked modified on a
                // real change. The returned flag is true only when a write happened, and value
                // must not be null.
                if (!value.equals(getValue()))
                {
                    writableProvider.setValue(value);
                    // The written provider may be a with-command wrapper, and the modified flag
                    // belongs on the data model node instance it wraps.
                    DataProvider target = CommandWith.unwrap(writableProvider);
                    if (target instanceof DataModelNodeInstance)
                    {
                        ((DataModelNodeInstance) target).setValueModified(true);
                    }
                    return true;
                }
            }
            return false;
        }

        public int getPos()
        {
            return mPos;
        }

        public DataProvider getProvider()
        {
            return mProvider;
        }

        public DataProvider getParent()
        {
            return mParent;
        }
        
        public boolean isChildren()
        {
            return mChildren;
        }
        
    }

    /**
     * Root of all registered data providers.
     */
    private final RootDataProvider mRootProvider;
    
    /**
     * Indicates a regression test run.
     */
    private boolean mRegressionTest;

    /**
     * Creates a new data provider manager.
     */
    public DataProviderManager (DocumentUserInformationProvider userProvider)
    {
        mRootProvider = new RootDataProvider (userProvider);
    }
    
    private DataProviderManager (RootDataProvider rootProvider)
    {
        mRootProvider = rootProvider;
    }

    public DataProviderManager (DocumentUserInformationProvider documentUserInformationProvider, Iterable<DataProvider> dataProvidersIterable)
    {
        this (documentUserInformationProvider);
        // Each provider is registered under its own name, which is normalized the same way as in
        // addDataProvider.
        for (DataProvider dataProvider: dataProvidersIterable)
        {
            addDataProvider (dataProvider.getName(), dataProvider);
        }
    }

    /**
     * Adds a new data provider.
     * @param name name of the new provider; a leading "$" is removed.
     * @param provider new provider.
     */
    public void addDataProvider(String name, DataProvider provider)
    {
        // Only one leading "$" is removed, so "$$x" is registered as "$x".
        name = normalizeName(name);
        mRootProvider.addSubProvider(name, provider);
    }
    
    /**
     * Clears the data model node validation handler from the corresponding data model.
     * @param provider the data model node instance or its root.
     */
    public void clearValidationHandler(DataProvider provider)
    {
        if (provider instanceof DataModelNodeInstance) {
            DataModelNodeInstance dataModelNodeInstance = (DataModelNodeInstance)provider;
            // The handler is cleared only for the instance of the data model itself. Instances of
            // inner nodes and other providers are left unchanged.
            if (dataModelNodeInstance.getNode() instanceof DataModel){
                dataModelNodeInstance.setValidationHandler(null);
            }
        }
    }

    /**
     * Returns the specified data provider.
     * @param documentPosition current position in document.
     * @param name data provider expression (the "$" prefix may be omitted).
     * @param currentValues current variable values.
     * @param parent part for resolving the instance index which may be required for models.
     * @return the data provider (can be null).
     */
    public DataProvider getDataProvider(int documentPosition, String name, VariableValues currentValues, AbstractDocumentPart parent)
    {
        ParseResult result = getDataProviderParseResult(documentPosition, name, currentValues, parent);
        return result == null ? null : result.getProvider();
    }
    
    /**
     * Returns the specified data provider.
     * @param documentPosition current position in document.
     * @param name data provider expression (the "$" prefix may be omitted).
     * @param currentValues current variable values.
     * @param parent part for resolving the instance index which may be required for models.
     * @return the data provider result or null.
     */
    public ParseResult getDataProviderParseResult(int documentPosition, String name, VariableValues currentValues, AbstractDocumentPart parent)
    {        
        // parse() looks for a '$', so a bare name would otherwise be rejected.
        if (!name.startsWith("$"))
        {
            name = "$" + name;
        }
        ParseResult result = parse(documentPosition, name, currentValues, parent);
        return result;
    }
    
    /**
     * Creates a copy of this manager based on the global providers of the root provider.
     * @return the copied instance.
     */
    public DataProviderManager copyGlobalProviders()
    {
        // The copy gets its own root built from the global providers, and no local or user
        // providers are carried over.
        return new DataProviderManager(mRootProvider.copyGlobalProviders());
    }

    private String normalizeName(String name)
    {
        if (name.startsWith("$"))
        {
            name = name.substring(1);
        }
        return name;
    }

    /**
     * Deletes the specified data provider.
     * @param name provider name.
     * @param provider provider to be removed.
     */
    public void removeProvider(String name, DataProvider provider)
    {
        name = normalizeName(name);
        mRootProvider.removeSubProvider(name, provider);
    }

    /**
     * Removes all providers registered under the specified name.
     * @param providerName sub provider name.
     */
    public void removeAll(String providerName)
    {
        providerName = normalizeName(providerName);
        mRootProvider.removeAll(providerName);
    }

    /**
     * Parses data provider expressions like <code>$xyz.subnode1.subnode2(param1).subnode3</code>.
     * @param documentPosition current position in document.
     * @param expression expression to be parsed.
     * @param currentValues current variable values.
     * @param parent part for resolving the instance index which may be required for models.
     * @return tuple with parsing information or null when not a valid data provider reference.
     */
    public ParseResult parse(int documentPosition, String expression, VariableValues currentValues, AbstractDocumentPart parent)
    {
        // Any text before the first '$' is skipped, and text without '$' is not a reference.
        int pos;
        pos = expression.indexOf('$');
        if (pos == -1)
        {
            return null;
        }
        pos++;
        return parse(documentPosition, expression, pos, currentValues, parent, true);
    }
    
    /**
     * Returns the position among earlier siblings with the same node name, matched
     * case-insensitively; the node itself is matched by identity. For children [a, b, A, a], the
     * last a gives "2". The result is "-1" when either argument is null or the node is not a
     * child.
     */
    public static String getInstanceIndex(DataProvider node, DataProvider parent)
    {
        if (node == null || parent == null)
        {
            return "-1";
        }
        int result = 0;
        String name = node.getNodeName();
        for (int i = 0; i < parent.count(); i++)
        {
            DataProvider dataProvider = parent.get(i);
            if (dataProvider == node) 
            {
                return String.valueOf(result);
            }
            if (name.equalsIgnoreCase(dataProvider.getNodeName()))
            {
                result++;
            }
        }
        // Not found
        return "-1";

    }

    /**
     * Parses a data provider expression like <code>$xyz.subnode1.subnode2(param1).subnode3</code>.
     * @param documentPosition current position in document.
     * @param expression entire expression which may include further data provider expressions.
     * @param pos current index in expression.
     * @param currentValues current variable values.
     * @param parent part for resolving the instance index which may be required for models.
     * @return the data provider or null.
     */
    public ParseResult parse(int documentPosition, String expression, int pos, VariableValues currentValues, AbstractDocumentPart parent)
    {
        return parse(documentPosition, expression, pos, currentValues, parent, true);
    }

    /**
     * Parses a data provider expression like <code>$xyz.subnode1.subnode2(param1).subnode3</code>.
     * @param documentPosition current position in document.
     * @param expression entire expression which may include further data provider expressions.
     * @param pos current index in expression.
     * @param currentValues current variable values.
     * @param parent part for resolving the instance index which may be required for models.
     * @param evalScriptProviders indicates that script providers should be evaluated.
     * @return the parsed data provider result or null when the expression is invalid.
     */
    public ParseResult parse(int documentPosition, String expression, int pos, VariableValues currentValues, AbstractDocumentPart parent, boolean evalScriptProviders)
    {
        // Scans from pos and resolves one dot-separated keyword at a time, starting at the root.
        // Dots and terminators inside parentheses belong to the current keyword. The returned
        // position is the index just past the expression, so callers can continue scanning the
        // same string.
        int keywordStart = pos;
        int lastValidKeyword = pos;
        ParseResult current = new ParseResult(mRootProvider);
        int bracketLevel = 0;
        KeywordValidator keywordValidator = null;
        
        while (pos < expression.length())
        {
            keywordValidator = current.getProvider() instanceof KeywordValidator ? (KeywordValidator)current.getProvider() : null;
            char c = expression.charAt(pos);
            if (c == '.' && bracketLevel == 0)
            {
                // A dot straight after the '$' or after another dot ends the expression, and that
                // dot counts as consumed. "$." therefore yields null because only the root is
                // resolved, while "$a..b" yields a with the position after both dots.
                if (keywordStart == pos)
                {
                    // '.' directly follows '$'
                    pos++;
                    keywordStart = pos;
                    break;
                }
                String keyword = expression.substring(keywordStart, pos);
                if (keywordValidator != null)
                {
                    // When the current provider validates keywords, a keyword may itself contain
                    // dots. For example, if "x.y" is valid, the scan moves past this dot and keeps
                    // growing the keyword instead of resolving "x" alone.
                    if (keywordValidator.isKeywordValid(keyword))
                    {
                        lastValidKeyword = pos;
                        pos++;
                        continue;
                    }
                    else
                    if (lastValidKeyword > keywordStart)
                    {
                        // Use last valid keyword 
                        pos = lastValidKeyword;
                        keyword = expression.substring(keywordStart, pos);
                    }
                }
                current = getSubProvider(documentPosition, current, pos, keyword, currentValues, parent, evalScriptProviders);
                if (current == null)
                {
                    return null;
                }
                keywordStart = pos+1;
            }
            else
            if (c == '(')
            {
                bracketLevel++;
            }
            else
            if (bracketLevel > 0 && c == ')')
            {
                bracketLevel--;
                // A closing bracket at level 0 ends the expression unless a dot follows.
                // "$a.get(1)" ends after ')', but "$a.get(1).b" goes on to resolve b.
                if (bracketLevel == 0 && (pos+1 >= expression.length() || expression.charAt(pos+1) != '.'))
                {
                    pos++;
                    break;
                }
            }
            else
            if ( bracketLevel == 0 && EditSet.isVariableNameTerminator(c))
            {
                break;
            }
            pos++;
        }
        if (keywordStart < pos)
        {
            String keyword = expression.substring(keywordStart, pos);
            // The same fallback applies to the trailing keyword. With "x.y" valid and "x.y.z" not,
            // "x.y" is resolved first and then "z". The +1 skips the separating dot.
            if (keywordValidator != null && !keywordValidator.isKeywordValid(keyword) && lastValidKeyword > keywordStart)
            {
                // Create data provider for last valid keyword and then continue with invalid rest
                keyword = expression.substring(keywordStart, lastValidKeyword);
                current = getSubProvider(documentPosition, current, lastValidKeyword, keyword, currentValues, parent, evalScriptProviders);
                if (current == null)
                {
                    return null;
                }
                keyword = expression.substring(lastValidKeyword+1, pos);
            }
            current = getSubProvider(documentPosition, current, pos, keyword, currentValues, parent, evalScriptProviders);
        }
        
        if (current == null)
        {
            return null;
        }
        DataProvider provider = current.getProvider();
        // A result that is still the root means no keyword was resolved, as with "$" alone. That
        // does not count as a reference.
        if (provider == null || provider == mRootProvider)
        {
            return null;
        }
        
        // Take over the end position of the whole expression
        current = new ParseResult(current.mProvider, current.mParent, pos, current.mChildren);
        return current;
    }

    /**
     * <p>
     * Checks the current data provider for built-in keywords (such as count()) which are not handled by the provider
     * itself and resolves them. Otherwise finds the sub provider for the given keyword or null if not found.
     * </p>
     * 
     * @param documentPosition current position in document.
     * @param current the current data provider.
     * @param pos current index in expression.
     * @param keyword a parsed expression part that might be a built-in keyword. This can be any keyword if it should be
     *            resolved as a sub provider.
     * @param currentValues current variable values.
     * @param parent part for resolving the instance index which may be required for models.
     * @param evalScriptProviders indicates that script providers should be evaluated.
     * @return the found data provider or null.
     */
    private ParseResult getSubProvider(int documentPosition, ParseResult current, int pos, String keyword, VariableValues currentValues, AbstractDocumentPart parent, boolean evalScriptProviders)
    {
        DataProvider provider = current.getProvider();
        // A keyword that decodes to a built-in function is handled here and is never looked up as
        // a sub provider of the current provider.
        DataProviderFunction func = DataProviderFunction.decode(keyword);
        if (func != null) {
            switch(func) {
                case NAME:
                    return new ParseResult(new DataProviderNameDelegate(provider), provider, pos, false);
                case COUNT:
                    return new ParseResult(new DataProviderCountDelegate(provider), provider, pos, false);
                case GET:
                    try
                    {
                        String s = keyword.substring("get(".length(), keyword.length()-1);
                        
                        if (s.startsWith("\"") && s.endsWith("\""))
                        {
                            s = s.substring(1, s.length() - 1);
                            DataProvider subProvider;
                            // A quoted argument selects a child by name, and by exact name when
                            // the provider supports it.
                            if (provider instanceof ExactNameAwareDataProvider)
                            {
                                subProvider = ((ExactNameAwareDataProvider) provider).getSubProvider(s, true);
                            }
                            else
                            {
                                subProvider = provider.getSubProvider(s);
                            }
                            return new ParseResult(subProvider, provider, pos, false);
                        }
                        // Unquoted arguments are indexes, possibly a "*" variable reference. A
                        // non-numeric result makes the whole expression invalid (null).
                        int index = resolveIndexValue(documentPosition, s, currentValues, parent);
                        return new ParseResult(provider.get(index), provider, pos, false);
                     }
                     catch (NumberFormatException e)
                     {
                         return null;
                     }
                     catch (IndexOutOfBoundsException e)
                    {
                        // Index out of bounds: return dummy to allow template execution but produce an empty value
                        return new ParseResult(createDummyValue(""), provider, pos, false);
                    }
                case INSTANCE:
                    // Declared before the try so the out-of-range handler can still pass the
                    // requested index on.
                    int index = 0;
                    try
                    {
                        String s = keyword.substring("instance(".length(), keyword.length()-1);
                        
                        index = resolveIndexValue(documentPosition, s, currentValues, parent);
                        // No lookup is done for 0, so the current result is returned together with
                        // its original parent and position.
                        if (index == 0)
                        {
                            // Index 0 refers to the current instance
                            return current;
                        }
                        // Selects the index-th sibling with the same node name under the current
                        // parent.
                        return new ParseResult(current.getParent().get(provider.getNodeName(), index), current.getParent(), pos, false);
                     }
                     catch (NumberFormatException e)
                     {
                         return null;
                     }
                     catch (IndexOutOfBoundsException e)
                    {
                        // Check for absent data model node instance
                        if (current.getParent() instanceof IAbsentDataModelNodeInstanceParent)
                        {
                            DataProvider parentProvider = current.getParent();
                            DataProvider absentSubProvider = ((IAbsentDataModelNodeInstanceParent)parentProvider).getAbsentSubProvider(provider.getName(), index);
                            if (absentSubProvider != null)
                            {
                                return new ParseResult(absentSubProvider, parentProvider, pos, false);
                            }
                        }
                    
                        // Index out of bounds: return dummy to allow template execution but produce an empty value
                        return new ParseResult(createDummyValue(provider.getName()), provider, pos, false);
                    }
                case ITEMS:
                    // The provider is its own parent, and the children flag tells the caller to
                    // take values from its children.
                    return new ParseResult(provider, provider, pos, true);
                case INSTANCE_COUNT:
                    // The count is over the parent's children that share this provider's name.
                    return new ParseResult(new DataProviderInstanceCountDelegate(current.getParent(), provider.getName()), provider, pos, false);
                case INDEX_OF:
                    return new ParseResult(new DataProviderIndexOfDelegate(provider, current.getParent()), provider, pos, false);
                case INSTANCE_INDEX:
                    return new ParseResult(new DataProviderInstanceIndexDelegate(provider, current.getParent()), provider, pos, false);
                case TO_OUTPUT_FORMAT:
                    return new ParseResult(new DataProviderOutputFormatDelegate(provider, parent), provider, pos, false);
                case VALUE_DESCRIPTION:
                    // Delegate that resolves the description of the provider's value
                    Locale locale = null;
                    IResourceProvider resourceProvider = null;
                    if (parent != null) {
                        locale = parent.getRealLocale();
                        resourceProvider = parent.getDocument().getResourceProvider();
                    }
                    return new ParseResult(new DataProviderDescriptionDelegate(getRoot(), provider, resourceProvider, locale), provider, pos, false);
                default:
                    return null; // Should never happen
            }
        }
        // For a script provider the whole keyword, arguments included, becomes a function call
        // instead of a child lookup.
        if (provider instanceof ScriptDataProvider) {
            // Keyword is a script function call
            String functionName = parseScriptFunctionName(keyword);
            ScriptDataProviderFunction function = new ScriptDataProviderFunction((ScriptDataProvider) provider,
                    functionName, keyword);
            // With evaluation off, the function object is returned unevaluated, so the expression
            // can be parsed without running the script.
            if (evalScriptProviders) {
                Document document = getDocument(parent, currentValues);
                IResourceProvider resourceProvider = document == null ? null : document.getResourceProvider();
                EmbeddedObjects embeddedObjects = document == null ? null : document.getEmbeddedObjects();
                function.eval(this, resourceProvider, embeddedObjects, currentValues, documentPosition, parent);
            }
            return new ParseResult(function, provider, pos, false);
        } else
        if (provider == null)
        {
            return null;
        }
        else
        {
            DataProvider next;
            if (provider instanceof RootDataProvider)
            {
                RootDataProvider root = (RootDataProvider) provider;
                // Only the root takes the document position and part into account when resolving a
                // name. A null from it ends the parse.
                next = root.getSubProvider(documentPosition, parent, keyword);
            }
            else
            {
                // Below the root a missing child never makes the expression invalid. An absent
                // instance or an empty dummy named after the keyword is used instead.
                next = provider.getSubProvider(keyword);
                if (next == null)
                {
                    if (provider instanceof IAbsentDataModelNodeInstanceParent)
                    {
                        // Create and retrieve object for absent data model node instance 
                        next = ((IAbsentDataModelNodeInstanceParent) provider).getAbsentSubProvider(keyword);
                    }
                    if (next == null)
                    {
                        next = createDummyValue(keyword);
                    }
                }
            }
            // A with-command that knows its own parent provider reports that parent instead, so
            // instance, index and count functions work on the real siblings.
            DataProvider resultParent = provider;
            if (next instanceof CommandWith) {
                CommandWith with = (CommandWith) next;
                if (with.getParentProvider() != null) {
                    resultParent = with.getParentProvider();
                }
            }
            return next == null ? null : new ParseResult (next, resultParent, pos, false);
        }
    }
    
    /**
     * The part's document takes precedence. A command list is asked only when there is no part or
     * the part has no document.
     */
    private Document getDocument(AbstractDocumentPart parent, VariableValues values)
    {
        Document result = null;
        if (parent != null)
        {
            result = parent.getDocument();
        }
        if (result == null && (values instanceof CommandList))
        {
            result = ((CommandList) values).getDocument();
        }
        return result;
    }

    /**
     * Returns the text before the first '(' with whitespace trimmed, so " f ( 1 ) " gives "f".
     * Empty or null input gives "" and text without '(' is returned trimmed.
     */
    private String parseScriptFunctionName(String line)
    {
        if (StringUtilities.isEmpty(line))
            return "";
        line = line.trim();
        String result = line;
        int i = line.indexOf("(");
        if (i != -1)
        {
            result = line.substring(0, i).trim();
        }
        return result;
    }

    /**
     * Resolves the specified index value. If it refers to a variable value, the variable is evaluated.
     * @param docPosition current position in document.
     * @param exp expression to be evaluated to an index value.
     * @param values current variable values.
     * @param parent part for resolving the instance index which may be required for models.
     * @return resolved index.
     * @throws NumberFormatException in case the specified index cannot be converted to an int value.
     */
    protected int resolveIndexValue(int docPosition, String exp, VariableValues values, AbstractDocumentPart parent)
    {
        // A leading "*" marks a variable reference, which is resolved only when variable values
        // are given. Without them, parseInt fails on the "*" and the caller treats the expression
        // as invalid.
        if (exp.length() > 0 && exp.startsWith("*") && (values != null))
        {
            exp = EditSet.resolveValue (values, null, this, docPosition, exp, EditSet.ResolveVariableOption.RESOLVE_ALL, parent, true, null).getResolvedLine();
        }
        return Integer.parseInt(exp);
    }

    /**
     * The provider keeps the requested name but always yields an empty value, so templates still
     * run when data is missing.
     */
    private SimpleDataProvider createDummyValue(String providerName)
    {
        return new SimpleDataProvider(providerName)
        {
            @Override
            public String getValue()
            {
                return "";
            }
        };
    }

    /**
     * @return Nr. of sub data providers.
     */
    public int count()
    {
        return mRootProvider.count();
    }

    /**
     * @return the internal root provider for direct access.
     */
    public RootDataProvider getRoot()
    {
        return mRootProvider;
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<DataProvider> iterator()
    {
        return mRootProvider.iterator();
    }

    /**
     * Clears local data providers.
     */
    public void removeLocalProviders()
    {
        // The current-user provider is removed along with the local providers.
        mRootProvider.removeLocalProviders();
        mRootProvider.removeCurrentUserProvider();
    }

    /**
     * <p>
     * Updates the wrapped data provider of all instances of {@link IWrappedDataProvider} in this manager, replacing the
     * old provider with the given new provider.
     * </p>
     * 
     * @param oldProvider the provider to replace.
     * @param newProvider the replacing provider.
     */
    public void updateWrappedProviders(DataProvider oldProvider, DataProvider newProvider)
    {
        // Only the direct children of the root are visited, and each wrapper handles its own
        // contents.
        for (DataProvider child : getRoot().getSubProviderList())
        {
            if (child instanceof IWrappedDataProvider)
            {
                ((IWrappedDataProvider) child).updateWrappedProvider(this, oldProvider, newProvider);
            }
        }
    }

    public boolean isRegressionTest()
    {
        return mRegressionTest;
    }

    public void setRegressionTest(boolean regressionTest)
    {
        mRegressionTest = regressionTest;
    }
    
    /**
     * <p>
     * Base class for providers delegating to another provider.
     * </p>
     */
    private abstract static class DataProviderDelegate implements DataProvider
    {
        /**
         * Delegates are leaves. They have no children, count 0, and every indexed get throws
         * IndexOutOfBoundsException.
         */
        final DataProvider mDataProvider;

        DataProviderDelegate(DataProvider dataProvider) {
            mDataProvider = dataProvider;
        }

        @Override
        public String getName()
        {
            return mDataProvider.getName();
        }

        @Override
        public String getNodeName()
        {
            return mDataProvider.getNodeName();
        }

        @Override
        public DataProvider getSubProvider(String name)
        {
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Iterator<DataProvider> iterator()
        {
            return Collections.EMPTY_LIST.iterator();
        }

        @Override
        public int count()
        {
            return 0;
        }

        @Override
        public DataProvider get(int index) throws IndexOutOfBoundsException
        {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public DataProvider get(String name, int index) throws IndexOutOfBoundsException
        {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int count(String name)
        {
            return 0;
        }
    }

    /**
     * Provides the number of sub providers.
     */
    private static class DataProviderCountDelegate extends DataProviderDelegate
    {
        DataProviderCountDelegate(DataProvider dataProvider) {
            super(dataProvider);
        }

        @Override
        public String getValue()
        {
            return String.valueOf(mDataProvider.count());
        }
    }

    /**
     * Provides the formatted output value for a data model node instance.
     */
    private static class DataProviderOutputFormatDelegate extends DataProviderDelegate
    {
        private final AbstractDocumentPart mParent;
        
        DataProviderOutputFormatDelegate(DataProvider dataProvider, AbstractDocumentPart parent)
        {
            super(dataProvider);
            mParent = parent;
        }

        @Override
        public String getValue()
        {
            
            DataProvider node = mDataProvider;
            // An unbound with-command yields an empty string. Otherwise the provider it wraps is
            // formatted.
            if (node instanceof CommandWith) {
                node = ((CommandWith) mDataProvider).getProvider();
                if (node == null) {
                    return "";
                }
            }
            if (node instanceof DataModelNodeInstance)
            {
                // Without a document part, formatting uses the default locale, no resources, no
                // manager and escape options 0.
                Locale locale = mParent == null ? Locale.getDefault() : mParent.getRealLocale();
                IResourceProvider resourceProvider = mParent == null ? null : mParent.getDocument().getResourceProvider();
                DataProviderManager dataProviderManager = mParent == null? null : mParent.getDocument().getDataProviderManager();
                int defaultEscapeOptions = mParent != null? mParent.getDocument().getDefaultEscapeOptions().intValue() : 0;
                return ((DataModelNodeInstance)node).getFormattedValue(locale, true, defaultEscapeOptions, resourceProvider, dataProviderManager);
            }
            // Providers other than data model node instances return their plain value unformatted.
            return node.getValue();
        }
    }
    
    /**
     * Provides the node name.
     */
    private static class DataProviderNameDelegate extends DataProviderDelegate
    {   
        DataProviderNameDelegate(DataProvider dataProvider) {
            super(dataProvider);
        }

        @Override
        public String getValue()
        {            
            return mDataProvider.getNodeName();
        }
    }
    
    /**
     * Provides the index within all nodes with the same name.
     */
    private static class DataProviderInstanceIndexDelegate extends DataProviderDelegate
    {
        private final DataProvider mParent;
        
        DataProviderInstanceIndexDelegate(DataProvider dataProvider, DataProvider parent)
        {
            super(dataProvider);
            mParent = parent;
        }

        @Override
        public String getValue()
        {
            DataProvider node;
            DataProvider parent;
            // A with-command supplies both the node and its parent, and in that case the parent
            // given at construction is ignored.
            if (mDataProvider instanceof CommandWith) {
                node = ((CommandWith) mDataProvider).getProvider();
                parent = ((CommandWith) mDataProvider).getParentProvider();
            } else {
                node = mDataProvider;
                parent = mParent;
            }
            return getInstanceIndex(node, parent);
        }
        
    }
    
    /**
     * Provides the number of nodes with the given name.
     */
    private static class DataProviderInstanceCountDelegate extends DataProviderDelegate
    {
        private final String mName;
                
        DataProviderInstanceCountDelegate(DataProvider parent, String name)
        {
            // The parent is the wrapped provider, so getName and getNodeName report the parent's
            // name, not the counted one.
            super(parent);
            mName = name;
        }

        @Override
        public String getValue()
        {            
            return String.valueOf(mDataProvider.count(mName));
        }
    }
    
    /**
     * Provides the index of an item in a list.
     */
    private static class DataProviderIndexOfDelegate extends DataProviderDelegate
    {
        private final DataProvider mParent;
        
        DataProviderIndexOfDelegate(DataProvider dataProvider, DataProvider parent)
        {
            super(dataProvider);
            mParent = parent;
        }

        @Override
        public String getValue()
        {
            DataProvider node;
            DataProvider parent;
            if (mDataProvider instanceof CommandWith) {
                node = ((CommandWith) mDataProvider).getProvider();
                parent = ((CommandWith) mDataProvider).getParentProvider();
            } else {
                node = mDataProvider;
                parent = mParent;
            }
            if (parent == null || node == null)
            {
                return "-1";
            }
            // Unlike the instance index, this counts every child. For children [a, b, a], the last
            // a has index 2 here but instance index 1.
            for (int i = 0; i < parent.count(); i++)
            {
                if (parent.get(i) == node)
                {                    
                    return String.valueOf(i);
                } 
            }            
            return "-1";
        }
        
    }
    
    /**
     * <p>
     * Provides the (localized) description of the list validation value that matches the value of a data model node
     * instance. Without a match the value itself is returned.
     * </p>
     */
    public static class DataProviderDescriptionDelegate extends DataProviderDelegate
    {
        // Used to retrieve the validation values
        private final RootDataProvider mRootDataProvider;
        private final IResourceProvider mResourceProvider;
        private final Locale mLocale;
        
        public DataProviderDescriptionDelegate(RootDataProvider rootDataProvider, DataProvider dataProvider, IResourceProvider resourceProvider, Locale locale)
        {
            super(dataProvider);
            mRootDataProvider = rootDataProvider;
            mResourceProvider = resourceProvider;
            mLocale = locale;
        }

        @Override
        public String getValue()
        {
        	// Unwrapping order matters because the explain wrapper may sit around a wrapped
        	// provider. The value is read from the innermost provider.
        	DataProvider bean = mDataProvider;
        	if (bean instanceof DocumentExplainContext.WritableProviderWrapper) {
        		bean = ((DocumentExplainContext.WritableProviderWrapper)bean).unwrap();
        	}

        	if (bean instanceof IWrappedDataProvider) {
        		bean = ((IWrappedDataProvider)bean).getProvider();
        	}

        	String value = bean.getValue();
        	
            if (bean instanceof DataModelNodeInstance)
            {
                DataModelNodeInstance dataNode = (DataModelNodeInstance) bean;
                DataModelNode node = dataNode.getNode();

                // retrieve validation from data model
                DataModelNodeValidation validation = node.getValidation();
                // Only list validations have descriptions. Any other node, or any other provider
                // type, returns its raw value.
                if (validation.isListValidation()) {
                    // for all list values 
                    DataModelNodeValidation.ValidationValue[] values = null;			
					try {
						// If the values cannot be provided, values stays null and the raw value is
						// returned.
						values = validation.getValues(mRootDataProvider, new DataModelNodeInstanceProvider(dataNode.getRootInstance()));
					} catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e) {
						// no validation values are found
					}

                    // check each and break if found
					DataModelNode.DataModelNodeDataType dataType = node.getDataType();
					// Values are compared as objects of the node's data type rather than as raw
					// strings.
					Object nodeValue = DataModelNodeValueSerializer.deserializeValue(value, dataType);
					if (values != null) {
	                    for (DataModelNodeValidation.ValidationValue v : values) {
	                    	Object validationValue = DataModelNodeValueSerializer.deserializeValue(v.getValue(), dataType);
	                        if (validationValue != null && validationValue.equals(nodeValue)) {
	
	                            // only if localized information is available
	                            if (mLocale != null && mResourceProvider != null) {
	                                DataModelNodeDescriptionHelper helper = v.getDescriptionHelper(); 
	                                String valueKey;
	                                // Without a helper on the validation value, a helper is built
	                                // from the node and the key comes from the validation value.
	                                // Otherwise the node's value itself is the key.
	                                if (helper == null) {
	                                    // set up helper from template node
	                                    helper = new DataModelNodeDescriptionHelper(node);
	                                    valueKey = DataModelNodeDescriptionHelper.getListValidationDescKey(v);
	                                } else {
	                                    valueKey = value;
	                                }
	                                
	                                String resourceBundleKey;
	                                try {
	                                    resourceBundleKey = helper.getResourceBundleKey(valueKey);
	                                } catch (UnsupportedEncodingException e) {
	                                    // use value description
	                                    return v.getDescription();
	                                }
	
	                                // resolve with default text: value description
	                                LocalizedStringResolver resolver = getLocalizedDataModelStringResolver(
	                                        mResourceProvider, helper.getInstance().getNode(), mLocale);

	                                // The validation value's description is the default text when
	                                // the bundle has no entry for the key.
	                                return resolver.resolve(resourceBundleKey, v.getDescription());
	                            } else {
	                                // use value description
	                                return v.getDescription();
	                            }
	                        }
	                    }

	                    // no matching found corresponding to value
						return value;
					}
                }
                
            }
            return value;
        }
        
        private LocalizedStringResolver getLocalizedDataModelStringResolver(IResourceProvider resourceProvider, DataModelNode node, Locale locale)
        {
            String resourceName;
            // Metadata nodes read their texts from the origin document, and other nodes from the
            // resource of their root.
            if (node instanceof MetadataNode) {
                // use origin document
                resourceName = ((MetadataNode)node).getOriginDocumentName().getFullName();
            } else {
                // use proper resource name
                resourceName = ((IScriptableResource)node.getRoot()).getRealResourceName();
            }
            return LocalizedStringResolver.readResourceBundle(resourceProvider, resourceName, locale);
        }
        
    }

}
