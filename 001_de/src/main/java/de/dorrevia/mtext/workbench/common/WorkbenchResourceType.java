/*
 * Classifies workbench files into these constants and maps each to the model's ResourceType,
 * GENERIC unless a constant overrides getResourceType. The IPath, IFile and IStorage overloads
 * reduce their argument to a name and an extension and share the string version, which tests
 * compound name endings, then the TYPE_BY_EXTENSION table, then image suffixes and dot-prefixed
 * metadata names. fromResourceType maps the other way, and fixDocumentNameExtension strips a
 * document's default extension.
 */
package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;

public enum WorkbenchResourceType {

    /**
     * Constants without a body, such as UNKNOWN, VARIABLE or XML_FILE, inherit the GENERIC mapping
     * from the enum-level getResourceType.
     */
    UNKNOWN,
    MODEL {
        public ResourceType getResourceType() {
            return ResourceType.MODEL;
        }
    },
    DOCUMENT {
        public ResourceType getResourceType() {
            return ResourceType.DOCUMENT;
        }
    },
    DOCUMENT_CONTAINER {
        public ResourceType getResourceType() {
            return ResourceType.DOCUMENT_CONTAINER;
        }
    },
    METADATA_CONTAINER {
        public ResourceType getResourceType() {
            return ResourceType.METADATA_CONTAINER;
        }
    },
    JAR_CONTAINER {
        public ResourceType getResourceType() {
            return ResourceType.JAR;
        }
    },
    VARIABLE,
    SERVER_DESCRIPTOR,
    CONFIGURATION {
        public ResourceType getResourceType() {
            return ResourceType.CONFIGURATION;
        }
    },
    IMAGE {
        public ResourceType getResourceType() {
            return ResourceType.IMAGE;
        }
    },
    PROJECT {
        public ResourceType getResourceType() {
            return ResourceType.PROJECT;
        }
    },
    /**
     * Maps to GENERIC like the bodiless constants, so fromResourceType(GENERIC) never returns it:
     * UNKNOWN comes earlier in declaration order.
     */
    PROJECT_CONFIGURATION {
        public ResourceType getResourceType() {
            return ResourceType.GENERIC;
        }
    },
    ACTIVATION_PACKAGE,
    MODEL_SEARCH_TREE_FILE {
        public ResourceType getResourceType() {
            return ResourceType.MODEL_SEARCH_TREE;
        }
    },
    DOCUMENT_SEARCH_TREE_FILE {
        public ResourceType getResourceType() {
            return ResourceType.DOCUMENT_SEARCH_TREE;
        }
    },
    MFD {
        public ResourceType getResourceType() {
            return ResourceType.MFD;
        }
    },
    METADATA,
    DOCUMENT_DATA_BINDING {
        public ResourceType getResourceType() {
            return ResourceType.DOCUMENT_DATA_BINDING;
        }
    },
    /**
     * SIMPLE_MAPPING and XSLT_MAPPING share DATA_MAPPING; as no constant is named DATA_MAPPING,
     * fromResourceType resolves it to SIMPLE_MAPPING, the earlier one.
     */
    SIMPLE_MAPPING {
        public ResourceType getResourceType() {
            return ResourceType.DATA_MAPPING;
        }
    },
    XSLT_MAPPING {
        public ResourceType getResourceType() {
            return ResourceType.DATA_MAPPING;
        }
    },
    XML_FILE,
    CSV_FILE,
    /**
     * Shares ResourceType.JAVASCRIPT with the JAVASCRIPT constant, which fromResourceType finds by
     * name first, so it never yields JAVASCRIPT_FILE.
     */
    JAVASCRIPT_FILE {
        public ResourceType getResourceType() {
            return ResourceType.JAVASCRIPT;
        }
    },
    DATA_MODEL {
        public ResourceType getResourceType() {
            return ResourceType.DATA_MODEL;
        }
    },
    TEMPLATE {
        public ResourceType getResourceType() {
            return ResourceType.TEMPLATE;
        }
    },
    PROCEDURE {
        public ResourceType getResourceType() {
            return ResourceType.PROCEDURE;
        }
    },
    XSD_FILE,
    INSERTION_POINT_RULES {
        public ResourceType getResourceType() {
            return ResourceType.INSERTION_POINT_RULES;
        }
    },
    DATA_SOURCE {
        public ResourceType getResourceType() {
            return ResourceType.DATA_SOURCE;
        }
    },
    JAVASCRIPT {
        public ResourceType getResourceType() {
            return ResourceType.JAVASCRIPT;
        }
    },
    TRANSLATION {
        public ResourceType getResourceType() {
            return ResourceType.TRANSLATION;
        }
    },
    PAGE_LAYOUT {
        public ResourceType getResourceType() {
            return ResourceType.PAGE_LAYOUT;
        }
    },
    RESPONSIVE_LAYOUT {
        public ResourceType getResourceType() {
            return ResourceType.RESPONSIVE_LAYOUT;
        }
    },
    JSON_FILE,
    JSON_SCHEMA,
    TONIC_MODEL {
        public ResourceType getResourceType() {
            return ResourceType.TONIC_MODEL;
        }
    },
    TONIC_TEMPLATE {
        public ResourceType getResourceType() {
            return ResourceType.TONIC_TEMPLATE;
        }
    },
    /**
     * No table entry leads here; names ending in .editor.layout.xml, and .portal.layout.xml for
     * the next constant, are recognised by the name checks in getResourceType(String, String).
     */
    TONIC_EDITOR_LAYOUT {
        public ResourceType getResourceType() {
            return ResourceType.TONIC_EDITOR_LAYOUT;
        }
    },
    TONIC_PORTAL_LAYOUT {
        public ResourceType getResourceType() {
            return ResourceType.TONIC_PORTAL_LAYOUT;
        }
    },
    TONIC_OUTPUT_SETTINGS {
        public ResourceType getResourceType() {
            return ResourceType.TONIC_OUTPUT_SETTINGS;
        }
    },
    STYLE_COLLECTION {
        public ResourceType getResourceType() {
            return ResourceType.STYLE_COLLECTION;
        }
    },
    TONIC_FORM_IO {
        public ResourceType getResourceType() {
            return ResourceType.TONIC_FORM_IO;
        }
    },
    ;

