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
 * Manages a set of data providers that can be accessed using a path expression.
 * Each data provider has a name and an optional set of sub providers.
 */
public class DataProviderManager implements Iterable<DataProvider> {
	/**
	 * Root data provider.
	 */
	private final RootDataProvider mRootProvider;

	private boolean mRegressionTest;

	public DataProviderManager(DocumentUserInformationProvider userProvider) {
		mRootProvider = new RootDataProvider(userProvider);
	}

	/**
	 * Creates a manager with the given root node.
	 * 
	 * @param rootProvider Root provider
	 */
	private DataProviderManager(RootDataProvider rootProvider) {
		mRootProvider = rootProvider;
	}

	/**
	 * Creates a manager from a set of data providers by adding them to the manager's root node.
	 * 
	 * @param dataProvidersIterable Data providers
	 */
	public DataProviderManager(DocumentUserInformationProvider documentUserInformationProvider,
			Iterable<DataProvider> dataProvidersIterable) {
		this(documentUserInformationProvider);
		for (DataProvider dataProvider : dataProvidersIterable) {
			// Each provider is registered under its own name, which addDataProvider normalizes.
			addDataProvider(dataProvider.getName(), dataProvider);
		}
	}

	/**
	 * Adds a named data provider to the manager's root node. The provider can be accessed using the given name.
	 * 
	 * @param name Provider name
	 * @param provider Provider
	 */
	public void addDataProvider(String name, DataProvider provider) {
		// Stored without a leading '$', so "$x" and "x" register under the same name.
		name = normalizeName(name);
		mRootProvider.addSubProvider(name, provider);
	}

	/**
	 * Only instances whose node is a DataModel lose their validation handler; any other provider
	 * is left unchanged.
	 */
	public void clearValidationHandler(DataProvider provider) {
		if (provider instanceof DataModelNodeInstance
				&& ((DataModelNodeInstance) provider).getNode() instanceof DataModel) {
			((DataModelNodeInstance) provider).setValidationHandler(null);
		}
	}

	/**
	 * Returns the data provider path named <code>name</code>.
	 * 
	 * @param documentPosition Position within the document's document parts
	 * @param name Name of the data provider path
	 * @param currentValues Current document parts
	 * @param parent Parent of the target document part
	 * @return The resolved data provider
	 */
	public DataProvider getDataProvider(int documentPosition, String name, VariableValues currentValues,
			AbstractDocumentPart parent) {
		ParseResult result = getDataProviderParseResult(documentPosition, name, currentValues, parent);
		return result == null ? null : result.getProvider();
	}

	/**
	 * Returns the data provider path named <code>name</code> together wit the parent node and the last child index.
	 * 
	 * @param documentPosition Position within the document's document parts
	 * @param name Name of the data provider path
	 * @param currentValues Current document parts
	 * @param parent Parent of the target document part
	 * @return The resolved data provider
	 */
	public ParseResult getDataProviderParseResult(int documentPosition, String name, VariableValues currentValues,
			AbstractDocumentPart parent) {
		// parse() looks for the first '$', so a bare name gets one prepended; a name that already
		// starts with '$' is passed on unchanged.
		if (!name.startsWith("$")) {
			name = "$" + name;
		}
		// Returns null when the path cannot be resolved or resolves only to the root, e.g. for "$"
		// alone.
		ParseResult result = parse(documentPosition, name, currentValues, parent);
		return result;
	}

	/**
	 * Returns a copy of this data provider manager where all global providers are copied.
	 * 
	 * @return Copy of this manager
	 */
	public DataProviderManager copyGlobalProviders() {
		// The copy gets a new root built by RootDataProvider.copyGlobalProviders.
		return new DataProviderManager(mRootProvider.copyGlobalProviders());
	}

	/**
	 * Strips at most one leading '$', e.g. "$$x" becomes "$x".
	 */
	private String normalizeName(String name) {
		if (name.startsWith("$")) {
			name = name.substring(1);
		}
		return name;
	}

	public void removeProvider(String name, DataProvider provider) {
		name = normalizeName(name);
		mRootProvider.removeSubProvider(name, provider);
	}

