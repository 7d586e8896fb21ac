/*
 * Plain mutable holder for one mapping's settings: the context and target nodes, their paths, the
 * subtree-copy, sort, whitespace and submapping options, and an edit flag.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.format.datamapping.DataMappingRule;
import de.dorrevia.mtext.format.datamapping.DataModelNode;

public class MappingData {
    public DataModelNode context;
    public DataModelNode node;

    public String contextXPath;
    public String contextAbsolutePath;
    public String xpath;
    public boolean copyOfSubTree;
    public DataMappingRule.SortCollection sortCollection;
    public boolean preserveSpaces;
    public String submappingRef;
    public boolean enableEdit;
}
