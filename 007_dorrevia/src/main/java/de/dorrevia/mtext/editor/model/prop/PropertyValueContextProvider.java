/*
 * Supplies the context that PropertyValues stamps onto each value it creates.
 */
package de.dorrevia.mtext.editor.model.prop;

public interface PropertyValueContextProvider
{
    PropertyValueContext getContext();
}
