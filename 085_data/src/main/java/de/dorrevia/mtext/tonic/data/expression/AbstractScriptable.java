/*
 * Base Scriptable that stores whatever wrapper object is set on it; getWrapper returns null until
 * setWrapper is called.
 */
package de.dorrevia.mtext.tonic.data.expression;

public abstract class AbstractScriptable implements Scriptable
{
   private Object mWrapper;

   protected AbstractScriptable()
   {
   }

   @Override
   public void setWrapper(Object wrapper)
   {
      mWrapper = wrapper;
   }

   @Override
   public Object getWrapper()
   {
      return mWrapper;
   }
}
