package de.dorrevia.mtext.data;

/**
 * Definition of a node of a data model, as the data model editors and the Tonic data definitions
 * both describe it.
 */
public interface NodeDef {

    String getName();

    boolean isMultiple();

    boolean isSearchable();

    /**
     * @return true, if the node is the root of a hierarchical data structure
     */
    boolean isHierarchyRoot();

    /**
     * @return true, if at least one node below this one is searchable
     */
    boolean hasSearchableChild();

    int getChildCount();
}
