/*
 * Integer editor whose default minimum value is 1 instead of the base default.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

public class PositiveIntegerNodeEditor extends IntegerNodeEditor
{
    @Override
    protected int getDefaultMinValue()
    {
        return 1;
    }
}
