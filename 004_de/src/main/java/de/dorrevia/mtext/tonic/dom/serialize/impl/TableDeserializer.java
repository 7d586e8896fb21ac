/*
 * Reads a Table element back into a Table through a Table.Builder, as the counterpart of
 * TableSerializer. The superclass handles the attributes and elements common to non-leaf content.
 * This class adds processors for the Headers, Footers and Columns wrapper elements, a Style
 * element and the table's content children. Each wrapper processor registers its own inner
 * processor, so a Header inside Headers is deserialized as a TableHeader and then added to the
 * builder. The builder is created from the parent object, which has to be a ContainerElement.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableDeserializer extends NonLeafContentElementDeserializer<Table, Table.Builder> {

    /**
     * Each call builds a new TableDeserializer, so the builder state held in one instance is not
     * seen by another.
     */
    public static class Factory implements DeserializerFactory<Table> {

        @Override
        public TableDeserializer createDeserializer() {
            return new TableDeserializer();
        }

    }

    //#########################################################################

    public TableDeserializer() {
        // This name must equal the element name TableSerializer writes, "Table", or documents it
        // produces cannot be read back.
        super("Table");
    }

    //#########################################################################

    @Override
    protected void initChildElementProcessors() {
        // The superclass processors are registered first, and the table-specific ones below are
        // added on top of them.
        super.initChildElementProcessors();
        // Headers is only a wrapper. Its own processor set holds a single Header processor, so
        // each Header child becomes a TableHeader that is passed to addHeader in the order the
        // children are read.
        registerChildElementProcessor(new WrapperChildElementProcessor("Headers") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(
                        new ChildElementProcessor<TableHeader>("Header", TableHeader.class) {
                            @Override
                            public void processDeserializedChild(TableHeader child) throws SerializationException {
                                mBuilder.addHeader(child);
                            }
                        });
            }
        });
        // Footers works like Headers: each Footer child is deserialized as a TableFooter and
        // handed to addFooter.
        registerChildElementProcessor(new WrapperChildElementProcessor("Footers") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(
                        new ChildElementProcessor<TableFooter>("Footer", TableFooter.class) {
                            @Override
                            public void processDeserializedChild(TableFooter child) throws SerializationException {
                                mBuilder.addFooter(child);
                            }
                        });
            }
        });
        // Columns works like Headers: each Column child is appended with addColumn, so column
        // order follows the input order.
        registerChildElementProcessor(new WrapperChildElementProcessor("Columns") {
            @Override
            protected void initChildElementProcessors() {
                registerChildElementProcessor(
                        new ChildElementProcessor<Column>("Column", Column.class) {
                            @Override
                            public void processDeserializedChild(Column child) throws SerializationException {
                                mBuilder.addColumn(child);
                            }
                        });
            }
        });
        // A Style child is read as a TableStyle, not a header or footer style, and setStyle is
        // called once for each Style element read.
        registerChildElementProcessor(
                new ChildElementProcessor<TableStyle>("Style", TableStyle.class) {

                    @Override
                    public void processDeserializedChild(TableStyle child) throws SerializationException {
                        mBuilder.setStyle(child);
                    }

        });
        // The five content kinds registered from here on have no processDeserializedChild
        // override, so the base ChildElementProcessor's own handling applies to them.
        registerChildElementProcessor(new ChildElementProcessor<TableExtensionDef>("TableExtensionDef", TableExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePartRef>("TablePartRef", TablePartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePartSelector>("TablePartSelector", TablePartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePart>("TablePart", TablePart.class));
        registerChildElementProcessor(new ChildElementProcessor<Row>("Row", Row.class));
    }

    @Override
    protected Table.Builder createBuilder(Object parent) {
        // The cast succeeds only for a ContainerElement. That is the type checkParentObject
        // accepts and getParentObjectClass reports, so all three methods must change together.
        return Table.builder((ContainerElement) parent);
    }

    @Override
    protected Class<?> getParentObjectClass() {
        return ContainerElement.class;
    }

    @Override
    protected boolean checkParentObject(Object parent) {
        return parent instanceof ContainerElement;
    }
}