    /**
     * Keys are lower-case, matching the lower-cased suffix looked up later; the toLowerCase calls
     * turn spellings like dataBinding into databinding. Extensions from IPath, IFile or IStorage
     * hold no dot, so the conf.xml and project.configuration keys never match them; those files
     * are caught by the name checks. Several extensions may share a constant, e.g. jsd and jsonsd
     * both give JSON_SCHEMA.
     */
    public static final HashMap<String, WorkbenchResourceType> TYPE_BY_EXTENSION = new HashMap<>();
    static {
        TYPE_BY_EXTENSION.put("mtx", DOCUMENT);
        TYPE_BY_EXTENSION.put("mtxz", DOCUMENT_CONTAINER);
        TYPE_BY_EXTENSION.put("metadata", METADATA_CONTAINER);
        TYPE_BY_EXTENSION.put("mtxm", MODEL);
        TYPE_BY_EXTENSION.put("var", VARIABLE);
        TYPE_BY_EXTENSION.put("serverconfig", SERVER_DESCRIPTOR);
        TYPE_BY_EXTENSION.put("conf.xml", CONFIGURATION);
        TYPE_BY_EXTENSION.put("project", PROJECT);
        TYPE_BY_EXTENSION.put("project.configuration", PROJECT_CONFIGURATION);
        TYPE_BY_EXTENSION.put("mtxp", ACTIVATION_PACKAGE);
        TYPE_BY_EXTENSION.put("mst", MODEL_SEARCH_TREE_FILE);
        TYPE_BY_EXTENSION.put("mfd", MFD);
        TYPE_BY_EXTENSION.put("dataBinding".toLowerCase(), DOCUMENT_DATA_BINDING);
        TYPE_BY_EXTENSION.put("mapping", SIMPLE_MAPPING);
        TYPE_BY_EXTENSION.put("datamodel", DATA_MODEL);
        TYPE_BY_EXTENSION.put("mtxt", TEMPLATE);
        TYPE_BY_EXTENSION.put("xslt", XSLT_MAPPING);
        TYPE_BY_EXTENSION.put("xml", XML_FILE);
        TYPE_BY_EXTENSION.put("csv", CSV_FILE);
        TYPE_BY_EXTENSION.put("xsd", XSD_FILE);
        TYPE_BY_EXTENSION.put("json", JSON_FILE);
        TYPE_BY_EXTENSION.put("jsd", JSON_SCHEMA);
        TYPE_BY_EXTENSION.put("jsonsd", JSON_SCHEMA);
        TYPE_BY_EXTENSION.put("js", JAVASCRIPT_FILE);
        TYPE_BY_EXTENSION.put("proc", PROCEDURE);
        TYPE_BY_EXTENSION.put("mipr", INSERTION_POINT_RULES);
        TYPE_BY_EXTENSION.put("datasource", DATA_SOURCE);
        TYPE_BY_EXTENSION.put("jar", JAR_CONTAINER);
        TYPE_BY_EXTENSION.put("translation", TRANSLATION);
        TYPE_BY_EXTENSION.put("pageLayout".toLowerCase(), PAGE_LAYOUT);
        TYPE_BY_EXTENSION.put("pageLayouts".toLowerCase(), PAGE_LAYOUT);
        TYPE_BY_EXTENSION.put("responsiveLayout".toLowerCase(), RESPONSIVE_LAYOUT);
        TYPE_BY_EXTENSION.put("model", TONIC_MODEL);
        TYPE_BY_EXTENSION.put("template", TONIC_TEMPLATE);
        TYPE_BY_EXTENSION.put("outputSettings".toLowerCase(), TONIC_OUTPUT_SETTINGS);
        TYPE_BY_EXTENSION.put("styleCollection".toLowerCase(), STYLE_COLLECTION);
        TYPE_BY_EXTENSION.put("formio".toLowerCase(), TONIC_FORM_IO);
    }

