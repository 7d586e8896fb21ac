/*
 * Type-safe set of document kinds, each a single shared instance carrying an int code, a display
 * name and a ResourceType. Every constructor call registers the new instance in two static lookup
 * maps, one keyed by code and one by resource type, which getDocumentType and fromResourceType
 * then read. Equality and hashing use only the int code. Helper predicates sort an instance as a
 * document, a model, localized or concrete.
 */
package de.dorrevia.mtext.docstore.model;

import de.dorrevia.mtext.docstore.storage.InvalidArgumentException;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.HashMap;

/**
 * This class represents a document type identification in a type safe way.
 */
public final class DocumentType {

    /**
     * Negative codes mark aggregate or placeholder types; isConcrete relies on that and treats
     * only positive codes as real kinds.
     */
    private static final int DOCTYPE_ALL_TEMPLATES = -3;
    private static final int DOCTYPE_ALL = -2;
    private static final int DOCTYPE_UNKNOWN = -1;
    private static final int DOCTYPE_DOCUMENT = 1;
    private static final int DOCTYPE_MODEL = 2;
    private static final int DOCTYPE_VERSIONLIST = 3;
    private static final int DOCTYPE_PROJECT = 4;
    private static final int DOCTYPE_IMAGE = 5;
    private static final int DOCTYPE_CONFIGURATION = 6;
    private static final int DOCTYPE_METADATA = 7;
    private static final int DOCTYPE_DATA_BINDING = 8;
    private static final int DOCTYPE_FAVOURITE = 9;
    private static final int DOCTYPE_JAR = 10;
    private static final int DOCTYPE_TRANSLATION = 11;
    private static final int DOCTYPE_FOLDER_HASH = 12;
    private static final int DOCTYPE_TEMPLATE = 13;
    private static final int DOCTYPE_DATA_MODEL = 14;
    private static final int DOCTYPE_TONIC_MODEL = 15;
    private static final int DOCTYPE_TONIC_DOCUMENT = 16;
    private static final int DOCTYPE_TONIC_TEMPLATE = 17;
    private static final int DOCTYPE_TONIC_FORMIO_FORM = 18;
    private static final int DOCTYPE_TONIC_TESTCASE = 19;
    private static final int DOCTYPE_PREFERENCES = 20;
    private static final int DOCTYPE_TONIC_FAVOURITE = 21;

    /**
     * Fixed per instance; this code is the key for lookup by code and the only input to equality
     * and hashing.
     */
    private final int typeValue;
    private final String displayName;
    private final ResourceType mResourceType;

    /**
     * These maps must be declared before the constants below: static fields are initialised in
     * textual order and each constant's constructor writes into them, so moving them further down
     * would make class initialisation fail with a NullPointerException.
     */
    private static final HashMap<Integer, DocumentType> TYPE_IDS = new HashMap<Integer, DocumentType>();
    private static final HashMap<ResourceType, DocumentType> RESOURCE_TYPES = new HashMap<>();

    public static final DocumentType ALL = new DocumentType(DOCTYPE_ALL, "all", ResourceType.GENERIC);
    /**
     * ALL and UNKNOWN share ResourceType.GENERIC; UNKNOWN is created second and overwrites the map
     * entry, so fromResourceType(GENERIC) yields UNKNOWN.
     */
    public static final DocumentType UNKNOWN = new DocumentType(DOCTYPE_UNKNOWN, "unknown", ResourceType.GENERIC);

    /**
     * DOCUMENT also registers INCLUDE_DOCUMENT and DOCUMENT_CONTAINER, so fromResourceType maps
     * all three resource types to DOCUMENT.
     */
    public static final DocumentType DOCUMENT = new DocumentType(DOCTYPE_DOCUMENT, "document", ResourceType.DOCUMENT,
        new ResourceType[] { ResourceType.INCLUDE_DOCUMENT, ResourceType.DOCUMENT_CONTAINER });

    public static final DocumentType MODEL = new DocumentType(DOCTYPE_MODEL, "model", ResourceType.MODEL);

    public static final DocumentType VERSIONLIST = new DocumentType(DOCTYPE_VERSIONLIST, "versionlist",
        ResourceType.VERSION_LIST);

    public static final DocumentType PROJECT = new DocumentType(DOCTYPE_PROJECT, "project", ResourceType.PROJECT);

    public static final DocumentType IMAGE = new DocumentType(DOCTYPE_IMAGE, "image", ResourceType.IMAGE);

    public static final DocumentType METADATA = new DocumentType(DOCTYPE_METADATA, "metadata",
        ResourceType.METADATA_CONTAINER);

    public static final DocumentType CONFIGURATION = new DocumentType(DOCTYPE_CONFIGURATION, "configuration",
        ResourceType.CONFIGURATION);

    public static final DocumentType DATA_BINDING = new DocumentType(DOCTYPE_DATA_BINDING, "dataBinding",
        ResourceType.DOCUMENT_DATA_BINDING);

    public static final DocumentType FAVOURITE = new DocumentType(DOCTYPE_FAVOURITE, "favourite",
        ResourceType.FAVOURITE);

    public static final DocumentType JAR = new DocumentType(DOCTYPE_JAR, "jar", ResourceType.JAR);

    public static final DocumentType TRANSLATION = new DocumentType(DOCTYPE_TRANSLATION, "translation",
        ResourceType.TRANSLATION);

