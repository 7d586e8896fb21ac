/*
 * Keeps an ordered list of child UI elements and offers recursive searches over a tree of such
 * containers. Plain list access (iterator, size, get, add, indexOf) works on the container's own
 * list, while every search walks getChildren(), which each subclass supplies, and descends into
 * any child that is itself a container. Actions are matched by name or by code and parameter, and
 * the sub-actions of a ComplexAction child are checked in place. The single-result find methods
 * return the first hit of a depth-first walk in child order, while the Consumer forms report every
 * hit.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.module.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public abstract class UIElementContainer<T extends UIElement> extends UIElement implements Iterable<T>
{
    /**
     * The container's own child list, filled by add, by the list constructor and by child
     * containers built with this one as parent.
     */
    private final List<T> mChildren;

    public UIElementContainer()
    {
        this(null);
    }

    /**
     * Hands this object to the parent before any subclass constructor body has run. The parent is
     * a raw type, so the add is not checked against the parent's element type.
     */
    public UIElementContainer(UIElementContainer parent)
    {
        mChildren = new ArrayList<>();
        if (parent != null)
        {
            parent.add(this);
        }
    }

    /**
     * Copies the given list element by element, so later changes to that list do not reach this
     * container. A null list gives an empty container.
     */
    public UIElementContainer(List<T> children, Boolean optional, String name)
    {
        super(optional, name);
        mChildren = new ArrayList<>();
        if (children != null)
        {
            for (T item : children)
            {
                mChildren.add(item);
            }
        }
    }

    @Override
    public boolean localize(Language language)
    {
        // Localizes this element, then every child without stopping early. The result is true if
        // this element or any child returned true.
        boolean result = super.localize(language);
        for (T child : mChildren)
        {
            if (child.localize(language))
            {
                result = true;
            }
        }
        return result;
    }

    public String getLocalizationKey()
    {
        return null;
    }

    public Iterator<T> iterator()
    {
        return mChildren.iterator();
    }

    /**
     * Every search below uses this list, which may differ from the own list exposed by iterator,
     * size and get.
     */
    public abstract List<T> getChildren();
    protected List<T> _getChildren()
    {
        return mChildren;
    }

    public void add(T item)
    {
        mChildren.add(item);
    }

    public int size()
    {
        return mChildren.size();
    }

    public boolean isEmpty()
    {
        return mChildren.isEmpty();
    }

    public int indexOf(T item)
    {
        return mChildren.indexOf(item);
    }

    public T get(int index)
    {
        return mChildren.get(index);
    }

    /**
     * Collects actions depth-first in child order. An Action child is added but not searched
     * further, and only container children are entered. For example, children [a1, container{a2,
     * a3}] yield [a1, a2, a3].
     */
    public List<Action> getActions()
    {
        List<Action> actions = new ArrayList<>();
        for (UIElement child : getChildren())
        {
            if (child instanceof Action)
            {
                actions.add((Action) child);
            } else if (child instanceof UIElementContainer)
            {
                actions.addAll(((UIElementContainer) child).getActions());
            }
        }
        return actions;
    }

    /**
     * Unlike getActions, also passes the sub-actions of a ComplexAction child, directly after that
     * child. An Action child is never entered as a container.
     */
    public void forEachAction(Consumer<Action> consumer)
    {
        for (UIElement child : getChildren())
        {
            if (child instanceof Action)
            {
                consumer.accept((Action) child);
                if (child instanceof ComplexAction)
                {
                    ((ComplexAction) child).getActions().forEach(consumer);
                }
            } else if (child instanceof UIElementContainer)
            {
                ((UIElementContainer) child).forEachAction(consumer);
            }
        }
    }

    /**
     * Checks this container first, then each child in order, returning the first group whose name
     * matches. name must be non-null, since equals is called on it.
     */
    public PropertyGroup findGroup(String name)
    {
        if (this instanceof PropertyGroup && name.equals(((PropertyGroup) this).getName()))
        {
            return (PropertyGroup) this;
        }
        for (UIElement child : getChildren())
        {
            if (child instanceof PropertyGroup && name.equals(((PropertyGroup) child).getName()))
            {
                return (PropertyGroup) child;
            }
            else if (child instanceof UIElementContainer)
            {
                PropertyGroup result = ((UIElementContainer) child).findGroup(name);
                if (result != null)
                {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Reports every matching group, not just the first. Each container tests only itself and then
     * recurses, so a match is found once the walk reaches it as a container.
     */
    public void findGroup(String name, Consumer<PropertyGroup> consumer)
    {
        if (this instanceof PropertyGroup && name.equals(getName()))
        {
            consumer.accept((PropertyGroup) this);
        }
        for (UIElement child : getChildren())
        {
            if (child instanceof UIElementContainer)
            {
                ((UIElementContainer) child).findGroup(name, consumer);
            }
        }
    }

    /**
     * Returns the first action whose equalAction accepts the code and parameter. A matching child
     * is returned at once; otherwise its ComplexAction sub-actions are tried before the child is
     * searched as a container.
     */
    public Action findAction(Enum code, Object parameter)
    {
        for (UIElement child : getChildren())
        {
            if (child instanceof Action && ((Action) child).equalAction(code, parameter))
            {
                return (Action) child;
            } else
            {
                if (child instanceof ComplexAction)
                {
                    for (Action candidate : ((ComplexAction) child).getActions())
                    {
                        if (candidate.equalAction(code, parameter))
                        {
                            return (Action) candidate;
                        }
                    }
                }
                if (child instanceof UIElementContainer)
                {
                    Action result = ((UIElementContainer) child).findAction(code, parameter);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike findAction, a matching child is still checked for sub-actions and still descended
     * into, so matches at every depth reach the consumer.
     */
    public void findActions(Enum code, Object parameter, Consumer<Action> consumer)
    {
        for (UIElement child : getChildren())
        {
            if (child instanceof Action && ((Action) child).equalAction(code, parameter))
            {
                consumer.accept((Action) child);
            }
                if (child instanceof ComplexAction)
                {
                    for (Action candidate : ((ComplexAction) child).getActions())
                    {
                        if (candidate.equalAction(code, parameter))
                        {
                            consumer.accept((Action) candidate);
                        }
                    }
                }
                if (child instanceof UIElementContainer)
                {
                    ((UIElementContainer) child).findActions(code, parameter, consumer);
                }
        }
    }

    /**
     * Same search order as findAction(Enum, Object), but it matches on getName(); name must be
     * non-null.
     */
    public Action findAction(String name)
    {
        for (UIElement child : getChildren())
        {
            if (child instanceof Action && name.equals(((Action) child).getName()))
            {
                return (Action) child;
            } else
            {
                if (child instanceof ComplexAction)
                {
                    for (Action candidate : ((ComplexAction) child).getActions())
                    {
                        if (name.equals(candidate.getName()))
                        {
                            return (Action) candidate;
                        }
                    }
                }
                if (child instanceof UIElementContainer)
                {
                    Action result = ((UIElementContainer) child).findAction(name);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Name-based counterpart of the code-based findActions, reporting every match at every depth.
     */
    public void findActions(String name, Consumer<Action> consumer)
    {
        for (UIElement child : getChildren())
        {
            if (child instanceof Action && name.equals(((Action) child).getName()))
            {
                consumer.accept((Action) child);
            }
            if (child instanceof ComplexAction)
            {
                for (Action candidate : ((ComplexAction) child).getActions())
                {
                    if (name.equals(candidate.getName()))
                    {
                        consumer.accept((Action) candidate);

                    }
                }
            }
            if (child instanceof UIElementContainer)
            {
                ((UIElementContainer) child).findActions(name, consumer);
            }
        }
    }

    public static final Property<String> TITLE = new Property<>("TITLE");

}
