/*
 * Reads a TablePartSelector element into a TablePartSelector, built from a builder tied to the
 * enclosing TableElement. The children accepted beyond the inherited processors are TablePartRef,
 * TablePartSelector and TablePart, so a table selector can hold another one. createBuilder casts
 * the parent to TableElement, while checkParentObject makes the same test without throwing. The
 * nested Factory produces a new instance for each request.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector;

import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class TablePartSelectorDeserializer
    extends PartSelectorDeserializer<TablePartSelector, TablePartSelector.Builder> {
    /**
     * Returns a new instance each time rather than a shared one.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePartSelector> {
        @Override
        public TablePartSelectorDeserializer createDeserializer() {
            return new TablePartSelectorDeserializer();
        }
    }

    public TablePartSelectorDeserializer() {
        super("TablePartSelector");
    }

    @Override
    protected void initChildElementProcessors() {
        // Runs before the registrations below, so the superclass processors stay active and the
        // three table child types are added.
        super.initChildElementProcessors();

        // all allowed child elements
        registerChildElementProcessor(new ChildElementProcessor<>("TablePartRef", TablePartRef.class));
        // A TablePartSelector may contain another TablePartSelector, which this same type of
        // deserializer then reads.
        registerChildElementProcessor(new ChildElementProcessor<>("TablePartSelector", TablePartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<>("TablePart", TablePart.class));
    }

    @Override
    protected TablePartSelector.Builder createBuilder(Object pParent) {
        // Only a TableElement parent gets past this cast; any other type throws
        // ClassCastException.
        TableElement parent = (TableElement)pParent;
        return TablePartSelector.builder(parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return TableElement.class;
    }

    @Override
    protected boolean checkParentObject(Object pObj) {
        return (pObj instanceof TableElement);
    }
}
