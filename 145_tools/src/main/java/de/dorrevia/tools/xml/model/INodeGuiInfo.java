package de.dorrevia.tools.xml.model;

import de.dorrevia.tools.xml.config.ui.util.FilterScopeReader;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read access to the GUI settings of one schema declaration, taken from its gui-info annotation.
 * ELEMENT_ constants name child elements and ATTRIBUTE_ constants name attributes in that markup.
 */
public interface INodeGuiInfo {

	public static final String GUI_INFO_URI = "http://www.dorrevia.de/xml/editor/gui";

	public static final String ELEMENT_TOOLTIP_TEXT = "tooltip";

	public static final String ELEMENT_EDITOR_PARAM = "editor-param";

	public static final String ELEMENT_INITIAL_VALUE = "initial-value";

	public static final String ATTRIBUTE_SHOW_IN_TREE = "showInTree";

	public static final String ATTRIBUTE_SECTION_NAME = "section";

	public static final String ATTRIBUTE_LABEL = "label";

	public static final String ATTRIBUTE_EDITOR_LABEL = "editor-label";

	public static final String ATTRIBUTE_CAPTION = "caption";

	public static final String ATTRIBUTE_CONTEXT_LABEL = "contextLabel";

	public static final String ATTRIBUTE_ICON = "icon";

	public static final String ATTRIBUTE_EDITOR_ID = "editor-id";

	/**
	 * Attribute that names an editor-param entry.
	 */
	public static final String ATTRIBUTE_EDITOR_PARAM_NAME = "name";

	public static final String ELEMENT_EDITOR_PARAM_ITEMS = "items";

	public static final String ELEMENT_EDITOR_PARAM_ITEM = "item";

	public static final String ATTRIBUTE_PREFFERED_TEXT_DATA_TYPE = "preffered-text-data-type";

	/**
	 * Default Wert fuer ein Element. Beim Editieren wird eine Umgebung
	 * vorgesetzt und im XML gespeichert.
	 */
	public static final String ATTRIBUTE_DEFAULT_VALUE = "default-value";

	/**
	 * XPath zum Default-Wert. Beim Editieren wird dieser erkannte Wert im Feld
	 * als Placeholder Text angezeigt, wird er nicht ueberschrieben, so wird im
	 * XML nichts geaendert.
	 */
	public static final String ATTRIBUTE_XPATH_DEFAULT = "xpath-default";

	public static final String ATTRIBUTE_ROOT_EXTENSION_ELEMENT = "root-extension-element";

	public static final String ATTRIBUTE_SHOW_AS_PARENT = "showAsParent";

	public static final String ATTRIBUTE_MOVE_UP_DOWN_ENABLED = "moveUpDownEnabled";

	public static final String ATTRIBUTE_SORT_ORDER_EXPRESSION = "sort-order-expression";

	public static final String ATTRIBUTE_UNIQUE_NAME_XPATH_EXPRESSION = "unique-name-xpath";

	public static final String ATTRIBUTE_SEPARATOR_LINE = "separator-line";

	public static final String ATTRIBUTE_POSITION = "position";

	public static final String ATTRIBUTE_GROUP_SAME_TYPE = "group-same-type";

	public static final String ATTRIBUTE_FIX_NAMESPACE_WHEN = "fixNamespaceWhen";

	public static final String ATTRIBUTE_HIDDEN_IN_TREE = "hiddenInTree";

	public static final String ATTRIBUTE_CAN_REMOVE = "canRemove";

	public static final String ATTRIBUTE_MIN_OCCURS_AFTER_REMOVE = "minOccursAfterRemove";

	public static final String ATTRIBUTE_TEMPLATE_ID = "template-id";

	public static final String ATTRIBUTE_HELP_ID = "helpId";

	public static final String ATTRIBUTE_DEFAULT_SECTION_FOR_VALUES = "default-section-for-values";

	public static final String ATTRIBUTE_REMOVE_WHEN_EMPTY = "removeWhenEmpty";
	
	/**
	 * Wird hier definiert welche Prefixe an Namespaces an den XML Nodes, welche durch diesen XML Node
	 * repraesentiert / bzw. ihm zugeordnet sind gesetzt / gemappt werden sollen, so wird dies durch
	 * dieses attribute definiert.  
	 */
	public static final String ATTRIBUTE_NAMESPACE_MAP = "namespace-map";
	
	public static final String ATTRIBUTE_SHOW_REF_CHILDNODES_FOR = "show-ref-child-nodes-for";
	
	public static final String ATTRIBUTE_JUMP_TARGET_NODE_REF = "jump-target-node-ref";

	/**
	 * Several PROPERTY_ keys use the same string as the matching ATTRIBUTE_ constant:
	 * fixNamespaceWhen, editor-id, hiddenInTree, canRemove, minOccursAfterRemove, template-id and
	 * removeWhenEmpty. Changing one without the other makes them name different settings.
	 */
	public static final String PROPERTY_FIX_NAMESPACE_WHEN = "fixNamespaceWhen";

	public static final String PROPERTY_EDITOR_ID = "editor-id";

	public static final String PROPERTY_HIDDEN_IN_TREE = "hiddenInTree";

	public static final String PROPERTY_CAN_REMOVE = "canRemove";

	public static final String PROPERTY_MIN_OCCURS_AFTER_REMOVE = "minOccursAfterRemove";

	public static final String PROPERTY_SHOW_ACTIONS_OF_HIDDEN_PARENT = "showActionsOfHiddenParent";

	public static final String PROPERTY_TEMPLATE_ID = "template-id";

