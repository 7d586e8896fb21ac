/*
 * Reads a Header element inside a table into a TableHeader through its builder, mirroring
 * TableHeaderSerializer. After the superclass attributes, the occurrence attribute is converted
 * and set on the builder. Child processors then take a Style element and the header's row and part
 * content. The builder is bound to the enclosing Table that is passed in as the parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrenceConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableHeaderDeserializer extends NonLeafContentElementDeserializer<TableHeader, TableHeader.Builder> {

    /**
     * Returns a new deserializer on every call, so instances and their builder state are not
     * shared.
     */
    public static class Factory implements DeserializerFactory<TableHeader> {

        @Override
        public TableHeaderDeserializer createDeserializer() {
            return new TableHeaderDeserializer();
        }

    }

    //#########################################################################

    public TableHeaderDeserializer() {
        // This must equal both the element name TableHeaderSerializer writes and the name the
        // Headers wrapper in TableDeserializer looks for.
        super("Header");
    }

    //#########################################################################

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // The serializer omits occurrence when it is ALL. A header with ALL therefore round-trips
        // only if deconvert yields ALL when the attribute is absent.
        mBuilder.setOccurrence(
                new TableHeaderOccurrenceConverter().deconvert(input.getAttributeValue("occurrence")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The Style child here is a TableHeaderStyle, distinct from the table and footer style
        // types, and it goes to setStyle.
        registerChildElementProcessor(
                new ChildElementProcessor<TableHeaderStyle>("Style", TableHeaderStyle.class) {

                    @Override
                    public void processDeserializedChild(TableHeaderStyle child) throws SerializationException {
                        mBuilder.setStyle(child);
                    }

        });
        // These content kinds have no override, so the base ChildElementProcessor's handling
        // applies to them.
        registerChildElementProcessor(new ChildElementProcessor<TableExtensionDef>("TableExtensionDef", TableExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePartRef>("TablePartRef", TablePartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePartSelector>("TablePartSelector", TablePartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePart>("TablePart", TablePart.class));
        registerChildElementProcessor(new ChildElementProcessor<Row>("Row", Row.class));
    }

    @Override
    protected TableHeader.Builder createBuilder(Object parent) {
        // The cast is to Table, the same type checkParentObject accepts and getParentObjectClass
        // reports, so a header can only be read under a table.
        return TableHeader.builder((Table) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return Table.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof Table;
    }

}
