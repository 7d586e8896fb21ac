/*
 * Describes one node of a metadata tree: its data type, validation, the resource kinds it applies
 * to, whether it may be changed, and its value, which setValue writes and parse can produce from
 * text. Navigation goes through children looked up by name, and addMultipleChild adds an instance
 * of a repeatable child.
 */
package de.dorrevia.mtext.workbench.metadata.api;

import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.api.databinding.DataModelNodeValidation;

import java.util.Set;

public interface IMetadataNode {

    /**
     * Kinds of resource a metadata entry applies to; one node may report several of them at once.
     */
    enum MetadataResourceType {DATABINDING, MODEL, DATA_SOURCE, DOCUMENT };

    String getName();

    DataModelNode.DataType getDataType();

    DataModelNodeValidation getValidation();

    Set<MetadataResourceType> getResourceType();

    String getDefaultDescription();

    boolean isMultiple();

    boolean isModifiable();

    boolean isSearchable();

    boolean isModified();

    void revertToInherited() throws NotAllowedException;

    Object parse(String inputValue) throws IllegalArgumentException;

    void setValue(Object value) throws IllegalArgumentException, NotAllowedException;

    Object getValue();

    Iterable<IMetadataNode> getChildren();

    Iterable<IMetadataNode> getChildrenByName(String childName);

    IMetadataNode getChildByName(String childName);

    String getPath();

    boolean isLeaf();

    IMultipleMetadataNode addMultipleChild(String name) throws IllegalArgumentException, MetadataException;
}
