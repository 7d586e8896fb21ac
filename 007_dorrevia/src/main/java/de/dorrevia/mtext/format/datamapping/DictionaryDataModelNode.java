package de.dorrevia.mtext.format.datamapping;

/**
 * IntelligentDataModelNode for dictionaries taking the case sensitivity state of the dictionary into account.
 */
public class DictionaryDataModelNode extends DataModelNode {
    private String mExactName;

    /**
     * Initializes the DictionaryDataModelNode
     */
    public DictionaryDataModelNode() {
    }

    /**
     * Initializes the DictionaryDataModelNode
     * 
     * @param name
     * @param multiple
     * @param searchable
     * @param dataType
     * @param validation
     * @param description
     */
    public DictionaryDataModelNode(String name, boolean multiple,
            boolean searchable, DataModelNodeDataType dataType,
            DataModelNodeValidation validation, String description) {
        super(name, multiple, searchable, dataType, validation, description,
                Hierarchical.FLAT);
    }

    /**
     * Initializes the DictionaryDataModelNode with the given name
     * 
     * @param name
     */
    public DictionaryDataModelNode(String name) {
        super(name);
    }

    /**
     * Initializes the DictionaryDataModelNode
     * 
     * @param name
     * @param exactName
     */
    public DictionaryDataModelNode(String name, String exactName) {
        super(name);
        mExactName = exactName;
    }

    /**
     * Returns the exact name of the dictionary entry
     * 
     * @return the exact name of the dictionary entry
     */
    public String getExactName() {
        return mExactName;
    }

    /**
     * Upper-casing keeps the hash consistent with the case-insensitive equals, so "Abc" and "ABC"
     * hash alike. A null exact name hashes to 0.
     */
    @Override
    public int hashCode() {
        if (mExactName == null) {
            return 0;
        }
        return mExactName.toUpperCase().hashCode();
    }

    /**
     * Only the exact name is compared; the node name is ignored. Two nodes without an exact name
     * are therefore equal.
     */
    @Override
    public boolean equals(Object node) {
        if (!(node instanceof DictionaryDataModelNode)) {
            return false;
        }
        String mNodeExact = ((DictionaryDataModelNode) node).getExactName();
        if (mExactName != null) {
            return mExactName.equalsIgnoreCase(mNodeExact);
        } else if (mNodeExact != null) {
            // Here mExactName is null, so this is false whenever the other name is set. Only when
            // both are null is the result true.
            return mNodeExact.equalsIgnoreCase(mExactName);
        }
        return true;
    }
}
