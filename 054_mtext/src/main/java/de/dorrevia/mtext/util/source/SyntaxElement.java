package de.dorrevia.mtext.util.source;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A CMD element has a parent and can have children.
 */
public abstract class SyntaxElement extends AbstractSyntaxElement implements ISyntaxElement
{
	/**
	 * Children in list order; addChild sets each added child's parent to this element.
	 */
	private ArrayList<ISyntaxElement> mChildren;

	public SyntaxElement(ISyntaxElement parent, ISourceSnippet snippet)
	{
		super(parent, snippet);
		mChildren = new ArrayList<>();
	}

	/********************************************************************
	 * Modifying: children
	 ********************************************************************/
	public final void addChild( ISyntaxElement command)
	{
		// An element whose subtree already contains this one is refused, because adding it would
		// make a cycle; the call is only logged.
		if(command.isInChildTree(this))
		{
			Debug.message("Adding child " + command.getClass().getName() + "(" + command.toString() + ") to "
				+ getClass().getName() + "(" + toString() + ") closes the circle", 3 );
			return;
		}

		// Order: clear the old parent, insert into the list, set the parent link, notify the
		// source, then call the childAdded hook, so the hook sees a fully attached child.
		command.setParent(null, true);
		mChildren.add(command);
		command.setParent(this, false);

		ISourceCode source = getSourceCode();

		if(source != null) source.syntaxElementAdded(this, command);

		childAdded(command);
	}
	/**
	 * Same as addChild(command), but inserts at index, which must be in 0..getChildCount().
	 */
	public final void addChild(int index, ISyntaxElement command)
	{
		if(command.isInChildTree(this))
		{
			Debug.message("Adding child " + command.getClass().getName() + "(" + command.toString() + ") to "
				+ getClass().getName() + "(" + toString() + ") closes the circle", 3 );
			return;
		}

		command.setParent(null, true);
		mChildren.add(index, command);
		command.setParent(this, false);

		ISourceCode source = getSourceCode();

		if(source != null) source.syntaxElementAdded(this, command);

		childAdded(command);
	}

	/**
	 * Hooks for subclasses, called after the child list and the parent link are updated.
	 */
	protected void childAdded(ISyntaxElement command) {}

	protected void childRemoved(ISyntaxElement command) {}

	/**
	 * Removes from the front through remove(int), so childRemoved runs once for each child.
	 */
	public void clear()
	{
		while(getChildCount() > 0) remove(0);
	}

	/********************************************************************
	 * Accessing: children
	 ********************************************************************/
	/**
	 * Gets a child
	 */
	public ISyntaxElement getChild(int index) throws ArrayIndexOutOfBoundsException
	{
		return mChildren.get( index );
	}

	/**
	 * Gets the quantity of the children
	 */
	public int getChildCount()
	{
		// mChildren is null until this class's constructor body runs, so calls made during the
		// superclass constructor see zero children.
		return mChildren==null?0:mChildren.size();
	}

	/**
	 * Removes a child cmd from this command
	 */
	public final ISyntaxElement remove(int index)
		throws ArrayIndexOutOfBoundsException
	{
		// Unlike remove(ISyntaxElement, boolean), this neither destroys the child nor notifies the
		// source code.
		ISyntaxElement result = mChildren.remove( index );
		result.setParent(null, false);

		childRemoved(result);
		return result;
	}

	/**
	 * Remove a child command
	 */
	public final boolean remove(ISyntaxElement command, boolean destroy)
	{
		if(mChildren.remove(command))
		{
			command.setParent(null, false);

			// Destroying is skipped while loading, even if requested.
			if(destroy && !isLoading()) command.destroy();
			childRemoved(command);

			ISourceCode source = getSourceCode();
			if(source != null) source.syntaxElementRemoved(this, command);

			return true;
		}

		return false;
	}

	public int indexOf( ISyntaxElement child )
	{
		return mChildren.indexOf( child );
	}

	/**
	 * Orders by getSortOrder. Objects that are not AbstractSyntaxElement count as -1, so they sort
	 * before any element with a non-negative order.
	 */
	private static final Comparator COMPARATOR = new Comparator()
	{
		public int compare( Object o1, Object o2 )
		{
			int iStamp1 = -1, iStamp2 = -1;

			/**
			 * Detect which elements can be cast to AbstractSyntaxElement
			 * Sort elements that can be cast and mark elements that cannot be
			 */
			if(o1 instanceof AbstractSyntaxElement)
			{
				AbstractSyntaxElement cmd = ( AbstractSyntaxElement )o1;
				iStamp1 = cmd.getSortOrder();
			}

			if(o2 instanceof AbstractSyntaxElement)
			{
				AbstractSyntaxElement cmd = ( AbstractSyntaxElement )o2;
				iStamp2 = cmd.getSortOrder();
			}

			return iStamp1 > iStamp2?1:(iStamp1<iStamp2?-1:0);
		}
	};