	/**
	 * Removes all providers (all groups) from the given subprovider's list with the given name.
	 * 
	 * @param name Name of the target data provider to remove
	 */
	public void removeAll(String name) {
		name = normalizeName(name);
		mRootProvider.removeAll(name);
	}

	/**
	 * Analyzes an expression starting with a $ sign and returns the data provider together with the
	 * final position within the expression.
	 * 
	 * @param documentPosition position within the document's document parts
	 * @param expression complete source string
	 * @param currentValues current mapping of document parts
	 * @param parent parent document part of the data provider
	 * @return the parsed expression result or <code>null</code> if the value could not be resolved
	 */
	public ParseResult parse(int documentPosition, String expression, VariableValues currentValues,
			AbstractDocumentPart parent) {
		// Everything up to and including the first '$' is skipped; an expression without '$'
		// yields null.
		int pos = expression.indexOf('$');
		if (pos == -1) {
			return null;
		}
		pos++;
		return parse(documentPosition, expression, pos, currentValues, parent, true);
	}

	/**
	 * Wraps a data provider and redirects all data from the wrapped data provider, without changing the provider' name.
	 */
	private static abstract class DataProviderDelegate implements DataProvider {
		final DataProvider mDataProvider;

		DataProviderDelegate(DataProvider dataProvider) {
			mDataProvider = dataProvider;
		}

		@Override
		public String getName() {
			return mDataProvider.getName();
		}

		@Override
		public String getNodeName() {
			return mDataProvider.getNodeName();
		}

		@Override
		public DataProvider getSubProvider(String name) {
			return null;
		}

		@Override
		public Iterator<DataProvider> iterator() {
			return Collections.EMPTY_LIST.iterator();
		}

		@Override
		public int count() {
			return 0;
		}

		@Override
		public DataProvider get(int index) throws IndexOutOfBoundsException {
			throw new IndexOutOfBoundsException();
		}

		@Override
		public DataProvider get(String name, int index) throws IndexOutOfBoundsException {
			throw new IndexOutOfBoundsException();
		}

		@Override
		public int count(String name) {
			return 0;
		}
	}

	/**
	 * Wraps a data provider and returns the node name of the wrapped data provider as value.
	 */
	private static class DataProviderNameDelegate extends DataProviderDelegate {
		DataProviderNameDelegate(DataProvider dataProvider) {
			super(dataProvider);
		}

		@Override
		public String getValue() {
			return mDataProvider.getNodeName();
		}
	}

	/**
	 * Wraps a data provider and returns the (localized) description of its value from a list validation,
	 * or the plain value if no matching description exists.
	 */
	public static class DataProviderDescriptionDelegate extends DataProviderDelegate {
		private final RootDataProvider mRootDataProvider;
		private final IResourceProvider mResourceProvider;
		private final Locale mLocale;

		public DataProviderDescriptionDelegate(RootDataProvider rootDataProvider, DataProvider dataProvider,
				IResourceProvider resourceProvider, Locale locale) {
			super(dataProvider);
			mRootDataProvider = rootDataProvider;
			mResourceProvider = resourceProvider;
			mLocale = locale;
		}

