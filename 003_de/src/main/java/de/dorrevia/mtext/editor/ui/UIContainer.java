package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A named container that has a visibility flag and an ordered, mutable list of child components.
 * Menus extend it, and the builder appends items to the list in document order.
 */
public class UIContainer
  {
    private final String         mName;
    private final boolean        mVisible;
    /**
     * Starts as an empty list. It is not final, because setComponents can replace it.
     */
    private List<UIComponent> mItems;

    //===========================================================================================
    public UIContainer(String name, boolean visible)
      {
        super();
        mName = name;
        mVisible = visible;
        mItems = new ArrayList<UIComponent>();
      }

    //===========================================================================================
    public String getName()
      {
        return mName;
      }
    
    //===========================================================================================
    public boolean isVisible()
      {
        return mVisible;
      }
    
    //===========================================================================================
    public List<UIComponent> getComponents()
      {
        // Returns the live list itself, so callers that add to it, as the builder does, change
        // this container directly.
        return mItems;
      }

    //===========================================================================================
    public void setComponents(List<UIComponent> items)
      {
        // Replaces the list reference. Later changes to the passed list show up here too.
        mItems = items;
      }
    
    
    
  }
