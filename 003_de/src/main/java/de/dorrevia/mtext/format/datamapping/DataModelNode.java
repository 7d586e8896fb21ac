/*
 * Models one node in a tree of data model nodes: a name, an ordered child list with parent
 * back-links, and per-node settings for data type, validation, input/output/edit formats, script,
 * hidden state, deprecation and hierarchy mode. Tree edits go through appendChild, insertBefore,
 * removeChild and replace, which keep child lists and parent links in step and refuse to change
 * nodes whose isReference() is true. Many queries climb parent links (paths, hierarchy root,
 * deprecation, root, resource name), while others recurse through children (visitor, hidden
 * checks, validity, counts). Format and validation getters fall back from the node's own value to
 * its subtype's and, for input and output formats, to a factory default; the *Value getters return
 * the stored field unchanged. Setting a script flags every ancestor as having computed children.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptCache;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This class is used to manage the nodes in the data models.
 */
public class DataModelNode implements IDataModelNodeHolder, NodeDef
{
    /**
     * Suffixes that getScriptPath appends to the node path, one per script type, so a node's own
     * script and its output-format, input-format and validation scripts get distinct keys; for a
     * node at /a/b the output-format key is /a/b@.
     */
    public static final String OUTPUT_FORMAT_SCRIPT_MARKER = "@";
    public static final String INPUT_FORMAT_SCRIPT_MARKER = "\u00a7";
    public static final String VALIDATION_SCRIPT_MARKER = "#";
    
    /**
     * Single-bit values 1, 2 and 4, so several options can be OR-ed into one mask and tested
     * separately with a bitwise AND.
     */
    public static int OPTION_PROPERTY_INPUT_FORMAT = 0b01;
    public static int OPTION_PROPERTY_OUTPUT_FORMAT = 0b10;
    public static int OPTION_PROPERTY_DESCRIPTION = 0b100;

	/**
	 * Contains the separator char for node paths.
	 */
	public static final char NODE_PATH_SEPARATOR = '/';

	/**
	 * Contains the separator for node paths as string.
	 */
	public static final String NODE_PATH_SEPARATOR_STRING = Character.toString(NODE_PATH_SEPARATOR);

	/**
	 * Separator of dotted model paths; it matches the delimiter findChildNode(String) uses and the
	 * character getMetadataKey puts in place of '/'.
	 */
	public static final char MODEL_PATH_SEPARATOR = '.';

	public static final String DOCUMENT_PREFIX = "$document";

    /**
     * Back-link to the node whose child list holds this node; null for a top node or a detached
     * one. _appendChild, insertBefore, _removeChild and replaceChild keep it in step with the
     * parent's list.
     */
    protected DataModelNode mParentNode;

	private List<DataModelNode> mChildren = new ArrayList<>();
	
	/**
	 * Read-only view over mChildren handed out by getChildren, so callers see later changes but
	 * cannot edit the list directly; assignNode replaces both fields together so the view always
	 * wraps the live list.
	 */
	private List<DataModelNode> mChildrenPublic = Collections.unmodifiableList(mChildren);

	private String mName;

	private boolean mMultiple;

	private boolean mSearchable;
	
	/**
	 * FLAT by default; HIERARCHICAL or BOTH makes this node a hierarchy root, which changes
	 * isSearchable, isHierarchyPart and canHaveValue for it and its descendants.
	 */
	private Hierarchical mHierarchical = Hierarchical.FLAT;
	
	/**
	 * Stored type; getDataType reports it only while the node has no children, but validation,
	 * deserialization and default formats always use this stored value.
	 */
	private DataModelNodeDataType mDataType = DataModelNodeDataType.TEXT;

	/**
	 * Null means no validation at all (validate then returns null); the no-argument and name
	 * constructors and setValidation(null) put a fresh default object here instead.
	 */
	private DataModelNodeValidation mValidation;

    private String mDescription;

    /**
     * A null format means not set: getInputFormat and getOutputFormat then fall back to the
     * subtype's format and then to a factory default, while getEditFormat falls back only to the
     * subtype.
     */
    private AbstractValueFormat mInputFormat;

    private AbstractValueFormat mOutputFormat;

    private AbstractValueFormat mEditFormat;

    /**
     * The node's own script; a non-empty value makes isComputed true.
     */
    private String mScript;
    
    private boolean mHidden;

    private boolean mHasErrors;
    
    /**
     * Raised on every ancestor by updateParentHasComputedChildren; because the new value is OR-ed
     * with the old one, it is never lowered that way.
     */
    private boolean mHasComputedChildren;
	
	private boolean mRequiresJVM;
	
	/**
	 * Stored trimmed by setDeprecation; an empty string counts as not deprecated in
	 * getDeprecation(boolean) and isDeprecated.
	 */
	private String mDeprecation;

	private DataNodeSubtype mSubtype;
	
	/**
	 * True while mValidation is a placeholder rather than a supplied validation; getValidation
	 * then prefers the subtype's validation. validationLoaded and setValidation with a non-null
	 * value clear it.
	 */
	private boolean mHasDefaultValidation = false;
	
	/**
	 * Takes every main setting at once; unlike the name constructor it keeps a null validation as
	 * null and leaves mHasDefaultValidation false, and the input and edit formats start unset.
	 */
	public DataModelNode(String name, boolean multiple, boolean searchable, DataModelNodeDataType dataType, DataModelNodeValidation validation, String description, Hierarchical hierarchical)
	{
		mName = name;
		mMultiple = multiple;
		mSearchable = searchable;
		mDataType = dataType;
		mValidation = validation;
		mDescription = description;
		mHasErrors = false;
		mHidden = false;
		mOutputFormat = null;
		mHierarchical = hierarchical;
	}

	public boolean isHidden()
    {
        return mHidden;
    }
	
	/**
	 * Changes only this node, whereas setHidden also pushes the value down through the
	 * non-reference subtree.
	 */
	public void setHiddenInternal(boolean hidden)
	{
	    this.mHidden = hidden;
	}

