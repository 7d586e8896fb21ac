/*
 * Reads a "Footer" element into a TableFooter through a TableFooter.Builder that is bound to the
 * enclosing Table. The base deserializer drives the steps. createBuilder makes the builder from
 * the parent object, and deserializeAttributes sets the occurrence. Nested elements are then
 * routed by name to the processors registered in initChildElementProcessors. Only a "Style" child
 * is stored by this class itself; the other registered kinds go to the default processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrenceConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for table footers.
 * 
 */
public class TableFooterDeserializer extends NonLeafContentElementDeserializer<TableFooter, TableFooter.Builder>
{

  @SuppressWarnings("javadoc")
  public static class Factory implements AbstractDeserializer.DeserializerFactory<TableFooter>
  {
    @Override
    public TableFooterDeserializer createDeserializer()
    {
      return new TableFooterDeserializer();
    }
  }

  /**
   * Constructor.
   */
  public TableFooterDeserializer()
  {
    // "Footer" is the element name this deserializer answers to, the same name
    // TableFooterSerializer writes.
    super("Footer");
  }

  @Override
  protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
  {
    super.deserializeAttributes(input, context);

    // The attribute is read even when it is absent. TableFooterSerializer omits it when the
    // occurrence is ALL, so whatever deconvert returns for a missing value is what the builder
    // receives. mBuilder must already exist when this runs.
    mBuilder.setOccurrence(new TableFooterOccurrenceConverter().deconvert(input.getAttributeValue("occurrence")));
  }

  @Override
  protected void initChildElementProcessors()
  {
    super.initChildElementProcessors();

    // A Style child goes to setStyle on the builder instead of being treated as footer content.
    registerChildElementProcessor(new ChildElementProcessor<TableFooterStyle>("Style", TableFooterStyle.class)
    {
      @Override
      public void processDeserializedChild(TableFooterStyle child)
          throws SerializationException
      {
        mBuilder.setStyle(child);
      }
    });
    // These five kinds are registered without an override, so what happens to them is the base
    // processor's default. An element name not registered here is not matched by any processor of
    // this class.
    registerChildElementProcessor(new ChildElementProcessor<TableExtensionDef>("TableExtensionDef", TableExtensionDef.class));
    registerChildElementProcessor(new ChildElementProcessor<TablePartRef>("TablePartRef", TablePartRef.class));
    registerChildElementProcessor(new ChildElementProcessor<TablePartSelector>("TablePartSelector", TablePartSelector.class));
    registerChildElementProcessor(new ChildElementProcessor<TablePart>("TablePart", TablePart.class));
    registerChildElementProcessor(new ChildElementProcessor<Row>("Row", Row.class));
  }

  @Override
  protected TableFooter.Builder createBuilder(Object parent)
  {
    // The cast throws ClassCastException if the parent is not a Table; checkParentObject tests the
    // same type.
    return TableFooter.builder((Table) parent);
  }

  protected Class<?> getParentObjectClass()
  {
    return Table.class;
  }

  protected boolean checkParentObject(Object parent)
  {
    return parent instanceof Table;
  }
}
