/*
 * Builds the plugin's resource bundle in code, with fixed English texts keyed by the string
 * constants declared here. ListResourceBundle asks getContents for its key/value pairs; on the
 * first call that method runs install, which fills a list through add and addAction, and then
 * caches the result as an array. add stores plain key/value pairs. addAction turns one action name
 * into several keys of the form "ac_" + name + suffix, the same scheme Localizator.setupAction
 * reads back through getLabel, getHint and getSmallIcon. Icon values get the "icons/" prefix,
 * which Localizator resolves relative to its bundle class.
 */
package de.dorrevia.mtext.workbench.searchtree;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * PluginResource
 *
 * ResourceBundle for the plugin
 */
public class PluginResource extends ListResourceBundle
{
   /**
    * Prefixed to icon file names in addAction, so "add.gif" is stored as "icons/add.gif".
    * Localizator.getSmallIcon and getLargeIcon pass that path to ImageDescriptor.createFromFile
    * together with the bundle class, so the path is relative to that class's location.
    */
   private static final String RESOURCE_DIR = "icons/"; //$NON-NLS-1$

   /**
    * Lazily built key/value table, one per bundle instance. It stays null until getContents first
    * runs install, and is then reused for every later call.
    */
   private Object[][] mContents;

   /**
    * Action names. They are only passed to addAction, which stores them under derived keys such as
    * "ac_CREATE_LABEL_label", so there is no bundle entry whose key is the bare name itself.
    */
   public static final String CREATE_LABEL = "CREATE_LABEL"; //$NON-NLS-1$
   public static final String CREATE_EDIT = "CREATE_EDIT"; //$NON-NLS-1$
   public static final String CREATE_PUSHBUTTON = "CREATE_PUSHBUTTON"; //$NON-NLS-1$
   public static final String CREATE_BEVEL = "CREATE_BEVEL"; //$NON-NLS-1$
   public static final String CREATE_MEMO = "CREATE_MEMO"; //$NON-NLS-1$
   public static final String CREATE_CHECKBOX = "CREATE_CHECKBOX"; //$NON-NLS-1$
   public static final String CREATE_LISTBOX = "CREATE_LISTBOX"; //$NON-NLS-1$
   public static final String CREATE_COMBOBOX = "CREATE_COMBOBOX"; //$NON-NLS-1$
   public static final String CREATE_RADIOGROUP = "CREATE_RADIOGROUP"; //$NON-NLS-1$
   public static final String CREATE_DATEEDIT = "CREATE_DATEEDIT"; //$NON-NLS-1$
   public static final String CREATE_IMAGE = "CREATE_IMAGE"; //$NON-NLS-1$
   public static final String DUPLICATE = "DUPLICATE"; //$NON-NLS-1$

