/*
 * Defines a fixed set of typed keys for document metadata, each a constant subclass that gives its
 * node path under the "Metadata" root and converts a DataNode value into a Java value. The String
 * and Boolean kinds read the node's raw value, while the language key reads the node value and
 * decodes it, falling back to a supplied default when nothing usable is found. deconvert turns a
 * Java value back into something storable, and only the language key overrides the plain
 * pass-through. getName and getPath are derived from the node path, and isSystemMetadataName
 * checks whether a dotted name falls under one of the reserved second-level nodes.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;

/**
 * Interface for accessing Document Metadata
 *
 * @param <T> The value type of the used data structure
 */
public abstract class Metadata<T>
{
   public static final String VALIDATION_STATE_ERROR = "ERROR";

   public static final String VALIDATION_STATE_OK = "OK";

   public static final String METADATA_NODE_NAME = "Metadata";

   // Note: private modifier must be removed if subclasses are added!
   private Metadata()
   {
   }

   /**
    * Returns the name as nodes list (e.g. "First","Second")
    *
    * @return the name as nodes list)
    */
   public abstract String[] getNodeNames();

   /**
    * Unlike the string and boolean keys, this one reads getValue rather than getRawValue.
    */
   public static final Metadata<Language> DOCUMENT_LANGUAGE = new Metadata<Language>()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "DocumentLanguage"};
      }

      @Override
      Language convert(DataNode node, Language defaultValue)
      {
         Object value = node.getValue();
         // A missing value and a value that cannot be decoded both end in the default.
         Language result = value == null ?
               null : ScriptableLanguage.decodeLanguage(value.toString());
         return result == null ? defaultValue : result;
      }

      @Override
      String deconvert(Language value)
      {
         if (value == null)
            return null;

         // The legacy language code is preferred; only when none exists is the full toString(true,
         // true) form written.
         String result = Language.toLegacyLanguageCode(value);
         return result == null ? value.toString(true, true) : result;
      }
   };

   public static final Metadata<String> VALIDATION_STATE = new StringMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "ValidationState"};
      }
   };

   public static final Metadata<String> DEFAULT_DOCUMENT_NAME = new StringMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "DefaultDocumentName"};
      }
   };

   public static final Metadata<String> DEFAULT_DOCUMENT_DESCRIPTION = new StringMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "DefaultDocumentDescription"};
      }
   };

   public static final Metadata<Boolean> FREETEXT_MODIFIED = new BooleanMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "Freetext", "Modified"};
      }
   };

   public static final Metadata<Boolean> ANNOTATIONS_MODIFIED = new BooleanMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "Annotations", "Modified"};
      }
   };

   public static final Metadata<Boolean> ANNOTATIONS_HAS_PENDING = new BooleanMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "Annotations", "HasPending"};
      }
   };

   public static final Metadata<Boolean> MODELS_INSERTED = new BooleanMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "Models", "Inserted"};
      }
   };

   public static final Metadata<Boolean> MODELS_DELETED = new BooleanMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "Models", "Deleted"};
      }
   };

   public static final Metadata<Boolean> MODELS_RESOLVED = new BooleanMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "Models", "Resolved"};
      }
   };

   public static final Metadata<Boolean> BLACKLIST_VIOLATION = new BooleanMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "Editor", "BlacklistViolation"};
      }
   };

   public static final Metadata<String> INITIAL_DATA_BINDING = new StringMetadata()
   {
      @Override
      public String[] getNodeNames()
      {
         return new String[]{METADATA_NODE_NAME, "InitialDataBinding"};
      }
   };

   private static abstract class StringMetadata extends Metadata<String>
   {
      @Override
      String convert(DataNode node, String defaultValue)
      {
         // Any non-null raw value is kept as its toString form; only a null value falls back to
         // the default.
         Object value = node.getRawValue();
         return value == null ? defaultValue : value.toString();
      }
   }

   private static abstract class BooleanMetadata extends Metadata<Boolean>
   {
      @Override
      Boolean convert(DataNode node, Boolean defaultValue)
      {
         Object value = node.getRawValue();
         // Boolean.valueOf yields true only for "true" ignoring case, so a stored "yes" reads as
         // false, while a null value gives the default.
         return value == null ? defaultValue : Boolean.valueOf(value.toString());
      }
   }

   /**
    * @return the Metadata name without the path.
    */
   public String getName()
   {
      String[] path = getNodeNames();
      // The last path element, so FREETEXT_MODIFIED gives "Modified".
      return path[path.length - 1];
   }

   /**
    * Implementations return defaultValue when the node holds no usable value.
    */
   abstract T convert(DataNode node, T defaultValue);

   /**
    * Returns the value unchanged unless overridden; the language key turns it into a code string.
    */
   Object deconvert(T value) { return value; }

   /**
    * Returns the metadata path separated with dots
    *
    * @return the name (e.g. 'First.Second')
    */
   public String getPath()
   {
      // Joins the node path with dots, for example "Metadata.Editor.Freetext.Modified"; an empty
      // path gives "".
      StringBuilder builder = new StringBuilder();
      for (String part : getNodeNames())
      {
         if (builder.length() > 0)
            builder.append('.');
         builder.append(part);
      }
      return builder.toString();
   }

   /**
    * @param name The name to be checked.
    * @return true if name is a system metadata
    */
   public static boolean isSystemMetadataName(String name)
   {
      // Takes the text before the first dot as the root and the text up to the second dot as the
      // node: "metadata.editor.Freetext.Modified" gives "editor" and true, while "Metadata" with
      // no dot or "Custom.State" give false.
      if (name == null)
         return false;
      int start = 0;
      int end = name.indexOf('.');
      if (end == -1)
         return false;
      String head = name.substring(start, end);
      if (!METADATA_NODE_NAME.equalsIgnoreCase(head))
         return false;
      start = end + 1;
      end = name.indexOf('.', start);
      // Without a second dot the node name runs to the end, as in "Metadata.State".
      if (end == -1)
         end = name.length();
      String nodeName = name.substring(start, end);
      return isSystemMetadataNodeName(nodeName);
   }

   /**
    * The reserved second-level node names, matched ignoring case, which include names for which no
    * key is defined here.
    */
   private final static String[] SYSTEM_METADATA_NAMES = new String[]{
         "Assignee", "GroupAssignee", "ModelRoles", "Deprecation", "State",
         "ValidationState", "TemplateRoles", "Editor", "Versioning",
         "DocumentLanguage", "InitialDataBinding"};

   private static boolean isSystemMetadataNodeName(String nodeName)
   {
      // Linear scan, so "STATE" matches "State".
      for (String systemNodeName : SYSTEM_METADATA_NAMES)
         if (systemNodeName.equalsIgnoreCase(nodeName))
            return true;
      return false;
   }
}
