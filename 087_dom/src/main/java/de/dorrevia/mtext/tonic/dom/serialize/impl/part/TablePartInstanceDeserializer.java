/*
 * Reads a "TablePartInstance" element into a TablePartInstance, using a builder bound to the
 * enclosing part-instance parent. On top of the processors from AbstractPartInstanceDeserializer,
 * it accepts seven kinds of nested part instance. TablePartInstance is among them, so table
 * instances can nest as deeply as the input does. The parent type check, the reported parent class
 * and builder creation all agree on AbstractPartInstanceParent.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstanceParent;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

public class TablePartInstanceDeserializer extends AbstractPartInstanceDeserializer<TablePartInstance, TablePartInstance.Builder> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<TablePartInstance> {

        @Override
        public TablePartInstanceDeserializer createDeserializer() {
            return new TablePartInstanceDeserializer();
        }
    }

    public TablePartInstanceDeserializer() {
        super("TablePartInstance");
    }

    @SuppressWarnings("unchecked")
	protected void initChildElementProcessors() {
        // The base processors come first. Each registration below pairs an element name with the
        // class it yields, and each name equals that class's simple name.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor("ContainerPartInstance", ContainerPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("DocumentPartInstance", DocumentPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("ParPartInstance", ParPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("RootPartInstance", RootPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("RowPartInstance", RowPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("SectionPartInstance", SectionPartInstance.class));
        registerChildElementProcessor(new ChildElementProcessor("TablePartInstance", TablePartInstance.class));
    }

    protected TablePartInstance.Builder createBuilder(Object parent) {
        // Casting to AbstractPartInstanceParent throws ClassCastException for any other parent, so
        // this only works for the type that checkParentObject tests.
        return TablePartInstance.builder(((AbstractPartInstanceParent) parent));
    }

    protected Class<?> getParentObjectClass() {
        return AbstractPartInstanceParent.class;
    }

    protected boolean checkParentObject(Object parent) {
        return parent instanceof AbstractPartInstanceParent;
    }
}
