/*
 * Lists the workbench resource types that have translation files, with an extension for each,
 * offers them keyed by type, and builds translation file names.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RefactoringTranslationsUtils
{
    /**
     * Pairs a resource type with a file extension.
     */
    static class Type
    {
        WorkbenchResourceType mResourceType;
        String mExtension;

        Type(WorkbenchResourceType type, String extension)
        {
            mResourceType = type;
            mExtension = extension;
        }
    }
    
    /**
     * The source for TYPE_MAP; a type absent here has no translations for the move participant.
     */
    static Type[] TYPES =
    {
        new Type(WorkbenchResourceType.DATA_MODEL, ".datamodel"), //$NON-NLS-1$
        new Type(WorkbenchResourceType.DOCUMENT_DATA_BINDING, ".dataBinding"), //$NON-NLS-1$
        new Type(WorkbenchResourceType.INSERTION_POINT_RULES, ".mipr"), //$NON-NLS-1$
        new Type(WorkbenchResourceType.MODEL_SEARCH_TREE_FILE, ".mst"), //$NON-NLS-1$
        new Type(WorkbenchResourceType.DOCUMENT_SEARCH_TREE_FILE, ".dst"), //$NON-NLS-1$
        new Type(WorkbenchResourceType.METADATA_CONTAINER, ".metadata") //$NON-NLS-1$
    };
    
    static Map<WorkbenchResourceType, Type> TYPE_MAP;
    
    static
    {
        // If the same type appeared twice, the later entry would overwrite the earlier one in the
        // map.
        TYPE_MAP = new HashMap<WorkbenchResourceType, Type>();
        for (Type type : TYPES)
            TYPE_MAP.put(type.mResourceType, type);
        
        // Wrapped after filling, so any later put through TYPE_MAP throws.
        TYPE_MAP = Collections.unmodifiableMap(TYPE_MAP);
    }
    
    /**
     * Strips a trailing ".mtxm" regardless of case and appends "_", the locale name and
     * ".translation"; for example "Letter.MTXM" with locale name "de" gives
     * "Letter_de.translation". A null fileName returns null without reading translation.
     */
    public static String getBaseName(String fileName, CommonPlugin.TranslationFileInfo translation)
    {
        String result = fileName;
        if (fileName != null)
        {
            if (fileName.toLowerCase().endsWith(".mtxm")) //$NON-NLS-1$
                result = fileName.substring(0, fileName.length() - ".mtxm".length()); //$NON-NLS-1$

            result = result + "_" + translation.getLocaleName() + ".translation"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        return result;
    }
}
