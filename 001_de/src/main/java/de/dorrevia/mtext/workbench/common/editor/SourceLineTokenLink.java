/*
 * Wraps a token as one node of a singly linked chain: type, position, length, correctness and
 * delimiter are copied from it, keywords and hints are delegated to it, and next returns the
 * following node, with null ending the chain.
 */
package de.dorrevia.mtext.workbench.common.editor;

public class SourceLineTokenLink extends SourceLineToken
{
 private final SourceLineToken mValue;
 private final SourceLineTokenLink mNext;
 
    public SourceLineTokenLink(SourceLineToken value, SourceLineTokenLink next)
    {
        super(value.getType(), value.getStartPosition(), value.getLength(), value.isCorrect(), value.getNextDelimiter());
        mValue = value;
        mNext = next;
    }

    @Override
    public String[] getKeywordHints()
    {
        return mValue.getKeywordHints();
    }

    @Override
    public String[] getKeywords()
    {
        return mValue.getKeywords();
    }

    @Override
    public SourceLineToken next()
    {
        return mNext;
    }
}
