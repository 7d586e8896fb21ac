package de.dorrevia.mtext.util.source;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.HashMap;

/**
 * Base for syntax tree nodes. Tree changes are reported to the parent chain as property change
 * events.
 */
public abstract class AbstractSyntaxElement implements ISyntaxElement, Cloneable
{
	private ISyntaxElement mParent;
	private ISourceSnippet  mSnippet;
	
	AbstractSyntaxElement(ISyntaxElement parent, ISourceSnippet snippet)
	{
		// Assigned before addChild so the snippet is already present if the parent reads it.
		// mParent itself is not assigned here.
		mSnippet = snippet;
		if(parent != null)
		{
			parent.addChild(this);
		}
	}

	/**
	 * Creates a new instance of this class that has the same data as this one.
	 */
	public Object clone()
	{
		AbstractSyntaxElement result;
		try
		{
			// super.clone copies fields shallowly. The parent and snippet are replaced below so
			// the copy shares neither with the original.
			result = (AbstractSyntaxElement) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
		
		// The copy starts detached. Its snippet is a new one of the same type with no lines.
		result.mParent = null;
		
		/*
		 * Create a new snippet of the same type without any source lines.
		 */
		result.mSnippet = (mSnippet == null) ? null : mSnippet.createNew();
		return result;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getParent()
	 */
	public ISyntaxElement getParent()
	{
		return mParent;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getRoot()
	 */
	public IRootSyntaxElement getRoot()
	{
		ISyntaxElement parent = getParent();
		return (parent == null) ? null : parent.getRoot();
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#setParent(de.dorrevia.mtext.util.source.ISyntaxElement)
	 */
	public void setParent(ISyntaxElement parent)
	{
		setParent(parent, true);
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#isInChildTree(de.dorrevia.mtext.util.source.ISyntaxElement)
	 */
	public boolean isInChildTree(ISyntaxElement element)
	{
		return (element == null) ? false : isInChildTree(this, element);

	}
	
	/**
	 * Depth-first search by identity. The start element itself is not counted as part of its child
	 * tree.
	 */
	private boolean isInChildTree(ISyntaxElement root, ISyntaxElement element)
	{
		int childCount = root.getChildCount();
		for(int i=0; i<childCount; i++)
		{
			ISyntaxElement e = root.getChild(i);
			if(e == element)
			{
				return true;
			}
			if(isInChildTree(e, element))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first match in child order. This base version only searches the children.
	 */
	public ISyntaxElement findLine(ISourceCodeLine line)
	{
		int childCount = getChildCount();
		for(int i=0; i<childCount; i++)
		{
			ISyntaxElement e = getChild(i);
			ISyntaxElement result = e.findLine(line);
			if(result != null)
			{
				return result;
			}
		}
		return null;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#setParent(de.dorrevia.mtext.util.source.ISyntaxElement, boolean)
	 */
	public void setParent(ISyntaxElement parent, boolean handleParentList)
	{	
		ISyntaxElement prevParent = null;
		
		// The order matters. First come the no-op cases, then cycle rejection. Only after that is
		// the old parent unlinked, the new one linked, the source propagated and the event fired.
		if(mParent == parent)
		{
			return;
		}
		if(parent == this)
		{
			return;
		}
		prevParent = mParent;
		// Rejects a parent that is a descendant of this element, because making it the parent
		// would turn the tree into a loop.
		if(isInChildTree(parent))
		{
			Debug.message("Setting parent of " + getClass().getName() + "(" + toString() + 
				") to " + parent.getClass().getName() + "(" + parent.toString() + ") closes the circle", 3);
			return;
		}
		
		if(handleParentList && (mParent != null))
		{
			mParent.remove(this, false);
		}
		mParent = parent;
		if(handleParentList && (mParent != null))
		{
			mParent.addChild(this);
		}
		
		if((mParent != null) && (mSnippet != null))
		{
			updateSourceCode(mParent.getSourceCode(), true);
		}
		// After detaching, this element has no parent to pass the event up, so it goes through the
		// old one. prevParent cannot be null here, because a null-to-null change returned early.
		if(parent == null)
		{
			prevParent.firePropertyChangeEvent(this, this, "parent");
		}
		else
		{
			firePropertyChangeEvent(this, this, "parent");			
		}
	}
	
	/**
	 * Updates this element if the parent has a source code attached
	 * but not this element.
	 * 
	 * @param parentSourceCode Contains the source code of the parent.
	 * 
	 * @param fullUpdate Can be set to true to indicate that a full update should be executed.
	 * This parameter should be false if the caller is a child of this element.
	 */
	private void updateSourceCode(ISourceCode parentSourceCode, boolean fullUpdate)
	{
		// Runs only while this snippet has no source yet, so an element that already has source
		// code keeps it.
		if((mSnippet.getSource() == null) && (parentSourceCode != null))
		{
			mSnippet.setSource(parentSourceCode);
			for(int i=0; i<getChildCount(); i++)
			{
				// Children must be AbstractSyntaxElement instances with a snippet.
				AbstractSyntaxElement e = (AbstractSyntaxElement) getChild(i);
				// Children get false so that only the top element of the newly attached subtree
				// starts the single full update.
				e.updateSourceCode(parentSourceCode, false);
			}
			
			/*
			 * Run a full update of the whole tree unless the parent is still loading.
			 */
			if(fullUpdate && !mParent.isLoading())
			{
				fullUpdate();
			}
		}
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getSnippet()
	 */
	public ISourceSnippet getSnippet()
	{
		return mSnippet;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getSourceCode()
	 */
	public ISourceCode getSourceCode()
	{
		return (mSnippet == null) ? null : mSnippet.getSource();
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#setSourceCode(de.dorrevia.mtext.util.source.ISourceCode)
	 */
	public void setSourceCode(ISourceCode sourceCode)
	{
		mSnippet.setSource(sourceCode);
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#setSnippet(de.dorrevia.mtext.util.source.ISourceSnippet)
	 */
	public void setSnippet(ISourceSnippet value)
	{
		mSnippet = value;
	}

	/**
	 * Prepare a string representation for debugging and logging.
	 * 
	 * @return Returns a short string containing main attributes describing the element.
	 */
	public String toString()
	{
		return "SyntaxElement(" + String.valueOf(mSnippet) + ")";
	}
	
	/**
	 * Processes a refresh on all child elements.
	 * 
	 * The root of the current element is detected by finding
	 * the element that has no parent (@see de.dorrevia.mtext.util.source.ISyntaxElement#getParent).
	 */
	public final void fullUpdate()
	{
		// Walks up to the topmost ancestor by getParent, not by getRoot.
		ISyntaxElement root = this;
		ISyntaxElement parent = null;
		
		while(true)
		{
			parent = root.getParent();
			if(parent != null)
			{
				root = parent;
			}
			else
			{
				break;
			}
		}
		executeFullUpdate(root);
	}
	
	/**
	 * Processes a refresh on all child elements of a specified root element.
	 * 
	 * @param root Contains the root element to update.
	 */
	protected void executeFullUpdate(ISyntaxElement root)
	{
		// Fired both before and after the update, with the same property name, so listeners can
		// bracket the change.
		firePropertyChangeEvent(this, root, "fullUpdate");
		
		root.update(new HashMap<>());
		
		firePropertyChangeEvent(this, root, "fullUpdate");
	}
	
	/**
	 * @return Returns the sort order of this element.
	 */
	public final int getSortOrder()
	{
		return mSortOrder;
	}
	
	/**
	 * Allows to store an additional sort order beside the position in the
	 * hierarchy which is used for sorting.
     * 
     * @param value Contains the sort order value to store in this object.
	 */
	public void setSortOrder(int value)
	{
		mSortOrder = value;
	}
	
	private int mSortOrder;
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#isLoading()
	 */
	public boolean isLoading()
	{
		/*
		 * An element without a parent is treated as loading.
		 */
		return (mParent == null) ? true : mParent.isLoading();
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#isFullUpdate()
	 */
	public boolean isFullUpdate()
	{
		return (mParent == null) ? false : mParent.isFullUpdate();
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getPropertyValue(java.lang.String)
	 */
	public Object getPropertyValue(String propertyName)
	{
		return null;		
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#setPropertyValue(java.lang.String, java.lang.Object)
	 */
	public void setPropertyValue(String propertyName, Object value)
	{}
	
	public String[] getPropertyCategories()
	{
		return new String[] {};
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getPropertyNames()
	 */
	public String[] getPropertyNames()
	{
		return new String[] {};
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getPropertyClasses()
	 */
	public Class[] getPropertyClasses()
	{
		return new Class[] {};
	}
	
	/**
	 * Compares the class and all property values of this element with another element.
	 */
	public boolean isEqual(AbstractSyntaxElement obj) 
	{
		if(this == obj)
		{
			return true;
		}
		if(obj == null)
		{
			return false;
		}
		if(getClass() != obj.getClass())
		{
			return false;
		}
		
		String[] propertyNames = getPropertyNames();
		for(int i=0; i<propertyNames.length; i++)
		{
			Object v1 = getPropertyValue(propertyNames[i]);
			Object v2 = obj.getPropertyValue(propertyNames[i]);

			if(v1 == null)
			{
				if(v2 != null)
				{
					return false;
				}
			}
			else if(!v1.equals(v2))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#firePropertyChangeEvent(java.lang.Object, de.dorrevia.mtext.util.source.ISyntaxElement, java.lang.String)
	 */
	public void firePropertyChangeEvent(Object source, ISyntaxElement propertySource, String propertyName)
	{
		ISyntaxElement parent = getParent();
		if(parent != null)
		{
			parent.firePropertyChangeEvent(source, propertySource, propertyName);
		}
	}
	
	/**
	 * Copies all changed attributes from another element into this one.<br>
	 * <br>
	 * The default implementation of this method copies all values of the properties
	 * returned with {@link #getPropertyNames()}. This can be too much if original data cannot be changed.
	 * By overriding this function the implementation can avoid this problem.
	 * 
	 * @param source
	 */
	public void mergeChanges(ISyntaxElement source)
	{
		if(!getClass().equals(source.getClass()))
		{
			throw new IllegalArgumentException("Cannot merge changes from " + 
					source.getClass().getSimpleName() + " into " + getClass().getSimpleName());
		}

		/*
		 * Copy snippet but don't touch lines and boundaries.
		 */
		mSnippet = source.getSnippet();
		
		String[] properties = getPropertyNames();
		for(int i=0; i<properties.length; i++)
		{	
			// The base setPropertyValue ignores values, so only subclasses that override it take
			// the copied properties.
			setPropertyValue(properties[i], ((AbstractSyntaxElement) source).getPropertyValue(properties[i]));
		}
	}
	
	/**
	 * Clears all snippets of the complete tree under an element.
	 * 
	 * @param element Contains the element to process.
	 */
	public static void clearSnippets(ISyntaxElement element)
	{
		if(element != null)
		{
			ISourceSnippet snippet = element.getSnippet();
			if(snippet != null)
			{
				// Removes the lines from the source, then puts an empty SourceSnippet on the same
				// source in its place, whatever the old snippet type was.
				snippet.clear();
				ISourceCode sourceCode = snippet.getSource();
				element.setSnippet(new SourceSnippet(sourceCode));
			}
			for(int i=0; i<element.getChildCount(); i++)
			{
				clearSnippets(element.getChild(i));
			}
		}		
	}
	
	/**
	 * @see de.dorrevia.mtext.util.source.ISyntaxElement#getSelectionLines()
	 */
	public ISourceCodeLine[] getSelectionLines()
	{
		return getLines();
	}
}
