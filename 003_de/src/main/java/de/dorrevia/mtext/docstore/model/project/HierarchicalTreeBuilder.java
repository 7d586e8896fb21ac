package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for hierarchical facet values. Each level's value is followed by a tab, so two
 * levels "A" and "B" are stored as "A\tB\t". Text after the last tab belongs to no level.
 */
public class HierarchicalTreeBuilder
{
    /**
     * The character to use to separate facet hierarchy values.
     */
    private static final char HIERARCHICAL_VALUE_SEPARATOR = '\t';

    private HierarchicalTreeBuilder()
    {
    }

    /**
     * Checks, whether the facet is a subtree of the prefix.
     * 
     * @param subtreePrefix the subtree prefix
     * @param facet the facet to check
     * @return true iff. the facet should be included in the subtree
     */
    private static boolean isSubtreeFacet(String subtreePrefix, String facet)
    {
        // An empty prefix is the root level and selects every facet.
        if( subtreePrefix.length() == 0 )
        {
            return true;
        }
        else
        {
            return facet.startsWith(subtreePrefix);
        }
    }

    /**
     * Builds a list of hierarchical values with "dot" separated keys.
     * 
     * @param root the parent object hierarchy
     * @param propName the property name
     * @param result buffer to store the result values
     */
    public static void buildHierarchicalValues(DataProvider root, String propName,
            MultiProperties result)
    {
        // Starts with no child path and no accumulated value.
        buildHierarchicalValues(root, propName, "", result, "", false);
    }

    /**
     * Checks, whether a metadata key is a hierarchical element in the form "PropName{element1.element2.element3}".
     * 
     * @param propName the metadata key
     * @return true iff. the property name is a hierarchical metadata element as returned by buildHierarchicalMetadataKey
     */
    public static boolean isHierarchical(String propName)
    {
        if( propName == null || propName.length() == 0 )
        {
            return false;
        }

        // Only checks that the key ends with '}' and contains a '{'. "P{}" counts as hierarchical.
        if( propName.charAt(propName.length() - 1) != '}' )
        {
            return false;
        }
        if( propName.lastIndexOf('{') > -1 )
        {
            return true;
        }
        return false;
    }

    /**
     * Serializes a hierarchical metadata key in the form "PropName{element1.element2}".
     * 
     * @param rootName the root tree name
     * @param path the path elements (e.g. element1, element2...)
     * @return the full metadata key
     */
    public static String buildHierarchicalMetadataKey(String rootName, Collection<String> path)
    {
        // Example: root "Prop" with path [a, b] gives "Prop{a.b}". A null or empty path gives
        // "Prop{}".
        StringBuilder result = new StringBuilder();
        result.append(rootName);
        result.append("{");

        if( path != null && !path.isEmpty() )
        {
            boolean needsPeriod = false;
            for( String node : path )
            {
                if( needsPeriod )
                {
                    result.append('.');
                }
                result.append(node);

                needsPeriod = true;
            }
        }
        result.append("}");

        return result.toString();
    }

    /**
     * Extracts the components of a hierarchical property name.
     * 
     * @param hierarchicalKey the property key to analyze
     * @param subnodeNames if not null, collection to write the subnode names to, otherwise null
     * @return the root key of the hierarchical element
     */
    public static String extractHierarchicalMetadataNames(String hierarchicalKey,
            List<String> subnodeNames)
    {
        if( !isHierarchical(hierarchicalKey) )
        {
            throw new IllegalArgumentException(
                    "Extract hierarchical metadata names called with a non-hierarchical key '"
                            + hierarchicalKey + "'");
        }

        // Uses the last '{', so the root name may contain braces: "A{x}{b.c}" has root "A{x}" and
        // subnodes [b, c].
        int lb = hierarchicalKey.lastIndexOf('{');
        int rb = hierarchicalKey.lastIndexOf('}');

        final String result = hierarchicalKey.substring(0, lb);
        if( subnodeNames != null )
        {
            // The list is cleared first. Empty segments are skipped, so "P{a..b}" yields [a, b]
            // and "P{}" yields an empty list.
            subnodeNames.clear();
            int prev = lb + 1; // pos after '{'

            // Need to search inside subnode list, otherwise overread }
            for( int i = lb + 1; i < rb; i++ )
            {
                if( hierarchicalKey.charAt(i) == '.' )
                {
                    if( i > prev )
                    {
                        subnodeNames.add(hierarchicalKey.substring(prev, i));
                    }
                    prev = i + 1;
                }
            }
            if( prev < rb )
            {
                subnodeNames.add(hierarchicalKey.substring(prev, rb));
            }
        }
        return result;
    }

