package de.dorrevia.mtext.workbench.common.property;

import java.util.Map;

/**
 * Wenn ein Property Descriptor diesen Interface implementiert, wird über die Methode computePropertyValue()
 * ein Wert ermittelt, den die Property haben sollte.
 */
public interface IDependentPropertyValueProvider {

    /**
     * The map holds the other property values, and the result is the value this property should
     * take.
     */
    Object computePropertyValue(Map<String, Object> propertyValues);
}
