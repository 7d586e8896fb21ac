/*
 * Builds a display name made of a project name followed by its fragment names joined with a
 * separator and wrapped in FolderName's fragment brackets. The List overloads convert to arrays
 * and delegate to the array versions, and getProjectFragmentName uses getFragments for the joined
 * part.
 */
package de.dorrevia.mtext.resource;

import java.util.List;

public class ProjectFragmentUtils {

    /**
     * Placed between consecutive fragments by getFragments, never after the last one.
     */
    public static String PROJECT_FRAGMENTS_SEPARATOR = ",";

    /**
     * Get project fragment name like projectname(fragment1,fragment2)
     */
    public static String getProjectFragmentName(String projectName, String[] fragments) {
        // A null project or null fragment array gives an empty string, not the bare project name.
        if (fragments == null || projectName == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        sb.append(projectName);
        // Brackets are added only if at least one fragment is non-empty, so an empty array or {"",
        // ""} gives just the project name, while {"", "a"} keeps the empty entry and gives the
        // name, brackets and ",a".
        if (!isEmpty(fragments)) // no Fragments with all empty
        {
            sb.append(FolderName.LEFT_FRAGMENT_BRACKET);
            sb.append(getFragments(fragments));
            sb.append(FolderName.RIGHT_FRAGMENT_BRACKET);
        }

        return sb.toString();
    }

    private static boolean isEmpty(String[] fragments) {
        for (String fragment : fragments) {
            if (!fragment.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static String getProjectFragmentName(String projectName, List<String> fragments) {
        if (fragments == null || projectName == null) {
            return "";
        }
        String[] f = fragments.toArray(new String[fragments.size()]);
        return getProjectFragmentName(projectName, f);
    }

    public static String getFragments(List<String> fragments) {
        if (fragments == null) {
            return "";
        }
        String[] f = fragments.toArray(new String[fragments.size()]);
        return getFragments(f);
    }

    public static String getFragments(String[] fragments) {
        if (fragments == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fragments.length; i++) {
            String fragment = fragments[i];
            sb.append(fragment);
            // For {"a","b","c"} this gives "a,b,c"; an empty array gives "".
            if (i != fragments.length - 1) {
                sb.append(PROJECT_FRAGMENTS_SEPARATOR);
            }
        }
        return sb.toString();
    }

}
