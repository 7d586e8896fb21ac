package de.dorrevia.mtext.format.dataprovider.script;

/**
 * Schnittstelle für Quellen von Skriptfehlern.
 *
 */
public interface IScriptErrorSource
{
    /**
     * Read and set the error flag of the source.
     */
    public boolean getErrorState();
    public void setErrorState(boolean state);
    public String getErrorHandlerId();
}