	/**
	 * Propagates the <code>hidden</code> state through the whole tree, with
	 * excluding reference nodes.
	 */
    public void setHidden(boolean hidden)
    {
        mHidden = hidden;
        for (DataModelNode child : mChildren)
        {
            // Reference children are skipped, so neither they nor anything below them receives the
            // new hidden value.
            if (!child.isReference())
            {
                child.setHidden(hidden);
            }
        }
    }
    public boolean hasErrors()
    {
        return mHasErrors;
    }
    public void setHasErrors(boolean hasErrors)
    {
        mHasErrors = hasErrors;
    }

	/**
	 * Constructs an empty node.
	 */
	public DataModelNode()
	{
	    // Delegates with a null name; the node gets the default validation flagged as default,
	    // TEXT type and FLAT hierarchy.
	    this(null);
	}

	/**
	 * Constructs an empty node.
	 */
	public DataModelNode(String name)
	{
	    // Data type and hierarchy keep their field defaults (TEXT and FLAT), multiple and
	    // searchable stay false, and the validation is a placeholder flagged as default so a
	    // subtype's validation can take over in getValidation.
	    mName = name;
		mValidation = new DataModelNodeValidation();
		mHasDefaultValidation  = true;
		mInputFormat = null;
		mOutputFormat = null;
		mEditFormat = null;
		mHidden = false;
	}

	/**
	 * @return the list of children of the current node.
	 */
	public List<DataModelNode> getChildren()
	{
		// Returns the read-only view; adding or removing children must go through the edit methods
		// so parent links stay correct.
		return mChildrenPublic;
	}

	/**
	 * Refuses edits on a reference node; otherwise detaches the node from any current parent and
	 * appends it at the end, always returning true.
	 */
	public boolean appendChild(DataModelNode insertedNode)
	{
	    if(isReference())
	    {
	        throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
	    }
	    return _appendChild(insertedNode);
	}
	
	public DataNodeSubtype getSubtype()
	{
		return mSubtype;
	}

	public void setSubtype(DataNodeSubtype subtype)
	{
		mSubtype = subtype;
	}
	
	/**
	 * Unguarded append, also used by copy to attach fresh copies. The node is first removed from
	 * its old parent, so it sits in one child list at a time; appending an existing child moves it
	 * to the end, e.g. [a,b,c] plus a gives [b,c,a].
	 */
	protected boolean _appendChild(DataModelNode insertedNode)
	{
	    DataModelNode parent = insertedNode.getParentNode();
        if (parent != null)
        {
            parent._removeChild(insertedNode);
        }
        mChildren.add(insertedNode);
		insertedNode.setParentNode(this);

		return true;
	}
	
    /**
	 * Inserts the <code>insertedNode</code> at the given position of this
	 * node.
	 */
	private boolean insertBefore(DataModelNode insertedNode, int index)
	{
        // Detaching goes through the guarded removeChild, so moving a node out of a reference
        // parent throws UnsupportedOperationException before anything changes.
        DataModelNode parent = insertedNode.getParentNode();
        if (parent != null)
        {
            parent.removeChild(insertedNode);
        }
        int childLength = getChildLength();
        if (index < 0 && index >= childLength)
		{
			mChildren.add(insertedNode);
		}
		else
		{
			// List.add shifts the child at index and all later ones one place right; an index
			// outside 0..size makes it throw IndexOutOfBoundsException.
			mChildren.add(index, insertedNode);
		}
		insertedNode.setParentNode(this);

		return true;
	}

	/**
	 * Inserts the <code>insertedNode</code> before the given next node.
	 */
	public boolean insertBefore(DataModelNode insertedNode, DataModelNode nextNode)
	{
        // Checked before detaching, so an unknown nextNode leaves insertedNode where it was and
        // yields false.
        if (!mChildren.contains(nextNode))
        {
            return false;
        }
        DataModelNode parent = insertedNode.getParentNode();
        if (parent != null)
        {
            parent.removeChild(insertedNode);
        }
        // The index is taken after the removal because removing insertedNode from this same list
        // can shift nextNode left: inserting a before c in [a,b,c] removes a to get [b,c], finds c
        // at 1, and gives [b,a,c].
        int indexOf = mChildren.indexOf(nextNode);
		// Negative only when nextNode is no longer in the list after the removal.
		if (indexOf < 0)
		{
			return false;
		}
		return insertBefore(insertedNode, indexOf);
	}

	/**
	 * Puts insertedNode where removedNode was by inserting it first and then removing the old
	 * child; if removedNode is not a child of this node, nothing changes.
	 */
	public void replace(DataModelNode insertedNode, DataModelNode removedNode)
	{
	    if(isReference())
	    {
	        throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
	    }
	    boolean b = insertBefore(insertedNode, removedNode);
		if (b)
		{
			removeChild(removedNode);
		}
	}
	
	public void removeChild(DataModelNode childNode)
	{
	    if(isReference())
	    {
	        throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
	    }
	    _removeChild(childNode);
	}
	
	/**
	 * Clears the parent link only when the node was actually in the list, so passing a stranger
	 * leaves its parent link alone.
	 */
	protected void _removeChild(DataModelNode childNode)
	{
		boolean remove = mChildren.remove(childNode);
		if (remove)
		{
			childNode.setParentNode(null);
		}
	}
	

	public int getChildLength()
	{
		return mChildren.size();
	}

	public DataModelNode getChild(int index)
	{
		return mChildren.get(index);
	}

	/**
	 * Returns a new array snapshot, so later tree edits do not show up in it.
	 */
	public DataModelNode[] childrenToArray()
	{
		DataModelNode[] result = mChildren.toArray(new DataModelNode[mChildren.size()]);
		return result;
	}

	public DataModelNode getParentNode()
	{
		return mParentNode;
	}

	/**
	 * Sets the parent 
	 */
	protected void setParentNode(DataModelNode parent)
	{
	    // Sets only the back-link and touches no child list; callers must update the parent's list
	    // themselves to keep both sides consistent.
	    this.mParentNode = parent;
	}

