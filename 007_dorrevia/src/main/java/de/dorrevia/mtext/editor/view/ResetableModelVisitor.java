package de.dorrevia.mtext.editor.view;

public interface ResetableModelVisitor
{
    public void reset();    
    public void flush();
    
    /**
     * forces all delayed stats to be resolved. This method is called
     * after all model visitor were flushed. Some constructs may be
     * delayed until flush, but potentially even later. This method may
     * find any remaining statments that could not be resolved on previous 
     * stages.
     */
    public void forcedResolveDelayedVariables();
}