   /**
    * Property keys, stored by add with an empty suffix, so the string value is the bundle key;
    * PROPERTY_ROW, for example, looks up "ROW" and yields "Top". The key is the quoted value, not
    * the field name, as with PROPERTY_DELETE, whose key is "ALLOW_DELETE".
    */
   public static final String PROPERTY_ROW = "ROW"; //$NON-NLS-1$
   public static final String PROPERTY_COLUMN = "COLUMN"; //$NON-NLS-1$
   public static final String PROPERTY_CAPTION = "CAPTION"; //$NON-NLS-1$
   public static final String PROPERTY_FONT = "FONT"; //$NON-NLS-1$
   public static final String PROPERTY_COLOR = "COLOR"; //$NON-NLS-1$
   public static final String PROPERTY_HEIGHT = "HEIGHT"; //$NON-NLS-1$
   public static final String PROPERTY_WIDTH = "WIDTH"; //$NON-NLS-1$
   public static final String PROPERTY_KEYCODE = "KEYCODE"; //$NON-NLS-1$
   public static final String PROPERTY_TYPE = "TYPE"; //$NON-NLS-1$
   public static final String TYPE_LOWERED = "LOWERED"; //$NON-NLS-1$
   public static final String TYPE_RAISED = "RAISED"; //$NON-NLS-1$
   public static final String PROPERTY_DESCRIPTION = "DESCRIPTION"; //$NON-NLS-1$
   public static final String PROPERTY_TITLE = "TITLE"; //$NON-NLS-1$
   public static final String PROPERTY_CHECKING = "CHECKING"; //$NON-NLS-1$
   public static final String PROPERTY_ITEMS = "ITEMS"; //$NON-NLS-1$
   public static final String PROPERTY_RETURN = "RETURN"; //$NON-NLS-1$
   public static final String RETURN_INDEX = "INDEX"; //$NON-NLS-1$
   public static final String RETURN_TEXT = "TEXT"; //$NON-NLS-1$
   public static final String PROPERTY_COLUMNS = "COLUMNS"; //$NON-NLS-1$
   public static final String PROPERTY_COMBOSTYLE = "COMBOSTYLE"; //$NON-NLS-1$
   public static final String COMBO_STYLE_EDITABLE = "COMBO_STYLE_EDITABLE"; //$NON-NLS-1$
   public static final String COMBO_STYLE_LIST = "COMBO_STYLE_LIST"; //$NON-NLS-1$
   public static final String PROPERTY_ATTRIBUTES = "ATTRIBUTES"; //$NON-NLS-1$
   public static final String PROPERTY_VARIABLE = "VARIABLE"; //$NON-NLS-1$
   public static final String PROPERTY_STRETCH = "STRETCH"; //$NON-NLS-1$
   public static final String PROPERTY_FILE = "FILE"; //$NON-NLS-1$
   public static final String PROPERTY_MAX_VARIABLE = "MAX_VARIABLE"; //$NON-NLS-1$
   public static final String PROPERTY_PROCESS_CANCEL = "PROCESS_CANCEL"; //$NON-NLS-1$
   public static final String PROPERTY_DEFAULT_ORDER = "DEFAULT_ORDER"; //$NON-NLS-1$
   public static final String PROPERTY_DELETE = "ALLOW_DELETE"; //$NON-NLS-1$
   public static final String PROPERTY_GET = "GET"; //$NON-NLS-1$
   public static final String PROPERTY_MESSAGE = "MESSAGE"; //$NON-NLS-1$
   public static final String PROPERTY_FOCUS_VARIABLE = "FOCUS_VARIALBE"; //$NON-NLS-1$

   public static final String PROPERTY_BACKGROUND_COLOR = "BACKGROUND_COLOR"; //$NON-NLS-1$
   public static final String PROPERTY_BACKGROUND_IMAGE_POSITION = "BACKGROUND_IMAGE_POSITION"; //$NON-NLS-1$
   public static final String PROPERTY_BACKGROUND_IMAGE_FILE_NAME = "BACKGROUND_IMAGE_FILE_NAME"; //$NON-NLS-1$
   public static final String PROPERTY_DEFAULT_VALUE = "DEFAULT_VALUE"; //$NON-NLS-1$
   public static final String PROPERTY_SORTED = "SORTED"; //$NON-NLS-1$
   public static final String PROPERTY_TRUE_TEXT = "TRUE_TEXT"; //$NON-NLS-1$
   public static final String PROPERTY_FALSE_TEXT = "FALSE_TEXT"; //$NON-NLS-1$
   public static final String PROPERTY_MODEL_LINE_DESCRIPTION = "MODEL_LINE_DESCRIPTION"; //$NON-NLS-1$
   public static final String PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE = "SHOW_IN_DOCUMENT_STRUCTURE"; //$NON-NLS-1$
   public static final String PROPERTY_MODEL_INFO_COLOR = "MODEL_INFO_COLOR"; //$NON-NLS-1$
   public static final String PROPERTY_MODEL_INFO_ICON = "MODEL_INFO_ICON"; //$NON-NLS-1$
   public static final String PROPERTY_MAX_ROWS = "MAX_ROWS"; //$NON-NLS-1$
   public static final String PROPERTY_GLOBAL_VARIABLE = "GLOBAL_VARIABLE"; //$NON-NLS-1$
   public static final String PROPERTY_BOOKMARK = "BOOKMARK"; //$NON-NLS-1$
   public static final String PROPERTY_ROTATION = "ROTATION"; //$NON-NLS-1$
   public static final String PROPERTY_FOCUSCONTROL = "FOCUSCONTROL"; //$NON-NLS-1$
   public static final String PROPERTY_MAX_LENGTH = "MAX_LENGTH"; //$NON-NLS-1$
   public static final String PROPERTY_COMPONENT_ORDER = "COMPONENT_ORDER"; //$NON-NLS-1$
   public static final String PROPERTY_FIELD_TYPE = "FIELD_TYPE"; //$NON-NLS-1$
   public static final String PROPERTY_DROP_DOWN_COUNT = "DROP_DOWN_COUNT"; //$NON-NLS-1$
   public static final String PROPERTY_VARIABLE_PER_LINE = "VARIABLE_PER_LINE"; //$NON-NLS-1$

