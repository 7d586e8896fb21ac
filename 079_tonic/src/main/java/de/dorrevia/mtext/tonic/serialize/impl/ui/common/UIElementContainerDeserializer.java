/*
 * Shared base for deserializers of UI element containers; it adds nothing to
 * UIElementDeserializer's handling of Optional and Name.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.ui.common.UIElementContainer;

public abstract class UIElementContainerDeserializer<T extends UIElementContainer<?>>
        extends UIElementDeserializer<T> {

    protected UIElementContainerDeserializer(String serializedClassName) {
        super(serializedClassName);
    }

}
