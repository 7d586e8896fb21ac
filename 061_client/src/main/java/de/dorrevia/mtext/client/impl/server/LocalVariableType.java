/*
 * Maps each variable type to the Java class used for its values. Lookups go either straight from a
 * VariableType or from its name through VariableType.valueOf.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.resource.VariableType;

import java.sql.Time;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Class cache for each VariableType.
 * 
 */
public final class LocalVariableType
{
    public static Map<VariableType, Class> classes = new HashMap<VariableType, Class>();
    /**
     * Runs once when the class loads, so the map is filled before either lookup method can run;
     * Date and EDate share the Date class.
     */
    static 
    {
        classes.put(VariableType.Boolean, Boolean.class);
        classes.put(VariableType.Date, Date.class);
        classes.put(VariableType.EDate, Date.class);
        classes.put(VariableType.Enumeration, Enumeration.class);
        classes.put(VariableType.Float, Float.class);
        classes.put(VariableType.Integer, Integer.class);
        classes.put(VariableType.PrinterName, PrinterName.class);
        classes.put(VariableType.String, String.class);
        classes.put(VariableType.Time, Time.class);
    }
    
    /**
     * Returns the Class object representing the Java class type.
     */
    public static Class getTypeClassByName(String typename)
    {
        VariableType type = VariableType.valueOf(typename);
        return getTypeClass(type);
    }
    
    
    /**
     * Returns null for a null type, and also for any type that has no entry in the map.
     */
    public static Class getTypeClass(VariableType type)
    {
        // No type means null class object.
        if (type == null)
        {
            return null;
        }
        
        return classes.get(type);
    }
}
