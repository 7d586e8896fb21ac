/*
 * Provides a base for UI elements that own an ordered list of child elements and search the
 * resulting tree. Children live in one private list, filled by the constructors or add() and read
 * through the iterator and the index accessors. The tree searches for actions and property groups
 * do not read that list; they go through the abstract getChildren(), so each subclass decides what
 * they see. Each search walks depth first in child order and looks inside ComplexAction entries.
 * The first-match variants stop at the first hit, while the consumer variants report every hit.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.module.Action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Parent class for all UI elements that contain a list of child elements
 */
@SuppressWarnings("unchecked")
public abstract class UIElementContainer<T extends UIElement> extends UIElement implements Iterable<T>
{
  /**
   * Shared property key that any container can use to hold a title string.
   */
  public static final Property<String> TITLE = new Property<>("TITLE");

  /**
   * Holds the children in insertion order. localize(), the iterator and the index accessors read
   * this list directly rather than through getChildren().
   */
  private final List<T> mChildren = new ArrayList<T>();

  public UIElementContainer()
  {
    // Passes null, so the new element is not registered with any parent.
    this(null);
  }

  /**
   * @param parent container this element is added to, if not null
   */
  public UIElementContainer(final UIElementContainer parent)
  {
    if (parent != null)
    {
      // Registers this element with the parent while it is still being constructed, so the parent
      // holds it before any subclass constructor has run.
      parent.add(this);
    }
  }

  public UIElementContainer(final List<T> children, final Boolean optional, final String name)
  {
    super(optional, name);

    // Copy list
    if (children != null)
    {
      // Copies only the references, so later changes to the caller's list do not affect this
      // container. A null list leaves the container empty.
      for (T item : children)
      {
        mChildren.add(item);
      }
    }
  }

