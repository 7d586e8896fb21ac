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
 * <p>
 * Support for hierarchical properties and folders. This class contains static
 * helper methods for generation of hierarchical values and folders.
 * </p>
 * <p>
 * The helper methods generate a number of value/folder elements of different
 * packages (cities, topics, ...). The packages are specified by the prefix of
 * the property name.
 * </p>
 * <p>
 * The values within a package are expressed including a tab character as
 * value separator (so value fields can contain comma contents).
 * For instances, multi value lists for the package named 'city' and the
 * two metadata fields 'city' and 'district' are generated like this:
 * <pre>
 *   Multi value list example with two items: city=Gautingen,district=Parkfeld and
 *   city=Gautingen,district=West
 *   Translated to represent a tree with the cities as first level and the districts as next leve:
 *   
 *   "\t"
 *   "Gautingen\t"
 *   "Gautingen\tGautingen Parkfeld\t"
 *   "Gautingen\tWest\t"
 * </pre>
 * The hierarchy elements (values in fields city and district in the example)
 * can be descriptive names or short names. This is depending on the kind of document
 * metadata in the repository.
 * </p>
 * 
 */
public class HierarchicalTreeBuilder {

	// Separator between selection list entry parts in a hierarchical value.
	private static final char HIERARCHICAL_VALUE_SEPARATOR = '\t';
	
	private HierarchicalTreeBuilder() {
	}
	
	/**
	 * An empty prefix stands for the root level, where every facet belongs to the subtree.
	 */
	private static boolean isSubtreeFacet(String subtreePrefix, String facet) {
		if (subtreePrefix.length()==0)
			return true;
		
		return facet.startsWith(subtreePrefix);
	}
	
	/**
	 * Writes all hierarchical multi values from the document metadata property root
	 * into the result object.
	 */
	public static void buildHierarchicalValues(DataProvider root, String propName, MultiProperties result) {
		// Hier müssen die Elemente aus dem Baum genommen werden, die nach rechts
		// keine Fortsetzung mehr haben. Es kommen also vorangestellte Leerfelder
		// dazu.
		buildHierarchicalValues(root,propName,"",result,"",false);
	}

	/**
	 * Only the form "name{...}" with '}' as the last character counts. "city{district}" is true,
	 * "city" and "city{x" are false.
	 */
	public static boolean isHierarchical(String propName) {
		if (propName == null || propName.length() == 0)
			return false;
		
		if (propName.charAt(propName.length()-1)!='}')
			return false;
		
		int lb = propName.lastIndexOf('{');
		return lb>-1;
	}

	/**
	 * Builds a key name with a hierarchical suffix of the form
	 * countries{label1.label2...}. The hierarchical names are written with a period
	 * separation from root to leaf.
	 */
	public static String buildHierarchicalMetadataKey(String rootName, Collection<String> path) {
		// For example, "countries" with [a, b] gives "countries{a.b}". A null or empty path gives
		// "countries{}".
		StringBuilder result = new StringBuilder();
		result.append(rootName);
		result.append("{");
		if (path!=null && !path.isEmpty()) {
			boolean needsPeriod=false;
			for (String node : path) {
				if (needsPeriod)
					result.append('.');
				result.append(node);
				needsPeriod=true;
			}
		}
		result.append("}");
		return result.toString();
	}
	
	/**
	 * Extracts the root metadata name and subnode names from a hierarchical metadata key.
	 * The resulting subnode names are passed back in subnodeNames, the root metadata name
	 * is returned as result of the method. If subnodeNames is not null the collection will
	 * be reinitialized (cleared).
	 */
	public static String extractHierarchicalMetadataNames(String hierarchicalKey, List<String> subnodeNames) {
		if (!isHierarchical(hierarchicalKey))
			throw new IllegalArgumentException("Extract hierarchical metadata names called with a non-hierarchical key '"+hierarchicalKey+"'");
		// The last '{' is used, so the root name may itself contain '{'. Empty segments are
		// skipped, so "x{a..b}" yields root "x" and names [a, b].
		int lb = hierarchicalKey.lastIndexOf('{');
		int rb = hierarchicalKey.lastIndexOf('}');
		String result = hierarchicalKey.substring(0,lb);
		if (subnodeNames!=null) {
			subnodeNames.clear();
			int prev = lb+1;
			for (int i=lb+1; i<rb; i++) {
				if (hierarchicalKey.charAt(i)=='.') {
					if (i>prev)
						subnodeNames.add(hierarchicalKey.substring(prev, i));
					prev = i+1;
				}
			}
			if (prev<rb)
				subnodeNames.add(hierarchicalKey.substring(prev, rb));
		}
		return result;
	}
	
