/*
 * Prints a reflective dump of an object graph to a PrintStream, and also offers null-aware
 * equality and a first-non-null pick. printObject writes a banner and the root value, then hands
 * off to printObjectFields. printObjectFields collects the instance fields of the runtime class
 * and its superclasses and passes each to printObjectField. printObjectField prints one indented
 * line, then descends into maps, lists, other collections, DOM nodes or plain objects. The indent
 * grows by DELIM1 per nesting step, and a level counter limits how deep plain objects are
 * expanded.
 */
package de.dorrevia.tools.util;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public final class ObjectUtils
{
    /**
     * Indent unit added to the prefix at each nesting step, so a field two steps down starts with
     * two copies.
     */
    private static final String DELIM1 = "--  ";

    private ObjectUtils()
    {
    }

    /**
     * Two nulls give nullValuesAreEquals; otherwise equals is called on whichever argument is
     * non-null. With obj1 null and obj2 "x", the result is "x".equals(null).
     */
    public static boolean equals( Object obj1,
                                  Object obj2,
                                  boolean nullValuesAreEquals )
    {
        if (obj1 == null)
        {
            if (obj2 == null)
            {
                return nullValuesAreEquals;
            }
            else
            {
                return obj2.equals( obj1 );
            }
        }
        else
        {
            return obj1.equals( obj2 );
        }
    }

    /**
     * Returns the first non-null argument in order, or null when all are null or none are passed;
     * coalesce(null, "a", "b") gives "a".
     */
    public static Object coalesce( Object... objects )
    {
        for (Object obj : objects)
        {
            if (obj != null)
            {
                return obj;
            }
        }
        return null;
    }

    /**
     * These three exception types are caught and their stack trace printed, so part of the dump
     * may already be on the stream. A maxLevel of zero or less expands without a depth limit.
     */
    public static void printObject( Object object,
                                    PrintStream outStream,
                                    int maxLevel )
    {
        Class objClass = object.getClass();

        outStream.println( "*******************************************************************************************************************" );
        outStream.println( "***     Print object of " + objClass + "     ***" );
        outStream.println( "*******************************************************************************************************************" );

        try
        {
            printObjectValue( object, outStream );
            outStream.println();

            printObjectFields( object, outStream, "", 1, maxLevel );
        }
        catch (IllegalArgumentException
            | IllegalAccessException
            | TransformerException e)
        {
            e.printStackTrace();
        }

        outStream.flush();
    }

    private static Field[] getFieldOfObject( Object object )
    {
        List<Field> result = new ArrayList<Field>();

        Class clazz = object.getClass();

        getFieldOfObject1( clazz, result );

        return result.toArray( new Field[0] );
    }

    private static void getFieldOfObject1( Class clazz,
                                           List<Field> outFields )
    {
        // getDeclaredFields includes private fields; only those that are non-static, non-final and
        // not enum constants are kept.
        Field[] declaredFields = clazz.getDeclaredFields();

        for (Field field : declaredFields)
        {
            int modifiers = field.getModifiers();
            if (!field.isEnumConstant() && !Modifier.isStatic( modifiers ) && !Modifier.isFinal( modifiers ))
            {
                outFields.add( field );
            }
        }

        // The recursion climbs the whole class chain and stops after Object, whose superclass is
        // null, so subclass fields come before inherited ones.
        Class superclass = clazz.getSuperclass();
        if (superclass != null)
        {
            getFieldOfObject1( superclass, outFields );
        }
    }

    private static void printObjectFields( Object object,
                                           PrintStream outStream,
                                           String parentDelim,
                                           int level,
                                           int maxLevel )
        throws IllegalArgumentException,
        IllegalAccessException,
        TransformerConfigurationException,
        TransformerException
    {
        if (object == null)
        {
            outStream.println( object );
            return;
        }

        Field[] declaredFields = getFieldOfObject( object );
        String delim = parentDelim + DELIM1;

        // A positive maxLevel caps expansion. With maxLevel 2, the root's fields (level 1) and
        // their sub-fields (level 2) print, and a call at level 3 returns with nothing written.
        if (maxLevel > 0)
        {
            if (level > maxLevel)
            {
                return;
            }
        }

        for (Field field : declaredFields)
        {
            printObjectField( object, field, outStream, delim, level + 1, maxLevel );
        }
    }

    private static void printObjectField( Object object,
                                          Field field,
                                          PrintStream outStream,
                                          String parentDelim,
                                          int level,
                                          int maxLevel )
        throws IllegalArgumentException,
        IllegalAccessException,
        TransformerConfigurationException,
        TransformerException
    {
        // setAccessible lets private and protected fields be read. The label names the declaring
        // class so that same-named fields from a superclass can be told apart.
        field.setAccessible( true );
        String name = field.getName() + " (" + field.getDeclaringClass().getSimpleName() + ")";
        Object value = field.get( object );
        printObjectField( name, value, outStream, parentDelim, level, maxLevel );
    }

    /**
     * Writes one line made of indent, name, runtime simple type (plus element count for
     * collections and maps) and flattened value, then expands the value on the following lines. A
     * list of two strings prints as "names = (ArrayList:2) [a, b]", followed by entries "(0)" and
     * "(1)".
     */
    private static void printObjectField( String fieldName,
                                          Object value,
                                          PrintStream outStream,
                                          String parentDelim,
                                          int level,
                                          int maxLevel )
        throws IllegalArgumentException,
        IllegalAccessException,
        TransformerConfigurationException,
        TransformerException
    {
        outStream.print( parentDelim );
        outStream.print( fieldName + " = " );

        if (value != null)
        {
            outStream.print( "(" + value.getClass().getSimpleName() );

            if (value instanceof Collection)
            {
                Collection col = (Collection) value;
                outStream.print( ":" + col.size() );
            }
            else if (value instanceof Map)
            {
                Map col = (Map) value;
                outStream.print( ":" + col.size() );
            }

            outStream.print( ") " );
        }

        printObjectValue( value, outStream );
        outStream.println();

        // Map entries, list items and other collection items get one extra DELIM1 of indent but
        // the same level. Container nesting therefore does not count toward maxLevel; only plain
        // objects passed to printObjectFields add depth.
        if (value instanceof Map)
        {
            Map map = (Map) value;

            Set<Map.Entry> entrySet = map.entrySet();

            for (Map.Entry entry : entrySet)
            {
                printObjectField( "(" + String.valueOf( entry.getKey() ) + ")", entry.getValue(), outStream, parentDelim + DELIM1, level, maxLevel );
            }
        }
        else if (value instanceof List)
        {
            List list = (List) value;
            int size = list.size();
            for (int i = 0; i < size; i++)
            {
                Object item = list.get( i );
                printObjectField( "(" + i + ")", item, outStream, parentDelim + DELIM1, level, maxLevel );
            }
        }
        else if (value instanceof Collection)
        {
            Collection col = (Collection) value;

            int i = 0;
            for (Object item : col)
            {
                printObjectField( "(" + i++ + ")", item, outStream, parentDelim + DELIM1, level, maxLevel );
            }
        }
        else if (value == null ||
            value instanceof String ||
            value instanceof Integer ||
            value instanceof Double ||
            value instanceof Float ||
            value instanceof Short ||
            value instanceof Boolean ||
            value.getClass().getName().startsWith( "java.lang" ))
        {
            // simple values are already printed completely
        }
        else if (value instanceof Node)
        {
            // DOM nodes are serialized into a string through DOMUtils.writeDOM and printed after
            // an "<XML>" marker line instead of being walked field by field.
            Node node = (Node) value;

            StringWriter stringWriter = new StringWriter();
            DOMUtils.writeDOM( node, stringWriter, false );
            String string = stringWriter.toString();

            outStream.println( "<XML>" );
            outStream.println( string );
        }
        else
        {
            // Any other object has its own fields listed under the current indent, subject to the
            // maxLevel check in printObjectFields.
            printObjectFields( value, outStream, parentDelim, level, maxLevel );
        }
    }

    /**
     * Prints toString on a single line. An identity-style result such as "pkg.Foo@1b6d" is
     * shortened to the class name, newline characters are removed, and null prints as "null".
     */
    private static void printObjectValue( Object object,
                                          PrintStream outStream )
    {
        String valueStr;

        if (object != null)
        {
            valueStr = object.toString();

            String className = object.getClass().getName();

            if (valueStr.startsWith( className + "@" ))
            {
                valueStr = className;
            }
        }
        else
        {
            valueStr = null;
        }

        if (valueStr != null)
        {
            valueStr = valueStr.replaceAll( "\n", "" );
        }

        outStream.print( valueStr );
    }
}
