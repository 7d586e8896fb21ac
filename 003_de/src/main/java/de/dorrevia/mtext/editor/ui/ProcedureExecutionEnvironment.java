package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.MultiProperties;

/**
 * Information for procedure execution which is derived 
 * from previously executed procedures, but should be handed over to a
 * newly created procedure document.
 */
public class ProcedureExecutionEnvironment
{
	/**
	 * Parameters of last print command.
	 */
	private MultiProperties mPrintProperties;
	
	/**
	 * "Last printed by" entry in explain object.
	 */
	private String mExplain90Value = "";
	
	/**
	 * Return params of last print command, or null if no such command
	 * was executed.
     * @return the property list. 
     */
	public MultiProperties getPrintParams()
	{
		// Returns the result of clone() rather than the held instance.
		return mPrintProperties == null ? null : (MultiProperties)mPrintProperties.clone();
	}
	
	/**
	 * Set params of last print command (top level properties)
     * @param printParams
     */
    public void setPrintParams(MultiProperties printParams)
    {
        // Stored as given, without cloning, so later changes by the caller show up here.
        mPrintProperties = printParams;
    }

	/**
	 * Set "last edited by" entry in explained object.
     * @param print90Value
     */
    public void setPrint90Value(String print90Value)
    {
        if (print90Value != null)
        {
            if (mPrintProperties == null)
            {
                mPrintProperties = new MultiProperties();
            }
            // The value is kept inside the print properties under the key "*90", which are created
            // on demand. Null removes that key instead.
            mPrintProperties.setProperty("*90", print90Value);
        }
        else
        {
            if (mPrintProperties != null)
            {
                mPrintProperties.resetProperty("*90");
            }
        }
    }
	
    /**
     * Get "last edited by" entry in explained object.
     * @return last value.
     */
	public String getExplain90Value()
	{
		return mExplain90Value;
	}

	public void setExplain90Value(String explain90Value)
	{
		// Null is stored as "", so getExplain90Value never returns null.
		mExplain90Value = explain90Value == null ? "" : explain90Value;
	}
	
	/**
     * Copy values from another instance.
     * @param env
     */
    public void copyFrom(ProcedureExecutionEnvironment env)
    {
        if (env != null)
        {
            // A null source clears the print parameters. Each getPrintParams call returns a new
            // clone.
            if ((env.getPrintParams()) == null)
            {
                mPrintProperties = null;
            }
            else
            {
                mPrintProperties = new MultiProperties();
                mPrintProperties.addAll(env.getPrintParams());
            }
            
            setExplain90Value(env.getExplain90Value());
        }
    }
    
    /**
     * Reset all entries to "no information available".
     */
    public void reset()
    {
        // Drops all print parameters, so getPrintParams reports that no print command was executed.
        mPrintProperties = null;
        setExplain90Value("");
    }

}
