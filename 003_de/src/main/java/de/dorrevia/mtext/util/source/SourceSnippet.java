/*
 * Maintains an ordered subset of a shared ISourceCode's lines that belong to one syntax element,
 * keeping its own list and the source in step. New lines are placed in the source first, and the
 * snippet records only the lines the source accepted, so a locked source also leaves the snippet
 * unchanged. The set method either rewrites the line with a matching tag or places a new line at
 * an InsertionPoint. For the top and bottom cases it walks the syntax tree to find a neighbouring
 * non-empty snippet whose first or last line fixes the position in the source. Tags are compared
 * with null-safe equality, and the first match wins.
 */
package de.dorrevia.mtext.util.source;

import java.util.ArrayList;

/**
 * An {@code SourceSnippet} instance associates a subset of {@code ISourceCodeLine} objects
 * of an {@code ISourceCode} instance.<br/>
 * A snippet is used to manage changes of an {@code ISyntaxElement} which can be expanded to multiple rows.<br/>
 * With a source snippet a specific {@code ISyntaxElement} instance can insert, remove
 * and modify source code lines which are specific to the represented syntax element.
 *
 */
public class SourceSnippet implements ISourceSnippet {
	//---------------------------------------------------------- members
	private final ArrayList<ISourceCodeLine> mLines = new ArrayList<ISourceCodeLine>();
	/**
	 * Shared with other snippets of the same source; while it is null, the add, set, remove and
	 * removeTagged methods do nothing.
	 */
	private ISourceCode mSource;

	//---------------------------------------------------------- methods
	/*-------------------------------------------------------------------------------------------------*/
	public SourceSnippet(final ISourceCode source) {
		// The source may be null here and be set later through setSource.
		setSource(source);
	}

