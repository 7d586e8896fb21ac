/*
 * Reads a "Tabs" element through a Tabs.Builder and registers one child processor so that nested
 * "Tab" elements are decoded as Tab objects. It adds no attribute handling of its own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;

public class TabsDeserializer extends AbstractBuilderDeserializer<Tabs, Tabs.Builder> {

    public static class Factory implements DeserializerFactory<Tabs> {

        @Override
        public TabsDeserializer createDeserializer() {
            return new TabsDeserializer();
        }
    }

    public TabsDeserializer() {
        super("Tabs");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // There is no processDeserializedChild override here, so what is done with each decoded
        // Tab is left to the base ChildElementProcessor. In RegionDeserializer, by contrast, the
        // anonymous processors store each child as a prop.
        registerChildElementProcessor(new ChildElementProcessor("Tab", Tab.class));
    }

    @Override
    protected Tabs.Builder createBuilder(Object context) {
        return Tabs.builder();
    }

    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object parentObject) {
        return true;
    }
}
