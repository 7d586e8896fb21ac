/*
 * Rebuilds a table Cell whose parent must be a RowElement. Column and row spans can be given
 * either as attributes or as ColSpan and RowSpan child elements, and both forms feed the same
 * builder setters. headerCellIds is an attribute holding a list that StringArrayConverter splits
 * into strings. A Style child and nested Container children complete the cell.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.StringArrayConverter;

/**
 * Deserializer for a {@link Cell}
 * 
 */
public class CellDeserializer
    extends
      NonLeafContentElementDeserializer<Cell, Cell.Builder> {

  /**
   * Factory
   * 
   */
  static public class Factory implements AbstractDeserializer.DeserializerFactory<Cell> {

    @Override
    public CellDeserializer createDeserializer() {
      return new CellDeserializer();
    }
  }

  /**
   * Constructs a CellDeserializer
   */
  public CellDeserializer() {
    super("Cell");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    // Spans read from attributes are plain strings passed to the string overloads of the setters.
    // The ColSpan and RowSpan child elements below call the Script overloads instead.
    // CellSerializer writes only the element form.
    mBuilder.setColSpanScript(input.getAttributeValue("colSpan"));
    mBuilder.setRowSpanScript(input.getAttributeValue("rowSpan"));
    // This uses the same converter CellSerializer uses to write the attribute, so the id list
    // survives a write and a read unchanged.
    mBuilder.setHeaderCellIds(new StringArrayConverter().deconvert(input
        .getAttributeValue("headerCellIds")));
  }

  @Override
  protected Class<?> getParentObjectClass() {
    return RowElement.class;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    return parent instanceof RowElement;
  }

  @Override
  protected Cell.Builder createBuilder(Object parent) {
    // The cast relies on checkParentObject having accepted a RowElement.
    return Cell.builder((RowElement) parent);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    {
      // A span given as an element goes through the same setter as the attribute form, so
      // whichever runs last sets the value.
      registerChildElementProcessor(new ChildElementProcessor<Script>("ColSpan",
          Script.class)
      {

        public void processDeserializedChild(Script child) throws SerializationException {
          mBuilder.setColSpanScript(child);
        }

      });
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<Script>("RowSpan",
          Script.class)
      {

        public void processDeserializedChild(Script child) throws SerializationException {
          mBuilder.setRowSpanScript(child);
        }

      });
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<CellStyle>("Style",
          CellStyle.class)
      {

        public void processDeserializedChild(CellStyle child) throws SerializationException {
          mBuilder.setStyle(child);
        }

      });
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<Container>("Container",
          Container.class));
    }

  }

}
