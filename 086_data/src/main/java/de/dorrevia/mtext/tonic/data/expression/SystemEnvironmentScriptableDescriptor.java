/*
 * Maps SystemEnvironmentScriptable to a JavaScript class of that name that inherits from
 * AbstractScriptable and adds no prototype properties.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.SystemEnvironmentScriptable;

class SystemEnvironmentScriptableDescriptor extends ScriptableDescriptor<SystemEnvironmentScriptable>
{

   @Override
   public String getClassName()
   {
      return "SystemEnvironmentScriptable";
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
