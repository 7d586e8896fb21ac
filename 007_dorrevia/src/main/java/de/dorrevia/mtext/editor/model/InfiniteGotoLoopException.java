/*
 * Aborts format loading with the INFINITE_GOTO_LOOP error type and a true flag.
 */
package de.dorrevia.mtext.editor.model;

public class InfiniteGotoLoopException extends MTextFormatLoadingAbortedException
{
    public InfiniteGotoLoopException()
    {
        super(MTextFormattingErrorType.INFINITE_GOTO_LOOP, true);
    }
}
