/*
 * Maps resource types to the interface a resource of that type implements. It also parses
 * translation file names whose base name carries up to three two-letter locale suffixes, such as
 * _de_DE, before the extension. The two filename methods strip suffixes with the same loop, so a
 * name that yields a Locale also yields the base resource path it translates.
 */
package de.dorrevia.mtext.resource;

import java.util.Locale;

public class ResourceTypeUtil {
    
    private ResourceTypeUtil() {        
    }

    /**
     * Several types share one interface, and any constant without its own case, for example MODEL,
     * falls to the default and gets IDocumentResource. A null type throws NullPointerException
     * from the switch.
     */
    public static Class<? extends IResource> getResourceClass(ResourceType type) {
        switch (type) {
        case PROJECT:
            return IProjectResource.class;
        case IMAGE:
            return IImageResource.class;
        case CONFIGURATION:
            return IConfigurationResource.class;
        case MODEL_PREVIEW:
            return IModelPreviewResource.class;
        case DATA_MODEL:
            return IDOMResource.class;
        case MODEL_SEARCH_TREE:
            return IDOMResource.class;
        case DOCUMENT_SEARCH_TREE:
            return IDOMResource.class;
        case DATA_MAPPING:
            return IMappingResource.class;
        case DATA_SPLITTING:
            return IDOMResource.class;
        case DATA_SOURCE:
            return IDOMResource.class;
        case PAGE_LAYOUT:
            return IDOMResource.class;
        case GENERIC:
            return IGenericResource.class;
        case GENERIC_NOT_CACHED:
            return IGenericResource.class;
        case DOCUMENT_CONTAINER:
        case TONIC_DOCUMENT_CONTAINER:
            return IDocumentResource.class;
        case METADATA_CONTAINER:
            return IDocumentResource.class;
        case JAR:
            return IGenericResource.class;
        case VERSION_LIST:
            return IGenericResource.class;
        case TRANSLATION:
            return ITranslationResource.class;
        case PROPERTIES:
            return IPropertiesResource.class;
        case FOLDER_HASH:
            return IFolderHashResource.class;
        default:
            return IDocumentResource.class;
        }
    }
    
    
    /**
     * Reads suffixes from right to left, each an underscore plus exactly two characters just
     * before end, so lng[0] holds the last one in the name. Example: "texts_de_DE.properties"
     * gives lng[0]="DE", lng[1]="de" and idx=2, so Locale("de","DE"). A name with no dot or no
     * such suffix returns null.
     */
    public static Locale localeFromTranslationFilename(String filename)
    {
        int     end = filename.lastIndexOf('.');
        String  lng[] = new String[3];
        int     idx;
        
        for(idx = 0; ((end > 2) && (idx < 3)) && (filename.charAt(end - 3) == '_'); idx++) {
            lng[idx] = filename.substring(end - 2, end);
            end -= 3;
        }
        
        switch(idx)
        {
            case 0:
                return null;
            case 1:
                return new Locale(lng[0]);
            case 2:
                return new Locale(lng[1], lng[0]);
            case 3:
                return new Locale(lng[2], lng[1], lng[0]);
            default:
                return null;
        }
    }

    /**
     * Removes the same suffixes and the extension, and only a backslash counts as a folder
     * separator. Example: "dir\#model_de.properties" strips to end=10, giving the name "#model".
     * Names beginning with '#' get ".mtxm", so the result is "dir\#model.mtxm".
     */
    public static String resourceFromTranslationFilename(String path)
    {
        int     end = path.lastIndexOf('.');
        for(int idx = 0; ((end > 2) && (idx < 3)) && (path.charAt(end - 3) == '_'); idx++) {
            end -= 3;
        }
        
        int     fldrEnd = path.lastIndexOf('\\');
        int     start = (fldrEnd < 0) ? 0 : fldrEnd + 1;
        // A path ending in a backslash leaves no file name after the folder.
        if (start >= path.length())
            throw new IllegalArgumentException(path + " is not valid translation file name. (1)");
        String  file;
        if (path.charAt(start) == '#') {
            file = path.substring(start, end) + ".mtxm";
        }
        else
            file = path.substring(start, end);
        
        return (fldrEnd > -1) ? path.substring(0, fldrEnd + 1) + file : file;
    }

    /**
     * The constants are the receivers of equals, so a null rt simply gives false.
     */
    public static boolean isResourceWithLocalizedTitle(ResourceType rt)
    {
        return(ResourceType.MODEL.equals(rt) || ResourceType.DOCUMENT_DATA_BINDING.equals(rt));
    }
}
