package de.dorrevia.mtext.editor.device;

import java.util.Iterator;

/**
 * Editable list of strings. Pair beginUpdate with endUpdate around bulk changes.
 */
public interface IStrings
{
    void add(int index, String text);
    
    void add(int index, String text, boolean activateUpdateBeforeAdd);
    
    void add(String text);
    
    void add(String text, boolean activateUpdateBeforeAdd);
    
    void addAll(Iterator i);
    
    void addAll(int arrayOffset, Iterator i);
    
    void clear();
    
    String get(int index);
    
    String[] getAll();
    
    void remove(int index);
    
    int getCount();
    
    int indexOf(String text);
    
    /**
     * Besides matching case-insensitively, this can accept a match on a prefix.
     */
    int indexOf(String text, boolean ignoreCase, boolean acceptPrefix);
    
    /**
     * Activates the update mode for the list of lines.
     */
    void beginUpdate();
    
    /**
     * Closes the update mode for the list of lines.
     */
    void endUpdate();
}
