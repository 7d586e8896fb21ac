/*
 * Returns localized UI text for this editor from one resource bundle that is loaded once when the
 * class initializes.
 */
package de.dorrevia.mtext.tonic.workbench.scriptconfigeditor;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message helper class.
 */
public class Messages {

   private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.scriptconfigeditor.messages";

   private static final MessageHelper HELPER;

   static {
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
      HELPER = new MessageHelper(bundle);
   }

   private Messages() {
   }

   public static String getString(String key) {
      try {
         return HELPER.getString(key);
      } catch (MissingResourceException e) {
         // A key the helper reports missing comes back marked, so key Foo.TITLE shows as
         // !Foo.TITLE! in the UI instead of throwing.
         return '!' + key + '!';
      }
   }

}
