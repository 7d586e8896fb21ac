package de.dorrevia.mtext.editor.ui;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as a SAX content handler that turns each element start and end into the builder callback of
 * the same name. It matches on the qualified name, so a prefixed name such as "x:menu" matches
 * none of the branches. Elements with other names are ignored, while their child elements are
 * still reported. End callbacks receive no attributes, and any SAXException a builder throws stops
 * the parse.
 */
public class UIConfigurationXmlDirector extends DefaultHandler
  {
    /**
     * Receives every recognised element event, in document order.
     */
    protected IUIConfigurationBuilder mBuilder;
    
    public UIConfigurationXmlDirector(IUIConfigurationBuilder builder)
      {
        mBuilder = builder;
      }
    
    //===========================================================================================
    public void startElement(String uri, String localName,String qName, 
                             Attributes attributes) throws SAXException 
      {
        // The names are compared with exact, case-sensitive equals, so "Menu" is skipped. At most
        // one builder callback runs per element.
        if (qName.equals("ui"))
          {
            mBuilder.uiStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("toolbars"))
          {
            mBuilder.toolbarsStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("menus"))
          {
            mBuilder.menusStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("row"))
          {
            mBuilder.rowStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("toolbar"))
          {
            mBuilder.toolbarStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("menu"))
          {
            mBuilder.menuStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("item"))
          {
            mBuilder.itemStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("separator"))
          {
            mBuilder.separatorStart(uri, localName, qName, attributes);
          }
        else if (qName.equals("submenu"))
          {
            mBuilder.submenuStart(uri, localName, qName, attributes);
          }
      }

    //===========================================================================================
    public void endElement(String uri, String localName, String qName) throws SAXException 
      {
        // This chain mirrors the one in startElement, so each recognised start is paired with its
        // end callback.
        if (qName.equals("ui"))
          {
            mBuilder.uiEnd();
          }
        else if (qName.equals("toolbars"))
          {
            mBuilder.toolbarsEnd();
          }
        else if (qName.equals("menus"))
          {
            mBuilder.menusEnd();
          }
        else if (qName.equals("row"))
          {
            mBuilder.rowEnd();
          }
        else if (qName.equals("toolbar"))
          {
            mBuilder.toolbarEnd();
          }
        else if (qName.equals("menu"))
          {
            mBuilder.menuEnd();
          }
        else if (qName.equals("item"))
          {
            mBuilder.itemEnd();
          }
        else if (qName.equals("separator"))
          {
            mBuilder.separatorEnd();
          }
        else if (qName.equals("submenu"))
          {
            mBuilder.submenuEnd();
          }
      }

  }