	/**
	 * @see NodeDef#getName()
	 */
	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	/**
	 * @see NodeDef#isMultiple()
	 */
	public boolean isMultiple()
	{
		return mMultiple;
	}

	public void setMultiple(boolean multiple)
	{
		mMultiple = multiple;
	}

	public String toString()
	{
		String pattern = "DataModelNode (name=\"{0}\", multiple={1})";
		// Produces for example DataModelNode (name="a", multiple=true); MessageFormat fills {0}
		// and {1} with the two arguments.
		String msg = MessageFormat.format(pattern, new Object[]
			{ mName, Boolean.valueOf(mMultiple).toString() });
		return msg;
	}
	
	/**
	 * Returns the next sibling of this node.
	 */
	public DataModelNode getNextNode()
	{
	    DataModelNode parentNode = getParentNode();
		if (parentNode == null)
		{
			return null;
		}
		// Reads the parent's list directly by identity search; a null result means no parent, not
		// found in the parent's list, or last child.
		int indexOf = parentNode.mChildren.indexOf(this);
		if (indexOf < 0)
		{
			return null;
		}

		int indexNext = indexOf + 1;
		int childLength = parentNode.getChildLength(); 
		if (indexNext >= childLength)
		{
			return null;
		}
		DataModelNode result = parentNode.getChild(indexNext);
		return result;
	}

    /**
     * Returns the previous sibling of this node.
     */
	public DataModelNode getPreviousNode()
	{
	    DataModelNode parentNode = getParentNode();
		if (parentNode == null)
		{
			return null;
		}
		int indexOf = parentNode.mChildren.indexOf(this);
		if (indexOf < 0)
		{
			return null;
		}

		// A first child gives -1 here and so returns null.
		int indexPrevious = indexOf - 1;
		if (indexPrevious < 0) 
		{
			return null;
		}
		DataModelNode result = parentNode.getChild(indexPrevious);
		return result;
	}

	/**
	 * Position among all siblings regardless of name; -1 for a node without parent.
	 */
	public int getIndex()
	{
	    DataModelNode parentNode = getParentNode();
		if (parentNode == null)
		{
			return -1;
		}
		int indexOf = parentNode.mChildren.indexOf(this);
		return indexOf;
	}
	
	/**
	 * Zero-based position among siblings that share this node's name. With siblings [a,b,a,a], the
	 * last a counts the matches at 0, 2 and 3 and returns 2; -1 without parent or when this node
	 * is not among the parent's children.
	 */
	public int getInstanceIndex()
	{
	    DataModelNode parentNode = getParentNode();
		if (parentNode == null)
		{
			return -1;
		}
		
		int idx = -1;
		for (int i = 0; i < parentNode.getChildLength(); i++)
        {
            DataModelNode child = parentNode.getChild(i);
            if (child.getName().equals(getName()))
            {
                idx++;
            }

            if (child == this)
            {
                return idx;
            }
        }
        
        return -1;
	}

	/**
	 * FLAT nodes keep their own searchable flag; HIERARCHICAL and BOTH mark hierarchy roots, and
	 * BOTH also makes the nodes below the root searchable.
	 */
	public enum Hierarchical
	{
		FLAT,
		HIERARCHICAL,
		BOTH,
		;
	}
	
	/**
	 * Selects which script getScript and getScriptPath address; NODE stands for the node's own
	 * script.
	 */
	public enum ScriptType
	{
		NODE,
		OUTPUT_FORMAT,
		INPUT_FORMAT,
		DATANODE_VALIDATION,
		;
	}

	public enum FormatType
	{
		OUTPUT_FORMAT,
		INPUT_FORMAT,
		EDIT_FORMAT,
		;

		public boolean isOutput()
		{
			if (this == OUTPUT_FORMAT)
			{
				return true;
			}
			return false;
		}

		public boolean isInput()
		{
			if (this == INPUT_FORMAT)
			{
				return true;
			}
			return false;
		}

		public boolean isEdit()
		{
			if (this == EDIT_FORMAT)
			{
				return true;
			}
			return false;
		}