  /**
   * Localizes this element first and then every child. It returns true if this element or any
   * child reported true.
   */
  public boolean localize(final Language language)
  {
    // First localize this element
    boolean result = super.localize(language);

    // Now localize all tree nodes
    for (T t : mChildren)
    {
      // The loop does not stop at the first true result, so every child is localized.
      if (t.localize(language))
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
    // Iterates the live list, so a remove() on this iterator removes the child from the container.
    return mChildren.iterator();
  }

  /**
   * Getter for children
   */
  public abstract List<T> getChildren();

  protected List<T> _getChildren()
  {
    // Returns the live list itself, so changes made by a subclass act on this container's
    // children.
    return mChildren;
  }

  public void add(final T item)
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

  public int indexOf(final T item)
  {
    return mChildren.indexOf(item);
  }

  public T get(final int index)
  {
    return mChildren.get(index);
  }

  /**
   * Collects direct Action children and the actions of nested containers, depth first in child
   * order. Unlike forEachAction, it does not add the sub-actions of a ComplexAction.
   */
  public List<Action> getActions()
  {
    final List<Action> actions = new ArrayList<Action>();

    for (UIElement child : getChildren())
    {
      if (child instanceof Action)
      {
        actions.add((Action)child);
      }
      else if (child instanceof UIElementContainer)
      {
        actions.addAll(((UIElementContainer)child).getActions());
      }
    }

    return actions;
  }

  public void forEachAction(final Consumer<Action> consumer)
  {
    for (UIElement child : getChildren())
    {
      if (child instanceof Action)
      {
        consumer.accept((Action)child);
        // A ComplexAction is reported itself first and then each of its sub-actions.
        if (child instanceof ComplexAction)
        {
          ((ComplexAction)child).getActions().forEach(consumer);
        }
      }
      else if (child instanceof UIElementContainer)
      {
        ((UIElementContainer)child).forEachAction(consumer);
      }
    }
  }

  /**
   * Checks this element, then each direct child, and then recurses into containers, returning the
   * first group found. A null name throws NullPointerException.
   */
  public PropertyGroup findGroup(final String name)
  {
    if (this instanceof PropertyGroup && name.equals(((PropertyGroup)this).getName()))
    {
      return (PropertyGroup)this;
    }

    for (UIElement child : getChildren())
    {
      if (child instanceof PropertyGroup && name.equals(((PropertyGroup)child).getName()))
      {
        return (PropertyGroup)child;
      }
      else if (child instanceof UIElementContainer)
      {
        PropertyGroup result = ((UIElementContainer)child).findGroup(name);
        if (result != null)
        {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Passes every property group with the given name in this subtree to the consumer
   */
  public void findGroup(final String name, final Consumer<PropertyGroup> consumer)
  {
    // A matching group is reported before its descendants. The search does not stop, so every
    // group with this name in the subtree reaches the consumer.
    if (this instanceof PropertyGroup && name.equals(getName()))
    {
      consumer.accept((PropertyGroup)this);
    }

    for (UIElement child : getChildren())
    {
      if (child instanceof UIElementContainer)
      {
        ((UIElementContainer)child).findGroup(name, consumer);
      }
    }
  }

  /**
   * Find action with given enum code and parameter
   */
  public Action findAction(final Enum code, final Object parameter)
  {
    // For each child it tests, in order, the child as an Action, then a ComplexAction's
    // sub-actions, then the child's own subtree. For example, with children [A no match, container
    // {B match}] the result is B.
    for (UIElement child : getChildren())
    {
      if (child instanceof Action)
      {
        Action a = (Action)child;
        if (a.equalAction(code, parameter))
        {
          return a;
        }
      }

      if (child instanceof ComplexAction)
      {
        final List<Action> actions = ((ComplexAction)child).getActions();
        for (Action a : actions)
        {
          if (a.equalAction(code, parameter))
          {
            return a;
          }
        }
      }

      if (child instanceof UIElementContainer)
      {
        Action result = ((UIElementContainer)child).findAction(code, parameter);
        if (result != null)
        {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Find actions with given enum code and parameter
   */
  public void findActions(final Enum code, final Object parameter, final Consumer<Action> consumer)
  {
    // Uses the same order as findAction, but every match is passed on and the search never stops
    // early.
    for (UIElement child : getChildren())
    {
      if (child instanceof Action)
      {
        Action a = (Action)child;
        if (a.equalAction(code, parameter))
        {
          consumer.accept(a);
        }
      }

      if (child instanceof ComplexAction)
      {
        final List<Action> actions = ((ComplexAction)child).getActions();
        for (Action a : actions)
        {
          if (a.equalAction(code, parameter))
          {
            consumer.accept(a);
          }
        }
      }

      if (child instanceof UIElementContainer)
      {
        ((UIElementContainer)child).findActions(code, parameter, consumer);
      }
    }
  }

  /**
   * Find action with given name
   */
  public Action findAction(final String name)
  {
    // Compares names with name.equals(), so a null name throws NullPointerException. Actions
    // without a name never match.
    for (UIElement child : getChildren())
    {
      if (child instanceof Action)
      {
        Action a = (Action)child;
        if (name.equals(a.getName()))
        {
          return a;
        }
      }

      if (child instanceof ComplexAction)
      {
        final List<Action> actions = ((ComplexAction)child).getActions();
        for (Action a : actions)
        {
          if (name.equals(a.getName()))
          {
            return a;
          }
        }
      }

      if (child instanceof UIElementContainer)
      {
        Action result = ((UIElementContainer)child).findAction(name);
        if (result != null)
        {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Find actions with given name
   */
  public void findActions(final String name, final Consumer<Action> consumer)
  {
    for (UIElement child : getChildren())
    {
      if (child instanceof Action)
      {
        Action a = (Action)child;
        if (name.equals(a.getName()))
        {
          consumer.accept(a);
        }
      }

      if (child instanceof ComplexAction)
      {
        final List<Action> actions = ((ComplexAction)child).getActions();
        for (Action a : actions)
        {
          if (name.equals(a.getName()))
          {
            consumer.accept(a);
          }
        }
      }

      if (child instanceof UIElementContainer)
      {
        ((UIElementContainer)child).findActions(name, consumer);
      }
    }
  }
}
