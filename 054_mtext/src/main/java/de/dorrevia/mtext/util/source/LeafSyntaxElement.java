package de.dorrevia.mtext.util.source;

import java.util.List;

/**
 * Base class for all leaf syntax elements.
 * <p>
 * Leaf syntax elements do not have any further child nodes in the syntax tree
 * model. They are linked to a line in the source code which is identified by
 * a unique tag.
 * 
 */
public abstract class LeafSyntaxElement extends AbstractSyntaxElement
		implements ISyntaxElement {
	/**
	 * Unique tag for the source code snippet.
	 */
	private Object mTag;

	/**
	 * Constructor for leaf statements.
	 * 
	 * @param parent
	 *            parent syntax node or null, if this is the root.
	 * @param snippet
	 *            the source code snippet to use for this element
	 * @param tag
	 *            unique tag for referencing the source code snippet
	 */
	public LeafSyntaxElement(final ISyntaxElement parent,
			ISourceSnippet snippet, Object tag) {
		// The tag argument is stored directly, so getTag returns it after construction.
		super(parent, snippet);
		this.mTag = tag;
	}

    @Override
	public void addChild(final ISyntaxElement command) {
		// Leaves never accept children. Constructing an element with a leaf as parent therefore
		// throws here, through the base constructor.
		throw new UnsupportedOperationException();
	}

    @Override
	public void clear() {
		// No children
	}

    @Override
	public ISyntaxElement getChild(final int index)
			throws ArrayIndexOutOfBoundsException {
		// Always throws because getChildCount is 0, so the child loops in the base class never
		// call it.
		throw new ArrayIndexOutOfBoundsException();
	}

    @Override
	public int indexOf(final ISyntaxElement child) {
		return -1;
	}

    @Override
	public int getChildCount() {
		return 0;
	}

    @Override
	public ISyntaxElement remove(final int index)
			throws ArrayIndexOutOfBoundsException {
		throw new ArrayIndexOutOfBoundsException();
	}

    @Override
	public void moveChild(final int fromIndex, final int toIndex) {
		throw new ArrayIndexOutOfBoundsException();
	}

    @Override
	public boolean remove(final ISyntaxElement command, final boolean destroy) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the unique tag of this element.
     * 
	 * @return the unique tag of this element
	 */
	public Object getTag() {
		return this.mTag;
	}

	/**
	 * Sets the unique tag of this element. If the snippet contains a line
     * with the old tag, the tag of that line is also modified.
	 */
	public void setTag(Object tag) {
		// The line is looked up by the old tag before mTag is overwritten; otherwise it could not
		// be found and renamed.
		ISourceSnippet snippet = getSnippet();
		if (snippet != null) {
			ISourceCodeLine line = snippet.find(this.mTag);
			if (line != null) {
				line.setTag(tag);
			}
		}
		this.mTag = tag;
	}

	/**
	 * Empty array for getLines results if no lines are generated.
	 */
	protected static final ISourceCodeLine[] EMPTY_LINES = new ISourceCodeLine[0];

	/**
	 * Returns the tag to use for a clone of this element.
	 */
	public Object generateTag() {
		// By default a clone shares this element's tag, which lets both resolve the same line by
		// tag. Override this to give clones distinct tags.
		return this.mTag;
	}

	public Object clone() {
		LeafSyntaxElement result = (LeafSyntaxElement) super.clone();
		// super.clone has already given the copy a fresh snippet; only the tag is set here.
		result.mTag = generateTag();
		return result;
	}

	/**
	 * Returns null when there is no snippet or no line carries this element's tag.
	 */
	protected ISourceCodeLine getLine(boolean canGenerate) {
		ISourceSnippet snippet = getSnippet();
		if (snippet == null) {
			return null;
		}
		return snippet.get(this.getTag());
	}

	public void getLines(List<ISourceCodeLine> lines) {
		getLines(lines, false);
	}

	public void getLines(List<ISourceCodeLine> lines, boolean canGenerate) {
		ISourceCodeLine line = getLine(canGenerate);
		if (line != null) {
			lines.add(line);
		}
	}

	public ISourceCodeLine[] getLines() {
		return getLines(false);
	}

	public ISourceCodeLine[] getLines(boolean canGenerate) {
		ISourceCodeLine line = getLine(canGenerate);
		// The shared empty array cannot be modified, so it is returned without copying.
		return ((line == null) ? EMPTY_LINES : new ISourceCodeLine[] { line });
	}

	public void mergeChanges(ISyntaxElement source) {
		// The tag is copied before super replaces the snippet and the properties. The cast means a
		// source that is not a leaf throws ClassCastException before the class check in super.
		this.mTag = ((LeafSyntaxElement) source).getTag();
		super.mergeChanges(source);
	}

	/**
	 * Returns this element if the given line is the line of this element.
	 */
	public ISyntaxElement findLine(ISourceCodeLine line) {
		ISourceCodeLine thisLine = getLine(false);
		// line must be non-null. A leaf with no line never matches.
		return line.equals(thisLine) ? this : null;
	}
}
