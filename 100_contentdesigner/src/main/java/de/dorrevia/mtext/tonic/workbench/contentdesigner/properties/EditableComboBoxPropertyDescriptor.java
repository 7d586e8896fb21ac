/*
 * Combo property descriptor over the given labels that switches off both read-only flags of its
 * base class as soon as it is constructed.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.workbench.common.property.AbstractComboPropertyDescriptor;

public class EditableComboBoxPropertyDescriptor extends AbstractComboPropertyDescriptor
  {
    public EditableComboBoxPropertyDescriptor(Object id, String displayName, String[] labels)
      {
        super(id, displayName, labels);
        setReadOnly(false);
        setPropertyReadOnly(false);
      }
  }
