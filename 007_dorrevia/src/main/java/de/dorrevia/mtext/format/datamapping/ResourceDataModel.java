/*
 * A metadata node whose child lookup creates what is missing: an unknown name gets a new
 * ResourceDataModel, which is appended and returned.
 */
package de.dorrevia.mtext.format.datamapping;

public class ResourceDataModel extends MetadataNode {
    public ResourceDataModel(final String name) {
        super(name);
    }

    @Override
    public DataModelNode getChildByName(final String name, final boolean caseInsensitive) {
        DataModelNode result;

        result = super.getChildByName(name, caseInsensitive);
        // Because it is appended, a second lookup finds the same node through the superclass
        // instead of creating another.
        if (result == null) {
            result = new ResourceDataModel(name);
            appendChild(result);
        }

        return result;
    }
}
