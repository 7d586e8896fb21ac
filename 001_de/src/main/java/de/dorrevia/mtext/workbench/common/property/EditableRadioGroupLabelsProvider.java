package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;

/**
 * Labels provider that also keeps the radio groups known to the editor, which sets and reads them.
 */
public interface EditableRadioGroupLabelsProvider extends AdvancedComboBoxLabelsProvider
{
   /**
    * Sets the list of radio groups currently known by the editor.
    * 
    * @param radioGroups the radio groups
    */
   public void setRadioGroups(RadioGroup[] radioGroups);
   
   /**
    * Returns the list of radio groups currently known by the editor.
    * 
    * @return the radio groups
    */
   public RadioGroup[] getRadioGroups();
}
