/*
 * Models one '.HDR' document command built from a flag and a free command string. generateLine
 * writes '.HDR ', then 'PF4,' when the flag is set, then the command text unchanged. Both values
 * change only through their setters, which skip equal values. Otherwise they store the value, call
 * modified() and updateSnippet(true), and fire a property change. The generic property accessors
 * map 'deletionConfirmed' and 'command' onto them.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a single document command '.HDR [PF4,] [command]'.
 */
public final class AtomHdrSyntax
    extends AtomMTextSyntax
{
    /**
     * Creates a new instance of AtomHdrSyntax.
     * 
     * @param parent
     *            parent of the new object.
     * @param snippet
     *            initial source snippet that derived the created command.
     * @param deletionConfirmed
     *            <code>true</code> if deletion of pages is confirmed
     *            otherwise <code>false</code>
     * @param command
     *            composition of ,X=,Y=,I=,CP=
     */
    public AtomHdrSyntax(ISyntaxElement parent, ISourceSnippet snippet,
            boolean deletionConfirmed, String command)
    {
        super(parent, snippet, MTextCommand.HDR, "AtomHdrSyntax"
                + uniqueTagIdent());
        
        mDeletionConfirmed = deletionConfirmed;
        mCommand = command;
    }

    String generateLine()
    {
        if (isEmpty())
            return null;
        
        StringBuffer result = new StringBuffer();
        result.append(".HDR ");
        // The 'PF4,' prefix depends only on the flag. With command text c, a true flag gives '.HDR
        // PF4,c' and a false flag gives '.HDR c'.
        result.append( mDeletionConfirmed ? "PF4," : "");
        result.append( mCommand );
        
        return result.toString();
    }
    
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'deletionConfirmed'
    //-------------------------------------------------------------------------
    
    public boolean isDeletionConfirmed()
    {
        return mDeletionConfirmed;
    }
    
    public boolean isDeletionConfirmedChanged(boolean deletionConfirmed)
    {
        // Exclusive or is true only when the two flags differ: true^false is true, while true^true
        // and false^false are false.
        return mDeletionConfirmed ^ deletionConfirmed;
    }
    
    public void setDeletionConfirmed(boolean deletionConfirmed)
    {
        if(isDeletionConfirmedChanged(deletionConfirmed)) {
            // A repeated value does nothing and fires no event. Otherwise the flag is stored
            // before the notifications, so they see the new value.
            mDeletionConfirmed = deletionConfirmed;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_DELETIONCONFIRMED);
        }
    }
    
    //-------------------------------------------------------------------------
    // getter and setter methods for 'command'
    //-------------------------------------------------------------------------
    
    public String getCommand()
    {
        return mCommand;
    }
    
    public boolean isCommandChanged(String command)
    {
        // Null-safe: two nulls count as unchanged, and otherwise String.equals decides.
        if ((mCommand == null && command != null) || (mCommand != null && !mCommand.equals(command))) return true;
        return false;
    }
    
    public void setCommand(String command)
    {
        if(isCommandChanged(command)) {
            mCommand = command;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_COMMAND);
        }
    }
    
    //-------------------------------------------------------------------------
    // property access
    //-------------------------------------------------------------------------

    boolean isGlobalValue()
    {
        // Returns false, so this command is not reported as a global value.
        return false;
    }
    
    public Object getPropertyValue(String id)
    {
        if (PROPERTY_DELETIONCONFIRMED.equals(id)) {
        	return toObject(isDeletionConfirmed());
        }
        if (PROPERTY_COMMAND.equals(id)) {
        	return toObject(getCommand());
        }
        return null;
    }
    
    public void setPropertyValue(String id, Object value)
    {
        if (PROPERTY_DELETIONCONFIRMED.equals(id)) {
			// booleanValue converts the generic object into the primitive flag. The command branch
			// casts to String, so values of other types raise ClassCastException.
			setDeletionConfirmed(booleanValue(value));
		}
        if (PROPERTY_COMMAND.equals(id)) {
			setCommand((String) value);
		}
    }
    
    private static final String PROPERTY_DELETIONCONFIRMED = "deletionConfirmed";
    private static final String PROPERTY_COMMAND = "command";

    private static final String PROPERTY_NAMES[] =
    {
        PROPERTY_DELETIONCONFIRMED,
        PROPERTY_COMMAND
    };
    private static final String PROPERTY_CATEGORIES[] =
    {
        null,
        null
    };
    /**
     * Aligned with PROPERTY_NAMES: index 0 is the primitive boolean type for 'deletionConfirmed',
     * and index 1 is String for 'command'.
     */
    private static final Class PROPERTY_CLASSES[] =
    {
        Boolean.TYPE,
        String.class
    };
    
    public String[] getPropertyNames()
    {
        return PROPERTY_NAMES;
    }
    
    public Class[] getPropertyClasses()
    {
        return PROPERTY_CLASSES;
    }
    
    public String[] getPropertyCategories()
    {
        return PROPERTY_CATEGORIES;
    }
    
    //-------------------------------------------------------------------------
    // private members
    //-------------------------------------------------------------------------
    
    
    /** <code>true</code> if deletion of pages is confirmed **/
    private boolean mDeletionConfirmed;
    
    /** composition of ,X=,Y=,I=,CP= **/
    private String mCommand;
}