	//---------------------------------------------------------- ISourceSnippet interface
	/*-------------------------------------------------------------------------------------------------*/
	/**
	 * Adds additional source code line to the snippet.
	 *
	 * @param text The text of the line.
	 */
	public void add(String text, Object tag) {
		if (mSource == null) {
			return;
		}
		// The source returns null when locked, and then nothing is recorded here.
		final ISourceCodeLine line = mSource.add(text, tag);
		if (line != null) {
			add(line);
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	public void add(ISourceCodeLine line) {
		// Only records the reference; the line is not put into the source, so it should already be
		// there.
		mLines.add(line);
	}

	/*-------------------------------------------------------------------------------------------------*/
	public void add(final ISourceSnippet sourceSnippet) {
		if (sourceSnippet == null) {
			return;
		}

		final int cnt = sourceSnippet.size();
		for (int i = 0; i < cnt; i++) {
			// Copies the other snippet's line references in order; the lines are shared, not
			// duplicated, and the source is not touched.
			add(sourceSnippet.get(i));
		}
	}
	
	/*-------------------------------------------------------------------------------------------------*/
	public void clear() {
		// Needs a source; the lines are taken out of the source first and then forgotten here, so
		// the snippet ends up empty.
		mSource.removeAll(mLines);
		mLines.clear();
	}

	/*-------------------------------------------------------------------------------------------------*/
	public ISourceCodeLine get(int index) throws ArrayIndexOutOfBoundsException {
		return mLines.get(index);
	}

	/*-------------------------------------------------------------------------------------------------*/
	public ISourceCode getSource() {
		return mSource;
	}

	//---------------------------------------------------------- methods

	/*-------------------------------------------------------------------------------------------------*/
	static boolean compareTag(final Object tagA, final Object tagB) {
		if (tagA == null) {
			if (tagB == null) {
				return true;
			}
			return false;
		}
		return tagA.equals(tagB);
	}

	/*-------------------------------------------------------------------------------------------------*/
	public ISourceCodeLine get(Object tag) {
		// Behaves like find: the first line whose tag equals the given one, where null matches
		// only untagged lines.
		final int count = mLines.size();
		
		for (int i = 0; i < count; i++) {
			final ISourceCodeLine line = mLines.get(i);

			if (compareTag(line.getTag(), tag)) {
				return line;
			}
		}

		return null;
	}

	//---------------------------------------------------------- ISourceSnippet interface

	/*-------------------------------------------------------------------------------------------------*/
	public void set(final ISyntaxElement syntaxElement, final String newValue, Object tag,
			final InsertionPoint insertAt, final Object insertTag) {
		if (mSource == null) {
			return;
		}

		// A line that already has this tag is rewritten in place and keeps its position, so
		// insertAt and insertTag only matter for a new tag.
		ISourceCodeLine line = get(tag);

		if (line != null) {
			mSource.set(line, newValue, tag);
			return;
		}

		switch (insertAt) {
			case SOURCE_TOP:
				// Goes to the very start of the whole source and to the front of this snippet,
				// ahead of every other line.
				line = mSource.insert(0, newValue, tag);
				if (line != null) {
					mLines.add(0, line);
				}
				break;

			case SOURCE_BOTTOM:
				line = mSource.add(newValue, tag);
				if (line != null) {
					mLines.add(line);
				}
				break;

			case SNIPPET_TOP:
				insertSnippetTop(syntaxElement, newValue, tag);
				break;

			case SNIPPET_BOTTOM:
				insertSnippetBottom(syntaxElement, newValue, tag);
				break;

			case BEFORE_TAG: {
				// insertTag is looked up only among this snippet's lines; when it is absent, the
				// null line makes insertBeforeLine fall back to the snippet bottom.
				ISourceCodeLine insertBefore = find(insertTag);
				insertBeforeLine(syntaxElement, newValue, tag, insertBefore);
				break;
			}
			case AFTER_TAG: {
				ISourceCodeLine insertAfter = find(insertTag);
				insertAfterLine(syntaxElement, newValue, tag, insertAfter);
				break;
			}
			case BEFORE_SOURCE_LINE:
				// Here insertTag must itself be an ISourceCodeLine of the source rather than a
				// tag.
				insertBeforeLine(syntaxElement, newValue, tag, (ISourceCodeLine)insertTag);
				break;

			case AFTER_SOURCE_LINE:
				insertAfterLine(syntaxElement, newValue, tag, (ISourceCodeLine)insertTag);
				break;

			case AFTER_SOURCE_TAG:
				// Unlike AFTER_TAG, the tag is searched in the whole source, not just this
				// snippet.
				insertAfterTag(syntaxElement, newValue, tag, insertTag);
				break;

			case BEFORE_SOURCE_TAG:
				insertBeforeTag(syntaxElement, newValue, tag, insertTag);
				break;

			default:
				// A null insertAt never gets here, because switching on a null enum throws
				// NullPointerException.
				throw new IllegalArgumentException();
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	// Walks up the parents as long as they share the given snippet.
	private ISyntaxElement findCommonParent(ISyntaxElement syntaxElement, final ISourceSnippet snippet) {
		// Returns the highest ancestor reachable through parents holding the identical snippet;
		// e.g. for C under B under A, where C and B share a snippet and A has another, the result
		// is B.
		ISyntaxElement result = syntaxElement;
		while (true) {
			final ISyntaxElement parent = syntaxElement.getParent();

			if ((parent == null) || (parent.getSnippet() != snippet)) {
				break;
			}

			result = parent;
			syntaxElement = parent;
		}
		return result;
	}

	/*-------------------------------------------------------------------------------------------------*/
	private ISourceSnippet findNonEmptySnippet(final ISyntaxElement syntaxElement, final ISourceSnippet snippet, final boolean findFirst) {
		// Search order: a non-empty descendant snippet other than the common parent's own, then
		// the given snippet itself if it has lines, then the same search starting from the common
		// parent's parent with that parent's snippet.
		ISyntaxElement commonParent = findCommonParent(syntaxElement, snippet);
		final ISourceSnippet result = findNonEmptyChild(commonParent, findFirst);

		if (result != null) {
			return result;
		}

		if (snippet == null) {
			return null;
		}

		if (snippet.size() > 0) {
			return snippet;
		}

		final ISyntaxElement parent = commonParent.getParent();

		if (parent != null) {
			return findNonEmptySnippet(parent, parent.getSnippet(), findFirst);
		}

		// Reached at the root when no line has been found anywhere to anchor to.
		return null;
	}

	/*-------------------------------------------------------------------------------------------------*/
	private ISourceSnippet findNonEmptyChild(final ISyntaxElement syntaxElement,
		final ISyntaxElement rootElement, final boolean findFirst) {
		// findFirst walks children from first to last, otherwise from last to first; a childless
		// element yields null.
		int from, to, step;
		if (findFirst) {
			from = 0;
			to = syntaxElement.getChildCount();
			step = 1;
			if (to == 0) {
				return null;
			}
		} else {
			from = syntaxElement.getChildCount() - 1;
			to = -1;
			step = -1;
			if (from < 0) {
				return null;
			}
		}

		for (int i = from; i != to; i += step) {
			final ISyntaxElement child = syntaxElement.getChild(i);

			// Descendants are searched before the child's own snippet, so the deepest non-empty
			// snippet on the chosen side wins.
			final ISourceSnippet result = findNonEmptyChild(child, rootElement, findFirst);
			if (result != null) {
				return result;
			}

			final ISourceSnippet childSnippet = child.getSnippet();

			// Snippets identical to the root's are skipped, so the lines of the element being
			// extended are never taken as an anchor.
			if ((childSnippet != null) && (childSnippet != rootElement.getSnippet()) && (childSnippet.size() > 0)) {
				return childSnippet;
			}
		}

		return null;
	}

	/*-------------------------------------------------------------------------------------------------*/
	private ISourceSnippet findNonEmptyChild(final ISyntaxElement owner, final boolean findFirst) {
		return findNonEmptyChild(owner, owner, findFirst);
	}

	/*-------------------------------------------------------------------------------------------------*/
	private ISourceCodeLine findSnippetBottom(final ISyntaxElement owner, final ISourceSnippet snippet) {
		// Searches from the end, so the anchor is the last line of the last non-empty snippet
		// found.
		final ISourceSnippet child = findNonEmptySnippet(owner, snippet, false);

		if (child != null) {
			return child.get(child.size() - 1);
		}

		return null;
	}

	/*-------------------------------------------------------------------------------------------------*/
	private void insertSnippetBottom(final ISyntaxElement owner, final String newValue, Object tag) {
		// A non-empty child snippet takes precedence over this snippet's own lines, so the new
		// line lands after the children's lines.
		final ISourceCodeLine insertAfter = findSnippetBottom(owner, this);

		ISourceCodeLine line;

		if (insertAfter != null) {
			final int index = mSource.indexOf(insertAfter);
			// Inserted right after the anchor; e.g. an anchor at source index 7 puts the new line
			// at 8.
			line = mSource.insert(index + 1, newValue, tag);
		} else {
			line = mSource.add(newValue, tag);
		}

		if (line != null) {
			// Always appended to the end of this snippet's list, whatever its source position.
			mLines.add(line);
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	private void insertSnippetTop(ISyntaxElement syntaxElement, final String newValue, Object tag) {
		ISourceCodeLine insertBefore = null;
		boolean insertAfter = false;
		ISourceSnippet parent, child;

		// An empty snippet has no first line, so the position is borrowed: the first line of the
		// first non-empty descendant snippet, or else the last line found by the backward search,
		// which the new line then follows.
		if (size() == 0) {
			syntaxElement = findCommonParent(syntaxElement, this);

			child = findNonEmptyChild(syntaxElement, true);

			if (child != null) {
				insertBefore = child.get(0);
			} else {
				parent = findNonEmptySnippet(syntaxElement, this, false);

				if (parent != null) {
					insertBefore = parent.get(parent.size() - 1);
					insertAfter = true;
				}
			}
		} else {
			// In a non-empty snippet, the new line goes directly before the current first line.
			insertBefore = get(0);
		}

		ISourceCodeLine line;

		if (insertBefore != null) {
			int index = mSource.indexOf(insertBefore);

			if (insertAfter) {
				// Turns the anchor into an after-position; e.g. an anchor at 7 gives an insertion
				// at 8.
				index++;
			}

			line = mSource.insert(index, newValue, tag);
		} else {
			line = mSource.add(newValue, tag);
		}

		if (line != null) {
			mLines.add(0, line);
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	private void insertAfterTag(ISyntaxElement syntaxElement, final String newValue, Object tag,
		final Object insertTag) {
		// The tag is looked up in the whole source; if it is missing, the line goes to the snippet
		// bottom instead.
		int index = mSource.findIndex(insertTag);

		if (index < 0) {
			insertSnippetBottom(syntaxElement, newValue, tag);
		} else {
			final ISourceCodeLine line = mSource.insert(index + 1, newValue, tag);

			if (line != null) {
				// The snippet position is computed separately: the line follows the tagged line if
				// that line is in this snippet, else it is appended; e.g. a tagged line at snippet
				// index 2 puts the new one at 3.
				index = findIndex(insertTag);

				if (index > -1) {
					mLines.add(index + 1, line);
				} else {
					mLines.add(line);
				}
			}
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	private void insertBeforeTag(final ISyntaxElement syntaxElement, final String newValue, Object tag,
		final Object insertTag) {
		// Mirrors insertAfterTag, but a missing tag sends the line to the snippet top.
		int index = mSource.findIndex(insertTag);

		if (index < 0) {
			insertSnippetTop(syntaxElement, newValue, tag);
		} else {
			final ISourceCodeLine line = mSource.insert(index, newValue, tag);

			if (line != null) {
				index = findIndex(insertTag);

				if (index > -1) {
					mLines.add(index, line);
				} else {
					mLines.add(line);
				}
			}
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	private void insertBeforeLine(ISyntaxElement syntaxElement, final String newValue, Object tag,
		final ISourceCodeLine insertBefore) {
		// A null anchor falls back to the snippet bottom, not the top.
		if (insertBefore == null) {
			insertSnippetBottom(syntaxElement, newValue, tag);
		} else {
			// insertBefore must be in the source for this index to be a valid insertion point.
			int index = mSource.indexOf(insertBefore);

			final ISourceCodeLine line = mSource.insert(index, newValue, tag);

			if (line != null) {
				// Placed before the same line in this snippet if it is there, otherwise appended.
				index = mLines.indexOf(insertBefore);

				if (index > -1) {
					mLines.add(index, line);
				} else {
					mLines.add(line);
				}
			}
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	private void insertAfterLine(ISyntaxElement syntaxElement, final String newValue, Object tag,
		final ISourceCodeLine insertAfter) {
		if (insertAfter == null) {
			insertSnippetBottom(syntaxElement, newValue, tag);
		} else {
			int index = mSource.indexOf(insertAfter);

			final ISourceCodeLine line = mSource.insert(index + 1, newValue, tag);

			if (line != null) {
				// Placed after the same line in this snippet if it is there, otherwise appended.
				index = mLines.indexOf(insertAfter);

				if (index > -1) {
					mLines.add(index + 1, line);
				} else {
					mLines.add(line);
				}
			}
		}
	}

	//---------------------------------------------------------- ISourceSnippet interface
	/*-------------------------------------------------------------------------------------------------*/
	/**
	 * Returns the number of referenced lines by the snippet.
	 *
	 * @return The number of lines.
	 */
	public int size() {
		return mLines.size();
	}

	/*-------------------------------------------------------------------------------------------------*/
	/**
	 * Returns the line with the corresponding tag.
	 *
	 * @return The line with the given tag. {@code null} if not found.
	 */
	public ISourceCodeLine find(final Object tag) {
		final int count = mLines.size();

		for (int i = 0; i < count; i++) {
			final ISourceCodeLine line = mLines.get(i);

			if (compareTag(line.getTag(), tag)) {
				return line;
			}
		}

		return null;
	}

	/*-------------------------------------------------------------------------------------------------*/
	public int findIndex(final Object tag) {
		// Returns the position within this snippet, not within the source.
		final int count = mLines.size();

		for (int i = 0; i < count; i++) {
			final ISourceCodeLine line = mLines.get(i);

			if (compareTag(line.getTag(), tag)) {
				return i;
			}
		}

		return -1;
	}

	/*-------------------------------------------------------------------------------------------------*/
	/**
	 * Removes the line given by the tag.
	 *
	 * @param tag The tag of the line to remove.
	 * @return The removed line, {@code null} if not found.
	 */
	public ISourceCodeLine remove(final Object tag) {
		if (mSource == null) {
			return null;
		}

		final int count = mLines.size();

		for (int i = 0; i < count; i++) {
			final ISourceCodeLine line = mLines.get(i);

			if (compareTag(line.getTag(), tag)) {
				// Only the first matching line goes; other lines with the same tag remain.
				removeLine(i, line);
				return line;
			}
		}

		return null;
	}

	/*-------------------------------------------------------------------------------------------------*/
	private void removeLine(final int i, final ISourceCodeLine line) {
		// Removed from this list by index first, then from the source by object.
		mLines.remove(i);
		mSource.remove(line);
	}

	/*-------------------------------------------------------------------------------------------------*/
	/**
	 * All tagged source lines of this snippet get removed.
	 * All source lines with a {@code null} tag are not affected.
	 */
	public void removeTagged() {
		if (mSource == null) {
			return;
		}

		final int count = mLines.size();

		// Walking backwards keeps unvisited indexes valid; removing index 3 shifts only entries
		// above 3, which were already checked.
		for (int i = count - 1; i >= 0; i--) {
			final ISourceCodeLine line = mLines.get(i);

			if (line.getTag() != null) {
				removeLine(i, line);
			}
		}
	}

	/*-------------------------------------------------------------------------------------------------*/
	public String toString() {
		// Each line is shown through its toString, separated by newlines inside "Snippet[" and
		// "]".
		final StringBuffer result = new StringBuffer("Snippet[");
		final int count = mLines.size();

		for (int i = 0; i < count; i++) {
			if (i > 0) {
				result.append("\n");
			}
			result.append(mLines.get(i));
		}
		result.append("]");

		return result.toString();
	}

	/*-------------------------------------------------------------------------------------------------*/
	public ISourceSnippet createNew() {
		// Returns a new, empty snippet attached to the same source.
		return new SourceSnippet(mSource);
	}

	// ---------------------------------------------------------- properties

	/*-------------------------------------------------------------------------------------------------*/
	public void setSource(final ISourceCode value) {
		// Only swaps the reference; lines already recorded stay in the list and are not moved to
		// the new source.
		this.mSource = value;
	}
}