    public static final DocumentType FOLDER_HASH = new DocumentType(DOCTYPE_FOLDER_HASH, "folderhash",
        ResourceType.FOLDER_HASH);

    public static final DocumentType TEMPLATE = new DocumentType(DOCTYPE_TEMPLATE, "mtxt", ResourceType.TEMPLATE);

    public static final DocumentType DATA_MODEL = new DocumentType(DOCTYPE_DATA_MODEL, "datamodel",
        ResourceType.DATA_MODEL);

    /**
     * TONIC_MODEL shares the display name "model" with MODEL, so toString cannot tell the two
     * apart; compare instances or codes instead.
     */
    public static final DocumentType TONIC_MODEL = new DocumentType(DOCTYPE_TONIC_MODEL, "model",
        ResourceType.TONIC_MODEL);

    public static final DocumentType TONIC_DOCUMENT = new DocumentType(DOCTYPE_TONIC_DOCUMENT, "TonicDocument",
        ResourceType.TONIC_DOCUMENT_CONTAINER);

    public static final DocumentType TONIC_TEMPLATE = new DocumentType(DOCTYPE_TONIC_TEMPLATE, "template",
        ResourceType.TONIC_TEMPLATE);

    public static final DocumentType TONIC_FORMIO_FORM = new DocumentType(DOCTYPE_TONIC_FORMIO_FORM, "formio",
        ResourceType.TONIC_FORM_IO);

    public static final DocumentType TONIC_TESTCASE = new DocumentType(DOCTYPE_TONIC_TESTCASE, "testcases",
        ResourceType.TONIC_TESTCASE);

    public static final DocumentType TONIC_FAVOURITE = new DocumentType(DOCTYPE_TONIC_FAVOURITE, "tonicFavourite",
        ResourceType.TONIC_FAVOURITE);

    public static final DocumentType ALL_TEMPLATES = new DocumentType(DOCTYPE_ALL_TEMPLATES, "AllTemplates",
        ResourceType.ALL_TEMPLATES);

    /**
     * Constants register in declaration order, not code order; PREFERENCES (20) comes after
     * ALL_TEMPLATES (-3), which does not matter for the code map because each code appears once.
     */
    public static final DocumentType PREFERENCES = new DocumentType(DOCTYPE_PREFERENCES, "preferences",
        ResourceType.PREFERENCES);


    private DocumentType(int value, String name, ResourceType resourceType) {
        this(value, name, resourceType, null);
    }

    private DocumentType(int value, String name, ResourceType resourceType, ResourceType[] additional) {
        typeValue = value;
        displayName = name;
        mResourceType = resourceType;
        // A later registration for the same code or resource type replaces the earlier entry in
        // the map.
        TYPE_IDS.put(value, this);
        RESOURCE_TYPES.put(resourceType, this);
        if (additional != null) {
            for (int i = 0; i < additional.length; i++) {
                RESOURCE_TYPES.put(additional[i], this);
            }
        }
    }

    public int getTypeValue() {
        return typeValue;
    }

    public String toString() {
        return displayName;
    }

    /**
     * Indicates whether or not this object is a document.
     */
    public boolean isDocument() {
        // Identity comparison is enough because the constructors are private, so the constants are
        // the only instances.
        if (this != DocumentType.DOCUMENT && this != DocumentType.TONIC_DOCUMENT) {
            return false;
        }
        return true;
    }

    /**
     * Indicates whether or not this object represents a MTEXT model.
     */
    public boolean isModel() {
        // Only MODEL counts, so TONIC_MODEL and DATA_MODEL return false.
        if (this == DocumentType.MODEL) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Matches equals, which also reads only typeValue; DOCUMENT, for example, hashes to 31 * 1
        // + 1 = 32.
        result = prime * result + typeValue;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DocumentType other = (DocumentType) obj;
        if (typeValue != other.typeValue)
            return false;
        return true;
    }

    public ResourceType getResourceType() {
        return mResourceType;
    }

    public static DocumentType fromResourceType(ResourceType resourceType) {
        // A null resource type maps to IMAGE, not UNKNOWN.
        if (resourceType == null) {
            return IMAGE;
        }
        DocumentType result = RESOURCE_TYPES.get(resourceType);
        // A resource type that no constant registered yields UNKNOWN instead of null.
        return result == null ? UNKNOWN : result;
    }

    public static DocumentType getDocumentType(int typeValue) throws InvalidArgumentException {
        // A code with no constant, such as 0 or 99, yields UNKNOWN; this body throws nothing
        // itself despite the declared InvalidArgumentException.
        DocumentType result = TYPE_IDS.get(typeValue);
        return result == null ? UNKNOWN : result;
    }

    public boolean isLocalized() {
        // Of the negative codes, ALL and ALL_TEMPLATES count as localized while UNKNOWN does not;
        // among the concrete kinds, DOCUMENT and TEMPLATE, for example, are not localized.
        if (typeValue == DOCTYPE_ALL || typeValue == DOCTYPE_DATA_BINDING || typeValue == DOCTYPE_MODEL
                || typeValue == DOCTYPE_TONIC_TEMPLATE || typeValue == DOCTYPE_ALL_TEMPLATES || typeValue == DOCTYPE_TONIC_MODEL) {
            return true;
        }
        return false;
    }

    public boolean isConcrete() {
        // ALL (-2), UNKNOWN (-1) and ALL_TEMPLATES (-3) are not concrete; every other constant has
        // a positive code.
        if (typeValue > 0) {
            return true;
        }
        return false;
    }
}