	/**
	 * Mit dieser Property wird angegeben ob Eigenschaften nach einer 
	 * blockbasierten Aufteilung im Editor angezeigt werden sollen.
	 * Ein Block ist dabei eine Gruppe von XML Knoten welche alle
	 * via definizionIfSame auf den selben Knoten also z.B. ein xsl:for-each Eintrag einer XSLT
	 * Datei zeigen. 
	 */
	public static final String PROPERTY_EDITOR_GROUP_ID = "editor-group-id";

	public static final String PROPERTY_EDITOR_GROUP_ITEM_ID = "editor-group-item-id";

	public static final String PROPERTY_INHERIT_XPATH = "inherit-xpath";
	
	public static final String PROPERTY_INHERIT_PARENT_NAME_XPATH = "inherit-parent-name-xpath";

	public static final String PROPERTY_INHERIT_NODE_CONDITION = "inherit-node-condition";

	public static final String PROPERTY_MAX_OCCURS = "maxOccurs";

	public static final String PROPERTY_REMOVE_WHEN_EMPTY = "removeWhenEmpty";

	public static final String PROPERTY_ALLOWED_CHILD_NAMES_FOR_TREE_MENU = "allowedChildNamesForTreeMenu";

	public static final String PROPERTY_IGNORE_CHILDREN_VALIDATION = "ignoreChildrenValidation";

	public static final String EXTENSION_EDITOR_ID = "extension";

	public static final String CONDITION_EDITOR_ID = "condition";

	public static final String COMPOUND_EDITOR_ID = "compound";

	public static final String NODE_EXIST_EDITOR_ID = "nodeExist";

	public static final String NONE = "none";

	public static final String BEFORE = "before";

	public static final String AFTER = "after";

	/**
	 * Liefert zurueck ob ein Eintrag in einem Tree dargestellt werden soll.
	 * 
	 * @return true, wenn der Knoten dargestellt werden soll.
	 */
	boolean isShowInTree();

	/**
	 * Liefert zurueck welcher Label in einem Baum oder einem Kontextmenue verwendet werden
	 * soll um den Knoten darzustellen.
	 * 
	 * @param aContext Ein Kontext in dem das Label verwendet werden soll, es kann z.B. sein, dass
	 * als Label in einem Baum ein langer Eintrag verwendet werden soll, und im Kontextmenu ein kurzer
	 * Eintrag.
	 * 
	 * @return Label fuer den Knoten.
	 */
	String getLabel(Node aContext);

	/**
	 * Plain and HTML forms of the tooltip for the same context node.
	 */
	String getToolTipText(Node aContext);

	String getToolTipHtmlText(Node aContext);

	String getIconResource(Node aContext);

	String getSectionName();

	String getDefaultSectionNameForValues(Node aContext);

	String getEditorId();

	String getEditorLabel(Node aContext);

	String getEditorParamValue(String aName);

	String getEditorParamValue(String aName, Node aContext);

	/**
	 * Returns the whole parameter entry with its settings and value items, not just the value
	 * string.
	 */
	IEditorParam getEditorParam(String aName);

	String[] getEditorParamNames();

	Map<String, String> getEditorParamValues();

	/**
	 * Entspricht dem Wert aus dem caption Attribut, es wird bei den Editoren im
	 * Modus mit den viel Platz (Erweiterter Modus) verwendet um einen Text fuer
	 * das Feld darzustellen.
	 */
	String getCaption();

	PrefferredTextDataType getPrefferedTextDataType();

	String getDefaultValue(Node aContext);

	/**
	 * Sort order as an int without context; getSortOrderValue returns a String for a given context
	 * node.
	 */
	int getSortOrder();

	boolean isRootExtensionElement();

	/**
	 * Mit dieser Property wird angegeben ob eine Node Declaration immer einen
	 * eigenen Eintrag im Project Explorer erhaelt, oder nur dann wenn ein
	 * Subknoten selektiert worden ist und dieser nicht gelb dargestellt wird.
	 * 
	 * @return true, wenn ein Eintrag im Explorer erzeugt werden soll, und
	 *         falls es dort schon einen mit diesem Parent erzeugt wurde, dass
	 *         dieser geloescht werden soll.
	 */
	boolean isShowAsParent();

	boolean isMoveUpDownEnabled();

	/**
	 * For GUI info built from a gui-info annotation, this is that element.
	 */
	Element getGuiElement();

	FilterScopeReader getFilterScope(String aSectionName);

	String getSortOrderValue(Node aContext);

	String getUniqueNameXPath();

	String getInitialValue();


	String getSeparatorLine();

	String getPosition();

	boolean isGroupElementWithEqualDefinition();

	String getProperty(String name);

	/**
	 * Typed forms of getProperty, meant for the PROPERTY_ keys above.
	 */
	boolean getPropertyBoolean(String name);

	int getPropertyInteger(String name);

	/**
	 * Can yield several nodes, unlike getDefaultValue, which returns one string.
	 */
	List<Node> getDefaultNode(Node aContext);

	String getHelpId();

	String getTargetNamespace();
	
	Map<String,String> getNamespaceMap();
	
	Node getNodeRefForChildNodes(Node aContext);

	Node getJumpToNode(Node aContext);

	boolean isDefault();
	
	String resolveText(String aText);
	
	String getDefaultLabel(String aName);
	
	/**
	 * One editor-param entry; getValueItems returns the entries of its items list.
	 */
	static interface IEditorParam {
		String getValue();

		String getOriginalText();

		String getSetting(String aName);

		String resolve(String aValue, Node aContext);
		
		IEditorParamValueItem[] getValueItems();
	}

	/**
	 * One item inside an editor-param items list; getAttribute reads an attribute of that item by
	 * name.
	 */
	static interface IEditorParamValueItem {
		public String getAttribute(String aName);

		public String getValue();

		public String getOriginalText();
	}
}