   /**
    * Keys for the tool palette group and drawer captions, mapped in install to "Tools" and "Model
    * Designer".
    */
   public static final String TOOLS_PALLETE_GROUP = "TOOLS_PALLETE_GROUP"; //$NON-NLS-1$
   public static final String PALLETE_DRAWER_NEW_OBJECTS = "PALLETE_DRAWER_NEW_OBJECTS"; //$NON-NLS-1$

   /**
    * Single-letter date format symbols, mapped in install to "Y", "M" and "D".
    */
   public static final String DATEFORMAT_YEAR = "DATEFORMAT_YEAR"; //$NON-NLS-1$
   public static final String DATEFORMAT_MONTH = "DATEFORMAT_MONTH"; //$NON-NLS-1$
   public static final String DATEFORMAT_DAY = "DATEFORMAT_DAY"; //$NON-NLS-1$

   public static final String PROPERTY_DATEFORMAT = "DATEFORMAT"; //$NON-NLS-1$
   public static final String YES = "YES"; //$NON-NLS-1$
   public static final String NO = "NO"; //$NON-NLS-1$

   public static final String CHECKINGS_HEADLINE = "CHECKINGS_HEADLINE"; //$NON-NLS-1$
   public static final String DEFAULT_VALUES_HEADLINE = "DEFAULT_VALUES_HEADLINE"; //$NON-NLS-1$

   /**
    * Keys for the three background image placements, used as display names for the image position
    * choices.
    */
   public static final String IMAGE_POSITION_TILED = "IMAGE_POSITION_TILED"; //$NON-NLS-1$
   public static final String IMAGE_POSITION_STRETCHED = "IMAGE_POSITION_STRETCHED"; //$NON-NLS-1$
   public static final String IMAGE_POSITION_CENTERED = "IMAGE_POSITION_CENTERED"; //$NON-NLS-1$

   /**
    * Keys for the tree-editing actions. addAction registers them with an empty label value and
    * gives their text in the hint entry.
    */
   public static final String ADD_NODE = "ADD_NODE"; //$NON-NLS-1$
   public static final String ADD_REF_NODE = "ADD_REF_NODE"; //$NON-NLS-1$
   public static final String REMOVE_NODE = "REMOVE_NODE"; //$NON-NLS-1$
   public static final String MOVE_DOWN_NODE = "MOVE_DOWN_NODE"; //$NON-NLS-1$
   public static final String MOVE_UP_NODE = "MOVE_UP_NODE"; //$NON-NLS-1$
   public static final String SORT_NODES = "SORT_NODES"; //$NON-NLS-1$

   public static final String DATEFORMAT_ERROR = "DATEFORMAT_ERROR"; //$NON-NLS-1$

