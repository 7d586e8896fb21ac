/*
 * Holds one map of values per thread for code that opens editors: push sets it, get reads it, pop
 * clears it. Push replaces the map instead of stacking, so a nested push followed by pop leaves
 * get returning null.
 */
package de.dorrevia.mtext.workbench.common.editor;

import java.util.Map;

public class EditorOpeningContext
{
    private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<Map<String, Object>>();
    
    private EditorOpeningContext()
    {
    }
    
    public static void push(Map<String, Object> values)
    {
        VALUES.set(values);
    }
    
    public static void pop()
    {
        VALUES.set(null);
    }
    
    public static Map<String, Object> get()
    {
        return VALUES.get();
    }
}
