/*
 * Holds the editor's user-visible texts as public static String fields that are filled once, when
 * the class is first initialized. The static block first lets NLS.initializeMessages load the
 * bundle named by BUNDLE_NAME and assign each message to the field of the same name. It then runs
 * every public static non-final field through Localizator.stripTranslatePrefix and writes the
 * result back. Callers read the fields directly, and the class cannot be instantiated.
 */
package de.dorrevia.tools.xml.config.ui.resource;

import de.dorrevia.mtext.util.localization.Localizator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.osgi.util.NLS;

/**
 * Message class for configuration tree.
 */
public class XMLEditorMessages extends NLS
{
   /**
    * Base name handed to NLS; because it is private and final, the prefix pass below skips this
    * field.
    */
   private static final String BUNDLE_NAME = "res.XMLEditorMessages";//$NON-NLS-1$

   // Page label name
   
   public static String SourcePage_Title;
   public static String DesignPage_Title;
   public static String DesignPage_DEFAULT_VALUES_SECTION_NAME;
   
   // Design tree label/tooltip names and others
   
   public static String _UI_MENU_ADD;
   public static String _UI_MENU_REMOVE;
   public static String _UI_MENU_ADD_CHILD;
   public static String _UI_MENU_COLLAPSE_SUBTREE;
   public static String _UI_MENU_COLLAPSE_SIBLINGS;
   public static String _UI_MENU_GOTO_REF_NODE;
   public static String _UI_MENU_GOTO_REF_NODE_IN;
   
   public static String _UI_FORM_DESIGN_TITLE;
   public static String _UI_FORM_DESIGN_TREE_TITLE;
   
   public static String _UI_MENU_CUT;
   public static String _UI_MENU_COPY;
   public static String _UI_MENU_PASTE;
   public static String _UI_MENU_DELETE;
   public static String _UI_MENU_SELECT_ALL;
   public static String _UI_MENU_UNDO;
   public static String _UI_MENU_REDO;
   public static String _UI_MENU_SHOW_DEFAULT_VALUE;
   public static String _UI_MENU_RESET_TO_DEFAULT_VALUE;
   public static String _UI_MENU_RESET_VALUE;
   public static String _UI_MENU_DELETE_VALUE;
   public static String _UI_MENU_CHANGE_TO_INI_PARAM;
   public static String _UI_MENU_RESET_TO_VALUE;
   
   public static String _UI_DIALOG_DELETE_TITLE;
   public static String _UI_DIALOG_DELETE_MESSAGE_F1;
   
   public static String Up;
   public static String Down;
   
   public static String AND;
   
   public static String SELECT_SOURCE_FILE;
   
   public static String WORKSPACE_FILE_DIALOG;
   public static String _UI_WIZARD_PAGE_TITLE;
   public static String _UI_WIZARD_PAGE_DESCRIPTION;
   
   // Node editors
   
   public static String UI_UNIQUE_NODE_EDITOR_UNIQUE_VALUE_TOOLTIP;
   public static String ERROR_MESSAGE_FORMAT_UNKNOWN_EXTENSION_NAME;
   public static String ERROR_MESSAGE_INVALID_COLOR_VALUE;
   
   public static String MESSAGE_VALUE_OF_TYPE_F1;
   public static String MESSAGE_INVALID_VALUE_FOR_TYPE_F1;
   
   public static String _UI_INPUT_DIALOG_VALUE;
   public static String _UI_INPUT_DIALOG_DISALLOWED_VALUE;
   public static String COMBO_NODE_EDITOR_VALUE_LIMIT_TO_LIST;
   
   // Reference resources
   
   public static String INVALID_VALUE;
   public static String REQUIRED_VALUE;
   public static String EMPTY_VALUE;
   public static String LENGTH_OF_VALUE;
   public static String ALLOWED_VALUES;
   public static String REGULAR_EXTRESSION_PATTERN;
   public static String LOGICAL_OPERATOR_BETWEEN_F2;

   public static String VALIDATE_CONFIGURATION_RESOURCES;
   public static String CONFIGURATION_VALIDATOR_JOB;
   
   public static String ENVIRONMENT_SPECIFIC_PARAM;
   
   public static String _UI_OP_FORMAT;
   
   static
   {
      // This must run before the stripping pass, because the fields hold no message values until
      // NLS has assigned them.
      NLS.initializeMessages(BUNDLE_NAME, XMLEditorMessages.class);
      
      stripOffTranslatePrefix(XMLEditorMessages.class);
   }
   
   /**
    * Private so that the class is only used through its static fields.
    */
   private XMLEditorMessages()
   {
      // Not instantiatable
   }
   
   /**
    * Strips off the translate prefix of all public static non-final message fields.
    */
   private static void stripOffTranslatePrefix(Class<?> clazz)
   {
      Field[] fieldArray = clazz.getDeclaredFields();
      int numFields = fieldArray.length;
      for (int i = 0; i < numFields; i++)
      {
         Field field = fieldArray[i];
         // Masking with PUBLIC, STATIC and FINAL and requiring exactly PUBLIC and STATIC selects
         // public static fields that are not final. For example, BUNDLE_NAME masks to STATIC plus
         // FINAL and is rejected, while SourcePage_Title masks to PUBLIC plus STATIC and is
         // processed.
         if ((field.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) ==
                (Modifier.PUBLIC | Modifier.STATIC)  )
         {
            try
            {
               // A static field is read and written with a null instance; if the cast or the
               // access throws, the field keeps its value and the loop moves on to the next field.
               String value = (String)field.get(null);
               value = Localizator.stripTranslatePrefix(value);
               field.set(null, value);
            }
            catch (Exception e)
            {
               // Do nothing. Apparently it is not a message value.
            }
         }
      }
   }
}