    /**
     * The document kinds whose default extensions fixDocumentNameExtension strips, tried in this
     * order.
     */
    private static final ResourceType[] DOCUMENT_TYPES = {
        ResourceType.DOCUMENT, ResourceType.DOCUMENT_CONTAINER
    };

    public ResourceType getResourceType() {
        return ResourceType.GENERIC;
    }

    /**
     * Passes the last segment and the extension IPath reports, which is null when that segment has
     * no dot.
     */
    public static WorkbenchResourceType getResourceType(IPath aFile) {
        String filename = aFile.lastSegment();

        String extension = aFile.getFileExtension();

        return getResourceType(filename, extension);
    }

    /**
     * Looks first for a constant named like the ResourceType, so DOCUMENT gives DOCUMENT.
     * Otherwise it scans constants in declaration order and returns the first whose
     * getResourceType is that type: JAR gives JAR_CONTAINER, GENERIC gives UNKNOWN. Returns null
     * for null input or when no constant maps to the type.
     */
    public static WorkbenchResourceType fromResourceType(ResourceType aRT) {
        if (aRT == null) return null;

        try {
            return Enum.valueOf(WorkbenchResourceType.class, aRT.name());
        }
        catch (IllegalArgumentException e) {
            // no constant of the same name, search by mapped resource type
        }

        for (WorkbenchResourceType wrt : WorkbenchResourceType.values()) {
            if (wrt.getResourceType() == aRT) {
                return wrt;
            }
        }

        return null;
    }

    public static WorkbenchResourceType getResourceType(String filename, String suffix) {
        // Lower-casing makes each name check case-insensitive; a null filename throws here.
        filename = filename.toLowerCase();
        // Compound endings win over the suffix table, so report.conf.xml is CONFIGURATION rather
        // than the XML_FILE its xml suffix gives, and a.editor.layout.xml is TONIC_EDITOR_LAYOUT;
        // .project.configuration must be the whole name.
        if (filename.endsWith(".conf.xml")) {
            return CONFIGURATION;
        }
        else if (filename.equals(".project.configuration")) {
            return PROJECT_CONFIGURATION;
        }
        else if (filename.endsWith(".mtxp")) {
            return ACTIVATION_PACKAGE;
        } else if (filename.endsWith(".editor.layout.xml")) {
            return TONIC_EDITOR_LAYOUT;
        } else if (filename.endsWith(".portal.layout.xml")) {
            return TONIC_PORTAL_LAYOUT;
        }

        // A null suffix stays null and finds no entry, as the table stores no null key.
        if (suffix != null) {
            suffix = suffix.toLowerCase();
        }

        WorkbenchResourceType result = TYPE_BY_EXTENSION.get(suffix);

        if (result != null && suffix != null && filename.endsWith("." + suffix)) {
            return result;
        }

        // Image suffixes are left to ResourceType.isImageSuffix and consulted only when the table
        // had no entry.
        if (result == null && ResourceType.isImageSuffix(suffix)) {
            return IMAGE;
        }

        // Also only without a table entry: a name starting with a dot and ending in .metadata
        // counts as METADATA rather than UNKNOWN.
        if (result == null && filename.startsWith(".") && filename.endsWith(".metadata")) {
            return METADATA;
        }

        return result == null ? UNKNOWN : result;
    }

    /**
     * Same as the IPath overload, using the file's name and the extension the platform reports for
     * it.
     */
    public static WorkbenchResourceType getResourceType(IFile aFile) {
        String filename = aFile.getName();

        String extension = aFile.getFileExtension();

        return getResourceType(filename, extension);
    }

    public static WorkbenchResourceType getResourceType(IStorage aFile) {
        String filename = aFile.getName();
        int idx = filename.lastIndexOf('.');

        // Derives the extension itself as the text after the last dot, or an empty string when the
        // name has no dot; Letter.MTX gives MTX, which the lookup lower-cases to mtx.
        String extension = (idx < 0) ? "" : filename.substring(idx + 1);

        return getResourceType(filename, extension);
    }

    /**
     * Checks the default extensions of DOCUMENT, then DOCUMENT_CONTAINER, and cuts the first one
     * the name ends with, case-sensitively and exactly as spelled, so a dot goes only if the
     * extension string holds it; the folder name is kept. Returns the argument itself when none
     * matches.
     */
    public static DocumentName fixDocumentNameExtension(DocumentName aDocumentName) {
        String name = aDocumentName.getName();
        for (ResourceType resourceType : DOCUMENT_TYPES) {
            String[] extensions = resourceType.getDefaultExtensions();
            for (String ext : extensions) {
                if (name.endsWith(ext)) {
                    return new DocumentName(aDocumentName.getFolderName(), name.substring(0, name.length() - ext.length()));
                }
            }
        }

        return aDocumentName;
    }

}
