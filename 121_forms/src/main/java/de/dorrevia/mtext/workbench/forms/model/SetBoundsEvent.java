/*
 * Property change event from a designer object, named by its class name.
 */
package de.dorrevia.mtext.workbench.forms.model;

public class SetBoundsEvent extends PropertyChangeEvent
{
  public SetBoundsEvent(DesignerObject source)
  {
    super(2, SetBoundsEvent.class.getName(), source);
  }
}
