/*
 * Names typed metadata fields by their node path under a "Metadata" root. Each constant converts a
 * DataNode to a typed value, falling back to a default, and turns a value back into a stored form.
 * String and Boolean variants share conversion code, while the document language has its own.
 * isSystemMetadataName checks whether a dotted name falls under one of the reserved second-level
 * node names.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;

/**
 * Meta data fields that are stored using well defined names.
 */
public abstract class Metadata<T>
{
    /**
     * The private constructor limits subclasses to classes nested in this class, which means the
     * constants declared below.
     */
    private Metadata()
    {
    }

    /**
     * @return The node path of this meta data.
     */
    public abstract String[] getNodeNames();

    /**
     * Returns the last path segment, e.g. "Modified" for FREETEXT_MODIFIED.
     */
    public String getName()
    {
        String[] nodeNames = getNodeNames();
        return nodeNames[nodeNames.length - 1];
    }

    /**
     * Implementations return pDefaultValue when the node holds no usable value.
     */
    abstract T convert(DataNode pDataNode, T pDefaultValue);

    /**
     * The default write-back returns the value unchanged. DOCUMENT_LANGUAGE overrides it to
     * produce a string code.
     */
    Object deconvert(T pValue)
    {
        return pValue;
    }

    /**
     * Joins the segments with dots, e.g. FREETEXT_MODIFIED yields
     * "Metadata.Editor.Freetext.Modified".
     */
    public String getPath()
    {
        StringBuilder resultBuilder = new StringBuilder();
        for (String segment : getNodeNames())
        {
            if (resultBuilder.length() > 0)
                resultBuilder.append('.');
            resultBuilder.append(segment);
        }
        return resultBuilder.toString();
    }

    private abstract static class StringMetadata extends Metadata<String>
    {
        String convert(DataNode pDataNode, String pDefaultValue)
        {
            Object rawValue = pDataNode.getRawValue();
            return rawValue == null ? pDefaultValue : rawValue.toString();
        }
    }

    private abstract static class BooleanMetadata extends Metadata<Boolean>
    {
        Boolean convert(DataNode pDataNode, Boolean pDefaultValue)
        {
            Object rawValue = pDataNode.getRawValue();
            // Boolean.valueOf gives true only for "true", ignoring case. Any other non-null text,
            // such as "yes", gives false rather than the default.
            return rawValue == null ? pDefaultValue : Boolean.valueOf(rawValue.toString());
        }
    }

    public static final String METADATA_NODE_NAME = "Metadata";

    public static final Metadata<Language> DOCUMENT_LANGUAGE = new Metadata<Language>()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "DocumentLanguage" };
        }

        Language convert(DataNode pDataNode, Language pDefaultValue)
        {
            // Reads getValue rather than getRawValue, unlike the String and Boolean variants. Text
            // that cannot be decoded falls back to the default.
            Object value = pDataNode.getValue();
            Language language = value == null ? null : ScriptableLanguage.decodeLanguage(value.toString());
            return language == null ? pDefaultValue : language;
        }

        String deconvert(Language pValue)
        {
            if (pValue == null)
                return null;
            // Prefers the legacy language code and uses the full string form of the language when
            // there is none.
            String result = Language.toLegacyLanguageCode(pValue);
            return result == null ? pValue.toString(true, true) : result;
        }
    };

    public final static String VALIDATION_STATE_OK = "OK";
    public final static String VALIDATION_STATE_ERROR = "ERROR";

    public static final Metadata<String> VALIDATION_STATE = new StringMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "ValidationState" };
        }
    };

    public static final Metadata<String> DEFAULT_DOCUMENT_NAME = new StringMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "DefaultDocumentName" };
        }
    };

    public static final Metadata<String> DEFAULT_DOCUMENT_DESCRIPTION = new StringMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "DefaultDocumentDescription" };
        }
    };

    public static final Metadata<Boolean> FREETEXT_MODIFIED = new BooleanMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "Freetext", "Modified" };
        }
    };

    public static final Metadata<Boolean> ANNOTATIONS_MODIFIED = new BooleanMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "Annotations", "Modified" };
        }
    };

    public static final Metadata<Boolean> ANNOTATIONS_HAS_PENDING = new BooleanMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "Annotations", "HasPending" };
        }
    };

    public static final Metadata<Boolean> MODELS_INSERTED = new BooleanMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "Models", "Inserted" };
        }
    };

    public static final Metadata<Boolean> MODELS_DELETED = new BooleanMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "Models", "Deleted" };
        }
    };

    public static final Metadata<Boolean> MODELS_RESOLVED = new BooleanMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "Models", "Resolved" };
        }
    };

    public static final Metadata<Boolean> BLACKLIST_VIOLATION = new BooleanMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "Editor", "BlacklistViolation" };
        }
    };

    public static final Metadata<String> INITIAL_DATA_BINDING = new StringMetadata()
    {
        public String[] getNodeNames()
        {
            return new String[] { "Metadata", "InitialDataBinding" };
        }
    };

    /**
     * Compared case-insensitively with the second segment of a dotted name.
     */
    private final static String[] SYSTEM_METADATA_NAMES = { "Assignee", "GroupAssignee", "ModelRoles", "Deprecation", "State", "ValidationState", "TemplateRoles",
        "Editor", "Versioning", "DocumentLanguage", "InitialDataBinding" };

    public static boolean isSystemMetadataName(String pName)
    {
        if (pName == null)
            return false;

        int dotPos = pName.indexOf('.');
        // The name must contain a dot and start with "metadata" in any case. A bare "Metadata"
        // therefore returns false.
        if (dotPos == -1 || !"metadata".equalsIgnoreCase(pName.substring(0, dotPos)))
            return false;

        int nextDotPos = pName.indexOf('.', dotPos + 1);
        // Example: "metadata.editor.Freetext.Modified" yields the segment "editor", which matches
        // "Editor", so the result is true. "Metadata.Custom" returns false.
        if (nextDotPos == -1)
            nextDotPos = pName.length();
        return isSystemMetadataNodeName(pName.substring(dotPos + 1, nextDotPos));
    }

    private static boolean isSystemMetadataNodeName(String pNodeName)
    {
        for (String systemNodeName : SYSTEM_METADATA_NAMES)
        {
            if (systemNodeName.equalsIgnoreCase(pNodeName))
                return true;
        }
        return false;
    }
}
