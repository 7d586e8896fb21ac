/*
 * Kinds of node that model and query trees distinguish.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

public enum NodeType {
    document, folder, model, query, 
    queryAtom, queryAnd, queryOr, 
    virtualfolder, rules, description, 
    modelQuery, modelList, documentQuery
}
