/*
 * An enumeration option whose allowed values are DialogLocation.valueNames(); each constructor
 * only forwards its arguments with that list put first.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.util.options.EnumerationOption;

public class DialogLocationOption extends EnumerationOption {

   public DialogLocationOption(String name, String description, String value) {

      super(DialogLocation.valueNames(), name, description, value);
   }

   public DialogLocationOption(String name, String description, String value, boolean persistent) {

      super(DialogLocation.valueNames(), name, description, value, persistent);
   }

   public DialogLocationOption(String name, String description, String[] contextSection,
         String contextKey, String value) {

      super(DialogLocation.valueNames(), name, description, contextSection, contextKey, value);
   }

   public DialogLocationOption(String name, String description, String[] contextSection,
         String contextKey, String value, boolean persistent) {

      super(DialogLocation.valueNames(), name, description, contextSection, contextKey, value,
            persistent);
   }

   @Override
   public Object getValueAsObject() {

      // Turns the stored name into a DialogLocation; a name that valueOf rejects with
      // IllegalArgumentException yields ParentCenter instead, so an unknown name still gives a
      // usable location.
      String value = getValue();
      try {
         DialogLocation location = DialogLocation.valueOf(value);
         return location;
      }
      catch (IllegalArgumentException ex) {
         return DialogLocation.ParentCenter;
      }
   }

}
