package de.dorrevia.mtext.util;

import de.dorrevia.mtext.resource.ResourceType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ActivationUtil
{
    /**
     * Glob expression for ignoring scripts and settings folder.
     */
    private static final String SCRIPTS_FOLDER = ".#scripts";
    private static final String SETTINGS_FOLDER = ".settings";
    private static final String SVN_FOLDER = ".svn";

    /**
     * Marker file to ignore synchronisation.
     */
    public static final String REPOSITORY_SYNCHRONISATION_IGNORED = ".repositorySynchronisation.ignored";

    /**
     * Patterns that are removed from the default excludes.
     */
    public static final Set<String> EXCLUDES_REMOVE;
    public static final Set<String> IGNORED_FOLDERS;
    public static final String DEEP_TREE_MATCH = "**";

    static
    {
        EXCLUDES_REMOVE = new HashSet<String>();
        EXCLUDES_REMOVE.add(DEEP_TREE_MATCH + "/._*");
        EXCLUDES_REMOVE.add(DEEP_TREE_MATCH + "/.#*");

        IGNORED_FOLDERS = new HashSet<String>();
        IGNORED_FOLDERS.add(DEEP_TREE_MATCH + '/' + SCRIPTS_FOLDER);
        IGNORED_FOLDERS.add(SETTINGS_FOLDER);
        IGNORED_FOLDERS.add(SVN_FOLDER);
    }

    private ActivationUtil()
    {
        /**
         * no instance required.
         */
    }


    /**
     * Folders are always selected. A file is selected if its type is not GENERIC, or its name ends
     * with "project.configuration", or it neither starts with "." nor ends with ".var" (&& binds
     * tighter than ||). For GENERIC names, "readme" is selected, while ".hidden" and "a.var" are
     * not.
     */
    public static boolean isSelected(String name, boolean isFolder)
    {
        if (isFolder)
            return true;

        ResourceType type = ResourceType.fromFilename(name);
        return type != ResourceType.GENERIC || name.endsWith("project.configuration")
            || !name.startsWith(".") && !name.endsWith(".var");
    }

    public static Set<String> getExtendedExcludes(String[] defaultExcludes)
    {
        Set<String> extendedDefaultExcludes = new HashSet<String>();
        extendedDefaultExcludes.addAll(Arrays.asList(defaultExcludes));
        // removeAll drops only entries that are exactly equal to the strings in EXCLUDES_REMOVE.
        extendedDefaultExcludes.removeAll(EXCLUDES_REMOVE);
        extendedDefaultExcludes.add(DEEP_TREE_MATCH + '/' + SCRIPTS_FOLDER);
        extendedDefaultExcludes.add(DEEP_TREE_MATCH + '/' + SETTINGS_FOLDER);
        extendedDefaultExcludes.add(DEEP_TREE_MATCH + '/' + SVN_FOLDER);
        extendedDefaultExcludes.add(REPOSITORY_SYNCHRONISATION_IGNORED);
        return extendedDefaultExcludes;
    }
}