   /**
    * Lowercase keys for the insertion point rule editor. They are stored by add with an empty
    * suffix, exactly as written.
    */
   public static final String INSERTIONPOINT = "insertionpoint"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_CAPTION = "insertionpoint_caption"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_DESCRIPTION = "insertionpoint_description"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_MODELLIST = "insertionpoint_modellist"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_MODELENTRY = "insertionpoint_modelentry"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_MODELNAME = "insertionpoint_modelname"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_QUERY = "insertionpoint_query"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_QUERYAND = "insertionpoint_queryand"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_QUERYOR = "insertionpoint_queryor"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_QUERYATOM = "insertionpoint_queryatom"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_METADATANAME = "insertionpoint_metadataname"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_OPERATOR = "insertionpoint_operator"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_METADATAVALUE = "insertionpoint_metadatavalue"; //$NON-NLS-1$

   public static final String INSERTIONPOINT_ALLOWTEXT = "insertionpoint_allowtext"; //$NON-NLS-1$
   public static final String INSERTIONPOINT_ALLOWMODELS = "insertionpoint_allowmodels"; //$NON-NLS-1$


   /**
    * Appends every entry to pContents as a two-element String array of key and value.
    * ListResourceBundle needs both the key and the value to be non-null, which is why addAction
    * skips icons whose name is null or empty rather than storing a null value.
    */
   void install(List pContents)
   {
      // An empty suffix keeps the key equal to the constant, so TOOLS_PALLETE_GROUP is stored
      // under "TOOLS_PALLETE_GROUP" with the value "Tools".
      add(pContents, TOOLS_PALLETE_GROUP, "", "Tools"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PALLETE_DRAWER_NEW_OBJECTS, "", "Model Designer"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_ROW, "", "Top"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_COLUMN, "", "Left"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_CAPTION, "", "Caption"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_FONT, "", "Font"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_COLOR, "", "Color"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_WIDTH, "", "Width"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_HEIGHT, "", "Height"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_KEYCODE, "", "Func. key"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_TYPE, "", "Type"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, TYPE_LOWERED, "", "Lowered"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, TYPE_RAISED, "", "Raised"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_DESCRIPTION, "", "Description"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_TITLE, "", "Title"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_CHECKING, "", "Checking"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_ITEMS, "", "Items"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_RETURN, "", "Return"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, RETURN_INDEX, "", "Index"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, RETURN_TEXT, "", "Text"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_COLUMNS, "", "Columns"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_COMBOSTYLE, "", "Combo style"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, COMBO_STYLE_EDITABLE, "", "Editable"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, COMBO_STYLE_LIST, "", "List"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_ATTRIBUTES, "", "Edit style"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_VARIABLE, "", "Variable"); //$NON-NLS-1$ //$NON-NLS-2$
      // These letters are plain values with no placeholders, so they can be read with
      // Localizator.getString without any formatting.
      add(pContents, DATEFORMAT_YEAR, "", "Y");
      add(pContents, DATEFORMAT_MONTH, "", "M");
      add(pContents, DATEFORMAT_DAY, "", "D");
      // This text holds the MessageFormat placeholders {0}, {1} and {2}, so it needs a formatting
      // call with three arguments, such as Localizator.formatString, to fill them.
      add(pContents, DATEFORMAT_ERROR, "", "Date format may only contain the characters \"{0}\", \"{1}\", \"{2}\" and separators \".\", \"/\" and \"-\"");
      add(pContents, PROPERTY_DATEFORMAT, "", "Date format");
      add(pContents, PROPERTY_STRETCH, "", "Stretch"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_FILE, "", "File"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_MAX_VARIABLE, "", "Max variable"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_PROCESS_CANCEL, "", "process cancel"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_DEFAULT_ORDER, "", "Default tab order"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_GET, "", "Allow resolving"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_DELETE, "", "Allow deletion"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_MESSAGE, "", "Message"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_FOCUS_VARIABLE, "", "Cursor position"); //$NON-NLS-1$ //$NON-NLS-2$

      add(pContents, PROPERTY_BACKGROUND_COLOR, "", "Background color"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_BACKGROUND_IMAGE_POSITION, "", "Image position"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_BACKGROUND_IMAGE_FILE_NAME, "", "Background image"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_DEFAULT_VALUE, "", "Default value"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_SORTED, "", "Sorted"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_TRUE_TEXT, "", "True text"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_FALSE_TEXT, "", "False text"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_MODEL_LINE_DESCRIPTION, "", "Document structure description"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE, "", "Show in document structure"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_MODEL_INFO_COLOR, "", "Info color"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_MODEL_INFO_ICON, "", "Info icon"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_MAX_ROWS, "", "Max. rows"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_GLOBAL_VARIABLE, "", "Global variable"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_BOOKMARK, "", "Bookmark"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_ROTATION, "", "Rotation"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_FOCUSCONTROL, "", "Focus control"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_MAX_LENGTH, "", "Max. length"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_COMPONENT_ORDER, "", "Component Order"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_FIELD_TYPE, "", "Field Type"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, PROPERTY_DROP_DOWN_COUNT, "", "Dropdown List Size"); //$NON-NLS-1$ //$NON-NLS-2$

      add(pContents, CHECKINGS_HEADLINE, "", "Check variable"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, DEFAULT_VALUES_HEADLINE, "", "Default text"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, YES, "", "Yes"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, NO, "", "No"); //$NON-NLS-1$ //$NON-NLS-2$

      add(pContents, IMAGE_POSITION_CENTERED, "", "Centered"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, IMAGE_POSITION_STRETCHED, "", "Stretched"); //$NON-NLS-1$ //$NON-NLS-2$
      add(pContents, IMAGE_POSITION_TILED, "", "Tiled"); //$NON-NLS-1$ //$NON-NLS-2$

      // The value for INSERTIONPOINT is the plain caption "Insertion Point"; the entries that
      // follow label the parts of the rule editor, namely the model list and the query built from
      // And, Or and expression nodes.
      add(pContents, INSERTIONPOINT, "", "Insertion Point"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_CAPTION, "", "Insertion Point Rules"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_DESCRIPTION, "", "Description in document structure"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_MODELLIST, "", "Allowed models"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_MODELENTRY, "", "Model"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_MODELNAME, "", "Name"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_QUERY, "", "Allowed models query"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_QUERYAND, "", "And"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_QUERYOR, "", "Or"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_QUERYATOM, "", "Expression"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_METADATANAME, "", "Metadata property name"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_OPERATOR, "", "Operator"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_METADATAVALUE, "", "Value"); //$NON-NLS-1$

      add(pContents, INSERTIONPOINT_ALLOWMODELS, "", "Allow model insertion"); //$NON-NLS-1$
      add(pContents, INSERTIONPOINT_ALLOWTEXT, "", "Allow text insertion"); //$NON-NLS-1$

      // Each of these actions passes an empty label and puts its visible text in the hint, with
      // the same gif used for both small and large icon. ADD_NODE thus gets "ac_ADD_NODE_hint" =
      // "Add" and "ac_ADD_NODE_icon" = "icons/add.gif".
      addAction(pContents,ADD_NODE,"","Add","add.gif","add.gif"); //$NON-NLS-1$
      addAction(pContents,ADD_REF_NODE,"","Add reference","add_ref.gif","add_ref.gif"); //$NON-NLS-1$
      addAction(pContents,REMOVE_NODE,"","Remove","delete.gif","delete.gif"); //$NON-NLS-1$
      addAction(pContents,MOVE_UP_NODE,"","Move up","up.gif","up.gif"); //$NON-NLS-1$
      addAction(pContents,MOVE_DOWN_NODE,"","Move Down","down.gif","down.gif"); //$NON-NLS-1$
      addAction(pContents,SORT_NODES,"","Sort","sort.gif","sort.gif"); //$NON-NLS-1$

      // Designer creation actions carry both a label and a hint. setupAction uses the label for
      // both the text and the tooltip, and the hint for the description.
      addAction(pContents, CREATE_LABEL, "Label", "Create a Label", "label_obj.gif", "label_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_EDIT, "Edit Field", "Create an Edit Field", "text_obj.gif", "text_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_DATEEDIT, "Date Field", "Create a Date Field", "date_obj.gif", "date_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_PUSHBUTTON, "Push Button", "Create a Push Button", "button_obj.gif", "button_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_BEVEL, "Bevel", "Create a Bevel", "composite_obj.gif", "composite_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_MEMO, "Memo Field", "Create a Memo Field", "textarea_obj.gif", "textarea_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_CHECKBOX, "Checkbox", "Create a Checkbox", "checkbox_obj.gif", "checkbox_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_LISTBOX, "Listbox", "Create a Listbox", "listviewer_obj.gif", "listviewer_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_COMBOBOX, "Combobox", "Create a Combobox", "comboviewer_obj.gif", "comboviewer_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_RADIOGROUP, "Radio Group", "Create a Radio Group", "group_obj.gif", "group_obj.gif");//$NON-NLS-1$
      addAction(pContents, CREATE_IMAGE, "Picture", "Create a Picture", "image.gif", "image.gif");//$NON-NLS-1$
      // DUPLICATE passes empty icon names, so addAction stores no "_icon" or "_largeIcon" key.
      // Localizator.getSmallIcon then gets the null default from getString and returns null, and
      // setupAction sets a null image descriptor.
      addAction(pContents, DUPLICATE, "Duplicate", "Duplicate selected objects", "","");//$NON-NLS-1$
   }


   /**
    * ListResourceBundle calls this when it builds its lookup table. The same cached array is
    * returned on every later call, so install runs only once per instance.
    */
   @Override
   protected Object[][] getContents()
   {
      // First call only: build the list, then freeze it into an array.
      if (mContents == null)
      {
         // Raw list of String[2] entries, which install and its helpers fill in call order.
         ArrayList theContents = new ArrayList();
         install(theContents);
         // Passing String[n][] makes toArray return a String[][] whose elements are the String[2]
         // arrays from add. Array covariance lets it be held as Object[][], the type
         // ListResourceBundle expects.
         mContents = (Object[][]) theContents.toArray(new String[theContents.size()][]);
      }
      return mContents;
   }

   /**
    * Stores one pair whose key is pName with pSuffix appended; for example, ("ac_SORT_NODES",
    * "_hint", "Sort") adds key "ac_SORT_NODES_hint" with value "Sort". Because the key is the bare
    * concatenation, the suffix must already include any separator.
    */
   void add(List pList, String pName,String pSuffix, String pValue)
   {
      String[] theResource = new String[] { pName + pSuffix, pValue };
      pList.add(theResource);
   }

   /**
    * Expands one action into up to four bundle entries that use Localizator's own prefix and
    * suffix constants, so the keys match what setupAction queries. For CREATE_LABEL it adds
    * "ac_CREATE_LABEL_label" = "Label", "ac_CREATE_LABEL_hint" = "Create a Label", and "_icon" and
    * "_largeIcon" entries both set to "icons/label_obj.gif".
    */
   void addAction(List pList,String pName,String pLabel,String pHint,String pIcon,String pLargeIcon)
   {
      // Built the same way as in Localizator.setupAction, so the keys written here are the ones it
      // later reads.
      String theActionName = Localizator.ACTION_PREFIX + pName;
      // The label and hint entries are always added, even when their value is empty; only the icon
      // entries are optional.
      add(pList,theActionName,Localizator.LABEL_SUFFIX,pLabel);
      add(pList,theActionName,Localizator.HINT_SUFFIX,pHint);
      // When the icon name is null or empty, no icon key is stored at all, instead of a bare
      // "icons/" path. getSmallIcon then finds no entry and returns null.
      if (pIcon != null && pIcon.length() > 0)
      {
         add(pList,theActionName,Localizator.ICON_SUFFIX,RESOURCE_DIR+pIcon);
      }
      // The large icon is checked separately from the small one, so an action can have either icon
      // without the other.
      if (pLargeIcon != null && pLargeIcon.length() > 0)
      {
         add(pList,theActionName,Localizator.LARGE_ICON_SUFFIX,RESOURCE_DIR+pLargeIcon);
      }
   }
}
