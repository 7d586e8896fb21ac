package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogItemSize;
import de.dorrevia.mtext.editor.model.IDialogVariableItem;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDataModelResolver;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * The visible field lives in the associated image syntax, reached through getField(). Check,
 * initial value, description and global SET commands are children of this element.
 */
public abstract class AbstractEditFieldSyntax extends AbstractFieldSyntax implements IMTextDialogField,
		IDialogVariableItem, IDialogItemSize
{
	/**
	 * Several check commands may exist. Initial value, description and global SET are kept at most
	 * once each, and a later one replaces the earlier.
	 */
	private final ArrayList<AtomChkSyntax> mCheckings = new ArrayList<AtomChkSyntax>();
	private AtomInitialFieldValueSyntax mDefaultValue;
	private AtomFieldDescriptionSyntax mDescription;
	private AtomSetSyntax mGlobalVariableSetCommand = null;
	private boolean mIsDesigning = false; // true, if we are within a design session
	private String mDataModelNodeDesc;

	/**
	 * Constructs a new <code>AbstractEditFieldSyntax</code> using an source code snippet as
	 * representation. The edit field is associated to the given <code>AbstractImgSyntax</code>.
	 * @param parent
	 * @param snippet the source code representation of this field
	 * @param field the <code>AbstractImgSyntax</code> of the field
	 */
	public AbstractEditFieldSyntax(ISyntaxElement parent, ISourceSnippet snippet, AbstractImgSyntax field)
	{

		super(parent, snippet, field);
	}

	/**
	 * Constructs a new <code>AbstractEditFieldSyntax</code> using an source code object as
	 * representation. The edit field is associated to the given <code>AbstractImgSyntax</code>.
	 * @param parent
	 * @param sourceCode the source code representation of this field
	 * @param field the <code>AbstractImgSyntax</code> of the field
	 */
	public AbstractEditFieldSyntax(ISyntaxElement parent, ISourceCode sourceCode, AbstractImgSyntax field)
	{
		super(parent, sourceCode, field);
	}
	
	/**
	 * Gets the first target variable.
	 * For edit fields there can be only one target variable.
	 * @return variable
	 */
	public VariableName getTargetVariable()
	{
		// getField() must implement IMTextDialogField, otherwise a ClassCastException is thrown.
		return ((IMTextDialogField) getField()).getTargetVariable();
	}

	public int getTargetVariableCount()
	{
		// Fixed at 1 because an edit field binds exactly one variable.
		return 1;
	}
	
	public int getVariableCount()
	{
		return getTargetVariableCount();
	}

	/**
	 * set a variable as target variable for this dialog field
	 * @param variable
	 */
	public void setTargetVariable(VariableName variable)
	{
		((IImgEditFieldSyntax) getField()).setTargetVariable(variable);
		// The SET expression is rewritten only when it differs from the name getTargetVariable()
		// returns after the field was updated.
		if (mGlobalVariableSetCommand != null && !mGlobalVariableSetCommand.getExpression().equals(getTargetVariable().getName()))
		{
			mGlobalVariableSetCommand.setExpression(variable.getName());
		}
		if (mDefaultValue != null)
		{
			mDefaultValue.setVariableName(variable);
		}
		// Data provider variables take their description from the data model, so the local
		// description and checks are removed instead of renamed.
		if (variable != null && variable.isDataProviderName())
		{
			// remove local description and checks
			if (mDescription != null)
			{
				remove(mDescription, true);
			}
			if (mCheckings != null)
			{
				// Always removes the head. The loop ends only because childRemoved takes each
				// removed check out of mCheckings.
				while (mCheckings.size() > 0)
				{
					remove(mCheckings.get(0), true);
				}
			}
			// Clears the cached description so getDescription() looks it up again for the new
			// variable.
			mDataModelNodeDesc = null;
		}
		else
		{
			if (mDescription != null)
			{
				mDescription.setVariableName(variable);
			}
			// For ordinary variables the existing checks are kept and re-pointed at the new name.
			Iterator it = mCheckings.iterator();
			AtomChkSyntax chk;
			while (it.hasNext())
			{
				chk = (AtomChkSyntax) it.next();
				chk.setVariable(variable);
			}
		}
	}
	
	public DialogUnitPoint getSize()
	{
		return ((IImgEditFieldSyntax) getField()).getSize();
	}
	
	public void setSize(DialogUnitPoint size)
	{
		((IImgEditFieldSyntax) getField()).setSize(size);
	}
	
	/**
	 * Gets the MText representation of the target variable as String.
	 * @return the variable definition
	 */
	protected String getTargetVariableText()
	{
		return getTargetVariable() != null ? getTargetVariable().toOriginalMTextString() : "";
	}
	
	/**
	 * Builds the original text for this field as shown on the design surface.
	 * This is a combination of the description and the variable.
	 * @return original text for this field
	 */
	public String getOriginalText()
	{
		String targetVariable = getTargetVariableText();
		String description = getDescription();
		StringBuffer originalText = new StringBuffer();
		
		originalText.append(description);
		// Example: description "Name" and variable "X" give "Name(X)"; with no description only
		// "X"; with no variable only "Name".
		if (targetVariable.length() > 0)
		{
			if (description.length() > 0)
			{
				originalText.append("("); 
			}
			originalText.append(targetVariable);
			if (description.length() > 0)
			{
				originalText.append(")");
			}
		}
		return originalText.toString();
	}
	
	public String getText()
	{
		return getOriginalText();
	}

	public boolean isReadOnly()
	{
		return false;
	}

	public VariableName getVariable()
	{
		return getTargetVariable();
	}

	public boolean isPassword()
	{
		return false;
	}

	public boolean isNumeric()
	{
		return false;
	}
	
	// method for the dialog editor
	public DialogUnitValue getHeight()
	{
		// getSize() must not return null here or in getWidth().
		return getSize().getY();
	}

	public DialogUnitValue getWidth()
	{
		return getSize().getX();
	}

	public void setHeight(DialogUnitValue value)
	{
		// Only the height changes; the width is carried over from the current size.
		setSize(new DialogUnitPoint(getWidth(), value));
	}

	public void setWidth(DialogUnitValue value)
	{
		setSize(new DialogUnitPoint(value, getHeight()));
	}
	
	public void childAdded(ISyntaxElement command)
	{
		super.childAdded(command);
		// Every check is appended in arrival order, while the other command types replace an
		// existing one.
		if (command instanceof AtomChkSyntax)
		{
			mCheckings.add((AtomChkSyntax) command);
			transferSnippet(command);
		}
		else if (command instanceof AtomInitialFieldValueSyntax)
		{
			if (mDefaultValue != null)
			{
				remove(mDefaultValue, true);
			}
			mDefaultValue = (AtomInitialFieldValueSyntax) command;
			transferSnippet(command);
		}
		else if (command instanceof AtomFieldDescriptionSyntax)
		{
			if (mDescription != null)
			{
				remove(mDescription, true);
			}
			mDescription = (AtomFieldDescriptionSyntax) command;
			transferSnippet(command);
		}
		else if (command instanceof AtomSetSyntax)
		{
			if (mGlobalVariableSetCommand != null)
			{
				remove(mGlobalVariableSetCommand, true);
			}
			mGlobalVariableSetCommand = (AtomSetSyntax) command;
			transferSnippet(command);
		}
	}

	protected void childRemoved(ISyntaxElement command)
	{
		super.childRemoved(command);
		if (command instanceof AtomChkSyntax)
		{
			mCheckings.remove(command);
		}
		else if (command == mDefaultValue)
		{
			mDefaultValue = null;
		}
		else if (command == mDescription)
		{
			mDescription = null;
		}
		else if (command == mGlobalVariableSetCommand)
		{
			mGlobalVariableSetCommand = null;
		}
	}

	public VariableValueCheckings getCheckings()
	{
		// No checks give EMPTY and a single check gives its own checkings. Several checks are
		// merged below.
		if (mCheckings.size() == 0)
		{
			return VariableValueCheckings.EMPTY;
		}
		else if (mCheckings.size() == 1)
		{
			return mCheckings.get(0).getCheckings();
		}
		else
		{
			ArrayList<ModelErrorType> result = new ArrayList<ModelErrorType>();
			ArrayList<String> strings = new ArrayList<String>();
			int maxLength = -1;
			String dateFormat = null;
			
			for (AtomChkSyntax chk : mCheckings)
			{
				// Types and strings of all checks are concatenated. The largest length wins, e.g.
				// 10 and 25 give 25, and the date format comes from the last check that has one.
				int len =  chk.getCheckTypes(result, strings);
				if (len > maxLength)
				{
					maxLength = len;
				}
				if (chk.getCheckings().getDateFormat() != null)
				{
					dateFormat = chk.getCheckings().getDateFormat();
				}
			}
			
			return new VariableValueCheckings(
					result.toArray(new ModelErrorType[result.size()]),
					strings.toArray(new String[strings.size()]), maxLength, 
					dateFormat);
		}
	}

	/**
	 * Set's the checkings for this field.
	 * If necessary new source code is created for a new field or existing source code
	 * is updated.
	 * @param checkings the checkings to check for
	 */
	public void setCheckings(VariableValueCheckings checkings)
	{
		if (checkings != null)
		{
			if (mCheckings.size() == 0)
			{
				AtomChkSyntax chk;
				
				// create a new check command for the target variable
				chk = new AtomChkSyntax(this, getSnippet(), getTargetVariable(), checkings);
				// The new check gets this element as parent and goes into the source through
				// updateSnippet.
				chk.updateSnippet(true);
			}
			else
			{
				AtomChkSyntax chk;

				// update .DSC CHK SET ... line
				chk = mCheckings.get(0);
				chk.setCheckings(checkings);
			}
		}
		// remove all old checkings beside the first one
		int cnt = mCheckings.size();
		// Runs even for null checkings, so afterwards only the first check remains. It walks
		// backwards so the indices still to visit stay valid while the list shrinks.
		for (int i = cnt - 1; i > 0; i--)
		{
			remove((ISyntaxElement) mCheckings.get(i), true);
		}
	}
	
	public FieldValue getDefaultValue()
	{
		return mDefaultValue == null ? null : mDefaultValue.getValue();
	}
	
	/**
	 * Internal method to get the default value as String.
	 * This is used to display the default value in the property sheet.
	 * @return the default value expression or an empty string
	 */
	String getDefaultValueText()
	{
		FieldValue value = getDefaultValue();
		String result = null;
		if (value != null)
		{
			result = value.getExpression();
		}
		// Never returns null; a value without an expression yields "".
		return result == null ? "" : result;
	}
	
	public void setDefaultValue(FieldValue value)
	{
		if (value == null)
		{
			if (mDefaultValue != null)
			{
				remove(mDefaultValue, true);
			}
		}
		else if (mDefaultValue == null)
		{
			mDefaultValue = new AtomInitialFieldValueSyntax(this, getSnippet(), getTargetVariable(), value);
			mDefaultValue.updateSnippet(true);
		}
		else
		{
			mDefaultValue.setValue(value);
		}
	}
	
	/**
	 * Gets the description for this field.
	 * @return description or an empty string
	 */
	public String getDescription()
	{
		// The data model description is cached, including an empty result, so the lookup runs
		// again only after setTargetVariable clears the cache.
		if (hasDataProviderVariable())
		{
			if (mDataModelNodeDesc == null)
			{
				mDataModelNodeDesc = getDataModelNodeDescription();
			}
			return mDataModelNodeDesc == null ? "" : mDataModelNodeDesc;
		}
		else
		{
			return mDescription == null ? "" : mDescription.getDescription();
		}
	}

	private String getDataModelNodeDescription()
	{
		DataModelNode node = getDataModelNode();
		return node != null && node.getDescription() != null ? node.getDescription() : "";
	}

	protected DataModelNode getDataModelNode()
	{
		VariableName dataProvider = getTargetVariable();
		if (dataProvider != null && dataProvider.isDataProviderName())
		{
			// get data model resource and path from the matching .USE command
			// and finally get the data model definition from the active repository
			Integer line = getAtomLineNumber(getField());
			IProject project = getCurrentProject();
			CommonPlugin commonPlugin = CommonPlugin.getInstance();
			// Line 0 is used when the field has no line number.
			UsesDataState usesDataState = commonPlugin.getSyntaxAnalysisHelper().getUsesDataState(project, getRoot(), line == null ? 0 : line);
			UsesData uses = usesDataState.findDataProvider(project, dataProvider);
			if (uses != null)
			{
				try
				{
					IDataModelResolver resolver = commonPlugin.getDataModelResolver();
					// Without a registered resolver the node is null, and the description becomes
					// "".
					DataModelNode node = resolver == null ? null : resolver.getDataModelNode(
							project, uses.getModelResource(), uses.getModelPath());
					return node;
				}
				catch (InvalidFolderNameException e)
				{
					// An invalid folder name is logged and treated as if no data model node
					// existed.
					CommonPlugin.logError(this.getClass(), e.getMessage(), e);
					return null;
				}
			}
		}
		return null;
	}

	private IProject getCurrentProject()
	{
		IRootSyntaxElement root = getRoot();
		if (root instanceof MTextDocumentSyntax)
		{
			DocumentName documentName = ((MTextDocumentSyntax) root).getDocumentName();
			IPath path = PathUtil.fromDocumentName(documentName, ResourceType.fromFilename(documentName.getName()));
			// Without a workspace path for the document no project is found, and the data model
			// lookup gets a null project.
			if (path != null && path.toFile() != null)
			{
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
				return file == null ? null : file.getProject();
			}
		}
		return null;
	}

	private boolean hasDataProviderVariable()
	{
		VariableName variable = getTargetVariable();
		if (variable != null && variable.isDataProviderName())
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the description for this field.
	 * @param value the new description for this field
	 */
	public void setDescription(String value)
	{
		// For data provider variables every change is ignored. Null or "" removes the description
		// command.
		if (!hasDataProviderVariable())
		{
			if (value == null || value.equals(""))
			{
				if (mDescription != null)
				{
					// clear description
					remove(mDescription, true);
				}
			}
			else
			{
				if (mDescription == null)
				{
					mDescription = new AtomFieldDescriptionSyntax(this, getSnippet(), getTargetVariable(), value);
					mDescription.updateSnippet(true);
				}
				else
				{
					mDescription.setDescription(value);
				}
			}
		}
		// ignore any description changes for data provider variables
	}
	
	public VariableName getGlobalVariable()
	{
		return mGlobalVariableSetCommand != null ? mGlobalVariableSetCommand.getVariableName() : null;
	}

	/**
	 * Refer all data input/output from this field also to a global variable.
	 * @param globalVariable the global variable to use for all data transfer
	 */
	public void setGlobalVariable(VariableName globalVariable)
	{
		if (globalVariable == null)
		{
			if (mGlobalVariableSetCommand != null)
			{
				remove(mGlobalVariableSetCommand, true);
			}
		}
		else if (mGlobalVariableSetCommand == null)
		{
			// .DSC SET !Variable Variable
			AtomSetSyntax globalVarSyntax = new AtomSetSyntax(this, getSnippet(), 
					globalVariable, getTargetVariable().getName());
			// The new SET line is placed after the source tagged with the AtomEtxSyntax class
			// name. getTargetVariable() must not be null at this point.
			globalVarSyntax.setInsertAt(InsertionPoint.AFTER_SOURCE_TAG);
			globalVarSyntax.setInsertionTag(AtomEtxSyntax.class.getSimpleName());
			globalVarSyntax.updateSnippet(true);
		}
		else
		{
			// Only the variable is replaced, rebuilt from the original name; the expression stays
			// as it is.
			mGlobalVariableSetCommand.setVariableName(VariableName.newVariableName(
					globalVariable.getOriginalName(), null));
		}
	}
	
	protected AbstractEditFieldSyntax copyPropertyValues(AbstractEditFieldSyntax field)
	{
		field = (AbstractEditFieldSyntax) super.copyPropertyValues(field);
		// EMPTY is passed as null so that no check command is created in the copy.
		field.setCheckings(getCheckings().equals(VariableValueCheckings.EMPTY) ? null : getCheckings());
		field.setDefaultValue(getDefaultValue());
		// A copy whose target is a data provider variable ignores this description.
		field.setDescription(getDescription());
		field.setGlobalVariable(getGlobalVariable());
		field.setSize(getSize());
		return field;
	}
	
	public void setIsDesigning(boolean isDesigning)
	{
		mIsDesigning = isDesigning;
	}

	public boolean getIsDesigning()
	{
		return mIsDesigning;
	}
	
	public void sort()
	{
		super.sort();
		ISourceSnippet snippet;
		ISyntaxElement parent = getParent();

		// Repositioning happens only when an initial value exists and both a parent and a snippet
		// are present.
		if (mDefaultValue != null && parent != null && (snippet = getSnippet()) != null)
		{
			// move default value syntax element after the corresponding .DSC SET ...tag
			int i;
			ISourceCodeLine lastDscSet = null, line;
			String lineText;
			for (i = 0; i < snippet.size(); i++)
			{
				line = snippet.get(i);
				lineText = line.getText();
				// SET and STG lines both count. The last one outside any block command wins, and
				// the initial value is inserted after it.
				if (lineText.startsWith(".DSC SET ") || lineText.startsWith(".DSC STG "))
				{
					// update lastDscSet only if we found a .DSC SET outside of any block
					ISyntaxElement lineField = parent.findLine(line);
					if (findBlockCommandSyntax(lineField) == null)
					{
						lastDscSet = line;
					}
				}
			}
			if (lastDscSet != null)
			{
				mDefaultValue.setInsertAt(InsertionPoint.AFTER_SOURCE_LINE);
				mDefaultValue.setInsertionTag(lastDscSet);
			}
			return;
		}
	}
	
	private BlockCommandSyntax findBlockCommandSyntax(ISyntaxElement child)
	{
		ISyntaxElement node = child;
		// Starts with the given element itself and walks up; null input returns null.
		while (node != null)
		{
			if (node instanceof BlockCommandSyntax)
			{
				return (BlockCommandSyntax) node;
			}
			node = node.getParent();
		}
		return null;
	}

	public String getBookmark()
	{
		String bookmark = ((IMTextDialogField) getField()).getBookmark();
		// A null bookmark is returned as "".
		return bookmark == null ? "" : bookmark;
	}

	public void setBookmark(String value)
	{
		((IMTextDialogField) getField()).setBookmark(value);
	}
}
