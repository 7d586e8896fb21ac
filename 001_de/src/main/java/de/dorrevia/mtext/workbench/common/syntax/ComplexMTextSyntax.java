package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceSnippet;
import de.dorrevia.mtext.util.source.SyntaxElement;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Base class for a MText item element that contains other MText syntax
 * elements.
 */
public abstract class ComplexMTextSyntax extends SyntaxElement
{

	/**
	 * These constructors are package-private, so only subclasses in this package can call them.
	 */
	ComplexMTextSyntax(ISyntaxElement element, ISourceSnippet snippet)
	{
		super(element, snippet);
	}

	ComplexMTextSyntax(ISyntaxElement element, ISourceCode sourceCode)
	{
		// Starts with a new snippet over the source code; transferSnippet later merges child
		// snippets into it.
		this(element, new SourceSnippet(sourceCode));
	}

	/**
	 * Transfers all snippet entries to itself.
	 * 
	 * @param element
	 *            Element.
	 */
	void transferSnippet(ISyntaxElement element)
	{
		if (element != null)
		{
			ISourceSnippet snippet = getSnippet();
			// Merges the snippets of the element and all its descendants into this element's own
			// snippet.
			transferSnippet(element, snippet, new HashSet<ISourceSnippet>());
			// The element is added only if it is not already a child, so it is never added twice.
			if (element.getParent() != this)
				addChild(element);
		}
	}

	/**
	 * Transfers all snippet entries to itself.
	 * 
	 * @param element
	 *            Element.
	 * @param snippet
	 *            Snippet.
	 * @param added
	 *            Already added snippets.
	 */
	private void transferSnippet(ISyntaxElement element, ISourceSnippet snippet,
			HashSet<ISourceSnippet> added)
	{
		// transfer children first!
		for (int i = 0; i < element.getChildCount(); i++)
			transferSnippet(element.getChild(i), snippet, added);
		ISourceSnippet atomSnippet = element.getSnippet();
		// An element that already shares this snippet is left alone. Any other element has its
		// snippet merged in and then points at the shared snippet.
		if (!snippet.equals(atomSnippet))
		{
			if (added.add(atomSnippet))
				snippet.add(atomSnippet);
			element.setSnippet(snippet);
		}
	}

	/**
	 * Updates MText item and notifies children.
	 * 
	 * @param context
	 *            Context map.
	 */
	public void update(HashMap context)
	{
		// Children are sorted first, so they are updated in sorted order.
		sort();
		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			ISyntaxElement e = getChild(i);
			e.update(context);
		}
	}

	/**
	 * Destroys element.
	 */
	public void destroy()
	{
		// destroy children
		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++)
		{
			ISyntaxElement e = getChild(i);
			e.destroy();
		}
	}

	/**
	 * Notifies listeners on a property change event.
	 * 
	 * @param source
	 *            Source object, may be <code>null</code>.
	 * @param syntaxElement
	 *            Syntax element that triggers this property change.
	 * @param propertyName
	 *            Property name.
	 */
	public void firePropertyChangeEvent(Object source, ISyntaxElement syntaxElement, String propertyName)
	{
		// Events from atom children are reported with this element as source, so listeners see the
		// composite rather than its parts.
		if (source instanceof AtomMTextSyntax)
			source = this;
		super.firePropertyChangeEvent(source, syntaxElement, propertyName);
	}

	/**
	 * Returns MText line number for an atom text.
	 *
	 * @param atom Atom element.
	 * @return Line number, <code>null</code> if undefined.
	 */
	protected Integer getAtomLineNumber(AtomMTextSyntax atom)
	{
		if (atom != null)
		{
			ISourceCodeLine[] lines = atom.getLines();
			// Uses the atom's first line if it has one, otherwise the first snippet entry,
			// otherwise null. The result is an index into the source code.
			if (lines.length > 0)
				return Integer.valueOf(atom.getSourceCode().indexOf(lines[0]));

			ISourceSnippet snippet = atom.getSnippet();
			if ((snippet != null) && (snippet.size() > 0))
				return Integer.valueOf(atom.getSourceCode().indexOf(snippet.get(0)));
		}
		return null;
	}
}