    /**
     * Extracts the descriptions of a hierarchical structure. The value is a series of values separated by TAB.
     * 
     * @param maps the hierarchical maps for code -> description mappings, one per level
     * @param value the tab separated value to search maps for
     * @return the hierarchical description to show
     */
    public static String buildHierarchicalDescriptions(List<HashMap<String, String>> maps, String value)
    {
        String mapValue;
        int prev = 0, next;
        int mapIndex = 0;
        String nodeDescription;

        final StringBuilder descriptionBuilder = new StringBuilder();
        // Only tab-terminated segments are read. Segment n is looked up in maps.get(n). A missing
        // description still writes its tab, so columns stay aligned. Levels beyond maps.size() add
        // nothing. Example: maps [{A=Alpha}] and "A\tB\t" give "Alpha\t".
        while( true )
        {
            // Skip separator
            next = value.indexOf('\t', prev);
            if( next > -1 )
            {
                mapValue = value.substring(prev, next);
                if( mapIndex < maps.size() )
                {
                    nodeDescription = maps.get(mapIndex).get(mapValue);
                    if( nodeDescription != null )
                    {
                        descriptionBuilder.append(nodeDescription);
                    }
                    descriptionBuilder.append('\t');
                }
                prev = next + 1;
                mapIndex++;
            }
            else
            {
                break;
            }
        }
        return descriptionBuilder.toString();
    }

    /**
     * Extracts the value for the given level (0 based).
     * 
     * @param value the value to search in
     * @param level the level to extract values from
     * @param defaultValue the default value to return, if hierarchical value is not supported
     * @return the extracted facet value or defaultValue, if the identifier is not a hierarchical one
     */
    public static String extractLevelValue(String value, int level, String defaultValue)
    {
        if( level < 0 )
        {
            return defaultValue;
        }

        // Example: "A\tB\t" gives "A" at level 0 and "B" at level 1. Level 2, a negative level, or
        // a last segment without a trailing tab returns defaultValue.
        int prev = 0;
        int next;
        int currentLevel = 0;

        while( true )
        {
            next = value.indexOf('\t', prev);
            if( next >= 0 )
            {
                if( currentLevel == level )
                {
                    return value.substring(prev, next);
                }
                prev = next + 1;
                currentLevel++;
            }
            else
            {
                return defaultValue;
            }
        }
    }

    /**
     * Walks the tree depth first, appending each node's value plus a tab to current. childNames is
     * the dot path of child names below root, without root's own name. Only leaves write an entry,
     * and only when some value on their path is non-empty. Example: root "A" with child c "B" adds
     * "prop{c}" = "A\tB\t".
     */
    private static void buildHierarchicalValues(DataProvider root, String propName, String childNames,
            MultiProperties result, String current, boolean nonEmptyValue)
    {
        String value = root.getValue();
        // Passed by value, so once true it stays true for the whole subtree but does not affect
        // siblings.
        nonEmptyValue |= value.length() > 0;

        final StringBuilder key;

        current = current + value + '\t';

        final int childCount = root.count();
        if( childCount != 0 )
        {
            DataProvider kid;
            for( int i = 0; i < childCount; i++ )
            {
                kid = root.get(i);
                String newChildNames;
                if( childNames.length() == 0 )
                {
                    newChildNames = kid.getName();
                }
                else
                {
                    newChildNames = childNames + "." + kid.getName();
                }
                buildHierarchicalValues(kid, propName, newChildNames, result, current, nonEmptyValue);
            }
        }
        else
        {
            if( nonEmptyValue )
            {
                key = new StringBuilder(propName);
                key.append("{");
                key.append(childNames);
                key.append("}");
                result.add(key.toString(), current);
            }
        }
    }

    /**
     * Builds a hierarchical tree for the given query and the given root folder.
     * The facet is a tab separated list of values.
     * 
     * @param vt the query to use to limit the result tree
     * @param projectName the project name
     * @param factory the factory to create the folders with
     * @param root the root folder to add the tree to
     * @param facetValues the facet values to build the tree from
     */
    public static void buildHierarchicalTree(VirtualTreeListFilter vt, String projectName, SearchTreeFactoryBase factory,
            AbstractSearchTreeFolderBase root, IFacet facetValues[]) throws IOException
    {
        buildHierarchicalTree(vt, projectName, 0, "", factory, root, facetValues);
    }