		@Override
		public String getValue() {
			// Unwraps the explain-context wrapper first and then an IWrappedDataProvider, so the
			// value and node checks apply to the underlying provider.
			DataProvider dataProvider = mDataProvider;
			if (dataProvider instanceof DocumentExplainContext.WritableProviderWrapper) {
				dataProvider = ((DocumentExplainContext.WritableProviderWrapper) dataProvider).unwrap();
			}
			if (dataProvider instanceof IWrappedDataProvider) {
				dataProvider = ((IWrappedDataProvider) dataProvider).getProvider();
			}
			String value = dataProvider.getValue();
			if (dataProvider instanceof DataModelNodeInstance) {
				DataModelNodeInstance dataNode = (DataModelNodeInstance) dataProvider;
				DataModelNode node = dataNode.getNode();
				DataModelNodeValidation validation = node.getValidation();
				if (validation.isListValidation()) {
					DataModelNodeValidation.ValidationValue[] values;
					try {
						values = validation.getValues(mRootDataProvider,
								new DataModelNodeInstanceProvider(dataNode.getRootInstance()));
					} catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e1) {
						// If the list values cannot be computed, the plain value is returned.
						values = null;
					}
					DataModelNode.DataModelNodeDataType dataType = node.getDataType();
					// Values are compared after deserializing both sides with the node's data
					// type, not as raw strings.
					Object nodeValue = DataModelNodeValueSerializer.deserializeValue(value, dataType);
					if (values != null) {
						for (DataModelNodeValidation.ValidationValue v : values) {
							Object validationValue = DataModelNodeValueSerializer.deserializeValue(v.getValue(),
									dataType);
							if (validationValue != null && validationValue.equals(nodeValue)) {
								// Without a locale or resource provider the unlocalized
								// description is used.
								if (mLocale == null || mResourceProvider == null) {
									return v.getDescription();
								}
								DataModelNodeDescriptionHelper helper = v.getDescriptionHelper();
								String valueKey = value;
								// With no helper on the validation value, a helper is built for
								// the node and the key comes from the validation value instead of
								// the node value.
								if (helper == null) {
									helper = new DataModelNodeDescriptionHelper(node);
									valueKey = DataModelNodeDescriptionHelper.getListValidationDescKey(v);
								}
								String resourceBundleKey;
								try {
									resourceBundleKey = helper.getResourceBundleKey(valueKey);
								} catch (UnsupportedEncodingException e) {
									return v.getDescription();
								}
								LocalizedStringResolver resolver = getLocalizedDataModelStringResolver(
										mResourceProvider, helper.getInstance().getNode(), mLocale);
								// Falls back to the unlocalized description when the bundle has no
								// entry for the key.
								return resolver.resolve(resourceBundleKey, v.getDescription());
							}
						}
					}
				}
			}
			return value;
		}

