/*
 * Publishes DataNodeList to script as a child of DataNode. initProperties sets a constructor that
 * passes the raw argument array to new DataNodeList and registers three functions, _add, _remove
 * and _sort, each built on access as a TypedFunctionProp bound to the given list. _add and _remove
 * cast their single argument to DataNode and return null, while _sort casts its argument to
 * FunctionProp and returns the scriptable's result.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.DataNodeList;

/**
 * Maps the properties of the {@link DataNodeList} class to script.
 */
class DataNodeListDescriptor extends ScriptableDescriptor<DataNodeList>
{

  public DataNodeListDescriptor()
  {
  }

  @Override
  public String getClassName()
  {
    return "DataNodeList";
  }

  /**
   * Reports DataNode as the parent, which makes the chain DataNodeList, DataNode,
   * AbstractScriptable.
   */
  @Override
  public Class<? extends Scriptable> getParentClass()
  {
    return DataNode.class;
  }

  @Override
  protected void initProperties()
  {
    /*
     * Constructor.
     */
    mConstructor = new FunctionProp() {

      // An untyped FunctionProp; the whole args array, even an empty one, goes to the DataNodeList
      // constructor.
      @Override
      public Object execute(Object[] args)
      {
        return new DataNodeList(args);
      }
    };

    /*
     * Implementation for _add.
     */
    mProperties.put("_add", new PropertyGetter<DataNodeList>(){
                              // For _add, a non-DataNode argument throws ClassCastException, null
                              // passes the cast and reaches _add, and the script gets null back.
                              @Override
                              public Object get(final DataNodeList scriptable)
                              {
                                return new TypedFunctionProp() {
                                             @Override
                                             public Object execute(Object[] args)
                                             {
                                               scriptable._add((DataNode)(args[0]));
                                               return null;
                                             }
                                             @Override
                                             public TypeInfo getTypeInfo()
                                             {
                                               return new TypeInfo(Void.TYPE, 
                                                                   DataNode.class);
                                             }
                                           };
                              }
                            });

    /*
     * Implementation for _remove.
     */
    mProperties.put("_remove", new PropertyGetter<DataNodeList>(){
                                 // _remove mirrors _add in its cast, its arity and its null
                                 // result.
                                 @Override
                                 public Object get(final DataNodeList scriptable)
                                 {
                                   return new TypedFunctionProp() {
                                                @Override
                                                public Object execute(Object[] args)
                                                {
                                                  scriptable._remove((DataNode)(args[0]));
                                                  return null;
                                                }
                                                @Override
                                                public TypeInfo getTypeInfo()
                                                {
                                                  return new TypeInfo(Void.TYPE, 
                                                                      DataNode.class);
                                                }
                                              };
                                 }
                               });

    /*
     * Implementation for _sort.
     */
    mProperties.put("_sort", new PropertyGetter<DataNodeList>(){
                               // _sort needs a FunctionProp as args[0] and returns _sort's result,
                               // declared as DataNodeList; an args array with no elements throws
                               // ArrayIndexOutOfBoundsException.
                               @Override
                               public Object get(final DataNodeList scriptable)
                               {
                                 return new TypedFunctionProp() {
                                              @Override
                                              public Object execute(Object[] args)
                                              {
                                                Object result = scriptable._sort((FunctionProp)(args[0]));
                                                return result;
                                              }
                                              @Override
                                              public TypeInfo getTypeInfo()
                                              {
                                                return new TypeInfo(DataNodeList.class, 
                                                                    FunctionProp.class);
                                              }
                                            };
                               }
                             });
  }

}
