/*
 * Aborts format loading with the INFINITE_MODEL_NESTING error type, passing true as the second
 * argument.
 */
package de.dorrevia.mtext.editor.model;

public class InfiniteModelNestingException extends MTextFormatLoadingAbortedException
{
    public InfiniteModelNestingException()
    {
        super(MTextFormattingErrorType.INFINITE_MODEL_NESTING, true);
    }
}
