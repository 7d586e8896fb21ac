/*
 * Resolves script property names that start with "$" lazily into data provider objects for Rhino
 * scripts. A lookup first goes through the normal property and prototype chain. Only when that
 * finds nothing, the name is parsed by the data provider manager, using the document position,
 * variable values and parent given to the constructor. Script-based providers are turned into
 * scriptables by the script manager, and all other providers are wrapped by DataNode. get itself
 * never stores the resolved object, so each such access parses the name again.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager.ParseResult;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProvider;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager.ScopeScriptableEntry;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class DynamicDataProviderScriptable extends ScriptableObject
{
   private DataModelScriptManager mScriptManager;
   private DataProviderManager mDataProviderManager;
   private int mDocumentPosition;
   private AbstractDocumentPart mParent;
   private VariableValues mVariableValues;
   /**
    * The caller's list is passed unchanged to the script manager for every script provider this
    * object resolves.
    */
   private List<ScopeScriptableEntry> mUsedScriptables;

   public DynamicDataProviderScriptable(ScriptableObject prototype, DataModelScriptManager scriptManager,
                                        DataProviderManager dataProviderManager, VariableValues variableValues,
                                        int documentPosition, AbstractDocumentPart parent,
                                        List<ScopeScriptableEntry> usedScriptables)
   {
      // Because a prototype is set, super.get also searches it, and any "$" name defined there
      // wins over provider resolution.
      setPrototype(prototype);
      mScriptManager = scriptManager;
      mDataProviderManager = dataProviderManager;
      mDocumentPosition = documentPosition;
      mParent = parent;
      mVariableValues = variableValues;
      mUsedScriptables = usedScriptables;
   }

   @Override
   public String getClassName()
   {
      return "ScriptDataProvider";
   }

   @Override
   public Object get(String name, Scriptable start)
   {
      Object result = super.get(name, start);

      // Rhino signals a missing property with NOT_FOUND; null and Undefined are treated the same
      // way, so an explicitly undefined property still triggers provider lookup.
      if ((result == null || Undefined.instance.equals(result) || NOT_FOUND.equals(result)))
      {
         if (isDataProviderName(name))
         {
            // If parsing gives no result or no provider, the value from super.get is returned
            // unchanged, for example NOT_FOUND.
            ParseResult parseRes = mDataProviderManager.parse(mDocumentPosition, name, mVariableValues, mParent);

            if (parseRes != null && parseRes.getProvider() != null)
            {
               DataProvider provider = parseRes.getProvider();

               if (provider instanceof ScriptDataProvider)
               {
                  result = mScriptManager.getScriptable((ScriptDataProvider) provider, mDocumentPosition, mParent,
                                                        mUsedScriptables);
               } else
               {
                  result = DataNode.create(parseRes.getProvider());
               }
            }
         }
      }

      return result;
   }

   private boolean isDataProviderName(String name)
   {
      // For example, "$customer" qualifies, while "customer" and "" do not.
      if (!StringUtilities.isEmpty(name) && name.startsWith("$"))
      {
         return true;
      }

      return false;
   }
}
