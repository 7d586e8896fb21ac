/*
 * Reads a "TablePart" element back into a TablePart, building it through a TablePart.Builder bound
 * to the enclosing TableElement. On top of the processors inherited from PartDeserializer, it maps
 * five child element names to the classes they produce: extension definitions, references,
 * selectors, nested table parts and rows. The parent check, the reported parent class and builder
 * creation all require a TableElement parent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class TablePartDeserializer extends PartDeserializer<TablePart, TablePart.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePart> {

        @Override
        public TablePartDeserializer createDeserializer() {
            return new TablePartDeserializer();
        }
    }

    public TablePartDeserializer() {
        super("TablePart");
    }

    @SuppressWarnings("unchecked")
	protected void initChildElementProcessors() {
        // The inherited processors are registered first, and these five are added on top, one for
        // each accepted child element name.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor("TableExtensionDef", TableExtensionDef.class));
        registerChildElementProcessor(new ChildElementProcessor("TablePartRef", TablePartRef.class));
        registerChildElementProcessor(new ChildElementProcessor("TablePartSelector", TablePartSelector.class));
        registerChildElementProcessor(new ChildElementProcessor("TablePart", TablePart.class));
        registerChildElementProcessor(new ChildElementProcessor("Row", Row.class));
    }

    protected TablePart.Builder createBuilder(Object parent) {
        // The cast holds only for a TableElement parent; any other type throws ClassCastException
        // here.
        return TablePart.builder(((TableElement) parent));
    }

    protected Class<?> getParentObjectClass() {
        return TableElement.class;
    }

    protected boolean checkParentObject(Object parent) {
        return parent instanceof TableElement;
    }
}
