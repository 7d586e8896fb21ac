/*
 * Classifies stored resources by kind. Each constant may supply default file extensions and may
 * override whether it is binary or compressed, which common type it belongs to and which subtypes
 * it groups. fromFilename resolves a name to one kind in this order: fixed special names and
 * multi-dot suffixes, then a lowercase extension map built on first use from every constant's
 * default extensions, then a set of image suffixes, then a leading '#' test, and finally GENERIC.
 * fromDocumentName widens that single answer into an ordered list of candidate kinds, while
 * appendDefaultExtension and fixDocumentNameExtension add or strip extensions using the same
 * per-kind lists. The extension map and the image suffix map are static, filled once during class
 * initialization and only read afterwards in this code.
 */
package de.dorrevia.mtext.resource;

import java.util.HashMap;

public enum ResourceType {

	/**
	 * DOCUMENT returns the shared DEFAULT_MTEXT_EXTENSIONS array rather than a new one, so
	 * changing that array's contents would affect every caller; names ending in ".mtx" or ".mtxm"
	 * count as already extended, and appending adds ".mtx".
	 */
	DOCUMENT {
		@Override
		public String[] getDefaultExtensions() {
			return DEFAULT_MTEXT_EXTENSIONS;
		}
	},

	/**
	 * All three of these keys are overwritten in the extension map by later constants (PROCEDURE
	 * and DOCUMENT for ".mtx", PROCEDURE for ".mtxm", TEMPLATE for ".mtxt"), so fromFilename
	 * cannot return INCLUDE_DOCUMENT; it appears only in fromDocumentName's candidate lists.
	 */
	INCLUDE_DOCUMENT {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { ".mtx", ".mtxm", ".mtxt" };
		}
	},

	/**
	 * The map entry for ".mtxm" ends up pointing at PROCEDURE, yet fromFilename still returns
	 * MODEL for such names because it tests MODEL_FILE_EXTENSION before the map lookup.
	 */
	MODEL {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { DEFAULT_MODEL_EXTENSION };
		}
	},

	/**
	 * Because PROCEDURE is declared after DOCUMENT, INCLUDE_DOCUMENT and MODEL, it overwrites
	 * their ".mtxm" and ".mtx" entries in the extension map; ".mtx" is handed back to DOCUMENT by
	 * the explicit put in initializeExtensions.
	 */
	PROCEDURE {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { ".proc", ".mtxm", ".mtx" };
		}
		// Ignores forceAppend and always forces, so "job.cfg" becomes "job.cfg.proc" instead of
		// being kept, while "job.mtx" is kept because ".mtx" is one of the listed extensions.
		@Override
		public String appendDefaultExtension(String resourceName, boolean forceAppend) {
			return super.appendDefaultExtension(resourceName, true);
		}
	},

	/**
	 * Constants with an empty body take every default: they have no default extensions, so they
	 * are absent from the extension map and appendDefaultExtension leaves names unchanged, and
	 * they are neither binary nor compressed.
	 */
	PROJECT {},
	MODEL_PREVIEW {},
	/**
	 * IMAGE has no default extensions, so fromFilename reaches it only through the
	 * IMAGE_FILE_SUFFIXES test after the map lookup misses.
	 */
	IMAGE {
		@Override
		public boolean isBinary() {
			return true;
		}
	},
	CONFIGURATION {},
	PROJECT_CONFIGURATION {},

	/**
	 * This constant and TONIC_TEMPLATE both name ALL_TEMPLATES as common type, and
	 * ALL_TEMPLATES.getSubTypes lists exactly these two, so adding another template kind needs
	 * both sides changed to stay consistent.
	 */
	DOCUMENT_DATA_BINDING {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { DOCUMENT_DATA_BINDING_EXTENSION };
		}
		@Override
		public ResourceType getCommonType() {
			return ALL_TEMPLATES;
		}
	},

	MFD {
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	DATA_MODEL  {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { DATA_MODEL_EXTENSION };
		}
		// Always forces the append like PROCEDURE does, for example "orders.xml" becomes
		// "orders.xml.datamodel".
		@Override
		public String appendDefaultExtension(String resourceName, boolean forceAppend) {
			return super.appendDefaultExtension(resourceName, true);
		}
	},

	MODEL_SEARCH_TREE {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { MODEL_SEARCH_TREE_EXTENSION };
		}
	},

	DOCUMENT_SEARCH_TREE {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { DOCUMENT_SEARCH_TREE_EXTENSION };
		}
	},

	/**
	 * Both ".mapping" and ".xslt" resolve to DATA_MAPPING, but appending always uses the first,
	 * ".mapping", while a name already ending in ".xslt" is kept.
	 */
	DATA_MAPPING {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { MAPPING_EXTENSION, XSLT_FILE_EXTENSION };
		}
	},

	DATA_SPLITTING {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { SPLITTING_EXTENSION };
		}
	},

	DATA_SOURCE {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { DATA_SOURCE_EXTENSION };
		}
	},

	TEMPLATE {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TEMPLATE_EXTENSION };
		}
	},

	/**
	 * GENERIC is the fallback of fromFilename and the last entry of every list built by
	 * fromDocumentName.
	 */
	GENERIC {
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	GENERIC_NOT_CACHED {
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	DOCUMENT_CONTAINER {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { DOCUMENT_CONTAINER_FILE_EXTENSION };
		}
		@Override
		public boolean isCompressed() {
			return true;
		}
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	/**
	 * Shares ".mtxz" with DOCUMENT_CONTAINER; since the map is filled in declaration order, this
	 * later constant wins and fromFilename returns TONIC_DOCUMENT_CONTAINER for ".mtxz" names.
	 */
	TONIC_DOCUMENT_CONTAINER {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { DOCUMENT_CONTAINER_FILE_EXTENSION };
		}
		@Override
		public boolean isCompressed() {
			return true;
		}
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	/**
	 * Compressed but, unlike the document containers, not binary.
	 */
	METADATA_CONTAINER {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { METADATA_CONTAINER_FILE_EXTENSION };
		}
		@Override
		public boolean isCompressed() {
			return true;
		}
	},

	/**
	 * Binary but explicitly reported as not compressed.
	 */
	JAR {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { JAR_FILE_EXTENSION };
		}
		@Override
		public boolean isCompressed() {
			return false;
		}
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	/**
	 * VERSION_LIST owns ".xml" in the map, so any ".xml" name not caught earlier by the
	 * configuration or layout checks in fromFilename resolves to VERSION_LIST.
	 */
	VERSION_LIST {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { VERSION_LIST_EXTENSION };
		}
	},

	INSERTION_POINT_RULES {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { INSERTION_POINT_RULES_EXTENSION };
		}
	},

	FAVOURITE {
		@Override
		public boolean isCompressed() {
			return true;
		}
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	TONIC_FAVOURITE {
		@Override
		public boolean isCompressed() {
			return true;
		}
		@Override
		public boolean isBinary() {
			return true;
		}
	},

	JAVASCRIPT {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { JAVASCRIPT_FILE_EXTENSION };
		}
	},

	TRANSLATION {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TRANSLATION_FILE_EXTENSION };
		}
	},
	PROPERTIES {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { PROPERTIES_FILE_EXTENSION };
		}
	},
	/**
	 * Both extensions are stored lowercased in the map; appending uses ".pageLayout", and since
	 * the endsWith test is case-sensitive, "a.pageLayouts" is kept but "a.pagelayouts" gets
	 * ".pageLayout" added.
	 */
	PAGE_LAYOUT {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { PAGE_LAYOUT_FILE_EXTENSION, PAGE_LAYOUTS_FILE_EXTENSION };
		}
	},

	/**
	 * Has no extension; fromFilename returns it only for the exact, case-sensitive name ".list".
	 */
	FOLDER_HASH {},

	TONIC_MODEL {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TONIC_MODEL_FILE_EXTENSION };
		}
	},

	TONIC_OUTPUT_SETTINGS {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TONIC_OUTPUT_SETTINGS_FILE_EXTENSION };
		}
	},

	TONIC_TEMPLATE {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TONIC_TEMPLATE_FILE_EXTENSION };
		}
		@Override
		public ResourceType getCommonType() {
			return ALL_TEMPLATES;
		}
	},

	TONIC_TESTCASE {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TONIC_TESTCASES_FILE_EXTENSION };
		}
	},

	/**
	 * Owns no extension, so fromFilename never returns it; it only groups the types that name it
	 * as their common type.
	 */
	ALL_TEMPLATES {
		@Override
		public ResourceType[] getSubTypes() {
			return new ResourceType[] { ResourceType.DOCUMENT_DATA_BINDING, ResourceType.TONIC_TEMPLATE };
		}
	},

	STYLE_COLLECTION {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { STYLE_COLLECTION_FILE_EXTENSION };
		}
	},

	/**
	 * This extension contains several dots, so its map key is never hit by the single-segment
	 * lookup; fromFilename matches these names, and the portal layout ones, with explicit endsWith
	 * tests.
	 */
	TONIC_EDITOR_LAYOUT {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TONIC_EDITOR_LAYOUT_FILE_EXTENSION };
		}
	},

	TONIC_PORTAL_LAYOUT {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TONIC_PORTAL_LAYOUT_FILE_EXTENSION };
		}
	},

	TONIC_FORM_IO {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { TONIC_FORM_IO_FILE_EXTENSION };
		}
	},

	RESPONSIVE_LAYOUT {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { RESPONSIVE_LAYOUT_FILE_EXTENSION };
		}
	},
	
	MODEL_EDITING_TEMPLATES {
		@Override
		public String[] getDefaultExtensions() {
			return new String[] { MODEL_EDITING_TEMPLATES_FILE_EXTENSION };
		}
	},

	PREFERENCES {
		@Override
		public boolean isCompressed() {
			return true;
		}
		@Override
		public boolean isBinary() {
			return true;
		}
	};

	private static final String DEFAULT_MTEXT_EXTENSION = ".mtx";
	public static final String DEFAULT_MODEL_EXTENSION = ".mtxm";
	private static final String PERIOD = ".";

	/**
	 * Shared empty array returned by the base getDefaultExtensions for every constant that does
	 * not override it.
	 */
	public static final String[] DEFAULT_EXTENSION_NONE = new String[0];
	/**
	 * Besides DOCUMENT's default extensions, this array decides which extensions
	 * fixDocumentNameExtension strips.
	 */
	public static final String[] DEFAULT_MTEXT_EXTENSIONS = new String[] {DEFAULT_MTEXT_EXTENSION, DEFAULT_MODEL_EXTENSION };

	public static final String ACTIVATION_PACKAGE_FOLDER = "_activation";
	public static final String ACTIVATION_PACKAGE_SUFFIX = "mtxp";
	public static final String ACTIVATION_PACKAGE_EXTENSION = PERIOD + ACTIVATION_PACKAGE_SUFFIX;

	public static final String MODEL_FILE_SUFFIX = "mtxm";
	public static final String MODEL_FILE_EXTENSION = PERIOD + MODEL_FILE_SUFFIX;

	public static final String DOCUMENT_FILE_SUFFIX = "mtx";
	public static final String DOCUMENT_FILE_EXTENSION = PERIOD + DOCUMENT_FILE_SUFFIX;

	public static final String DOCUMENT_CONTAINER_FILE_SUFFIX = "mtxz";
	public static final String DOCUMENT_CONTAINER_FILE_EXTENSION = PERIOD + DOCUMENT_CONTAINER_FILE_SUFFIX;

	public static final String VARIABLE_FILE_SUFFIX = "var";
	public static final String VARIABLE_FILE_EXTENSION = PERIOD + VARIABLE_FILE_SUFFIX;

	public static final String SERVER_DESCRIPTOR_SUFFIX = "serverconfig";

	public static final String MODEL_SEARCH_TREE_SUFFIX = "mst";
	public static final String MODEL_SEARCH_TREE_EXTENSION = PERIOD + MODEL_SEARCH_TREE_SUFFIX;
	public static final String DOCUMENT_SEARCH_TREE_SUFFIX = "dst";
	public static final String DOCUMENT_SEARCH_TREE_EXTENSION = PERIOD + DOCUMENT_SEARCH_TREE_SUFFIX;
	public static final String MODEL_SEARCH_TREE_FILE_NAME = "modelsearchtree";
	/**
	 * Folder names are the file names with a leading dot, for example ".modelsearchtree"; the full
	 * template tree file name below becomes "templatetree.mst".
	 */
	public static final String MODEL_SEARCH_TREE_FOLDER = PERIOD + MODEL_SEARCH_TREE_FILE_NAME;
	public static final String TEMPLATE_SEARCH_TREE_FILE_NAME = "templatetree";
	public static final String TEMPLATE_SEARCH_TREE_FULL_FILENAME = TEMPLATE_SEARCH_TREE_FILE_NAME + MODEL_SEARCH_TREE_EXTENSION;
	public static final String TEMPLATE_SEARCH_TREE_FOLDER = PERIOD + TEMPLATE_SEARCH_TREE_FILE_NAME;
	public static final String DOCUMENT_SEARCH_TREE_FILE_NAME = "documenttree";
	public static final String DOCUMENT_SEARCH_TREE_FOLDER = PERIOD + DOCUMENT_SEARCH_TREE_FILE_NAME;

	public static final String SERVER_DESCRIPTOR_EXTENSION = PERIOD + SERVER_DESCRIPTOR_SUFFIX;

	public static final String PROJECT_SUFFIX = "project";
	public static final String PROJECT_EXTENSION = PERIOD + PROJECT_SUFFIX;

	public static final String PROCEDURE_SUFFIX = "proc";
	public static final String PROCEDURE_EXTENSION = PERIOD + PROCEDURE_SUFFIX;

	/**
	 * The suffix has an inner dot, so fromFilename tests ".conf.xml" with endsWith rather than
	 * through the extension map.
	 */
	public static final String CONFIGURATION_SUFFIX = "conf.xml";
	public static final String CONFIGURATION_EXTENSION = PERIOD + CONFIGURATION_SUFFIX;

	public static final String MFD_FILE_SUFFIX = "mfd";
	public static final String MFD_FILE_EXTENSION = PERIOD + MFD_FILE_SUFFIX;

	/**
	 * ".project.configuration" is compared against the whole file name in fromFilename, not used
	 * as a suffix; PROJECT_EXTENSION is used the same way.
	 */
	public static final String PROJECT_CONFIGURATION_SUFFIX = "project.configuration";
	public static final String PROJECT_CONFIGURATION_EXTENSION = PERIOD + PROJECT_CONFIGURATION_SUFFIX;

	public static final String DOCUMENT_DATA_BINDING_SUFFIX = "dataBinding";
	public static final String DOCUMENT_DATA_BINDING_EXTENSION = PERIOD + DOCUMENT_DATA_BINDING_SUFFIX;

	public static final String MAPPING_SUFFIX = "mapping";
	public static final String SPLITTING_SUFFIX = "splitting";

	public static final String MAPPING_EXTENSION = PERIOD + MAPPING_SUFFIX;
	public static final String SPLITTING_EXTENSION = PERIOD + SPLITTING_SUFFIX;

	public static final String DATA_MODEL_SUFFIX = "datamodel";
	public static final String DATA_MODEL_EXTENSION = PERIOD + DATA_MODEL_SUFFIX;

	public static final String TEMPLATE_SUFFIX = "mtxt";
	public static final String TEMPLATE_EXTENSION = PERIOD + TEMPLATE_SUFFIX;

	public static final String METADATA_CONTAINER_FILE_SUFFIX = "metadata";
	public static final String METADATA_CONTAINER_FILE_EXTENSION = PERIOD + METADATA_CONTAINER_FILE_SUFFIX;
	public static final String PROJECT_METADATA_FILENAME = "project" + METADATA_CONTAINER_FILE_EXTENSION;

	public static final String JAR_FILE_SUFFIX = "jar";
	public static final String JAR_FILE_EXTENSION = PERIOD + JAR_FILE_SUFFIX;

	public static final String DATA_SOURCE_SUFFIX = "datasource";
	public static final String DATA_SOURCE_EXTENSION = PERIOD + DATA_SOURCE_SUFFIX;

	/**
	 * Same value as XML_FILE_SUFFIX further down.
	 */
	public static final String VERSION_LIST_SUFFIX = "xml";
	public static final String VERSION_LIST_EXTENSION = PERIOD + VERSION_LIST_SUFFIX;

	public static final String INSERTION_POINT_RULES_SUFFIX = "mipr";
	public static final String INSERTION_POINT_RULES_EXTENSION = PERIOD + INSERTION_POINT_RULES_SUFFIX;

	public static final String XSLT_FILE_SUFFIX = "xslt";
	public static final String XSLT_FILE_EXTENSION = PERIOD + XSLT_FILE_SUFFIX;

	public static final String JAVASCRIPT_FILE_SUFFIX = "js";
	public static final String JAVASCRIPT_FILE_EXTENSION = PERIOD + JAVASCRIPT_FILE_SUFFIX;

	/**
	 * Used as a complete file name, not as an extension.
	 */
	public static final String FOLDER_HASH_RESOURCE_NAME = ".list";

	public static final String TRANSLATION_FILE_SUFFIX = "translation";
	public static final String PROPERTIES_FILE_SUFFIX = "properties";
	public static final String PAGE_LAYOUT_FILE_SUFFIX = "pageLayout";
	public static final String PAGE_LAYOUTS_FILE_SUFFIX = "pageLayouts";

	public static final String TONIC_MODEL_FILE_SUFFIX = "model";
	public static final String TONIC_OUTPUT_SETTINGS_FILE_SUFFIX = "outputSettings";
	public static final String TONIC_TEMPLATE_FILE_SUFFIX = "template";
	public static final String STYLE_COLLECTION_FILE_SUFFIX = "styleCollection";
	public static final String TONIC_EDITOR_LAYOUT_FILE_SUFFIX = "editor.layout.xml";
	public static final String TONIC_PORTAL_LAYOUT_FILE_SUFFIX = "portal.layout.xml";
	public static final String TONIC_FORM_IO_FILE_SUFFIX = "formio";
	public static final String TONIC_TESTCASES_FILE_SUFFIX = "testcases";
	public static final String RESPONSIVE_LAYOUT_FILE_SUFFIX = "responsiveLayout";
	public static final String MODEL_EDITING_TEMPLATES_FILE_SUFFIX = "met";

	public static final String TRANSLATION_FILE_EXTENSION = PERIOD + TRANSLATION_FILE_SUFFIX;
	public static final String XML_FILE_SUFFIX = "xml";
	public static final String XML_FILE_EXTENSION = PERIOD + XML_FILE_SUFFIX;
	public static final String PROPERTIES_FILE_EXTENSION = PERIOD + PROPERTIES_FILE_SUFFIX;
	public static final String PAGE_LAYOUT_FILE_EXTENSION = PERIOD + PAGE_LAYOUT_FILE_SUFFIX;
	public static final String PAGE_LAYOUTS_FILE_EXTENSION = PERIOD + PAGE_LAYOUTS_FILE_SUFFIX;

	public static final String TONIC_MODEL_FILE_EXTENSION = PERIOD + TONIC_MODEL_FILE_SUFFIX;
	public static final String TONIC_OUTPUT_SETTINGS_FILE_EXTENSION = PERIOD + TONIC_OUTPUT_SETTINGS_FILE_SUFFIX;
	public static final String TONIC_TEMPLATE_FILE_EXTENSION = PERIOD + TONIC_TEMPLATE_FILE_SUFFIX;
	public static final String STYLE_COLLECTION_FILE_EXTENSION = PERIOD + STYLE_COLLECTION_FILE_SUFFIX;
	public static final String TONIC_EDITOR_LAYOUT_FILE_EXTENSION = PERIOD + TONIC_EDITOR_LAYOUT_FILE_SUFFIX;
	public static final String TONIC_PORTAL_LAYOUT_FILE_EXTENSION = PERIOD + TONIC_PORTAL_LAYOUT_FILE_SUFFIX;
	public static final String TONIC_FORM_IO_FILE_EXTENSION = PERIOD + TONIC_FORM_IO_FILE_SUFFIX;
	/**
	 * Prefix of the hidden document names built by makeTonicHiddenDocumentname.
	 */
	public static final String TONIC_TEMPORARY_DOCUMENT_NAME_PREFIX = "~~";
	public static final String TONIC_TESTCASES_FILE_EXTENSION = PERIOD + TONIC_TESTCASES_FILE_SUFFIX;
	public static final String RESPONSIVE_LAYOUT_FILE_EXTENSION = PERIOD + RESPONSIVE_LAYOUT_FILE_SUFFIX;
	public static final String MODEL_EDITING_TEMPLATES_FILE_EXTENSION = PERIOD + MODEL_EDITING_TEMPLATES_FILE_SUFFIX;

	/**
	 * Stored lowercase and without a dot; isImageSuffix lowercases its argument before looking it
	 * up.
	 */
	public static final String[] IMAGE_FILE_SUFFIXES = new String[] { "gif", "jpg", "jpeg", "png", "tif", "tiff", "bmp", "pcx", "pix", "svg", "pdf", "afp", "pcl" };

	/**
	 * Used as a set: key and value are the same suffix and only key presence is checked. It is
	 * filled by the static block at the end of the class.
	 */
	private static final HashMap<String, String> IMAGE_SUFFIX_MAP;

	/**
	 * Base behaviour is no default extensions; the constants that own extensions override this.
	 */
	public String[] getDefaultExtensions() {
		return DEFAULT_EXTENSION_NONE;
	}

	/**
	 * Strips a trailing ".mtx" or ".mtxm", ignoring case, and returns a new DocumentName in the
	 * same folder, so "Letter.MTX" becomes "Letter". Other names, and a DocumentName whose name is
	 * null, come back as the same object; null input gives null.
	 */
	public static DocumentName fixDocumentNameExtension(DocumentName documentName) {
		if (documentName == null) {
			return null;
		}

		String name = documentName.getName();
		if (name == null) {
			return documentName;
		}

		int dot = name.lastIndexOf('.');
		if (dot > -1) {
			// The whole name is lowercased; since each matched extension starts with its only dot,
			// that dot is the last one and cutting at it removes exactly the matched extension, so
			// "a.mtxt" stays unchanged.
			String ext = name.toLowerCase();
			for (int i = 0; i < DEFAULT_MTEXT_EXTENSIONS.length; i++) {
				if (ext.endsWith(DEFAULT_MTEXT_EXTENSIONS[i])) {
					return new DocumentName(documentName.getFolderName(), name.substring(0, dot));
				}
			}
			return documentName;
		} else { // no extension found
			return documentName;
		}
	}

	/**
	 * Same rule for a bare name string, for example "Plan.mtxm" becomes "Plan" and "notes.txt" is
	 * returned unchanged.
	 */
	public static String fixDocumentNameExtension(String documentName) {
		if (documentName == null) {
			return null;
		}
		int dot = documentName.lastIndexOf('.');
		if (dot > -1) {
			String ext = documentName.toLowerCase();
			for (int i = 0; i < DEFAULT_MTEXT_EXTENSIONS.length; i++) {
				if (ext.endsWith(DEFAULT_MTEXT_EXTENSIONS[i])) {
					return documentName.substring(0, dot);
				}
			}
			return documentName;
		} else { // no extension found
			return documentName;
		}
	}

	/**
	 * Expects a suffix without the dot: "PNG" gives true, ".png" gives false, and null gives false
	 * because no null key is stored.
	 */
	public static boolean isImageSuffix(String value) {
		return IMAGE_SUFFIX_MAP.containsKey(value != null ? value.toLowerCase() : null);
	}

	/**
	 * Resolves the type from the part after the last dot, ignoring case, except for the layout
	 * extensions that contain several dots. The special names are checked before the map lookup.
	 * A null filename throws.
	 */
	public static ResourceType fromFilename(String filename) {

		int idx = filename.lastIndexOf('.');
		if (idx > -1) {
			// The extension keeps its dot and is lowercased, so "Report.Final.MTXM" yields
			// ".mtxm".
			String extension = filename.substring(idx).toLowerCase();

			// Must precede the map lookup, where ".mtxm" maps to PROCEDURE.
			if (MODEL_FILE_EXTENSION.equalsIgnoreCase(extension)) {
				return MODEL;
			}
			// Exactly "tonic-script.conf.xml" is excluded and falls through; its extension ".xml"
			// then resolves to VERSION_LIST.
			if (filename.toLowerCase().endsWith(CONFIGURATION_EXTENSION.toLowerCase()) && !filename.equalsIgnoreCase("tonic-script.conf.xml")) {
				return CONFIGURATION;
			}
			// Only the bare name ".project.configuration" matches; "a.project.configuration" goes
			// on to look up ".configuration", which is absent, and ends as GENERIC.
			if (filename.equalsIgnoreCase(PROJECT_CONFIGURATION_EXTENSION)) {
				return PROJECT_CONFIGURATION;
			}
			if (PROJECT_EXTENSION.equalsIgnoreCase(filename)) {
				return PROJECT;
			}
			// Exact and case-sensitive, unlike the comparisons above.
			if (FOLDER_HASH_RESOURCE_NAME.equals(filename)) {
				return FOLDER_HASH;
			}
			// These tests must come before the map lookup, because "main.editor.layout.xml" has
			// the extension ".xml", which the map would resolve to VERSION_LIST.
			if (filename.toLowerCase().endsWith(TONIC_EDITOR_LAYOUT_FILE_EXTENSION.toLowerCase())) {
				return TONIC_EDITOR_LAYOUT;
			}
			if (filename.toLowerCase().endsWith(TONIC_PORTAL_LAYOUT_FILE_EXTENSION.toLowerCase())) {
				return TONIC_PORTAL_LAYOUT;
			}

			ResourceType result = TypeByExtensionInitializer.TYPE_BY_EXTENSION.get(extension);
			if (result != null) {
				return result;
			}

			// substring(1) drops the leading dot, so "scan.TIF" is checked as "tif" and resolves
			// to IMAGE.
			if (isImageSuffix(extension.substring(1))) {
				return IMAGE;
			}
		}

		// Reached for names without a dot or with an unknown extension: "#orders" and "#x.abc"
		// resolve to MODEL, and an empty name to GENERIC.
		if (filename.length() > 0 && filename.charAt(0) == '#') {
			return MODEL;
		}

		return GENERIC;
	}

    /**
     * Kept in a nested class so the map is built on first access, after every constant and static
     * field of ResourceType, such as DEFAULT_MTEXT_EXTENSIONS, has been initialized.
     */
    private static class TypeByExtensionInitializer {

        private static final HashMap<String, ResourceType> TYPE_BY_EXTENSION = initializeExtensions();

        private static HashMap initializeExtensions() {
            HashMap result = new HashMap<String, ResourceType>();
            result = new HashMap<String, ResourceType>();
            ResourceType[] values = ResourceType.values();
            for (int i = 0; i < values.length; i++) {
                ResourceType val = values[i];
                // Constants are visited in declaration order and a later put replaces an earlier
                // one for the same key; keys are lowercased so ".dataBinding" is stored as
                // ".databinding" and matches the lowercased lookup.
                String[] exts = val.getDefaultExtensions();
                for (int j = 0; j < exts.length; j++) {
                    result.put(exts[j].toLowerCase(), val);
                }
            }
            // Without this put, ".mtx" would stay mapped to PROCEDURE and "letter.mtx" would
            // resolve to PROCEDURE instead of DOCUMENT.
            result.put(DOCUMENT_FILE_EXTENSION, DOCUMENT);
            return result;
        }
    }

	public boolean isCompressed() {
		return false;
	}

	public boolean isBinary() {
		return false;
	}

	/**
	 * Returns an ordered list of candidate kinds, each list ending with GENERIC; name and its
	 * getName() must not be null.
	 */
	public static ResourceType[] fromDocumentName(DocumentName name) {
		ResourceType result = fromFilename(name.getName());
		if (GENERIC.equals(result)) {
			// The test is "> 0", so a leading-dot name such as ".xyz" counts as having no
			// extension: "report.xyz" gives DOCUMENT, DOCUMENT_CONTAINER, IMAGE, GENERIC, while
			// "report" gives DOCUMENT, DOCUMENT_CONTAINER, INCLUDE_DOCUMENT, GENERIC.
			if (name.getName().lastIndexOf('.') > 0) {
				return new ResourceType[] {
						DOCUMENT, DOCUMENT_CONTAINER, IMAGE, GENERIC
				};
			}
			return new ResourceType[] {
					DOCUMENT, DOCUMENT_CONTAINER, INCLUDE_DOCUMENT, GENERIC
			};
		}
		if (result == MODEL) {
			return new ResourceType[] {
					MODEL, MODEL_PREVIEW, INCLUDE_DOCUMENT, GENERIC
			};
		}
		if (result == TEMPLATE) {
			return new ResourceType[] {
					TEMPLATE, INCLUDE_DOCUMENT, GENERIC
			};
		}
		if (result == FOLDER_HASH) {
			return new ResourceType[] {
					result, DOCUMENT, GENERIC
			};
		}
		// For example "app.js" gives JAVASCRIPT, GENERIC.
		return new ResourceType[] {
				result, GENERIC
		};
	}

	/**
	 * Always forces, so a name with another extension still gets the default one.
	 */
	public String appendDefaultExtension(String resourceName) {
		return appendDefaultExtension(resourceName, true);
	}

	private boolean isEmpty(String value) {
		if (value == null) {
			return true;
		}
		return value.length() == 0;
	}

	/**
	 * Hängt die Standarderweiterung dieses Resourcentyps an den resourceName an.
	 *
	 * @param resourceName der ursprüngliche Resourcenname
	 * @param forceAppend  wenn true wird die Standarderweiterung auch angehängt, wenn bereits eine andere Erweiterung gefunden wird
	 * @return der resourceName mit der angehängten Standarderweiterung
	 */
	public String appendDefaultExtension(final String resourceName, final boolean forceAppend) {

		// When not forced, any dot keeps the name unchanged, because the substring from the dot is
		// never empty; "name." is returned as "name.".
		if (!forceAppend) {
			String extension = null;
			final int idx = resourceName.lastIndexOf('.');
			if (idx > -1) {
				extension = resourceName.substring(idx);
			}
			if (!isEmpty(extension)) {
				return resourceName;
			}
		}

		// The endsWith test is case-sensitive: for DOCUMENT, "a" becomes "a.mtx", "a.mtxm" is kept
		// and "a.MTX" becomes "a.MTX.mtx".
		final String[] extensions = getDefaultExtensions();
		if (extensions.length > 0) {
			// prevent duplication of extension
			for (int i = 0; i < extensions.length; i++) {
				// already ends with extension
				if (resourceName.endsWith(extensions[i])) {
					return resourceName;
				}
			}
			// add resource extension
			final String extension = extensions[0];
			return resourceName + extension;
		}
		else {
			// Kinds without default extensions return the name unchanged, even when forced.
			return resourceName;
		}
	}

	/**
	 * Null for every kind except DOCUMENT_DATA_BINDING and TONIC_TEMPLATE.
	 */
	public ResourceType getCommonType() {
		return null;
	}

	/**
	 * Returns a new empty array on each call; only ALL_TEMPLATES overrides it.
	 */
	public ResourceType[] getSubTypes() {
		return new ResourceType[0];
	}

	/**
	 * The trailing dot keeps one GUID from matching a longer one: with GUID "u1", "~~u1.ab"
	 * matches but "~~u12.ab" does not.
	 */
	public static boolean isTonicHiddenDocumentName(String name, String userGuid) {
		if (name == null || userGuid == null) {
			return false;
		}
		return name.startsWith(TONIC_TEMPORARY_DOCUMENT_NAME_PREFIX + userGuid + ".");
	}

	/**
	 * For GUID "u1" and random part "ab" this gives "~~u1.ab", which isTonicHiddenDocumentName
	 * accepts for the same GUID.
	 */
	public static String makeTonicHiddenDocumentname(String userGuid, String randomPart) {
		return TONIC_TEMPORARY_DOCUMENT_NAME_PREFIX + userGuid + "." + randomPart;
	}

	static {

		// Runs during class initialization, after the constants and all static fields declared
		// above.
		IMAGE_SUFFIX_MAP = new HashMap<String, String>();

		for (int i = 0; i < IMAGE_FILE_SUFFIXES.length; i++) {
			IMAGE_SUFFIX_MAP.put(IMAGE_FILE_SUFFIXES[i], IMAGE_FILE_SUFFIXES[i]);
		}
	}
}