	/**
	 * <p>
	 * Generates a single line constructed from the descriptions in the maps.
	 * Each map contains descriptions for a key in the value parameter that consists of
	 * a set of values delimited by tab characters (\t).
	 * For instances, if a value
	 * city\tdistrict=1\taddress=2 is passed together with a list of
	 * three maps (one for each of the node values (city, district and address))
	 * the map entries are used to translate the values in the value string to
	 * their descriptions.
	 * </p>
	 * <p>
	 * The method returns a line consisting of the translated values and including
	 * node separation tab characters as well.
	 * </p>
	 * @param maps maps with key/value pairs that designate node key and descriptions for the hierarchical keys at this level
	 * @param value the value to translate
	 * @return the translated value
	 */
	public static String buildHierarchicalDescriptions(List<HashMap<String,String>> maps, String value) {
		StringBuilder descriptionBuilder = new StringBuilder();
		int prev=0;
		int mapIndex=0;
		for(;;) {
			// 9 is the tab character. Only tab-terminated segments are translated, and text after
			// the last tab is dropped. With maps [{"1":"A"}] and "1\t2\t" the result is "A\t": the
			// unknown-map segment adds nothing, while a missing description still adds its tab.
			int next = value.indexOf(9,prev);
			if (next<=-1)
				return descriptionBuilder.toString();
			String mapValue = value.substring(prev,next);
			if (mapIndex<maps.size()) {
				String nodeDescription = maps.get(mapIndex).get(mapValue);
				if (nodeDescription!=null)
					descriptionBuilder.append(nodeDescription);
				descriptionBuilder.append('\t');
			}
			prev = next+1;
			mapIndex++;
		}
	}
	
	/**
	 * Extracts the value in the level part of the value expressed in a tree structure.
	 * If the level with the given number does not exist or if the level or the value
	 * are less than 0 the default value is returned. Note that level 0 is the root
	 * level in the hierarchical tree.
	 */
	public static String extractLevelValue(String value, int level, String defaultValue) {
		// Levels are counted by their terminating tab. For "a\tb\t", level 1 gives "b", and level
		// 2 gives the default.
		if (level<0)
			return defaultValue;
		int prev=0;
		int currentLevel=0;
		for (;;) {
			int next = value.indexOf('\t',prev);
			if (next<0)
				return defaultValue;
			if (currentLevel==level)
				return value.substring(prev,next);
			prev = next+1;
			currentLevel++;
		}
	}
	

	/**
	 * <p>
	 * Writes all hierarchical multi values from the document metadata property root
	 * into the result object.
	 * </p>
	 * 
	 * @param root the root object for metadata navigation
	 * @param propName the root name for the list of hierarchical multi values
	 * @param childNames The names of the field, separated by a period.
	 *            For the first hierarchical level an empty string is passed.
	 * @param result The container to write the new entry
	 * @param current the current hierarchical value for the parent structure. The current value
	 *            contains all parent structure elements up to but not including the current
	 *            value element.
	 * @param nonEmptyValue Indicates whether a previous level contained an element
	 *  with non-empty value. If previous levels contained non empty values or
	 *  the current element contains a non empty value the complete value is
	 *  passed to the result container.
	 */
	private static void buildHierarchicalValues(
		DataProvider root,
		String propName,
		String childNames,
		MultiProperties result,
		String current,
		boolean nonEmptyValue
	) {
		// Each level appends its value plus a tab. Only a leaf writes an entry, keyed
		// propName{child names joined by periods}. With a root value "" and children
		// city=Gautingen and district=West, the entry is "prop{city.district}" =
		// "\tGautingen\tWest\t".
		String value = root.getValue();
		// Once a non-empty value is seen it stays set for all deeper levels, so leading empty
		// levels are kept in the value.
		nonEmptyValue |= value.length()>0;
		current += value;
		current += "\t";
		int childCount = root.count();
		if (childCount == 0) {
			if (nonEmptyValue) {
				StringBuilder key = new StringBuilder(propName);
				key.append("{");
				key.append(childNames);
				key.append("}");
				result.add(key.toString(),current);
			}
		} else {
			for (int i = 0; i < childCount; i++) {
				DataProvider kid = root.get(i);
				String newChildNames;
				if (childNames.length() == 0)
					newChildNames = kid.getName();
				else
					newChildNames = childNames + "." + kid.getName();
			
				buildHierarchicalValues(kid, propName, newChildNames, result, current, nonEmptyValue);
			}
		}
	}
	
	
	/**
	 * <p>
	 * Builds the hierarchical folder structure for a project, based on the data in the project facet values.
	 * 
	 * @param vt the root filter that will serve as the base for all subqueries
	 * @param projectName the project for which to generate the hierarchy
	 * @param factory the factory for generation of folder objects etc.
	 * @param root the root folder for the search tree
	 * @param facetValues the value areas
	 * @throws IOException in case of an IO error when accessing the database.
	 */
	public static void buildHierarchicalTree(VirtualTreeListFilter vt, String projectName, SearchTreeFactoryBase factory, AbstractSearchTreeFolderBase root, IFacet[] facetValues) throws IOException {
		buildHierarchicalTree(vt,projectName,0, "", factory, root, facetValues);
	}

