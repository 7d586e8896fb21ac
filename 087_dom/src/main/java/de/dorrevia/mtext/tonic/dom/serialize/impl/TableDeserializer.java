/*
 * Rebuilds a Table under a ContainerElement parent. After the superclass's processors,
 * initChildElementProcessors registers three wrapper elements, Headers, Footers and Columns, each
 * with its own processor for the repeated inner element. It also registers a Style processor and
 * plain name-to-class entries for TableExtensionDef, TablePartRef, TablePartSelector, TablePart
 * and Row. Header, footer and column entries are appended one by one through add methods, while
 * the style goes through setStyle. createBuilder and the parent checks both rely on the parent
 * being a ContainerElement.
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
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Deserializer for the public element <code>Table</code>.
 *
 */
public class TableDeserializer extends NonLeafContentElementDeserializer<Table, Table.Builder> {

    /**
     * Returns a new TableDeserializer on every call.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<Table> {

        @Override
        public TableDeserializer createDeserializer() {
            return new TableDeserializer();
        }
    }

    public TableDeserializer() {
        super("Table");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // This class registers the Header processor inside the Headers wrapper's own
        // initChildElementProcessors, not at table level, so a Header element is matched there
        // within the wrapper.
        registerChildElementProcessor(
            new WrapperChildElementProcessor("Headers") {
                protected void initChildElementProcessors() {
                    registerChildElementProcessor(
                        new ChildElementProcessor<TableHeader>("Header", TableHeader.class) {
                            @Override
                            public void processDeserializedChild(TableHeader child) throws SerializationException {
                                // addHeader is called once per Header. For a Headers wrapper
                                // holding three Header elements, the builder receives three
                                // headers, in the order they are processed.
                                mBuilder.addHeader(child);
                            }
                        }
                    );
                }
            }
        );

        // Footers works the same way as Headers, with each Footer passed to addFooter.
        registerChildElementProcessor(
            new WrapperChildElementProcessor("Footers") {
                protected void initChildElementProcessors() {
                    registerChildElementProcessor(
                        new ChildElementProcessor<TableFooter>("Footer", TableFooter.class) {
                            @Override
                            public void processDeserializedChild(TableFooter child) throws SerializationException {
                                mBuilder.addFooter(child);
                            }
                        }
                    );
                }
            }
        );

        // Each Column inside the Columns wrapper is appended through addColumn.
        registerChildElementProcessor(
            new WrapperChildElementProcessor("Columns") {
                protected void initChildElementProcessors() {
                    registerChildElementProcessor(
                        new ChildElementProcessor<Column>("Column", Column.class) {
                            @Override
                            public void processDeserializedChild(Column child) throws SerializationException {
                                mBuilder.addColumn(child);
                            }
                        }
                    );
                }
            }
        );

        // Style is read as TableStyle and stored through setStyle, outside any wrapper.
        registerChildElementProcessor(
            new ChildElementProcessor<TableStyle>("Style", TableStyle.class) {
                @Override
                public void processDeserializedChild(TableStyle child) throws SerializationException {
                    mBuilder.setStyle(child);
                }
            }
        );
        // The entries below carry no override, so their children are handled by the inherited
        // ChildElementProcessor behaviour.
        registerChildElementProcessor(
            new ChildElementProcessor<TableExtensionDef>(
                "TableExtensionDef", TableExtensionDef.class
            )
        );
        registerChildElementProcessor(
            new ChildElementProcessor<TablePartRef>("TablePartRef", TablePartRef.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<TablePartSelector>("TablePartSelector", TablePartSelector.class)
        );
        registerChildElementProcessor(
            new ChildElementProcessor<TablePart>("TablePart", TablePart.class)
        );
        // Row is registered directly at table level, unlike headers, footers and columns, which
        // this class registers only inside their wrappers.
        registerChildElementProcessor(
            new ChildElementProcessor<Row>("Row", Row.class)
        );
    }

    @Override
    protected Table.Builder createBuilder(final Object parent) {
        // Throws ClassCastException for a parent that is not a ContainerElement; checkParentObject
        // is false for such a parent and for null.
        return Table.builder((ContainerElement) parent);
    }

    /*---------------------------------------------------------------------------------------------------------------------------
     * Validation
     *-------------------------------------------------------------------------------------------------------------------------*/

    protected Class<?> getParentObjectClass() {
        // Names ContainerElement as the required parent type, consistent with checkParentObject
        // and the cast in createBuilder.
        return ContainerElement.class;
    }

    protected boolean checkParentObject(final Object parent) {
        return parent instanceof ContainerElement;
    }

}