    /**
     * Builds a hierarchical tree for the given query and the given base folder.
     * The facet is a tab separated list of values.
     * 
     * @param vt the query to use to limit the result tree
     * @param projectName the project name
     * @param level the current level (0 based)
     * @param prefix the facet value prefix of the current subtree
     * @param factory the factory to create the folders with
     * @param base the folder to add the subfolders to
     * @param facetValues the facet values to build the tree from
     */
    private static void buildHierarchicalTree(VirtualTreeListFilter vt, String projectName, int level,
            String prefix, SearchTreeFactoryBase factory, AbstractSearchTreeFolderBase base,
            IFacet[] facetValues) throws IOException
    {
        // Search all subfacets in the given root and remove the last entries of the facet.
        String facet;
        // we need an ordered map. Set semantics is required, though.
        String levelValue;
        // Keeps facets in first-seen order and ignores duplicate level values. The first facet's
        // full value and description win.
        LinkedHashMap<String, String> folders = new LinkedHashMap<String, String>();
        HashMap<String, String> descriptions = new HashMap<String, String>();

        final StringBuilder levelName = new StringBuilder();
        final StringBuilder fullName = new StringBuilder();

        for( int i = 0; i < facetValues.length; i++ )
        {
            facet = facetValues[i].getName();
            if( isSubtreeFacet(prefix, facet) )
            {
                if( extractFacetValue(level, facet, fullName, levelName) )
                {
                    // An empty level value only becomes a folder if some deeper level of the same
                    // facet is non-empty. Otherwise the facet is skipped here.
                    if( levelName.length() == 0 )
                    {
                        // This is an aggregate folder (e.g. an empty value)
                        // Now assert, there is a value next level!
                        boolean foundNonEmpty = false;
                        int lvl = level + 1;
                        while( true )
                        {
                            String next = extractLevelValue(facetValues[i].getName(), lvl, null);
                            if( next != null )
                            {
                                lvl++;
                                if( next.length() > 0 )
                                {
                                    foundNonEmpty = true;
                                    break;
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        if( !foundNonEmpty )
                        {
                            continue;
                        }
                    }
                    levelValue = levelName.toString();
                    if( !folders.containsKey(levelValue) )
                    {
                        folders.put(levelValue, fullName.toString());
                        // The description string uses the same tab layout. A missing level gives
                        // "".
                        descriptions.put(levelValue, extractLevelValue(facetValues[i]
                                .getDescription(), level, ""));
                    }
                }
            }
        }

        AbstractSearchTreeFolderBase fldr;
        String name;
        for( Map.Entry<String, String> e : folders.entrySet() )
        {
            name = e.getKey();

            // The query comes from the callback
            fldr = factory.createSearchTreeFolder(projectName, name, null,
                    new DocumentName(FolderName.EMPTY, ""));
            fldr.setDescription(descriptions.get(name));

            // Add query to this folder
            VirtualTreeListFilter subquery = (VirtualTreeListFilter)vt.clone();

            // Value for this level = prefix up to value for this level
            // =(prefix to last tab) + value for this level + tab
            String valuePrefix = e.getValue();
            // valuePrefix already holds all levels up to this one, e.g. "A\tB\t", so one facet
            // value narrows the query to the whole path.
            subquery.addFacetValue(valuePrefix);

            fldr.setQuery(subquery);

            base.addFolder(fldr, false);

            // Recursion ends when no facet under valuePrefix has a tab-terminated value at the
            // next level.
            buildHierarchicalTree(vt, projectName, level + 1, valuePrefix, factory, fldr, facetValues);
        }
    }

    /**
     * Extracts the facet values for the given facet value and the given level.
     * 
     * @param level the level to use
     * @param value the value to use to extract the facet value from
     * @param fullValue a buffer for the full level information (for parent folders)
     * @param levelValue a buffer for the level value (parts before the next separator)
     * @return true if a facet for this level could be extracted, false on failure
     */
    public static boolean extractFacetValue(int level, String value, StringBuilder fullValue,
            StringBuilder levelValue)
    {
        // Example: "A\tB\tC\t" at level 1 gives fullValue "A\tB\t" and levelValue "B". Both
        // buffers are cleared first, so on false they are left empty.
        if( level < 0 )
        {
            return false;
        }
        int currentLevel = 0;
        int currentPos = -1;
        int prevPos = 0;
        fullValue.setLength(0);
        levelValue.setLength(0);

        while( currentLevel <= level )
        {
            if( currentPos >= value.length() )
            {
                return false;
            }
            prevPos = currentPos + 1;
            currentPos = value.indexOf(HierarchicalTreeBuilder.HIERARCHICAL_VALUE_SEPARATOR,
                    prevPos);
            if( currentPos == -1 )
            {
                // Fewer than level+1 tab-terminated segments: no value at this level.
                return false;
            }
            currentLevel++;
        }
        fullValue.append(value.substring(0, currentPos + 1));
        levelValue.append(value.substring(prevPos, currentPos));
        return true;
    }
}