	/**
	 * Collects the distinct values at this level among facets under the prefix, in first-seen
	 * order, then recurses below each one with its full path as the new prefix.
	 */
	private static void buildHierarchicalTree(VirtualTreeListFilter vt, String projectName, int level, String prefix, SearchTreeFactoryBase factory, AbstractSearchTreeFolderBase base, IFacet[] facetValues) throws IOException {
		// Build a set of facet names
		LinkedHashMap<String,String> folders = new LinkedHashMap<String,String>();
		HashMap<String,String> descriptions = new HashMap<String,String>();
		StringBuilder levelName = new StringBuilder();
		StringBuilder fullName = new StringBuilder();
		
		for (int i=0; i<facetValues.length; i++) {
			String facet = facetValues[i].getName();
			
			if (isSubtreeFacet(prefix,facet)) {
				if (extractFacetValue(level,facet,fullName,levelName)) {
					// An empty value at this level is kept only if some deeper level is non-empty.
					// The scan stops at the first level that does not exist.
					if (levelName.length()==0) {
						// If the level value is empty it is ignored if all
						// of the deeper levels are also empty
						boolean foundNonEmpty = false;
						for (int lvl = level+1; ; lvl++) {
							String next = extractLevelValue(facetValues[i].getName(),lvl,null);
							if (next==null)
								break;
							else if (next.length()>0) {
								foundNonEmpty=true;
								break;
							}
						}
						if (!foundNonEmpty) {
							continue;
						}
					}
					
					String levelNameString = levelName.toString();
					// The first facet with a given level value decides the folder's full path and
					// description.
					if (!folders.containsKey(levelNameString)) {
						folders.put(levelNameString, fullName.toString());
						descriptions.put(
							levelNameString,
							extractLevelValue(facetValues[i].getDescription(), level, "")
						);
					}
				}
			}
		}

		// Create a list of search tree folders
		for (Map.Entry<String,String> e : folders.entrySet()) {
			String name = e.getKey();
			AbstractSearchTreeFolderBase fldr = factory.createSearchTreeFolder(projectName, name, null, new DocumentName(FolderName.EMPTY, ""));
			
			fldr.setDescription(descriptions.get(name));
			// Each subquery is a fresh clone of the root filter plus this folder's full path
			// prefix. The prefix already includes all ancestor levels, and the recursion also
			// passes the root filter.
			VirtualTreeListFilter subquery = (VirtualTreeListFilter)vt.clone();
			String valuePrefix = e.getValue();
			subquery.addFacetValue(valuePrefix);
			fldr.setQuery(subquery);
			base.addFolder(fldr,false);
			buildHierarchicalTree(vt, projectName, level+1, valuePrefix, factory, fldr, facetValues);
		}
	}

	/**
	 * Extracts the value in the level part of the value expressed in a tree structure.
	 * If the level with the given number does not exist or if the level or the value
	 * are less than 0 the default value is returned. Note that level 0 is the root
	 * level in the hierarchical tree.
	 * 
	 * @param level Level in the hierarchical tree, the root level is 0.
	 * @param value A tree value as a string of level 1, level 2, ... level n delimited by tab characters
	 * @param fullValue The buffer to write the portion of the value from the root down to the given level to
	 * @param levelValue The buffer to write the value in the given level to
	 * @return Whether a value was extracted from the given level
	 */
	public static boolean extractFacetValue(int level, String value, StringBuilder fullValue, StringBuilder levelValue) {
		if (level<0)
			return false;
		
		int currentLevel=0;
		int currentPos=-1;
		int prevPos=0;
		fullValue.setLength(0);
		levelValue.setLength(0);
		// Walks level+1 tab-terminated segments and fails if there are fewer. For "a\tb\t" at
		// level 1 the full value is "a\tb\t" and the level value is "b". Level 2 returns false.
		for (;currentLevel<=level; currentLevel++) {
			if (currentPos>=value.length())
				return false;

			prevPos=currentPos+1;
			currentPos = value.indexOf('\t',prevPos);
			
			if (currentPos==-1)
				return false;
		}
		fullValue.append(value.substring(0,currentPos+1));
		levelValue.append(value.substring(prevPos,currentPos));
		return true;
	}
}
