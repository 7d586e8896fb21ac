/*
 * Wraps a data provider as a document command that opens a .WITH or .FOREACH block (or closes one
 * with .END) and binds it to an as-variable. Almost every DataProvider and WritableDataProvider
 * call is delegated to the wrapped provider, with empty results when there is none. The document's
 * DataProviderManager keeps the command registered under its as-variable name. removal unregisters
 * it, and updateWrappedProvider re-resolves the with expression when the parent provider changes.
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
 * Change variables for a part of a mtext text.
 */
public class CommandWith extends Command implements DataProvider, LocalDataProvider,
	IAbsentDataModelNodeInstanceParent, IWrappedDataProvider, WritableDataProvider, UserDataHolder
{
	/**
	 * Marks whether this command is a plain .WITH (NONE), the command that writes the .FOREACH
	 * text (START), or a following command that writes no text of its own (CONTINUATION).
	 */
	enum Foreach
	{
		NONE,
		START,
		CONTINUATION
	}
	
	/**
	 * Target of all delegation; may be null, and is replaced when updateWrappedProvider re-parses
	 * the expression under a new parent.
	 */
	private DataProvider mProvider;
	/**
	 * Used by getRootPath to build the full path and by updateWrappedProvider to decide whether a
	 * parent change concerns this command.
	 */
	private DataProvider mParentProvider;
	private final VariableName mProviderName;
	private final VariableName mAsVariable;
	/**
	 * Null only for an end command: isEnd and toMTextString's ".END" both test this.
	 */
	private final VariableName mWithExpression;
	/**
	 * Not final, because setFromForeach can reclassify the command after construction.
	 */
	private Foreach mFromForeach;
	private Object mUserData;

	public CommandWith(AbstractDocumentPart parent, FontData font,
		DataProvider parentProvider, DataProvider provider, 
		VariableName withExpression, VariableName providerName, VariableName asVariable,
		Foreach fromForeach)
	{
		super(parent, font, MTextCommand.WITH);
		mParentProvider = parentProvider;
		mProvider = provider;
		mWithExpression = withExpression;
		mProviderName = providerName;
		mAsVariable = asVariable;
		mFromForeach = fromForeach;
	}
	
	@Override
	public String toMTextString(String crlf)
	{
		// An end command writes ".END" whatever its other state.
		if (mWithExpression == null)
			return ".END";
		
		// The loop text is written once by the START command, so continuation commands contribute
		// nothing.
		if (isForeachContinuation())
			return "";
		
		StringBuffer result = new StringBuffer();
		String withExpression = mWithExpression.getName();
		if (isForeachStart())
		{
			result.append(".FOREACH");
			// Drops the last dotted segment, e.g. an expression named "*ORDER.LINES.LINE" with
			// as-variable "*L" is written as ".FOREACH *ORDER.LINES as *L".
			int idx = withExpression.lastIndexOf('.');
			withExpression = withExpression.substring(0, idx);
		}
		else
			result.append(".WITH");
		result.append(' ');
		result.append(withExpression);
		result.append(" as ");
		result.append(mAsVariable.getName());
		return result.toString();
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position)
	{
		// Captures every constructor argument, so undoing a delete can insert an equivalent
		// command at the same position.
		return new UndoInsertWithCommand(true, position, getFont(), 
			mParentProvider, mProvider, mWithExpression, mProviderName, mAsVariable,
			mFromForeach);
	}

	@Override
	public String evaluate(VariableValues variables, String fullName) throws FieldEvaluationException
	{
		// The variables and name are ignored; the result is just the wrapped provider's value, or
		// "" without one.
		return getValue();
	}
	
	@Override
	public boolean isNotifyOnPageChange()
	{
		return false;
	}

	@Override
	public String getName()
	{
		// Prefers the as-variable, then the wrapped provider's own name, and falls back to the
		// provider-name variable; the variable names lose their first character.
		String providerName = mProviderName == null ? "" : getVariableName(mProviderName);
		return mAsVariable == null ? 
			(mProvider == null ? providerName : mProvider.getName()) : 
				getVariableName(mAsVariable);
	}
	
	private String getVariableName(VariableName name)
	{
		if (name == null)
			return "";

		// A case-sensitive name contributes its original spelling instead of getName().
		if (name instanceof VariableName.CaseSensitiveVariableName)
			return ((VariableName.CaseSensitiveVariableName)name).getOriginalName().substring(1);
		else
			return name.getName().substring(1);
	}
	
	/**
	 * Get the name of our underlying provider.
	 */
	public String getNodeName()
	{
		// Unlike getName, this ignores the as-variable and uses getName() of the provider-name
		// variable even when it is case-sensitive.
		if (mProvider == null)
			return mProviderName == null ? "" : mProviderName.getName().substring(1);
		else
			return mProvider.getName();
	}

	public DataProvider getSubProvider(String name)
	{
		return mProvider == null ? null : mProvider.getSubProvider(name);
	}

	public String getValue()
	{
		return mProvider == null ? "" : mProvider.getValue();
	}

	public Iterator<DataProvider> iterator()
	{
		return mProvider == null ? Collections.<DataProvider>emptyList().iterator() : mProvider.iterator();
	}
	
	public DataProvider getProvider()
	{
		return mProvider;
	}
	
	@Override
	protected void beforeRemoval()
	{
		// While the paragraph is being split the provider stays registered.
		if (! isParagraphSplitting())
		{
			Document document = getDocument();
			DataProviderManager dpm = document.getDataProviderManager();
			// The key is the as-variable's name, the same key updateWrappedProvider uses when it
			// unregisters the command.
			dpm.removeProvider(mAsVariable.getName(), this);
		}
		super.beforeRemoval();
	}
	
	private boolean isParagraphSplitting()
	{
		AbstractDocumentPart parent = getParent();
		// Only a Paragraph parent can report a split in progress; any other parent counts as not
		// splitting.
		if (parent instanceof Paragraph)
			return ((Paragraph)parent).isSplitting();
		
		return false;
	}
	
	public int count()
	{
		return mProvider == null ? 0 : mProvider.count();
	}
	
	public DataProvider get(int index) throws IndexOutOfBoundsException
	{
		// A missing provider reports count() 0, so a loop bounded by count() never reaches this
		// throw.
		if (mProvider == null)
			throw new IndexOutOfBoundsException();
		return mProvider.get(index);
	}
	
	public DataProvider get(String name, int index) throws IndexOutOfBoundsException
	{
		if (mProvider == null)
			throw new IndexOutOfBoundsException();
		return mProvider.get(name, index);
	}
	
	public int count(String name)
	{
		if (mProvider == null)
			return 0;
		return mProvider.count(name);
	}
	
	@Override
	public String toString()
	{
		// Appends the command's mtext form with an empty line separator for debugging output.
		return super.toString() + toMTextString("");
	}
	
	public DataProvider getParentProvider()
	{
		return mParentProvider;
	}
	
	public VariableName getAsVariable()
	{
		return mAsVariable;
	}
	
	public VariableName getWithExpression()
	{
		return mWithExpression;
	}	
	
	/**
	 * Return the unwrapped data provider. If the provider is still
	 * a CommandWith instance the inner provider is returned.
	 */
	public static DataProvider unwrap(DataProvider provider)
	{
		// Follows nested commands down to the first provider that is not a CommandWith; null goes
		// in and comes out unchanged.
		while (provider instanceof CommandWith)
			provider = ((CommandWith) provider).getProvider();
		return provider;
	}

	public DataProvider getAbsentSubProvider(String name)
	{
		// Absent sub-providers are only available from a DataModelNodeInstance; any other provider
		// yields null.
		if (mProvider instanceof DataModelNodeInstance)
			return ((DataModelNodeInstance)mProvider).getAbsentSubProvider(name);
		else
			return null;
	}

	public DataProvider getAbsentSubProvider(String name, int index)
	{
		if (mProvider instanceof DataModelNodeInstance)
			return ((DataModelNodeInstance)mProvider).getAbsentSubProvider(name, index);
		else
			return null;
	}

	public boolean isForeachStart()
	{
		return Foreach.START.equals(mFromForeach);
	}
	
	public boolean isForeachContinuation()
	{
		return Foreach.CONTINUATION.equals(mFromForeach);
	}
	
	public Foreach getFromForeach()
	{
		return mFromForeach;
	}

	public boolean isEnd()
	{
		if (mWithExpression == null)
			return true;
		else
			return false;
	}
	
	/**
	 * Return the path to the root node of this provider.
	 */
	public String getRootPath()
	{
		StringBuilder result = new StringBuilder();
		
		// A parent command contributes its whole root path first, so nested blocks chain their
		// prefixes.
		if (mParentProvider instanceof CommandWith)
			result.append(((CommandWith)mParentProvider).getRootPath());
		
		if (mParentProvider instanceof DataModelNodeInstance)
		{
			DataModelNodeInstance parent = (DataModelNodeInstance)mParentProvider;
			// Walks up the node chain, inserting each name at the front: parent LINES whose parent
			// ORDER has no parent gives "ORDER.LINES", then ".LINE" is appended for this node.
			while (parent != null)
			{
				if (result.length() > 0)
					result.insert(0, ".");
				result.insert(0, parent.getNodeName());
				parent = parent.getParent();
			}
		}
		
		if (result.length() > 0)
			result.append(".");
		result.append(getNodeName());
		return result.toString();
	}
	
	@Override
	public LocalDataProvider.Position getPosition()
	{
		// A new position object is built on every call, wrapping this command.
		return new FieldPosition(this);
	}

	@Override
	public boolean isFromHeaderOrFooter()
	{
		AbstractDocumentPart parent = getParent();
		// Inherits the header or footer status from its parent; a detached command reports false.
		if (parent != null && parent.isFromHeaderOrFooter())
			return true;
		
		return false;
	}

	@Override
	public boolean isEditorFormat()
	{
		Document document = getDocument();
		// Reports editor format only while the owning document inserts commands.
		if (document != null && document.isInsertCommands())
			return true;
		
		return false;
	}

	public void updateWrappedProvider(DataProviderManager manager, DataProvider previousParent, DataProvider newParent)
	{
		// End commands hold no expression to re-parse.
		if (! isEnd())
		{
			// Only commands bound to the parent that changed are affected; others keep their
			// provider.
			if (previousParent != null && previousParent.equals(mParentProvider))
			{
				Document document = getDocument();
				CommandList commands = document != null ? document.getCommands() : null;
				// Re-parses the with expression at this command's offset against the document's
				// current command list, or without one if the command is detached.
				DataProviderManager.ParseResult res = manager.parse(getDocumentOffset(), mWithExpression.toMTextString(), commands, null);
				// If the re-parsed expression finds no provider, or resolves under a different
				// parent, the command is unregistered under its as-variable name. Otherwise it adopts
				// the new provider and parent together.
				if (res == null || res.getProvider() == null || ! newParent.equals(res.getParent()))
					manager.removeProvider(mAsVariable.getName(), this);
				else
				{
					mProvider = res.getProvider();
					mParentProvider = newParent;
				}
			}
		}
	}

	@Override
	public void setValue(String string)
	{
		// Writes are silently dropped when the wrapped provider is missing or read-only; the same
		// holds for every writable method below.
		if (mProvider instanceof WritableDataProvider)
			((WritableDataProvider) mProvider).setValue(string);
	}

	@Override
	public void setValue(String string, boolean recompute)
	{
		if (mProvider instanceof WritableDataProvider)
			((WritableDataProvider) mProvider).setValue(string, recompute);
	}

	@Override
	public void add(DataProvider child)
	{
		if (mProvider instanceof WritableDataProvider)
			((WritableDataProvider) mProvider).add(child);
	}

	@Override
	public void normalizeValue()
	{
		if (mProvider instanceof WritableDataProvider)
			((WritableDataProvider) mProvider).normalizeValue();
	}

	@Override
	public void normalizeValue(boolean preserveRecurringBlanks)
	{
		if (mProvider instanceof WritableDataProvider)
			((WritableDataProvider) mProvider).normalizeValue(preserveRecurringBlanks);
	}

	@Override
	public void remove(DataProvider dataProvider)
	{
		if (mProvider instanceof WritableDataProvider)
			((WritableDataProvider) mProvider).remove(dataProvider);
	}

	public boolean isAlwaysStoreInList()
	{
		Document document = getDocument();
		// True only inside a document whose header data providers include this command's
		// as-variable name.
		if (document != null && 
			document.getHeaderDataProviders().contains(mAsVariable.getName()))
		{
			return true;
		}
		else
			return false;
	}

	@Override
	public WritableDataProvider add(String name)
	{
		// Returns null when there is no writable provider to create the child in.
		if (mProvider instanceof WritableDataProvider)
			return ((WritableDataProvider) mProvider).add(name);
		else
			return null;
	}

	@Override
	public WritableDataProvider add(String name, boolean recompute)
	{
		if (mProvider instanceof WritableDataProvider)
			return ((WritableDataProvider) mProvider).add(name, recompute);
		else
			return null;
	}
	
	public void setFromForeach(Foreach fromForeach)
	{
		mFromForeach = fromForeach;
	}

	public void setUserData(Object userData)
	{
		mUserData = userData;
	}
	
	public Object getUserData()
	{
		return mUserData;
	}
}
