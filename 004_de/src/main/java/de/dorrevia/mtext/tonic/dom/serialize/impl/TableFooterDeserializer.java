/*
 * Reads a Footer element inside a table into a TableFooter through its builder, mirroring
 * TableFooterSerializer. After the superclass attributes, the occurrence attribute is converted
 * and set on the builder. Child processors then take a Style element and the footer's row and part
 * content. The builder is tied to the enclosing Table passed in as the parent.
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
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TableFooterDeserializer extends NonLeafContentElementDeserializer<TableFooter, TableFooter.Builder> {

    /**
     * Returns a new deserializer on every call, so builder state is not shared between uses of
     * separate instances.
     */
    public static class Factory implements DeserializerFactory<TableFooter> {

        @Override
        public TableFooterDeserializer createDeserializer() {
            return new TableFooterDeserializer();
        }

    }

   //#########################################################################

    public TableFooterDeserializer() {
        // This must equal both the element name TableFooterSerializer writes and the name the
        // Footers wrapper in TableDeserializer looks for.
        super("Footer");
    }

   //#########################################################################

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // The serializer leaves occurrence out when it is ALL. A footer with ALL therefore
        // round-trips only if deconvert yields ALL when the attribute is absent.
        mBuilder.setOccurrence(new TableFooterOccurrenceConverter().deconvert(input.getAttributeValue("occurrence")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // The Style child here is a TableFooterStyle, not the table-level TableStyle, and it is
        // passed to setStyle.
        registerChildElementProcessor(
                new ChildElementProcessor<TableFooterStyle>("Style", TableFooterStyle.class) {

                    @Override
                    public void processDeserializedChild(TableFooterStyle child) throws SerializationException {
                        mBuilder.setStyle(child);
                    }

        });
        // These content kinds have no override, so the base ChildElementProcessor's handling
        // applies to each of them.
        registerChildElementProcessor(new ChildElementProcessor<TableExtensionDef>("TableExtensionDef", TableExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePartRef>("TablePartRef", TablePartRef.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePartSelector>("TablePartSelector", TablePartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor<TablePart>("TablePart", TablePart.class));
        registerChildElementProcessor(new ChildElementProcessor<Row>("Row", Row.class));
    }

    @Override
    protected TableFooter.Builder createBuilder(Object parent) {
        // The cast is to Table, the type checkParentObject accepts and getParentObjectClass
        // reports, so a footer is only read as a child of a table.
        return TableFooter.builder((Table) parent);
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
