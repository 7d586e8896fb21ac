package de.dorrevia.mtext.editor.ui;

/**
 * A component container that can itself be a component, so menus can nest inside menus. Each menu
 * has a CUA id and an optional parent menu, both fixed at construction.
 */
public class UIMenu extends UIContainer implements UIComponent
  {
    /**
     * Null for top-level menus. For submenus, the builder sets it to the enclosing menu.
     */
    private final UIMenu mParentMenu;

    private final String mCuaId;

    //===========================================================================================
    public UIMenu(String name, boolean visible, String cuaId, UIMenu parent)
      {
        super(name, visible);
        mCuaId = cuaId;
        mParentMenu = parent;
      }

    //===========================================================================================
    public UIMenu(String name, boolean visible, String cuaId)
      {
        // Creates a top-level menu with no parent.
        this(name, visible, cuaId, null);
      }

    //===========================================================================================
    public String getCuaId()
      {
        return mCuaId;
      }

    //===========================================================================================
    /**
     * @return the parentMenu
     */
    public UIMenu getParentMenu()
      {
        return mParentMenu;
      }

  }
