/*
 * Reads a TablePartSelector. The inherited deserializers put its attributes into a builder, and
 * this subclass registers processors for table part references, nested table selectors and table
 * parts. The builder is tied to the parent, which must be a TableElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class TablePartSelectorDeserializer
    extends PartSelectorDeserializer<TablePartSelector, TablePartSelector.Builder>
{
  /**
   * Returns a new deserializer on every call, so builder state is not shared across reads.
   */
  public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePartSelector> {
    public TablePartSelectorDeserializer createDeserializer() {
      return new TablePartSelectorDeserializer();
    }
  }

  /**
   * The name names the serialized element and has to match the writing side for TablePartSelector.
   */
  public TablePartSelectorDeserializer() {
    // Need to pass serialized class name to super-class constructor
    super("TablePartSelector");
  }

  /**
   * The super-class processors are registered first so they are kept. TablePartRef, nested
   * TablePartSelector and TablePart processors are then added, the selector one allowing selectors
   * to nest.
   */
  @Override
  protected void initChildElementProcessors() {
    // Add processors of super-class
    super.initChildElementProcessors();

    // Processor for TablePartRef
    registerChildElementProcessor(new ChildElementProcessor("TablePartRef", TablePartRef.class));

    // Processor for child TablePartSelector
    registerChildElementProcessor(new ChildElementProcessor("TablePartSelector", TablePartSelector.class));

    // Processor for TablePart
    registerChildElementProcessor(new ChildElementProcessor("TablePart", TablePart.class));
  }

  protected Class<?> getParentObjectClass() {
    return TableElement.class;
  }

  /**
   * Only TableElement parents pass, matching the cast in createBuilder, which would throw
   * ClassCastException for any other parent.
   */
  protected boolean checkParentObject(Object parent) {
    return parent instanceof TableElement;
  }

  @Override
  protected TablePartSelector.Builder createBuilder(Object parent) {
    return TablePartSelector.builder((TableElement) parent);
  }
}
