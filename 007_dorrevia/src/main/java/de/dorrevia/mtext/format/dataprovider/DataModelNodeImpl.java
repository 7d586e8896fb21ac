/*
 * Exposes an internal data-mapping node through the public DataModelNode API by delegating each
 * call to the wrapped node in mNode. Enums are translated by ordinal position, validation is
 * wrapped in a DataModelNodeValidationImpl, and children are wrapped lazily. The value format
 * adapter parses through the node's input format and formats through the serializer and the node's
 * output format.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataModelNode;
import de.dorrevia.mtext.api.databinding.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueSerializer;

import java.util.Iterator;
import java.util.Locale;

public class DataModelNodeImpl implements DataModelNode {

  public DataModelNodeImpl(de.dorrevia.mtext.format.datamapping.DataModelNode node) {
    mNode = node;
  }

  public String getName() {
    return mNode.getName();
  }

  public DataType getDataType() {
    // The mapping is by ordinal, so the API enum must list its constants in the same order as the
    // internal one and have at least as many; internal position 3 becomes API position 3.
    return DataType.values()[mNode.getDataType().ordinal()];
  }

  public boolean isMultiple() {
    return mNode.isMultiple();
  }

  public boolean isSearchable() {
    return mNode.isSearchable();
  }

  public String getDescription() {
    return mNode.getDescription();
  }

  public boolean isDeprecated() {
    return mNode.isDeprecated(false);
  }

  public String getDeprecation() {
    return mNode.getDeprecation(false);
  }

  public String getScript() {
    return mNode.getScript();
  }

  public ValueFormat getValueFormat() {
    return new ValueFormat() {
      public Object parse(String inputValue) throws IllegalArgumentException {
        Object result = mNode.getInputFormat().parse(inputValue);
        // Failure is detected by identity: a result that is the very same String object passed in
        // counts as a non-match, while an equal but distinct object is accepted.
        if (result == inputValue) {
          throw new IllegalArgumentException("The value "
              + inputValue
              + " does not match the input format rules for data model node "
              + mNode.getPath());
        }
        return result;
      }

      public String format(Object value, Locale locale) {
        // The value is first converted to its serialized form, and only that form reaches the
        // output format together with the locale.
        return mNode.getOutputFormat().format(DataModelNodeValueSerializer.serialize(value), locale);
      }
    };

  }

  public Iterable<DataModelNode> getChildren() {
    return new Iterable<DataModelNode>() {
      public Iterator<DataModelNode> iterator() {
        return new ChildrenIterator(mNode.getChildren().iterator());
      }
    };
  }

  private static class ChildrenIterator implements Iterator<DataModelNode> {

    private Iterator<de.dorrevia.mtext.format.datamapping.DataModelNode> mIterator;

    public ChildrenIterator(Iterator<de.dorrevia.mtext.format.datamapping.DataModelNode> iterator) {
      mIterator = iterator;
    }

    public boolean hasNext() {
      return mIterator.hasNext();
    }

    public DataModelNode next() {
      // A new wrapper is created on every step, so two passes yield distinct objects for the same
      // child.
      return new DataModelNodeImpl(mIterator.next());
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  public DataModelNode getChildByName(String childName) {
    de.dorrevia.mtext.format.datamapping.DataModelNode child = mNode.getChildByName(childName);
    return child == null ? null : new DataModelNodeImpl(child);
  }

  public String getDialogLabel() {
    return mNode.getValidation().getLabel();
  }

  public DataModelNodeValidation getValidation() {
    return new DataModelNodeValidationImpl(mNode.getValidation());
  }

  public String getPath() {
    return mNode.getPath();
  }

  public String getResourceName() {
    return mNode.getResourceName();
  }

  public boolean isFromReference() {
    // A node counts as coming from a reference exactly when it has a reference parent;
    // getReferenceResourceName returns that parent's reference file, or null otherwise.
    return mNode.getReferenceParent() != null;
  }
  
  public String getReferenceResourceName() {
    de.dorrevia.mtext.format.datamapping.DataModelNode rp = mNode.getReferenceParent();
    if (rp != null)
      return rp.getRefFile();
    return null;
  }

  public boolean isLeaf() {
    return mNode.isLeaf();
  }

  private de.dorrevia.mtext.format.datamapping.DataModelNode mNode;

}
