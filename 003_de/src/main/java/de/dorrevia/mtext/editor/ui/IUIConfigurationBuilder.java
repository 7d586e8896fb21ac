/*
 * Receives a SAX-parsed UI configuration. The ELEM constants name nine elements, and each element
 * has one start callback and one end callback. Start callbacks take the SAX uri, local name, a
 * type string and the element's Attributes, and they may throw SAXException. End callbacks take
 * nothing, so an implementation that needs to know which element is closing must track open
 * elements itself, in the nesting order of the document.
 */
package de.dorrevia.mtext.editor.ui;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface IUIConfigurationBuilder {
	String	ELEM_UI			= "ui";
	String	ELEM_TOOLBARS		= "toolbars";
	String	ELEM_MENUS		= "menus";
	String	ELEM_ROW		= "row";
	String	ELEM_TOOLBAR		= "toolbar";
	String	ELEM_MENU		= "menu";
	String	ELEM_ITEM		= "item";
	String	ELEM_SEPARATOR		= "separator";
	String	ELEM_SUBMENU		= "submenu";
	
	/**
	 * Attribute name constants, looked up in the Attributes handed to the start callbacks.
	 */
	String	ATTR_VERSION		= "version";
	String	ATTR_NAME		= "name";
	String	ATTR_ACTION_ID		= "actionId";
	String	ATTR_CUA_ID		= "cuaId";
	String	ATTR_VISIBLE		= "visible";
	String	ATTR_PARAMETER		= "parameter";
	String	ATTR_GROUP_ID		= "groupId";
	String	ATTR_PLACEHOLDER	= "placeholder";

	void uiStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void toolbarsStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void menusStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void rowStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void toolbarStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void menuStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void itemStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void separatorStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	void submenuStart(String uri, String localName, String type, Attributes atts) throws SAXException;
	
	/**
	 * End callbacks carry no arguments and declare no SAXException, so any state needed when an
	 * element ends must be kept from its matching start call.
	 */
	void uiEnd();
	
	void toolbarsEnd();
	
	void menusEnd();
	
	void rowEnd();
	
	void toolbarEnd();
	
	void menuEnd();
	
	void itemEnd();
	
	void separatorEnd();
	
	void submenuEnd();
}
