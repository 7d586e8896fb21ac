/*
 * Describes MutableDataNode to the script layer. It yields a JavaScript class named
 * MutableDataNode that inherits from DataNode's class. Its constructor builds a MutableDataNode
 * from the converted argument array. It also defines two function properties, _add and
 * _addInstance, each bound to the scriptable it is read from.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.MutableDataNode;

class MutableDataNodeDescriptor extends ScriptableDescriptor<MutableDataNode>
{

   @Override
   public String getClassName()
   {
      return "MutableDataNode";
   }

   @Override
   public Class<? extends Scriptable> getParentClass()
   {
      return DataNode.class;
   }

   @Override
   protected void initProperties()
   {
      // The whole converted argument array goes to the MutableDataNode constructor unchanged;
      // executeConstructor wraps the new node as its JavaScript object.
      mConstructor = new FunctionProp() {
         public Object execute(Object[] args)
         {
            return new MutableDataNode(args);
         }
      };
      mProperties.put("_add", new PropertyGetter<MutableDataNode>() {      
         public Object get(final MutableDataNode scriptable)
         {
            // A new function object is made on each property read and captures that scriptable.
            // The TypeInfo pairs MutableDataNode with the parameter classes DataNode and Object.
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  // A first argument that is not a DataNode throws ClassCastException, and fewer
                  // than two arguments throw ArrayIndexOutOfBoundsException.
                  DataNode arg0 = (DataNode)args[0];
                  Object arg1 = args[1];
                  Object result = scriptable._add(arg0, arg1);
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(MutableDataNode.class, new Class<?>[]{DataNode.class, Object.class});
               }
            };
         }
      });
      mProperties.put("_addInstance", new PropertyGetter<MutableDataNode>() {      
         public Object get(final MutableDataNode scriptable)
         {
            return new TypedFunctionProp() {
               
               public Object execute(Object[] args)
               {
                  Object arg0 = args[0];
                  Object result = scriptable._addInstance(arg0);
                  return result;
               }
               public TypeInfo getTypeInfo()
               {
                  return new TypeInfo(MutableDataNode.class, new Class<?>[]{Object.class});
               }
            };
         }
      });
   }
   
}
