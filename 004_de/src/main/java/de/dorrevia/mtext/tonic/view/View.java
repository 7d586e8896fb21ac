/*
 * Base of the view tree: it keeps style properties in a PropertyValues map that is created on
 * first use, and it drives visitor traversal. accept calls startVisit, then acceptChildren only on
 * CONTINUE, and endVisit last; subclasses supply the start and end callbacks and, for views with
 * children, acceptChildren. getProperty, setProperty, removeProperty and getPropertyNames all read
 * or write the same map, and shareProperties can make two views use one map.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public abstract class View
{
    /**
     * Stays null until the first non-null value is set, and after shareProperties it may be the
     * same instance that another view uses.
     */
    private PropertyValues mProperties;

    public <T, X extends PropertyGroup> T getProperty(Property<T, X> property)
    {
        return mProperties == null ? null : mProperties.get(property);
    }

    public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value)
    {
        // A null value is ignored and does not remove the property; removeProperty does that.
        if (value != null)
        {
            if (mProperties == null)
            {
                mProperties = createProperties();
            }
            mProperties.put(property, value);
        }
    }

    protected PropertyValues createProperties()
    {
        int capacity = 8;
        float loadFactor = 0.8f;
        return new PropertyValues(capacity, loadFactor);
    }

    public <T, X extends PropertyGroup> void removeProperty(Property<T, X> property)
    {
        if (mProperties != null)
        {
            mProperties.remove(property);
        }
    }

    /**
     * While the source view already has a map, values set on either view are then seen by both; if
     * the source has none, this view's own properties are dropped.
     */
    protected void shareProperties(View view)
    {
        // No copy performed - properties are shared by view
        mProperties = view.mProperties;
    }

    public ViewVisitorResult accept(ViewVisitor handler, Map userData)
    {
        ViewVisitorResult result;
        result = startVisit(handler, userData);
        // The finally block makes endVisit run on every path, ABORT included; on the ABORT paths
        // the return value is fixed before finally runs, so ABORT is returned whatever endVisit
        // answers.
        try
        {
            if (ViewVisitorResult.ABORT.equals(result))
            {
                return ViewVisitorResult.ABORT;
            }
            else if (ViewVisitorResult.CONTINUE.equals(result))
            {
                result = acceptChildren(handler, userData);
                if (ViewVisitorResult.ABORT.equals(result))
                {
                    return ViewVisitorResult.ABORT;
                }
            }
            // NOTE: any other result is handled as CONTINUE here
            result = ViewVisitorResult.CONTINUE;
        }
        finally
        {
            result = endVisit(handler, result);
        }
        return result;
    }

    /**
     * Default for views without children: nothing to visit, so traversal continues.
     */
    protected ViewVisitorResult acceptChildren(ViewVisitor handler, Map data)
    {
        return ViewVisitorResult.CONTINUE;
    }

    protected abstract ViewVisitorResult startVisit(ViewVisitor handler, Map data);

    protected abstract ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult result);

    public Iterator<Property> getPropertyNames()
    {
        return mProperties == null ? (Iterator) Collections.EMPTY_LIST.iterator() : mProperties.keys();
    }

    @Override
    public String toString()
    {
        return toString("");
    }

    protected String toString(String indent)
    {
        StringBuilder result = new StringBuilder();
        result.append(indent).append("<").append(getClass().getSimpleName()).append(">\n");
        Iterator<Property> it = getPropertyNames();
        while (it.hasNext())
        {
            Property prop = it.next();
            result.append(indent).append("\t");
            result.append(prop.getName()).append("=").append((Object) getProperty(prop)).append("\n");
        }
        // Removes the trailing newline, so a view without properties prints only its header line,
        // e.g. indent followed by "<" + simple class name + ">".
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }
}
