/*
 * Rebuilds a table Column through a Column.Builder whose parent must be a Table. Its visibility
 * condition can arrive either as a visibleIf attribute or as a VisibleIf child element. A Style
 * child sets the column style. Unlike Cell, it registers no processor for nested content, so it
 * accepts only these children and those the base class registers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer class for {@link Column}
 * 
 */
public class ColumnDeserializer
    extends
      ContentElementDeserializer<Column, Column.Builder> {

  /**
   * Factory
   * 
   */
  static public class Factory implements AbstractDeserializer.DeserializerFactory<Column> {

    @Override
    public ColumnDeserializer createDeserializer() {
      return new ColumnDeserializer();
    }
  }

  /**
   * Constructs a ColumnDeserializer
   */
  public ColumnDeserializer() {
    super("Column");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context)
      throws SerializationException {
    super.deserializeAttributes(input, context);

    // The attribute form is passed on as a raw string. ColumnSerializer writes only the VisibleIf
    // element, so this path serves input that uses the attribute.
    mBuilder.setVisibleIfScript(input.getAttributeValue("visibleIf"));
  }

  @Override
  protected Class<?> getParentObjectClass() {
    return Table.class;
  }

  @Override
  protected boolean checkParentObject(Object parent) {
    return parent instanceof Table;
  }

  @Override
  protected Column.Builder createBuilder(Object parent) {
    // The cast matches the Table type that checkParentObject accepts.
    return Column.builder((Table) parent);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void initChildElementProcessors() {
    super.initChildElementProcessors();

    {
      // This goes through the Script overload of the same setter as the attribute, so a later call
      // overwrites an earlier one.
      registerChildElementProcessor(new ChildElementProcessor<Script>("VisibleIf",
          Script.class)
      {

        public void processDeserializedChild(Script child) throws SerializationException {
          mBuilder.setVisibleIfScript(child);
        }

      });
    }
    {
      registerChildElementProcessor(new ChildElementProcessor<ColumnStyle>("Style",
          ColumnStyle.class)
      {

        public void processDeserializedChild(ColumnStyle child) throws SerializationException {
          mBuilder.setStyle(child);
        }

      });
    }

  }
}
