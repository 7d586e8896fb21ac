/*
 * Base serializer for UI element containers. It only restates the UI namespace that
 * UIElementSerializer already returns, and subclasses inherit the same value.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.ui.common.UIElementContainer;

public abstract class UIElementContainerSerializer<T extends UIElementContainer>
        extends UIElementSerializer<T> {

    protected UIElementContainerSerializer(String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
