/*
 * Builds a UIConfiguration from start and end callbacks for the ui, toolbars, menus, row, toolbar,
 * menu, item, separator and submenu elements, as they arrive from a SAX handler such as
 * UIConfigurationXmlDirector. The builder keeps three pieces of state across calls: a row counter,
 * the toolbar that is currently open, and the innermost menu that is currently open. Items and
 * separators go into whichever of these is open. Submenus nest by linking to their parent menu. A
 * toolbar or menu is added to the configuration only when its end callback runs, so every start
 * call needs its matching end call in document order.
 */
package de.dorrevia.mtext.editor.ui;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UIConfigurationBuilder implements IUIConfigurationBuilder
  {
    /**
     * The result being filled. The no-argument constructor creates it fresh, and the other
     * constructor takes it from the caller; in that case toolbars and menus are appended to
     * whatever the caller's object already holds.
     */
    protected UIConfiguration mUIConfiguration;

    /**
     * Counts the row elements seen so far and is never reset, so the first row is 1, the second
     * row is 2, and a toolbar declared before any row gets 0.
     */
    private int               mRow = 0;
    /**
     * Holds the open toolbar. It is non-null only between toolbarStart and toolbarEnd.
     */
    private UIToolbar         mToolbar;
    /**
     * Holds the innermost open menu or submenu. submenuStart and submenuEnd move it down and up
     * the parent chain.
     */
    private UIMenu            mMenu;

    //===========================================================================================
    public UIConfigurationBuilder()
      {
        super();
        mUIConfiguration = new UIConfiguration();
      }

    //===========================================================================================
    public UIConfigurationBuilder(UIConfiguration uiConfiguration)
      {
        super();
        mUIConfiguration = uiConfiguration;
      }

    //===========================================================================================
    public UIConfiguration getUIConfiguration()
      {
        return mUIConfiguration;
      }

    //===========================================================================================
    @Override
    public void uiStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
        // The version is null when the attribute is absent, and is stored unchanged.
        String version = attribs.getValue("version");
        mUIConfiguration.setVersion(version);
      }

    //===========================================================================================
    @Override
    public void toolbarsStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
      }

    //===========================================================================================
    @Override
    public void menusStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
      }

    //===========================================================================================
    @Override
    public void rowStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
        // Only the count matters; there is no matching decrement in rowEnd, so numbering keeps
        // climbing across the whole document.
        mRow++;
      }

    //===========================================================================================
    @Override
    public void toolbarStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
        String name = attribs.getValue("name");
        String visible = attribs.getValue("visible");

        // The toolbar records the current row number. A missing visible attribute means visible.
        mToolbar = new UIToolbar(name, isSet(visible, true), mRow);
      }

    //===========================================================================================
    @Override
    public void menuStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
        String name = attribs.getValue("name");
        String visible = attribs.getValue("visible");
        String cuaId = attribs.getValue("cuaId");
        
        mMenu = new UIMenu(name, isSet(visible, true), cuaId);
      }

    //===========================================================================================
    private void addItem(UIItem item) throws SAXException
    {
      // An open toolbar wins over an open menu, so an item seen while both are open is added to
      // the toolbar.
      if (mToolbar != null)
        {
          mToolbar.getComponents().add(item);
        }
      else if (mMenu != null)
        {
          mMenu.getComponents().add(item);
        }
      else
        {
          // Reached when an item or separator appears while neither a toolbar nor a menu is open.
          // The exception is thrown back through the SAX parser.
          throw new SAXException("Either toolbar of menu must be defined for given item.");
        }
    }
    
    //===========================================================================================
    @Override
    public void itemStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
        String actionId = attribs.getValue("actionId");
        String cuaId = attribs.getValue("cuaId");
        String visible = attribs.getValue("visible");
        String param = attribs.getValue("parameter");
        String groupId = attribs.getValue("groupId");
        String placeholder = attribs.getValue("placeholder");
        
        // visible defaults to true and placeholder defaults to false when absent. Any other text,
        // such as "yes", parses to false.
        UIItem item = new UIItem(actionId, cuaId, isSet(visible, true), param, groupId, isSet(placeholder, false));
        addItem(item);
      }

    //===========================================================================================
    @Override
    public void separatorStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
        String name = attribs.getValue("name");
        
        UISeparatorItem separatorItem = new UISeparatorItem(name);
        addItem(separatorItem);
      }

    //===========================================================================================
    @Override
    public void submenuStart(final String nameSpaceURI, final String localName, final String qualifiedName, final Attributes attribs) throws SAXException
      {
        String name = attribs.getValue("name");
        String visible = attribs.getValue("visible");
        String cuaId = attribs.getValue("cuaId");
        
        // The new submenu keeps a link to the menu it sits in, so that submenuEnd can return to
        // that menu.
        UIMenu submenu = new UIMenu(name, isSet(visible, true), cuaId, mMenu);
        mMenu.getComponents().add(submenu);

        // Following items and nested submenus now go into the submenu until submenuEnd.
        mMenu = submenu;
      }

    //===========================================================================================
    @Override
    public void uiEnd()
      {
      }

    //===========================================================================================
    @Override
    public void toolbarsEnd()
      {
      }

    //===========================================================================================
    @Override
    public void menusEnd()
      {
      }

    //===========================================================================================
    @Override
    public void rowEnd()
      {
      }

    //===========================================================================================
    @Override
    public void toolbarEnd()
      {
        // The toolbar is published only here, and the field is cleared so that later items go to
        // an open menu or raise the missing-container error.
        mUIConfiguration.getToolbars().add(mToolbar);
        mToolbar = null;
      }

    //===========================================================================================
    @Override
    public void menuEnd()
      {
        // Adds whatever mMenu holds at this point, which is the top-level menu when every submenu
        // start had its end.
        mUIConfiguration.getMenus().add(mMenu);
        mMenu = null;
      }

    //===========================================================================================
    @Override
    public void itemEnd()
      {
      }

    //===========================================================================================
    @Override
    public void separatorEnd()
      {
      }

    //===========================================================================================
    @Override
    public void submenuEnd()
      {
        // Returns to the enclosing menu. For a submenu of a top-level menu, this restores that
        // top-level menu.
        mMenu = mMenu.getParentMenu();
      }
    
    //===========================================================================================
    private boolean isSet(String value, boolean defaultValue)
    {
      // Converts an attribute to boolean. Null gives the default, "true" in any letter case gives
      // true, and anything else gives false; for example, isSet("TRUE", false) is true and
      // isSet("1", true) is false.
      return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
    
  }
