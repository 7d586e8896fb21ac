/*
 * Maps RegressionTestScriptable to a JavaScript class of that name that inherits from
 * AbstractScriptable and adds no prototype properties of its own.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.RegressionTestScriptable;

class RegressionTestScriptableDescriptor extends ScriptableDescriptor<RegressionTestScriptable>
{

   @Override
   public String getClassName()
   {
      return "RegressionTestScriptable";
   }
   
   @Override
   public Class<? extends Scriptable> getParentClass()
   {
      return AbstractScriptable.class;
   }   

   @Override
   protected void initProperties()
   {
   }

}