	// if case this object has children, order all command inside this command
	public void sort()
	{
		// Collections.sort is stable, so children with equal sort order keep their relative order.
		Collections.sort( mChildren, COMPARATOR );
	}

	public void moveChild(int fromIndex, int toIndex)
	{
		// toIndex refers to the list after removal. The move is reported to the source as an
		// addition of e.
		ISyntaxElement e = mChildren.remove(fromIndex);
		mChildren.add(toIndex, e);

		ISourceCode source = getSourceCode();
		if(source != null) source.syntaxElementAdded(this, e);
	}

	/********************************************************************
	 * Source: lines
	 ********************************************************************/
	public ISourceCodeLine[] getLines()
	{
		return getLines(false);
	}

	public ISourceCodeLine[] getLines(boolean canGenerate)
	{
		ArrayList<ISourceCodeLine> lines = new ArrayList<>();
		getLines(lines, canGenerate);

		return lines.toArray(new ISourceCodeLine[lines.size()]);
	}

	public void getLines(List<ISourceCodeLine> lines)
	{
		getLines(lines, false);
	}

	/**
	 * Appends the lines of all children, depth first and in child order.
	 */
	public void getLines(List<ISourceCodeLine> lines, boolean canGenerate)
	{
		int cnt = getChildCount();

		for(int i=0; i<cnt; i++)
		{
			ISyntaxElement e = getChild(i);
			e.getLines(lines, canGenerate);
		}
	}

	/********************************************************************
	 * Clone, Merge
	 ********************************************************************/
	public Object clone()
	{
		SyntaxElement result = (SyntaxElement)super.clone();
		result.cloned();

		// The clone starts without a parent.
		result.setParent(null, false);
		// The clone gets its own list, filled with deep clones of this element's children.
		result.mChildren = new ArrayList<>();

		for(int i=0; i<getChildCount(); i++)
		{
			result.addChild((ISyntaxElement)getChild(i).clone());
		}

		return result;
	}

	protected void cloned()
	{}

	public void mergeChanges(ISyntaxElement source)
	{
		// Both sides are sorted by sort order so their children line up; source must be a
		// SyntaxElement and is sorted in place too. Example: this [A], source [B, A] inserts a
		// clone of B before A, then merges A with A.
		super.mergeChanges(source);

		/*
		 * Sort this and the other command so that
		 * the commands can be matched
		 */
		sort();
		( ( SyntaxElement )source ).sort();

		// The loop bounds are re-read every step because children are removed and inserted inside
		// the loop.
		for(int i=0,j=0; i<getChildCount() && j<source.getChildCount(); i++,j++ )
		{
			ISyntaxElement a, b;

			a = getChild(i);
			b = source.getChild(j);

			/* If the types matches, make it */
			if(a.getClass().equals(b.getClass()))
			{
				a.mergeChanges(b);
			}
			/* If the next element matches, remove the current element an make it with the next one */
			else if( (i + 1) < getChildCount() && getChild(i+1).getClass().equals(b.getClass()))
			{
				// The current child is dropped when the next one matches b's class; e.g. this [A,
				// B] with source [B] ends as [B], merged.
				remove(i);
				a = getChild(i);
				a.mergeChanges(b);
			}
			else
			{
				/* Element has to be inserted */
				a = (ISyntaxElement)b.clone();
				a.mergeChanges(b);
				// The former child at i moves to i+1 and is compared with the next source child.
				addChild(i, a);
			}
		}

		/* If this commands has fewer children, add the remaining children */
		for(int i=getChildCount(); i<source.getChildCount(); i++)
		{
			// Source children beyond this element's count are appended as merged clones.
			ISyntaxElement b = source.getChild(i);
			ISyntaxElement a = (ISyntaxElement)b.clone();
			a.mergeChanges(b);

			addChild(a);
		}

		/* If this commands has more children, remove surplus children */
		for(int i=getChildCount()-1; i>=source.getChildCount(); i--)
		{
			// Surplus children are removed from the end, so the remaining indices stay valid.
			remove(i);
		}
	}
}
