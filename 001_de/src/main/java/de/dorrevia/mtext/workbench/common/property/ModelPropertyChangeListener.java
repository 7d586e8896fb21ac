/*
 * Callbacks for a changed model property and for a full reload.
 */
package de.dorrevia.mtext.workbench.common.property;

public interface ModelPropertyChangeListener
{
    public void     reloaded();
    public void     propertyChange(String propertyName, String value, String oldValue);
}