		/**
		 * EDIT_FORMAT has no script type and yields null, so callers must handle a null result.
		 */
		public ScriptType getScriptType()
		{
			if (isOutput())
			{
				return ScriptType.OUTPUT_FORMAT;
			}
			else if (isInput())
			{
				return ScriptType.INPUT_FORMAT;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * The default branch covers NODE, whose key is the bare path.
	 */
	public String getScriptPath(ScriptType scriptType)
	{
		switch (scriptType)
		{
		case OUTPUT_FORMAT:
			return getPath() + OUTPUT_FORMAT_SCRIPT_MARKER;
		case INPUT_FORMAT:
			return getPath() + INPUT_FORMAT_SCRIPT_MARKER;
		case DATANODE_VALIDATION:
			return getPath() + VALIDATION_SCRIPT_MARKER;
		default:
			return getPath();
		}
	}

	/**
	 * Calculates the path of the node.
	 */
	public String getPath()
	{
		// Absolute path with a separator before every name, so a top node r with child c gives
		// "/r/c" for c.
		StringBuffer sb = new StringBuffer();
		path(sb, null);
		return sb.toString();
	}
	
	/**
	* Returns the metadata key for the node. 
	*/
	public String getMetadataKey()
	{
		StringBuffer sb = new StringBuffer();
		path(sb, null);
		
		// Drops the leading separator and turns slashes into dots, so "/r/c" becomes "r.c"; the
		// path is never empty here because path always appends a separator when no root is given.
		return sb.substring(1).replace('/', '.');
	}

	/**
	 * Calculates the path of the node relative to the given <code>pathRoot</code>.
	 */
	public String getPath(DataModelNode pathRoot)
	{
		// Example: under r, child c and grandchild g, g.getPath(r) gives "c/g" with no leading
		// separator; getPath(this) gives an empty string, and a pathRoot that is no ancestor gives
		// the full absolute path.
		StringBuffer sb = new StringBuffer();
		path(sb, pathRoot);
		return sb.toString();
	}

	private void path(StringBuffer sb, DataModelNode pathRoot)
	{
	    // Stops when the walk reaches pathRoot, so neither its name nor anything above it is
	    // written.
	    if (equals(pathRoot))
        {
            return;
        }
		DataModelNode parent = getParentNode();
		if(parent != null &&
		    ((pathRoot != null && !pathRoot.equals(parent)) || pathRoot == null))
		{
			parent.path(sb, pathRoot);
		}
		
		// The first name below pathRoot gets no leading separator; every other name, and every
		// name in absolute mode, is preceded by one.
		if(pathRoot == null || !pathRoot.equals(parent))
		{
		    sb.append(NODE_PATH_SEPARATOR);
		}
			
		sb.append(mName);
	}

    /**
     * Returns the file name of the referenced file or an empty string in case of an error.
     * 
     * @return the path of the referenced file
     */
    public String getRefFile()
    {
        // getRelativePath reads this through a DataModelNodeRef cast when the root is a reference;
        // this base version returns an empty string.
        return "";
    }

    /**
     * Calls {@link IDataModelVisitor#startVisit(DataModelNode)} for the current node and, if it returns
     * <code>true</code>, visits all children of this node. Calls {@link IDataModelVisitor#endVisit(DataModelNode)} in any case
     * at the end of the visit.
     */
    public void acceptVisit(IDataModelVisitor visitor)
    {
        // endVisit runs even when startVisit returned false and the children were skipped, so
        // start and end calls always pair up.
        boolean result = visitor.startVisit(this);
        if (result)
        {
            for (DataModelNode child : getChildren())
            {
                child.acceptVisit(visitor);
            }
        }
        visitor.endVisit(this);
    }

    /**
     * Returns false here; every edit guard and every walk in this class that stops at reference
     * nodes depends on this answer.
     */
    public boolean isReference()
    {
        return false;
    }

    /**
     * This check is only valid for {@code DataModelNodeRef} nodes.
     * 
     * @return <code>true</code> iff this node is a valid reference node.
     */
    public boolean isReferenceValid()
    {
        return true;
    }

    /**
     * Checks whether this is part of a owned tree headed by an root node that is not a reference.
     * 
     * @return <code>true</code> iff this is a owned node
     */
    public boolean isOwnedRootTree()
    {
        // True only when neither this node nor any ancestor is a reference, i.e. the opposite of
        // isFromReference.
        if(isReference())
        {
            return false;
        }
        DataModelNode parentNode = getParentNode();
        if(parentNode != null)
        {
            return parentNode.isOwnedRootTree();
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Includes this node itself, climbing until a reference is found or the top is reached.
     */
    public boolean isFromReference()
    {
        DataModelNode node = this;
        while (node != null)
        {
            if (node.isReference())
            {
                return true;
            }
            node = node.getParentNode();
        }
        return false;
    }

    /**
     * After copying the values, this node shares the very same child list and view with source, so
     * child edits on either node show in both, while the children's parent links still point at
     * source.
     */
    public void assignNode(DataModelNode source)
    {
        copyValues(source);
        this.mChildren = source.mChildren;
        this.mChildrenPublic = source.mChildrenPublic;
    }

    /**
     * Copies settings only: the validation is cloned, but formats are shared by reference, and
     * children, parent and the error flag are not copied.
     */
    public void copyValues(DataModelNode source)
	{
		this.mName = source.mName;
		this.mMultiple = source.mMultiple;
		this.mSearchable = source.mSearchable;
		this.mDataType = source.mDataType;
		this.mInputFormat = source.mInputFormat;
		this.mEditFormat = source.mEditFormat;
		this.mValidation = source.mValidation != null? source.mValidation.clone() : null;
		this.mOutputFormat = source.mOutputFormat;
		this.mScript = source.mScript;
        this.mDescription = source.mDescription;
		this.mHasComputedChildren = source.mHasComputedChildren;
		this.mHidden = source.mHidden;
		this.mHierarchical = source.mHierarchical;
		this.mDeprecation = source.mDeprecation;
		this.mSubtype = source.mSubtype;
		this.mHasDefaultValidation = source.mHasDefaultValidation;
		this.mRequiresJVM = source.mRequiresJVM;
	}

    /**
     * Factory hook used by copy, so a subclass overriding it gets copies of its own class.
     */
    protected DataModelNode createInstance()
    {
        return new DataModelNode();
    }
    
    public DataModelNode createChildInstance()
    {
        return createInstance();
    }
    
    /**
     * Produces a detached copy because no parent is given.
     */
    public DataModelNode copy(boolean deep)
    {
        return copy(deep, null);
    }
	
    /**
     * Returns the first child of this node with name <code>name</code>. Does not deep search!
     *  
     * @param name the name of the child to search
     * @return the child with name <code>name</code> or null;
     */
    public DataModelNode getChildByName(String name)
    {
        return getChildByName(name, false);
    }

    /**
     * Returns the first child of this node with name <code>name</code>. Does not deep search!
     *  
     * @param name the name of the child to search
     * @param caseInsensitive Ignore case.
     * @return the child with name <code>name</code> or null;
     */
    public DataModelNode getChildByName(String name, boolean caseInsensitive)
    {
        // A null name never matches and returns null at once.
        if (name == null)
        {
            return null;
        }

        List<DataModelNode> children = getChildren();
        int sizei = children.size();
        for (int i = 0; i < sizei; i++)
        {
            DataModelNode dataModelNode = children.get(i);
            // Returns the first match in child order, so a later sibling with the same name is
            // never found here.
            if (dataModelNode != null && nameEquals(name, dataModelNode, caseInsensitive))
            {
                return dataModelNode;
            }
        }

        return null;
    }
    
    private boolean nameEquals(String name, DataModelNode dataModelNode, boolean caseInsensitive)
    {
        if (caseInsensitive)
        {
            return name.equalsIgnoreCase(dataModelNode.getName());
        }
        return name.equals(dataModelNode.getName());
    }
    
    /**
     * Clears every descendant's list bottom-up before its own, while the parent links of the
     * removed children are left as they were.
     */
    public void clearChildern()
    {
    	for (DataModelNode child : mChildren)
    	{
			child.clearChildern();
		}
    	mChildren.clear();
    }
    
    public enum DataModelNodeDataType
	{
		TEXT,
		NUMBER,
		DATETIME,
		BOOLEAN,
		;
	}

	public DataModelNodeDataType getDataType()
	{
		// A node with children always reports TEXT, whatever type was stored.
		return getChildLength() == 0? mDataType : DataModelNodeDataType.TEXT;
	}
    
	public void setDataType(DataModelNodeDataType dataType)
	{
		// Setting the same type changes nothing; a real change adapts the validation to the type
		// (creating a default one if needed) and drops all three formats and the subtype, since
		// they were tied to the old type.
		if (!dataType.equals(this.mDataType))
		{
			this.mDataType = dataType;
			if(mValidation == null)
			{
				mValidation = new DataModelNodeValidation();
				this.mHasDefaultValidation = true;
			}
			mValidation.updateByType(dataType);
			this.mInputFormat = null;
			this.mEditFormat = null;
			this.mOutputFormat = null;
			this.mSubtype = null;
		}
	}

	public String validateSerializedValue(String serializedValue, IDataModelNodeInstanceProvider dataModelNodeInstanceProvider, Locale locale, IResourceProvider resourceProvider, DataProviderManager dataProviderManager)
	{
		// An empty serialized value is validated as "" without deserializing; otherwise the text
		// is turned into a value of the stored type before validation.
		Object value = StringUtilities.isEmpty(serializedValue)? "" : DataModelNodeValueSerializer.deserializeValue(serializedValue, mDataType);
		return validate(value, dataModelNodeInstanceProvider, locale, resourceProvider, dataProviderManager);
	}
	
	public String validate(Object value, IDataModelNodeInstanceProvider dataModelNodeInstanceProvider, Locale locale, IResourceProvider resourceProvider, DataProviderManager dataProviderManager)
	{
		// Uses the stored validation directly, not getValidation, so a subtype's validation is not
		// consulted here; null means no validation error can be reported.
		return this.mValidation == null? null : mValidation.validate(value, mName, mDataType, dataModelNodeInstanceProvider, this, locale, resourceProvider, dataProviderManager);
	}
	
	/**
	 * @see NodeDef#isSearchable()
	 */
	public boolean isSearchable()
	{
		// Inside a hierarchy the stored flag is ignored: the root is always searchable, and a node
		// below it is searchable only when the nearest hierarchy root above it is BOTH; e.g. under
		// a HIERARCHICAL root a child reports false.
		if (this.isHierarchyPart())
		{
			if(this.isHierarchyRoot())
			{
				return true;
			}
			else
			{
				return Hierarchical.BOTH.equals(getHierarchyRootType());
			}
		}
		else
		{
			return mSearchable;
		}
	}

	public void setSearchable(boolean searchable)
	{
		mSearchable = searchable;
	}
	
	public Hierarchical getHierarchical()
	{
		return mHierarchical;
	}
	
	/**
	 * True when this node or any ancestor is a hierarchy root.
	 */
	public boolean isHierarchyPart()
	{
		if (isHierarchyRoot())
		{
			return true;
		}
		if (getParentNode() == null)
		{
			return false;
		}
		return getParentNode().isHierarchyPart();
	}

	public boolean isHierarchyRoot()
    {
        if (!Hierarchical.HIERARCHICAL.equals(mHierarchical) && !Hierarchical.BOTH.equals(mHierarchical))
        {
            return false;
        }
        return true;
	}
	
	public boolean canHaveValue()
	{
		// Only leaves or nodes inside a hierarchy hold values; a parentless node is never a leaf,
		// so a top node outside any hierarchy cannot hold one.
		if(!isLeaf() && !isHierarchyPart())
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public Hierarchical getHierarchyRootType()
	{
		
		// Returns the mode of the nearest hierarchy root at or above this node, or null when there
		// is none.
		if (isHierarchyRoot())
		{
			return mHierarchical;
		}
		
	    DataModelNode parent = getParentNode();
		return parent == null? null : parent.getHierarchyRootType();
	}

	public DataModelNode getHierarchyRoot()
	{
	    DataModelNode root = this;
        while (root != null)
        {
            if (root.isHierarchyRoot())
            {
                return root;
            }
            root = root.getParentNode();
        }
        return null;
	}
	
	public void setHierarchical(Hierarchical hierarchical)
	{
		// A null argument becomes FLAT, so this setter never stores null.
		if (hierarchical == null)
		{
			hierarchical = Hierarchical.FLAT;
		}
		mHierarchical = hierarchical;
	}

	public DataModelNodeValidation getValidation()
	{
		// When the node has no validation or only the default placeholder, a subtype's validation
		// takes precedence; otherwise, or when the subtype has none, the stored value (possibly
		// null) is returned.
		if(this.mValidation == null || (mHasDefaultValidation))
		{
			DataNodeSubtype dataNodeSubtype = getSubtype();
			if (dataNodeSubtype != null)
			{
				DataModelNodeValidation subtypeDataModelNodeValidation = dataNodeSubtype.getValidation();
				if (subtypeDataModelNodeValidation != null)
				{
					return subtypeDataModelNodeValidation;
				}
			}
		}
		return this.mValidation;
	}

	public DataModelNodeValidation getValidationValue()
	{
		return this.mValidation;
	}

	public String getDescription()
	{
		return this.mDescription;
	}

	public void setDescription(String description)
	{
		this.mDescription = description;
	}
	
	public boolean isLeaf()
	{
		// Requires a parent, so a top node with no children is not a leaf.
		if (getParentNode() != null && getChildLength() == 0)
		{
			return true;
		}
		return false;
	}
	
    /**
     * Consumes one token per level and picks the first child with that name; returns rootNode once
     * tokens run out and null as soon as a level has no match.
     */
    private DataModelNode findChildNode(DataModelNode rootNode, StringTokenizer tokenizer,
            boolean caseSensitive)
    {
        if (!tokenizer.hasMoreTokens())
        {
            return rootNode;
        }

        String child = tokenizer.nextToken();
        int cnt = rootNode.getChildLength();
        DataModelNode result = null;
        for (int i = 0; i < cnt; i++)
        {
            DataModelNode next = rootNode.getChild(i);
            if (caseSensitive ? child.equals(next.getName()) : child.equalsIgnoreCase(next.getName()))
            {
                result = next;
                break;
            }
        }

        if (result != null)
        {
            return findChildNode(result, tokenizer, caseSensitive);
        }
        else
        {
            return result;
        }
    }

	/**
	 * Finds the node with name <code>path</code> in the subtree of <code>this</code>. If <code>includesSelf</code> is not
	 * set to true then the <code>path</code> is relative to this node, e.g. does not include the name of this node as first token.
	 */
	public DataModelNode findChildNode(String path, String delim, boolean includesSelf)
	{
	    // Case-insensitive, since this overload passes false for caseSensitive.
	    return findChildNode(path, delim, includesSelf, false);
	}

    /**
     * Finds the node with name <code>path</code> in the subtree of <code>this</code>. If <code>includesSelf</code> is not
     * set to true then the <code>path</code> is relative to this node, e.g. does not include the name of this node as first token.
     */
    public DataModelNode findChildNode(String path, String delim, boolean includesSelf, boolean caseSensitive)
    {
        if (path == null)
        {
            return null;
        }

        StringTokenizer tokenizer = new StringTokenizer(path, delim);
        // With includesSelf, the first token is consumed and must match this node's name, else
        // null; e.g. node root with "root/a/b" and delimiter "/" checks root, then descends to a
        // and b. A path with no tokens returns this node.
        if (includesSelf
            && (tokenizer.hasMoreTokens() && (!caseSensitive ? !getName().equalsIgnoreCase(
                tokenizer.nextToken()) : !getName().equals(tokenizer.nextToken()))))
        {
            return null;
        }

        return findChildNode(this, tokenizer, caseSensitive);
    }
	
    /**
     * Dotted, relative and case-insensitive lookup, e.g. "a.b" finds grandchild b under child a.
     */
    public DataModelNode findChildNode(String modelPath)
    {
        return findChildNode(modelPath, ".", false, false);
    }

	public AbstractValueFormat getInputFormat()
	{
	    // Resolution order is own format, then the subtype's, then a factory default for the
	    // stored type; the default uses the fixed Locale.US, so input parsing does not depend on
	    // the JVM's default locale.
	    if (mInputFormat == null)
	    {
            DataNodeSubtype dataNodeSubtype = getSubtype();
            if (dataNodeSubtype != null)
            {
                AbstractValueFormat subtypeDataModelNodeInputFormat = dataNodeSubtype.getInputFormat();
                if (subtypeDataModelNodeInputFormat != null)
                {
                    return subtypeDataModelNodeInputFormat;
                }
            }

            // Returns always a default format (null is not allowed)
            return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mDataType, false, Locale.US);
        }
	    else
	    {
	        return mInputFormat;
	    }
	}

    public AbstractValueFormat getInputFormatValue()
    {
        return mInputFormat;
    }

	public void setInputFormat(AbstractValueFormat inputFormat)
    {
        this.mInputFormat = inputFormat;
    }
	
    public AbstractValueFormat getEditFormat()
    {
        // Unlike input and output formats there is no factory fallback, so this can return null;
        // createDefaultEditFormat supplies a factory format on request.
        if (mEditFormat == null)
        {
            DataNodeSubtype dataNodeSubtype = getSubtype();
            if (dataNodeSubtype != null)
            {
                AbstractValueFormat subtypeDataModelNodeInputFormat = dataNodeSubtype.getEditFormat();
                if (subtypeDataModelNodeInputFormat != null)
                {
                    return subtypeDataModelNodeInputFormat;
                }
            }
        }
        return mEditFormat;
    }

    public AbstractValueFormat getEditFormatValue()
    {
        return mEditFormat;
    }

    public void setEditFormat(AbstractValueFormat editFormat)
    {
        this.mEditFormat = editFormat;
    }

    public AbstractValueFormat createDefaultEditFormat()
    {
        return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mDataType, false, Locale.US);
    }

	public AbstractValueFormat getOutputFormat()
	{
		if (mOutputFormat == null)
		{
			DataNodeSubtype dataNodeSubtype = getSubtype();
			if (dataNodeSubtype != null)
			{
				AbstractValueFormat subtypeDataModelNodeOutputFormat = dataNodeSubtype.getOutputFormat();
				if (subtypeDataModelNodeOutputFormat != null)
				{
					return subtypeDataModelNodeOutputFormat;
				}
			}
			// Same fallback as the input format, but the default is built with the output flag set
			// and the JVM default locale, so formatted output follows that locale.
			return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mDataType, true, Locale.getDefault());
		}
		else
		{
			return mOutputFormat;
		}
	}

	public AbstractValueFormat getOutputFormatValue()
    {
        return mOutputFormat;
    }

    public void setOutputFormat(AbstractValueFormat outputFormat)
    {
        this.mOutputFormat = outputFormat;
    }

    public String getScript()
	{
        return mScript;
	}

	public String getScript(ScriptType scriptType)
	{
		// Format and validation scripts come from the resolved objects, so a subtype's or default
		// format's script counts too; NODE returns the node's own script.
		switch (scriptType)
		{
		case OUTPUT_FORMAT:
			AbstractValueFormat outputFormat = getOutputFormat();
			return outputFormat == null? null : outputFormat.getScript();
		case INPUT_FORMAT:
			AbstractValueFormat inputFormat = getInputFormat();
			return inputFormat == null? null : inputFormat.getScript();
		case DATANODE_VALIDATION:
			DataModelNodeValidation validation = getValidation();
			return validation == null? null : validation.getScript();
		default:
			return mScript;
		}
	}

	public void setScript(String script)
	{
		mScript = script;
		// The script is stored first so isComputed sees the new value; clearing a script does not
		// lower the ancestors' flags because the update only ORs.
		boolean computed = isComputed();
		updateParentHasComputedChildren(computed);
	}

    public boolean hasAllChildrenHidden()
	{
		// A leaf answers with its own hidden flag.
		if (this.isLeaf())
		{
			return this.mHidden;
		}

		DataModelNode child;
		for (Iterator iterator = this.mChildren.iterator(); iterator.hasNext();)
		{
			child = (DataModelNode) iterator.next();
			// Only direct children are checked and references are skipped; a node whose children
			// are all references, or a parentless node without children, returns true.
			if (!child.isReference() && !child.isHidden())
			{
				return false;
			}
		}

		return true;
	}
	
	public boolean hasHiddenChild()
	{
		// A leaf answers with its own flag; for inner nodes only leaves further down are asked, so
		// an inner node's own hidden flag is not consulted.
		if (this.isLeaf())
		{
			return this.mHidden;
		}
		
		for (Iterator iterator = this.mChildren.iterator(); iterator.hasNext();)
		{
			DataModelNode child = (DataModelNode) iterator.next();
			if (!child.isReference() && child.hasHiddenChild())
			{
				return true;
			}
		}

		return false;
	}
	
	protected void updateParentHasComputedChildren(boolean computed)
	{
		// Walks every ancestor up to the top, including through reference nodes.
		DataModelNode parent = mParentNode;
		while (parent != null)
		{
			parent.setHasComputedChildren(parent.hasComputedChildren() || computed);
			parent = parent.mParentNode;
		}
	}

	/**
	 * Lets a plain node serve wherever a node holder is expected.
	 */
	public DataModelNode getNode()
	{
		return this;
	}
	
	public boolean replaceChild(DataModelNode currentChild, DataModelNode newChild)
	{
		// Unlike replace there is no reference guard, newChild is not removed from its previous
		// parent, and currentChild keeps its parent link; callers must handle those themselves.
		int indexOf = mChildren.indexOf(currentChild);
		if (indexOf >= 0)
		{
			mChildren.remove(indexOf);
			mChildren.add(indexOf, newChild);
			newChild.setParentNode(this);
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isSameType(DataModelNode node)
	{
		// Compares validation, stored data type, searchable and multiple flags; names, formats and
		// children are not considered.
		if(node.mValidation.equals(mValidation) && node.mDataType.equals(mDataType) && node.mSearchable == mSearchable && node.mMultiple == mMultiple)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public DataModel getDataModel()
	{
		// Delegates upward, so a parentless plain node returns null.
		if(mParentNode != null)
		{
			return mParentNode.getDataModel();
		}
		else
		{
			return null;
		}
	}
	
	public boolean isComputed()
	{
		return !StringUtilities.isEmpty(getScript());
	}

	public ScriptCache getScriptCache()
	{
        // Uses getRoot, which stops at the nearest reference ancestor rather than the very top.
        DataModelNode root = getRoot();

        return root.storedScriptCache();
	}

    protected ScriptCache storedScriptCache()
    {
        return mParentNode != null || this instanceof DataModel ? getScriptCache() : null;
    }

	public DataModelNode getRoot()
    {
	    DataModelNode node = this;
		if(mParentNode == null)
		{
			return node;
		}
		else
		{
			// Stops at the first reference ancestor: in top/ref/x/y, y.getRoot() returns ref, not
			// top.
			if(mParentNode.isReference())
			{
				return mParentNode;
			}
			else
			{
				return mParentNode.getRoot();
			}
		}
    }
	
	public DataModelScriptManager.ErrorHandler getErrorHandler()
    {
	    DataModelNode node = this;
        // Unlike getRoot, this climbs past references to the topmost node, and only a DataModel
        // there supplies a handler.
        while(node.getParentNode() != null)
        {
            node = node.getParentNode();
        }
        if(node instanceof DataModel)
        {
            return node.getErrorHandler();
        }
        else
        {
            return null;
        }
    }
    
	public String getResourceName()
    {
        // Starts at the parent and returns the resource name of the nearest DataModel ancestor, or
        // an empty string when there is none.
        DataModelNode node = mParentNode;
        while(!(node instanceof DataModel) && node != null)
        {
            node = node.mParentNode;
        }
        return node == null? "" : node.getResourceName();
    }

	public boolean hasComputedChildren()
	{
		return mHasComputedChildren;
	}

	protected void setHasComputedChildren(boolean hasComputedChildren)
	{
		mHasComputedChildren = hasComputedChildren;
	}

    /**
     * Calculates the path of the node. If the node belongs to a reference, the path starts with
     * the name of the referenced file without its extension.
     */
    public String getRelativePath()
    {
        StringBuffer sb = new StringBuffer();
        DataModelNode root = getRoot();
        if (root.isReference())
        {
            // Example: under a reference to Customer.xml, child a of the reference gives
            // "/Customer/a"; the reference file name must contain a dot, because the text after
            // its last dot is cut off.
            sb.append(NODE_PATH_SEPARATOR);
            String refFileName = DocumentName.fromPath(((DataModelNodeRef) root).getRefFile()).getName();
            sb.append(refFileName.substring(0, refFileName.lastIndexOf('.')));
            sb.append(NODE_PATH_SEPARATOR);
        }
        else
        {
            // With a null root the path runs to the topmost node and includes its name, the same
            // result as getPath().
            root = null; // otherwise includes reference parents!
        }
        path(sb, root);
        return sb.toString();
    }

    /**
     * Returns this node if it is a reference, otherwise the nearest enclosing reference found
     * through getRoot, or null outside any reference.
     */
    public DataModelNode getReferenceParent()
	{
		if (this.isReference())
		{
			return this;
		}

		DataModelNode root = getRoot();
		return root.isReference()? root : null;
	}
    
    public DataModelNode copy(boolean deep, DataModelNode parent)
    {
        // Uses createInstance so the copy keeps this node's class.
        return copy(createInstance(), deep, parent);
    }
	
	public DataModelNode copy(final DataModelNode result, boolean deep, DataModelNode parent)
	{
		// The copy is attached to parent through the unguarded _appendChild before its children
		// are copied, so deep copies keep child order and can be built under reference nodes.
		result.copyValues(this);
		if(parent != null)
		{
			parent._appendChild(result);
		}
		
		if (deep)
		{
			for (DataModelNode child : mChildren)
			{
				child.copy(true, result);
			}
		}
		return result;
	}

	/**
	 * Starts at the nearest reference and keeps moving to the reference enclosing its parent,
	 * returning the outermost one; null when the node lies in no reference.
	 */
	public DataModelNode getReferenceTopParent()
	{
		DataModelNode referenceParent = this.getReferenceParent();
		while (referenceParent != null)
		{
			if (referenceParent instanceof DataModelNodeRef)
			{
				if (referenceParent.getParentNode() != null && referenceParent.getParentNode().getReferenceParent() != null)
				{
					referenceParent = referenceParent.getParentNode().getReferenceParent();
				}
				else
				{
					return referenceParent;
				}
			}
			else
			{
				referenceParent = referenceParent.getReferenceParent();
			}
		}
		return referenceParent;
	}
	
    private void checkChildrenValidity() throws DataModelProviderException
    {
        DataModelNode dataModelNode;
        List<DataModelNode> children =  getChildren();
        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            dataModelNode = (DataModelNode) iterator.next();
            dataModelNode.checkValidity();
        }
    }
	
	/**
	 * Performs all validity checks for the current node without checking the
	 * children.
	 * 
	 * @throws DataModelProviderException Throws the exception in case of a validation error.
	 */
    protected void checkNodeValidity() throws DataModelProviderException
    {
    }

    /**
     * Checks the validity of the current node and all of it's children/subnodes.
     * This default implementation checks the node itself and then checks
     * all of it's children (if any).
     * 
     * @throws DataModelProviderException Throws the exception in case of a validation error.
     */
    public void checkValidity() throws DataModelProviderException
    {
        // Pre-order: the node is checked before its children, and the first
        // DataModelProviderException thrown stops the whole walk.
        checkNodeValidity();
        checkChildrenValidity();
    }
	
	/**
	 * Counts every descendant but not the node itself: a node with children a and b, where a has
	 * child c, gives 3.
	 */
	public int calcSubNodeCount()
	{
		int result = 0;
		
		List<DataModelNode> children = this.getChildren();
		for (DataModelNode dataModelNode : children)
		{
			result++;
			result += dataModelNode.calcSubNodeCount();
		}
		
		return result;
	}

	public boolean isRequiresJVM()
    {
        return mRequiresJVM;
    }
	
    public void setRequiresJVM(boolean value)
    {
        this.mRequiresJVM = value;
    }

    /**
     * Returns the deprecation string of this node.
     * 
     * @see #getDeprecation(boolean)
     */
	public final String getDeprecation()
	{
		return mDeprecation;
	}
	
    /**
     * Returns the first non-empty deprecation string in this node or one of it's parents, if
     * <code>considerParent</code> is set to <code>true</code>.
     * 
     * @param considerParent if parents will be considered
     * @return the first non-empty deprecation string or <code>null</code>
     * @see #isDeprecated(boolean)
     */
	public String getDeprecation(boolean considerParent)
	{
		// Returns the nearest non-empty deprecation text going upward when considerParent is set;
		// an empty string is treated like null.
		if (mDeprecation != null && mDeprecation.length() > 0)
		{
			return mDeprecation;
		}
		if (considerParent && this.mParentNode != null)
		{
			return this.mParentNode.getDeprecation(considerParent);
		}
		return null;
	}
	
    /**
     * Sets the deprecation string.
     * 
     * @param deprecation deprecation string or <code>null</code>
     */
	public void setDeprecation(String deprecation)
	{
		// Trimming means a text of only spaces is stored as empty and does not count as a
		// deprecation.
		this.mDeprecation = deprecation == null? deprecation : deprecation.trim();
	}

	/**
	 * Returns true iff a deprecation is set for this node or - if <code>considerParent</code> is set to <code>true</code> -
	 * for one if it's parents.
	 */
	public boolean isDeprecated(boolean considerParent)
	{
		// Same walk as getDeprecation(boolean), returning whether text was found instead of the
		// text.
		if (mDeprecation != null && mDeprecation.length() > 0)
		{
			return true;
		}
		if (considerParent && this.mParentNode != null)
		{
			return this.mParentNode.isDeprecated(considerParent);
		}
		return false;
	}
	
	public void setValidation(DataModelNodeValidation validation)
	{
		// A null argument becomes a fresh default validation flagged as default, so getValidation
		// lets a subtype's validation take over.
		this.mValidation = validation == null? new DataModelNodeValidation() : validation;
		this.mHasDefaultValidation  = validation == null;
	}

	public boolean hasSearchableChild()
	{
		// Includes this node itself and searches depth-first, descending into reference children
		// as well.
		if (isSearchable())
		{
			return true;
		}

		Iterator iterator = this.mChildren.iterator();
		while(iterator.hasNext())
		{
			DataModelNode child = (DataModelNode)iterator.next();
			if(child.hasSearchableChild())
			{
				return true;
			}
		}
		return false;
	}

    public int getChildCount()
    {
        return getChildLength();
    }

    public boolean hasDefaultValidation()
    {
        return this.mHasDefaultValidation;
    }

    /**
     * Marks the stored validation as real, so getValidation stops preferring the subtype's
     * validation.
     */
    public void validationLoaded()
    {
         this.mHasDefaultValidation = false;
    }
}
