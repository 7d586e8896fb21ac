/*
 * Keeps an ordered list of tab stops that callers can read, iterate and sort by position, but
 * cannot change through the iterator. Elements are added only by the constructors or the
 * package-private add. resolve replaces tabs whose positions are named constants with tabs that
 * carry resolved values, and copies the list only when at least one such tab exists.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Tabs implements Iterable<Tab>, SourceTrackPrimitiveValue, Constants.SupportsConstants<Tabs>
{
    private final List<Tab> mValues = new ArrayList<Tab>();
    
    public Tabs()
    {
    }
    
    public Tabs(Collection<Tab> values)
    {
        // Copies the elements, so later changes to the given collection do not affect this object.
        mValues.addAll(values);
    }
    
    public Tabs(Tab[] values)
    {
        for (Tab tab : values)
        {
            mValues.add(tab);
        }
    }
    
    void add(Tab value)
    {
        mValues.add(value);
    }
    
    public Iterable<Tab> getTabs()
    {
        return this;
    }

    @Override
    public Iterator iterator()
    {
        // Wrapped so that remove throws UnsupportedOperationException.
        return new UnmodifiableIterator(mValues.iterator());
    }
    
    public void sort()
    {
        Collections.sort(mValues, new Comparator<Tab>()
        {
            public int compare(Tab o1, Tab o2)
            {
                // Orders ascending by position in millipoints; tabs at 2 cm and 1 cm swap, so the
                // 1 cm tab comes first.
                return o1.getPosition().getMpt() - o2.getPosition().getMpt();
            }
        });
    }
    
    public int size()
    {
        return mValues.size();
    }

    public boolean isEmpty()
    {
        return mValues.isEmpty();
    }

    public Object[] toArray()
    {
        return mValues.toArray();
    }

    public <T> T[] toArray(T[] a)
    {
        return mValues.toArray(a);
    }

    public Tab get(int index)
    {
        return mValues.get(index);
    }

    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (this == obj)
        {
            return true;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Tabs other = (Tabs) obj;
        // Equal only when both lists hold equal tabs in the same order.
        if (!mValues.equals(other.mValues))
        {
            return false;
        }
        return true;
    }

    public int hashCode()
    {
        return mValues.hashCode();
    }

    public String toString()
    {
        return mValues.toString();
    }
    
    /**
     * Forwards hasNext and next to the list iterator and rejects removal.
     */
    private static class UnmodifiableIterator implements Iterator
    {
        private final Iterator mDelegate;
        
        public UnmodifiableIterator(Iterator delegate)
        {
            mDelegate = delegate;
        }
        
        public boolean hasNext()
        {
            return mDelegate.hasNext();
        }

        public Object next()
        {
            return mDelegate.next();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        
        public int hashCode()
        {
            return mDelegate.hashCode();
        }
        
        public boolean equals(Object obj)
        {
            return obj == this || mDelegate.equals(obj);
        }
    }
    
    public static Builder builder()
    {
        return new Builder();
    }
    
    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<Tabs>
    {
        @Override
        protected Tabs createInstance()
        {
            // Builds start from an empty tab list.
            return new Tabs();
        }
    }

    public Tabs resolve(Map<String, AbstractConstant> constants) throws SerializationException
    {
        // Stays null until the first tab with a constant position, so a list without constants is
        // returned as this and nothing is allocated.
        List<Tab> result = null;
        for (int i = 0; i < mValues.size(); i++)
        {
            final Tab tab = mValues.get(i);
            final Tab resolvedTab;
            if (tab.getPosition() instanceof UnitValueConstantValue)
            {
                if (result == null)
                {
                    // Example: for [A, B, C] where only B has a constant position, reaching i = 1
                    // copies A here, then the resolved B and then C are appended.
                    result = new ArrayList<Tab>();
                    // Add all tabs processed so far
                    for (int j = 0; j < i; j++)
                    {
                        result.add(mValues.get(j));
                    }
                }
                
                UnitValueConstantValue value = (UnitValueConstantValue) tab.getPosition();
                // The converter is set on the position object itself, before that object is
                // resolved against the constants map.
                value.setSpecialConverter(new DualUnitValueConverter());
                UnitValue valueConstant = value.resolve(constants);
                // The new tab keeps the type and underline style of the original and replaces only
                // its position.
                resolvedTab = new Tab(valueConstant, tab.getTabType(), tab.getUnderlineStyle());
            }
            else
            {
                resolvedTab = tab;
            }
            if (result != null)
            {
                result.add(resolvedTab);
            }
        }
        return result == null ? this : new Tabs(result);
    }
}