		private LocalizedStringResolver getLocalizedDataModelStringResolver(IResourceProvider resourceProvider,
				DataModelNode node, Locale locale) {
			// Metadata nodes read the bundle named after their origin document; other nodes use
			// the real resource name of their root, which must be an IScriptableResource.
			String resourceName = node instanceof MetadataNode
					? ((MetadataNode) node).getOriginDocumentName().getFullName()
					: ((IScriptableResource) node.getRoot()).getRealResourceName();
			return LocalizedStringResolver.readResourceBundle(resourceProvider, resourceName, locale);
		}
	}

	/**
	 * Wraps a data provider and returns the number of its subproviders as value.
	 */
	private static class DataProviderCountDelegate extends DataProviderDelegate {
		DataProviderCountDelegate(DataProvider dataProvider) {
			super(dataProvider);
		}

		@Override
		public String getValue() {
			// Counts all direct subproviders, whatever their names.
			return String.valueOf(mDataProvider.count());
		}
	}

	/**
	 * Wraps a data provider and returns its index within its parent, or -1 if not found.
	 */
	private static class DataProviderIndexOfDelegate extends DataProviderDelegate {
		private final DataProvider mParent;

		DataProviderIndexOfDelegate(DataProvider dataProvider, DataProvider parent) {
			super(dataProvider);
			mParent = parent;
		}

		@Override
		public String getValue() {
			DataProvider node;
			DataProvider parent;
			// A CommandWith carries its own provider and parent, which take precedence over the
			// parent captured at parse time.
			if (mDataProvider instanceof CommandWith) {
				node = ((CommandWith) mDataProvider).getProvider();
				parent = ((CommandWith) mDataProvider).getParentProvider();
			} else {
				node = mDataProvider;
				parent = mParent;
			}
			if (parent == null || node == null) {
				return "-1";
			}
			for (int i = 0; i < parent.count(); i++) {
				// Matches by identity, not equals, so an equal but separate provider is not found.
				if (parent.get(i) == node) {
					return String.valueOf(i);
				}
			}
			return "-1";
		}
	}

	/**
	 * Evaluates the <code>toOutputFormat(name)</code> function and returns the formatted value of the
	 * wrapped provider.
	 */
	private static class DataProviderOutputFormatDelegate extends DataProviderDelegate {
		private final AbstractDocumentPart mParent;

		DataProviderOutputFormatDelegate(DataProvider dataProvider, AbstractDocumentPart parent) {
			super(dataProvider);
			mParent = parent;
		}

		@Override
		public String getValue() {
			DataProvider node = mDataProvider;
			if (node instanceof CommandWith) {
				node = ((CommandWith) mDataProvider).getProvider();
				// A CommandWith without a provider formats to an empty string.
				if (node == null) {
					return "";
				}
			}
			if (node instanceof DataModelNodeInstance) {
				// Without a document part the default locale, no resource provider, no manager and
				// escape options 0 are used.
				Locale locale = mParent == null ? Locale.getDefault() : mParent.getRealLocale();
				IResourceProvider resourceProvider = mParent == null ? null
						: mParent.getDocument().getResourceProvider();
				DataProviderManager dataProviderManager = mParent == null ? null
						: mParent.getDocument().getDataProviderManager();
				int defaultEscapeOptions = mParent == null ? 0 : mParent.getDocument().getDefaultEscapeOptions();
				return ((DataModelNodeInstance) node).getFormattedValue(locale, true, defaultEscapeOptions,
						resourceProvider, dataProviderManager);
			} else {
				return node.getValue();
			}
		}
	}

	/**
	 * Returns the index of <code>node</code> amongst the children of <code>parent</code> with the same node name.
	 * 
	 * @param node Node to search for
	 * @param parent Search within
	 * @return Index or "-1" if not found
	 */
	public static String getInstanceIndex(DataProvider node, DataProvider parent) {
		// Returns strings because the result is used directly as a provider value.
		if (node == null || parent == null) {
			return "-1";
		}
		int result = 0;
		String name = node.getNodeName();
		for (int i = 0; i < parent.count(); i++) {
			DataProvider dataProvider = parent.get(i);
			if (dataProvider == node) {
				return String.valueOf(result);
			}
			// Counts only earlier siblings whose node name matches case-insensitively; the node
			// itself is matched by identity. Example: siblings A, B, a, A with the node being the
			// last one returns "2".
			if (name.equalsIgnoreCase(dataProvider.getNodeName())) {
				result++;
			}
		}
		return "-1";
	}

	/**
	 * Evaluates the <code>instanceIndex(name)</code> function. Returns the index of the provider amongst all
	 * siblings with the same name.
	 */
	private static class DataProviderInstanceIndexDelegate extends DataProviderDelegate {
		private final DataProvider mParent;

		DataProviderInstanceIndexDelegate(DataProvider dataProvider, DataProvider parent) {
			super(dataProvider);
			mParent = parent;
		}

		@Override
		public String getValue() {
			DataProvider node;
			DataProvider parent;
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
	 * Wraps the parent data provider and returns the number of its subproviders with the given name.
	 */
	private static class DataProviderInstanceCountDelegate extends DataProviderDelegate {
		private final String mName;

		DataProviderInstanceCountDelegate(DataProvider parent, String name) {
			super(parent);
			mName = name;
		}

		@Override
		public String getValue() {
			// Counts the parent's subproviders with the wrapped provider's name, i.e. the number
			// of instances of that name.
			return String.valueOf(mDataProvider.count(mName));
		}
	}

	/**
	 * Analyzes a variable name within an expression starting with a $ sign and returns the data provider together with the
	 * final position within the expression.
	 * 
	 * @param documentPosition position within the document's document parts
	 * @param expression complete source string
	 * @param pos start position of the variable within the source string
	 * @param currentValues current mapping of document parts
	 * @param parent parent document part of the data provider
	 * @return the parsed expression result or <code>null</code> if the value could not be resolved
	 */
	public ParseResult parse(int documentPosition, String expression, int pos, VariableValues currentValues,
			AbstractDocumentPart parent) {
		return parse(documentPosition, expression, pos, currentValues, parent, true);
	}

	/**
	 * Analyzes a variable name within an expression starting with a $ sign and returns the data provider together with the
	 * final position within the expression.
	 * 
	 * @param documentPosition position within the document's document parts
	 * @param expression complete source string
	 * @param pos start position of the variable within the source string
	 * @param currentValues current mapping of document parts
	 * @param parent parent document part of the data provider
	 * @param evalScriptProviders if <code>true</code> script functions will be evaluated; <code>false</code> if the
	 *            resulting data provider should be interpreted by the caller
	 * @return the parsed expression result or <code>null</code> if the value could not be resolved
	 */
	public ParseResult parse(int documentPosition, String expression, int pos, VariableValues currentValues,
			AbstractDocumentPart parent, boolean evalScriptProviders) {
		// keywordStart marks where the current path segment begins; lastValidKeyword is the last
		// dot up to which a KeywordValidator accepted the keyword.
		int keywordStart = pos;
		int lastValidKeyword = pos;
		ParseResult current = new ParseResult(mRootProvider);
		int bracketLevel = 0;
		KeywordValidator keywordValidator = null;
		// Dots inside brackets do not split segments, so function arguments such as paths stay
		// part of one keyword.
		while (pos < expression.length()) {
			keywordValidator = current.getProvider() instanceof KeywordValidator
					? (KeywordValidator) current.getProvider()
					: null;
			char c = expression.charAt(pos);
			if (c == '.' && bracketLevel == 0) {
				// Two consecutive dots end the path. The returned position is after the second dot
				// and no further segment is resolved; e.g. "$a..b" resolves only "a".
				if (keywordStart == pos) {
					// found a double dot
					pos++;
					keywordStart = pos;
					break;
				}
				String keyword = expression.substring(keywordStart, pos);
				if (keywordValidator != null) {
					// Valid keywords may contain dots, so the segment is extended past this dot.
					if (keywordValidator.isKeywordValid(keyword)) {
						// valid keywords may contain dots, so keep extending the keyword
						lastValidKeyword = pos;
						pos++;
						continue;
					} else {
						// The extended keyword is no longer valid: fall back to the last accepted
						// dot. The text after that dot is then read again as the next segment.
						if (lastValidKeyword > keywordStart) {
							pos = lastValidKeyword;
							keyword = expression.substring(keywordStart, pos);
						}
					}
				}
				current = getSubProvider(documentPosition, current, pos, keyword, currentValues, parent,
						evalScriptProviders);
				// Any unresolved segment makes the whole path unresolved.
				if (current == null) {
					return null;
				}
				keywordStart = pos + 1;
			} else if (c == '(') {
				bracketLevel++;
			} else if (bracketLevel > 0 && c == ')') {
				bracketLevel--;
				// Closing the outermost bracket ends the path unless a dot follows. The ')' is
				// kept in the keyword, e.g. "$a.get(1) x" ends with the keyword "get(1)".
				if (bracketLevel == 0 && (pos + 1 >= expression.length() || expression.charAt(pos + 1) != '.')) {
					pos++;
					break;
				}
			} else if (bracketLevel == 0 && EditSet.isVariableNameTerminator(c)) {
				break;
			}
			pos++;
		}
		if (keywordStart < pos) {
			// last keyword (after the last period separator)
			String keyword = expression.substring(keywordStart, pos);
			// Same fallback for the final segment: resolve the prefix accepted by the validator,
			// then the rest after its dot.
			if (keywordValidator != null && !keywordValidator.isKeywordValid(keyword)) {
				if (lastValidKeyword > keywordStart) {
					keyword = expression.substring(keywordStart, lastValidKeyword);
					current = getSubProvider(documentPosition, current, lastValidKeyword, keyword, currentValues, parent,
							evalScriptProviders);
					if (current == null) {
						return null;
					}
					keyword = expression.substring(lastValidKeyword + 1, pos);
				}
			}
			current = getSubProvider(documentPosition, current, pos, keyword, currentValues, parent,
					evalScriptProviders);
		}

		if (current == null) {
			return null;
		}
		DataProvider provider = current.getProvider();
		// A path that never left the root resolves to nothing. The result is rebuilt so its
		// position is where parsing stopped.
		if (provider != null && provider != mRootProvider) {
			current = new ParseResult(current.mProvider, current.mParent, pos, current.mChildren);
			return current;
		}
		return null;
	}

	/**
	 * Returns the subprovider named <code>keyword</code> from the current provider
	 * named <code>current</code>.
	 * 
	 * @param documentPosition Position within the document's document parts
	 * @param current Current data provider
	 * @param pos Position of the keyword with the source string
	 * @param keyword Keyword to resolve
	 * @param currentValues Current document parts
	 * @param parent Target article's parent for resolving variables
	 * @param evalScriptProviders TRUE to evaluate script values
	 * @return The subprovider or <code>null</code>
	 */
	private ParseResult getSubProvider(int documentPosition, ParseResult current, int pos, String keyword,
			VariableValues currentValues, AbstractDocumentPart parent, boolean evalScriptProviders) {
		DataProvider provider = current.getProvider();
		// Function keywords are applied to the provider resolved so far; they are handled before
		// script and plain subprovider lookup.
		DataProviderFunction func = DataProviderFunction.decode(keyword);
		if (func != null) {
			switch (func) {
			case NAME:
				return new ParseResult(new DataProviderNameDelegate(provider), provider, pos, false);
			case COUNT:
				return new ParseResult(new DataProviderCountDelegate(provider), provider, pos, false);
			case INDEX_OF:
				return new ParseResult(new DataProviderIndexOfDelegate(provider, current.getParent()), provider, pos,
						false);
			case INSTANCE_INDEX:
				return new ParseResult(new DataProviderInstanceIndexDelegate(provider, current.getParent()), provider,
						pos, false);
			case GET:
				DataProvider subProvider = null;
				try {
					// The argument is the text between the first four characters and the final
					// ')'. Quoted arguments select a subprovider by name, anything else by numeric
					// index.
					String s = keyword.substring(4, keyword.length() - 1);
					if (s.startsWith("\"") && s.endsWith("\"")) {
						s = s.substring(1, s.length() - 1);
						// Providers aware of exact names are asked for an exact match.
						if (provider instanceof ExactNameAwareDataProvider) {
							subProvider = ((ExactNameAwareDataProvider) provider).getSubProvider(s, true);
						} else {
							subProvider = provider.getSubProvider(s);
						}
						return new ParseResult(subProvider, provider, pos, false);
					} else {
						int index = resolveIndexValue(documentPosition, s, currentValues, parent);
						return new ParseResult(provider.get(index), provider, pos, false);
					}
				} catch (NumberFormatException e) {
					// return null for invalid numbers and strings
					return null;
				} catch (IndexOutOfBoundsException e) {
					// An index beyond the children yields an empty dummy value instead of failing
					// the path.
					return new ParseResult(createDummyValue(""), provider, pos, false);
				}
			case INSTANCE:
				int index = 0;
				try {
					// The argument starts after the first nine characters. Instance 0 is the
					// current provider itself; other indexes are looked up among the parent's
					// children with the same node name.
					String s = keyword.substring(9, keyword.length() - 1);
					index = resolveIndexValue(documentPosition, s, currentValues, parent);
					return index == 0 ? current
							: new ParseResult(current.getParent().get(provider.getNodeName(), index), current.getParent(),
									pos, false);
				} catch (NumberFormatException e) {
					// return null for invalid numbers and strings
					return null;
				} catch (IndexOutOfBoundsException e) {
					// A missing instance may still be offered by the parent as an absent
					// placeholder; otherwise an empty dummy is used.
					if (current.getParent() instanceof IAbsentDataModelNodeInstanceParent) {
						IAbsentDataModelNodeInstanceParent parentProvider = ((IAbsentDataModelNodeInstanceParent) current
								.getParent());
						subProvider = parentProvider.getAbsentSubProvider(provider.getName(), index);
						if (subProvider != null) {
							return new ParseResult(subProvider, (DataProvider) parentProvider, pos, false);
						}
					}
					return new ParseResult(createDummyValue(provider.getName()), provider, pos, false);
				}
			case ITEMS:
				// The children flag tells the caller to apply the rest to every child of the
				// provider.
				return new ParseResult(provider, provider, pos, true);
			case INSTANCE_COUNT:
				return new ParseResult(new DataProviderInstanceCountDelegate(current.getParent(), provider.getName()),
						provider, pos, false);
			case TO_OUTPUT_FORMAT:
				return new ParseResult(new DataProviderOutputFormatDelegate(provider, parent), provider, pos, false);
			case VALUE_DESCRIPTION:
				Locale locale = null;
				IResourceProvider resourceProvider = null;
				if (parent != null) {
					locale = parent.getRealLocale();
					resourceProvider = parent.getDocument().getResourceProvider();
				}
				return new ParseResult(new DataProviderDescriptionDelegate(getRoot(), provider, resourceProvider,
						locale), provider, pos, false);
			default:
				return null;
			}
		} else if (provider instanceof ScriptDataProvider) {
			// Any keyword under a script provider is a script function call; only the text before
			// '(' names the function.
			String functionName = parseScriptFunctionName(keyword);

			ScriptDataProviderFunction function = new ScriptDataProviderFunction(
					(ScriptDataProvider) provider, functionName, keyword);
			// The function is evaluated only when asked; otherwise the caller interprets the
			// unevaluated function provider.
			if (evalScriptProviders) {
				Document document = getDocument(parent, currentValues);
				IResourceProvider resourceProvider = document == null
						? null
						: document.getResourceProvider();
				EmbeddedObjects embeddedObjects = document == null
						? null
						: document.getEmbeddedObjects();
				function.eval(this, resourceProvider, embeddedObjects, currentValues, documentPosition, parent);
			}
			return new ParseResult(function, provider, pos, false);
		}
		if (provider == null) {
			return null;
		}
		DataProvider next;
		if (provider instanceof RootDataProvider) {
			// Root lookups also get the document position and parent part, and may return null,
			// which makes the path unresolved.
			next = ((RootDataProvider) provider).getSubProvider(documentPosition, parent, keyword);
		} else {
			next = provider.getSubProvider(keyword);
			if (next == null) {
				if (provider instanceof IAbsentDataModelNodeInstanceParent) {
					next = ((IAbsentDataModelNodeInstanceParent) provider).getAbsentSubProvider(keyword);
				}
				// Below the root, unknown names resolve to an empty dummy value, so a path with
				// missing data still resolves.
				if (next == null) {
					next = createDummyValue(keyword);
				}
			}
		}
		DataProvider resultParent = provider;
		// A CommandWith with its own parent reports that parent, which index functions need.
		if (next instanceof CommandWith && ((CommandWith) next).getParentProvider() != null) {
			resultParent = ((CommandWith) next).getParentProvider();
		}
		return next == null ? null : new ParseResult(next, resultParent, pos, false);
	}

	/**
	 * Returns the document containing a variable.
	 * 
	 * @param parent target documentpart
	 * @param values current context of command tasks to execute
	 * @return the target document containing the variable or <code>null</code> if none could be determined
	 */
	private Document getDocument(AbstractDocumentPart parent, VariableValues values) {
		Document result = null;
		if (parent != null) {
			result = parent.getDocument();
		}
		// Falls back to the command list's document when no document part is given.
		if (result == null && values instanceof CommandList) {
			result = ((CommandList) values).getDocument();
		}
		return result;
	}

	/**
	 * Parses the function name without any parameters.
	 * 
	 * @param line Function describing line
	 * @return Function name
	 */
	private String parseScriptFunctionName(String line) {
		if (StringUtilities.isEmpty(line)) {
			return "";
		}
		line = line.trim();
		String result = line;
		// Returns the trimmed text before the first '(', or the whole trimmed line if there is
		// none.
		int i = line.indexOf("(");
		if (i != -1) {
			result = line.substring(0, i).trim();
		}
		return result;
	}

	/**
	 * Resolves the {@code exp} for - GET() function value and - INSTANCE() function value
	 * 
	 * @param docPosition - Position within the document's document parts
	 * @param exp - Provider exp to resolve
	 * @param values - Current document parts
	 * @param parent - Target article's parent for resolving variables
	 * @return the resolved index
	 */
	protected int resolveIndexValue(int docPosition, String exp, VariableValues values, AbstractDocumentPart parent) {
		// A '*' expression is first resolved as a variable; without values it is parsed as is and
		// fails.
		if (exp.length() > 0 && exp.startsWith("*") && values != null) {
			exp = EditSet.resolveValue(values, null, this, docPosition, exp, EditSet.ResolveVariableOption.RESOLVE_ALL,
					parent, true, null).getResolvedLine();
		}

		// Non-numeric text throws NumberFormatException, which the function handlers turn into an
		// unresolved path.
		return Integer.parseInt(exp);
	}

	/**
	 * Creates a data provider for a dummy provider value.
	 * 
	 * @param providerName Name of the subprovider
	 * @return Data provider with the dummy value
	 */
	private SimpleDataProvider createDummyValue(final String providerName) {
		// Keeps the requested name so later functions such as the name function still work on
		// missing data.
		return new SimpleDataProvider(providerName) {
			@Override
			public String getValue() {
				return "";
			}
		};
	}

	/**
	 * Contains the result of an analysis of use of a data provider path.
	 */
	public static class ParseResult {
		private final DataProvider mProvider;
		private final int mPos;
		private final DataProvider mParent;
		private final boolean mChildren;

		/**
		 * Creates a new parse result.
		 * 
		 * @param provider Data provider at the current path position. Usually a sub node within a data model node.
		 * @param parent Parent of the provider
		 * @param pos Last position within the path string
		 * @param children Flag to indicate whether a function for all children of the provider should be executed
		 */
		public ParseResult(DataProvider provider, DataProvider parent, int pos, boolean children) {
			mProvider = provider;
			mParent = parent;
			mPos = pos;
			mChildren = children;
		}

		private ParseResult(RootDataProvider rootProvider) {
			this(rootProvider, null, 0, false);
		}

		/**
		 * Returns the string value rom the resolved provider.
		 * 
		 * @return Value
		 */
		public String getValue() {
			return mProvider.getValue();
		}

		/**
		 * Sets the string value of the resolved provider if it is writable.
		 * 
		 * @param value New value
		 * @return <code>true</code> if the value has been changed
		 */
		public boolean setValue(String value) {
			// Non-writable providers are never changed. value must not be null, and an unchanged
			// value is neither written nor marked modified.
			if (mProvider instanceof WritableDataProvider) {
				WritableDataProvider writableProvider = (WritableDataProvider) mProvider;
				if (!value.equals(getValue())) {
					writableProvider.setValue(value);
					DataProvider target = CommandWith.unwrap(writableProvider);
					// The modified flag is set on the data model instance behind a CommandWith,
					// not on the wrapper.
					if (target instanceof DataModelNodeInstance) {
						((DataModelNodeInstance) target).setValueModified(true);
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the position within the document part expression
		 * 
		 * @return Position
		 */
		public int getPos() {
			return mPos;
		}

		/**
		 * Returns the resolved data provider.
		 * 
		 * @return Data Provider
		 */
		public DataProvider getProvider() {
			return mProvider;
		}

		/**
		 * Returns the parent of the resolved data provider. This is important to resolve the index within a
		 * list if no index has been specified.
		 * 
		 * @return Parent data provider or <code>null</code> if the resolved data provider has no parent
		 */
		public DataProvider getParent() {
			return mParent;
		}

		/**
		 * Returns the 'children' attribute. If <code>true</code>, the function applies to all child nodes of
		 * the resolved provider.
		 * 
		 * @return Flag
		 */
		public boolean isChildren() {
			return mChildren;
		}
	}

	/**
	 * Returns the number of direct subproviders.
	 * 
	 * @return Number of direct subproviders
	 */
	public int count() {
		return mRootProvider.count();
	}

	/**
	 * Return the manager's root node.
	 * 
	 * @return Root node
	 */
	public RootDataProvider getRoot() {
		return mRootProvider;
	}

	@Override
	public Iterator<DataProvider> iterator() {
		return mRootProvider.iterator();
	}

	/**
	 * Also removes the current user provider from the root.
	 */
	public void removeLocalProviders() {
		mRootProvider.removeLocalProviders();
		mRootProvider.removeCurrentUserProvider();
	}

	public void updateWrappedProviders(DataProvider oldProvider, DataProvider newProvider) {
		// Only direct children of the root that wrap other providers are updated.
		for (DataProvider child : getRoot().getSubProviderList()) {
			if (child instanceof IWrappedDataProvider) {
				((IWrappedDataProvider) child).updateWrappedProvider(this, oldProvider, newProvider);
			}
		}
	}

	public boolean isRegressionTest() {
		return mRegressionTest;
	}

	/**
	 * Configures whether the MText system is being used to execute regression tests.
	 * 
	 * @param regressionTest <code>true</code> if executing regression tests; default <code>false</code>
	 */
	public void setRegressionTest(boolean regressionTest) {
		mRegressionTest = regressionTest;
	}
}
