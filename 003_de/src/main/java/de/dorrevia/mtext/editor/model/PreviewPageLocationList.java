package de.dorrevia.mtext.editor.model;

/**
 * This list contains a set of locations to which it shall be scrolled in the given order.
 * @see PreviewPageLocation
 */
public abstract class PreviewPageLocationList
{
    /**
     * Do not allow any other implementation than by this package
     */
    PreviewPageLocationList()
    {        
    }
    
    /**
     * Return the number of entries in this list
     * @return number of entries
     */
    public abstract int getCount();
    
    /**
     * Get the entry for the given position  
     * @return entry 
     */
    public abstract PreviewPageLocation get(int index);
    
    /**
     * Returns printable string for this class
     * @return string with locations delimited by new line
     */  
    public String toString()
    {
        // Entries are separated by a comma and newline, e.g. two entries give "[A,\nB]"; an empty
        // list gives "[]".
        StringBuffer result = new StringBuffer("[");
        int count = getCount(); 
        for(int i=0; i < count; i++)
        {
            result.append(get(i).toString());
            if (i+1 < count)
            {
                result.append(",\n");
            }
        }        
        result.append("]");
        return result.toString();
    }
    

}
