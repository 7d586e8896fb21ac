/*
 * Rejects a value that matches, ignoring case, any value found at the XPath in the
 * unique-name-xpath parameter. refreshValue rebuilds a lower-cased set of those values before the
 * inherited refresh, and isValid checks the set after the inherited checks; without a value
 * provider the set is null and the uniqueness check passes.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UniqueStringNodeEditor extends StringNodeEditor {

   public static final String UNIQUE_NAME_XPATH = "unique-name-xpath";

   /**
    * null turns the uniqueness check off; refreshValue fills it.
    */
   private Set<String> mUsedStrings = null;

   @Override
   protected boolean isValid(String newValue) {
      if (!super.isValid(newValue)) {
         return false;
      }
      boolean result = isValidUniqueName(newValue);
      return result;
   }

   private boolean isValidUniqueName(String newValue) {
      if (mUsedStrings == null) {
         return true;
      }
      String normalizeValue = normalizeValue(newValue);
      if (mUsedStrings.contains(normalizeValue)) {
         return false;
      }
      return true;
   }

   @Override
   public void setValueProvider(INodeValueProvider valueProvider) {
      super.setValueProvider(valueProvider);
      if (valueProvider == null) {
         // Clearing the provider drops the set; the next refreshValue with a provider builds it
         // again.
         mUsedStrings = null;
      }
   }

   @Override
   public void refreshValue() {
      INodeValueProvider valueProvider = getValueProvider();
      if (valueProvider != null) {
         String uniqueNameXPathExpression = getEditorParamValue(UNIQUE_NAME_XPATH);
         
         String[] nodeValues = valueProvider.resolveXPathNodeValues(uniqueNameXPathExpression, true, true);
         for (int i = 0; i < nodeValues.length; i++) {
            // Lower-casing makes Name and NAME the same value; duplicates collapse in the set.
            nodeValues[i] = normalizeValue(nodeValues[i]);
         }
         mUsedStrings = new HashSet<>(Arrays.asList(nodeValues));
      }
      else {
         mUsedStrings = null;
      }
      // Called after the set is rebuilt, so the set is current before the inherited refresh runs.
      super.refreshValue();
   }

   @Override
   protected String getValidTooltipTextForInvalidValue(String newValue) {
      String result;
      boolean validUniqueName = isValidUniqueName(newValue);
      if (!validUniqueName) {
         result = XMLEditorMessages.UI_UNIQUE_NODE_EDITOR_UNIQUE_VALUE_TOOLTIP;
      }
      else {
         result = super.getValidTooltipTextForInvalidValue(newValue);
      }
      return result;
   }

   private String normalizeValue(String value) {
      // toLowerCase uses the default locale; a null value stays null.
      String result = (value != null) ? value.toLowerCase() : value;
      return result;
   }

}
