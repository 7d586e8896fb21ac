package de.dorrevia.mtext.util.source;

/**
 * Source snippet that contains a single source code line used for source
 * code line mapping.
 */
public class SingleLineSourceSnippet implements ISourceSnippet {
    /**
     * Holds at most one line; null means the snippet is empty.
     */
    private ISourceCodeLine mLine;
    private ISourceCode mSource;

    public SingleLineSourceSnippet(final ISourceCode source) {
        mSource = source;
    }

    public SingleLineSourceSnippet(final ISourceCode source,
            final ISourceCodeLine line) {
        this.mSource = source;
        this.mLine = line;
    }

    /**
     * This adds a new line to a snippet. Text and tag will be put into a newly
     * generated source code line object.
     */
    public void add(final String text, final Object tag) {
        // A second line is refused. Without a source nothing is added and no error is raised.
        if (mLine != null)
            throw new UnsupportedOperationException();
        if (mSource == null)
            return;

        ISourceCodeLine line = mSource.add(text, tag);
        mLine = line;
    }

    /**
     * This adds a line to a snippet.
     */
    public void add(final ISourceCodeLine line) {
        if (mLine != null)
            throw new UnsupportedOperationException();
        mLine = line;
    }

    /**
     * This adds all lines from a snippet to this snippet.
     */
    public void add(final ISourceSnippet source) {
        // Only an empty or one-line snippet can be copied, and only into an empty one. An empty
        // source adds nothing.
        if ((mLine != null) || (source.size() > 1))
            throw new UnsupportedOperationException();
        if (source.size() > 0) {
            add(source.get(0));
        }
    }

    public void clear() {
        if (mLine != null) {
            mSource.remove(mLine);
            mLine = null;
        }
    }

    /**
     * Finds line with the given tag
     */
    public ISourceCodeLine find(final Object tag) {
        if (mLine == null)
            return null;
        return (SourceSnippet.compareTag(mLine.getTag(), tag)) ? mLine : null;
    }

    /**
     * Gets line at the given index
     */
    public ISourceCodeLine get(final int index)
            throws ArrayIndexOutOfBoundsException {
        // Only index 0 of a non-empty snippet is valid. For example, get(1) on a full snippet
        // fails with "Requested: 1 available 1".
        if ((mLine == null) || (index != 0)) {
            throw new ArrayIndexOutOfBoundsException("Requested: " + index
                    + " available " + ((mLine == null) ? "0" : "1"));
        }
        return mLine;
    }

    public String getText() {
        return (mLine == null) ? null : mLine.getText();
    }

    /**
     * Gets line with the given tag or null if tag is not found.
     */
    public ISourceCodeLine get(final Object tag) {
        if ((mLine == null) || !(SourceSnippet.compareTag(mLine.getTag(), tag)))
            return null;
        return mLine;
    }

    public ISourceCode getSource() {
        return mSource;
    }

    public ISourceCodeLine remove(final Object tag) {
        ISourceCodeLine result;
        if (mSource == null)
            return null;
        if (mLine == null)
            return null;
        if (SourceSnippet.compareTag(mLine.getTag(), tag)) {
            result = mLine;
            mSource.remove(result);
            mLine = null;
            return result;
        }
        return null;
    }

    public void removeTagged() {
        if (mSource == null) {
            return;
        }
        if (mLine == null)
            return;
        // An untagged line stays in the source and in the snippet; only a tagged line is removed.
        if (mLine.getTag() != null) {
            mSource.remove(mLine);
            mLine = null;
        }
    }

    /**
     * If the current line carries the same tag, it is updated in place and keeps its position.
     * Otherwise the old line leaves the source and a new one is inserted at insertAt. With no
     * source, nothing happens.
     */
    public void set(final ISyntaxElement syntaxElement, final String newValue,
            final Object tag, final InsertionPoint insertAt,
            final Object insertTag) {
        if (mSource == null)
            return;
        if ((mLine != null)
                && SourceSnippet.compareTag(mLine.getTag(), tag)) {
            mSource.set(mLine, newValue, tag);
        } else {
            // Remove the current line from the source code
            clear();

            // Then insert/add new source code
            switch (insertAt) {
            case SOURCE_TOP:
                mLine = mSource.insert(0, newValue, tag);
                break;
            // A single-line snippet has no other lines to position against, so the
            // snippet-relative and tag-relative points all append at the end.
            case SOURCE_BOTTOM:
            case SNIPPET_TOP:
            case SNIPPET_BOTTOM:
            case BEFORE_TAG:
            case AFTER_TAG:
                mLine = mSource.add(newValue, tag);
                break;

            case AFTER_SOURCE_LINE:
                if (insertTag instanceof ISourceCodeLine) {
                    int index = mSource.indexOf((ISourceCodeLine) insertTag);
                    // The index is always below size once found. index + 1 may equal size, which
                    // inserts after the last line.
                    if ((index > -1) && (index < mSource.size())) {
                        mLine = mSource.insert(index + 1, newValue, tag);
                        break;
                    }
                }

                // if not inserted, add to end of document
                mLine = mSource.add(newValue, tag);
                break;

            case BEFORE_SOURCE_LINE:
                if (insertTag instanceof ISourceCodeLine) {
                    int index = mSource.indexOf((ISourceCodeLine) insertTag);
                    if (index > -1) {
                        mLine = mSource.insert(index, newValue, tag);
                        break;
                    }
                }

                // if not inserted, add to end of document
                mLine = mSource.add(newValue, tag);
                break;

            case AFTER_SOURCE_TAG: {
                // findIndex gives -1 for an unknown tag, which falls through to appending.
                int index = mSource.findIndex(insertTag);
                if ((index > -1) && (index < mSource.size())) {
                    mLine = mSource.insert(index + 1, newValue, tag);
                    break;
                }

                // if not inserted, add to end of document
                mLine = mSource.add(newValue, tag);
                break;
            }
            case BEFORE_SOURCE_TAG: {
                int index = mSource.findIndex(insertTag);
                if (index > -1) {
                    mLine = mSource.insert(index, newValue, tag);
                    break;
                }

                // if not inserted, add to end of document
                mLine = mSource.add(newValue, tag);
                break;
            }
            // Reached only by an InsertionPoint constant that has no case here. A null insertAt
            // throws NullPointerException at the switch instead.
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    public int size() {
        return (mLine == null) ? 0 : 1;
    }

    /**
     * The new snippet keeps the source but not the line.
     */
    public ISourceSnippet createNew() {
        return new SingleLineSourceSnippet(mSource);
    }

    /**
     * Only the reference changes; the current line is not moved to the new source.
     */
    public void setSource(final ISourceCode value) {
        mSource = value;
    }
}
