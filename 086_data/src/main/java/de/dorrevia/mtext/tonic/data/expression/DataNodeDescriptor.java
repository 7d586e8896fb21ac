/*
 * Publishes DataNode to script. getClassName and getParentClass name the class and link it to
 * AbstractScriptable, and initProperties installs a constructor plus named functions. The
 * constructor hands the raw script argument array to new DataNode. Each property is a
 * PropertyGetter that builds, on get, a fresh TypedFunctionProp bound to the given node; its
 * execute calls the matching DataNode method and returns the result, and its getTypeInfo lists the
 * return type first and any parameter types after it. The three index-taking functions cast their
 * first argument to Integer, and all the others read no arguments.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.DataNodeList;

/**
 * Maps the properties of the {@link DataNode} class to script.
 */
class DataNodeDescriptor extends ScriptableDescriptor<DataNode>
{

  /**
   * Needs no setup; all registration happens in initProperties.
   */
  public DataNodeDescriptor()
  {
  }

  /**
   * Script-facing class name, returned as a fixed literal.
   */
  @Override
  public String getClassName()
  {
    return "DataNode";
  }

  /**
   * AbstractScriptable is the parent here, and DataNodeListDescriptor reports DataNode as its
   * parent, which gives the chain DataNodeList, DataNode, AbstractScriptable.
   */
  @Override
  public Class<? extends Scriptable> getParentClass()
  {
    return AbstractScriptable.class;
  }

  /**
   * Sets mConstructor and then registers eighteen property names. Each name maps to a getter, so
   * the function objects are created on access, not here.
   */
  @Override
  protected void initProperties()
  {
    /*
     * Constructor.
     */
    mConstructor = new FunctionProp() {

      // A plain FunctionProp with no TypeInfo, so the argument count and types are left to the
      // DataNode constructor that takes the array.
      @Override
      public Object execute(Object[] args)
      {
        // The args array is passed as received, with no copy made here, so even an empty array
        // reaches the constructor.
        return new DataNode(args);
      }
    };

    /*
     * Implementation for _name.
     */
    mProperties.put("_name", new PropertyGetter<DataNode>(){
                               // Builds a new function object on each access, bound to the
                               // captured node, so two reads of _name give distinct function
                               // objects that call the same node.
                               @Override
                               public Object get(final DataNode scriptable)
                               {
                                 return new TypedFunctionProp() {
                                              @Override
                                              public Object execute(Object[] args)
                                              {
                                                Object result = scriptable._name();
                                                return result;
                                              }
                                              @Override
                                              public TypeInfo getTypeInfo()
                                              {
                                                // A single entry, String, means a return type with
                                                // no parameters, which matches execute ignoring
                                                // args.
                                                return new TypeInfo(String.class);
                                              }
                                            };
                               }
                             });

    /*
     * Implementation for _instanceCount.
     */
    mProperties.put("_instanceCount", new PropertyGetter<DataNode>(){
                                        // A zero-argument call forwarded to _instanceCount();
                                        // extra script arguments are ignored.
                                        @Override
                                        public Object get(final DataNode scriptable)
                                        {
                                          return new TypedFunctionProp() {
                                                       @Override
                                                       public Object execute(Object[] args)
                                                       {
                                                         // The value is stored in an Object variable, so a
                                                         // primitive int would be boxed to Integer here;
                                                         // TypeInfo declares Integer.TYPE.
                                                         Object result = scriptable._instanceCount();
                                                         return result;
                                                       }
                                                       @Override
                                                       public TypeInfo getTypeInfo()
                                                       {
                                                         return new TypeInfo(Integer.TYPE);
                                                       }
                                                     };
                                        }
                                      });

    /*
     * Implementation for _hasInstanceNoValidation.
     */
    mProperties.put("_hasInstanceNoValidation", new PropertyGetter<DataNode>(){
                                                  // Forwards to _hasInstanceNoValidation() with no
                                                  // parameters.
                                                  @Override
                                                  public Object get(final DataNode scriptable)
                                                  {
                                                    return new TypedFunctionProp() {
                                                                 @Override
                                                                 public Object execute(Object[] args)
                                                                 {
                                                                   Object result = scriptable._hasInstanceNoValidation();
                                                                   return result;
                                                                 }
                                                                 @Override
                                                                 public TypeInfo getTypeInfo()
                                                                 {
                                                                   // Declares a primitive boolean result, whereas
                                                                   // ActionLinkContextScriptableDescriptor declares its
                                                                   // flag parameters with the Boolean wrapper class.
                                                                   return new TypeInfo(Boolean.TYPE);
                                                                 }
                                                               };
                                                  }
                                                });

    /*
     * Implementation for _instanceIndex.
     */
    mProperties.put("_instanceIndex", new PropertyGetter<DataNode>(){
                                        // Same shape as _instanceCount: no parameters and an int
                                        // result, here from _instanceIndex().
                                        @Override
                                        public Object get(final DataNode scriptable)
                                        {
                                          return new TypedFunctionProp() {
                                                       @Override
                                                       public Object execute(Object[] args)
                                                       {
                                                         Object result = scriptable._instanceIndex();
                                                         return result;
                                                       }
                                                       @Override
                                                       public TypeInfo getTypeInfo()
                                                       {
                                                         return new TypeInfo(Integer.TYPE);
                                                       }
                                                     };
                                        }
                                      });

    /*
     * Implementation for _instance.
     */
    mProperties.put("_instance", new PropertyGetter<DataNode>(){
                                   @Override
                                   public Object get(final DataNode scriptable)
                                   {
                                     return new TypedFunctionProp() {
                                                  @Override
                                                  public Object execute(Object[] args)
                                                  {
                                                    // args[0] must be an Integer object: a Double or
                                                    // String throws ClassCastException, and an empty
                                                    // args array throws ArrayIndexOutOfBoundsException.
                                                    // Example: args {2} calls _instance(2) and returns
                                                    // the node it yields.
                                                    Object result = scriptable._instance((Integer)(args[0]));
                                                    return result;
                                                  }
                                                  @Override
                                                  public TypeInfo getTypeInfo()
                                                  {
                                                    // DataNode comes first as the return type, then
                                                    // Integer.TYPE for the single index parameter.
                                                    return new TypeInfo(DataNode.class, 
                                                                        Integer.TYPE);
                                                  }
                                                };
                                   }
                                 });

    /*
     * Implementation for _isMultiple.
     */
    mProperties.put("_isMultiple", new PropertyGetter<DataNode>(){
                                     // No parameters; forwards to _isMultiple() and reports a
                                     // primitive boolean result.
                                     @Override
                                     public Object get(final DataNode scriptable)
                                     {
                                       return new TypedFunctionProp() {
                                                    @Override
                                                    public Object execute(Object[] args)
                                                    {
                                                      Object result = scriptable._isMultiple();
                                                      return result;
                                                    }
                                                    @Override
                                                    public TypeInfo getTypeInfo()
                                                    {
                                                      return new TypeInfo(Boolean.TYPE);
                                                    }
                                                  };
                                     }
                                   });

    /*
     * Implementation for _count.
     */
    mProperties.put("_count", new PropertyGetter<DataNode>(){
                                // Wraps _count() with no parameters and an int result.
                                @Override
                                public Object get(final DataNode scriptable)
                                {
                                  return new TypedFunctionProp() {
                                               @Override
                                               public Object execute(Object[] args)
                                               {
                                                 Object result = scriptable._count();
                                                 return result;
                                               }
                                               @Override
                                               public TypeInfo getTypeInfo()
                                               {
                                                 return new TypeInfo(Integer.TYPE);
                                               }
                                             };
                                }
                              });

    /*
     * Implementation for _get.
     */
    mProperties.put("_get", new PropertyGetter<DataNode>(){
                              @Override
                              public Object get(final DataNode scriptable)
                              {
                                return new TypedFunctionProp() {
                                             @Override
                                             public Object execute(Object[] args)
                                             {
                                               // Same cast and arity rules as _instance: args[0] is
                                               // cast to Integer, so _get needs at least one
                                               // argument of that boxed type.
                                               Object result = scriptable._get((Integer)(args[0]));
                                               return result;
                                             }
                                             @Override
                                             public TypeInfo getTypeInfo()
                                             {
                                               // Return type DataNode and one int parameter, the
                                               // same shape as the _instance and _occurrence
                                               // entries.
                                               return new TypeInfo(DataNode.class, 
                                                                   Integer.TYPE);
                                             }
                                           };
                              }
                            });

    /*
     * Implementation for _parent.
     */
    mProperties.put("_parent", new PropertyGetter<DataNode>(){
                                 @Override
                                 public Object get(final DataNode scriptable)
                                 {
                                   return new TypedFunctionProp() {
                                                @Override
                                                public Object execute(Object[] args)
                                                {
                                                  // execute does no null check, so a null from
                                                  // _parent() goes straight back to script.
                                                  Object result = scriptable._parent();
                                                  return result;
                                                }
                                                @Override
                                                public TypeInfo getTypeInfo()
                                                {
                                                  return new TypeInfo(DataNode.class);
                                                }
                                              };
                                 }
                               });

    /*
     * Implementation for _occurrenceCount.
     */
    mProperties.put("_occurrenceCount", new PropertyGetter<DataNode>(){
                                          // A zero-argument wrapper around _occurrenceCount() that
                                          // declares an int result.
                                          @Override
                                          public Object get(final DataNode scriptable)
                                          {
                                            return new TypedFunctionProp() {
                                                         @Override
                                                         public Object execute(Object[] args)
                                                         {
                                                           Object result = scriptable._occurrenceCount();
                                                           return result;
                                                         }
                                                         @Override
                                                         public TypeInfo getTypeInfo()
                                                         {
                                                           return new TypeInfo(Integer.TYPE);
                                                         }
                                                       };
                                          }
                                        });

    /*
     * Implementation for _occurrence.
     */
    mProperties.put("_occurrence", new PropertyGetter<DataNode>(){
                                     @Override
                                     public Object get(final DataNode scriptable)
                                     {
                                       return new TypedFunctionProp() {
                                                    @Override
                                                    public Object execute(Object[] args)
                                                    {
                                                      // Indexed like _instance and _get: args[0] is cast
                                                      // to Integer, and the result is declared as
                                                      // DataNode.
                                                      Object result = scriptable._occurrence((Integer)(args[0]));
                                                      return result;
                                                    }
                                                    @Override
                                                    public TypeInfo getTypeInfo()
                                                    {
                                                      return new TypeInfo(DataNode.class, 
                                                                          Integer.TYPE);
                                                    }
                                                  };
                                     }
                                   });

    /*
     * Implementation for _valueDescription.
     */
    mProperties.put("_valueDescription", new PropertyGetter<DataNode>(){
                                           // No parameters; returns _valueDescription() with
                                           // String as the declared type.
                                           @Override
                                           public Object get(final DataNode scriptable)
                                           {
                                             return new TypedFunctionProp() {
                                                          @Override
                                                          public Object execute(Object[] args)
                                                          {
                                                            Object result = scriptable._valueDescription();
                                                            return result;
                                                          }
                                                          @Override
                                                          public TypeInfo getTypeInfo()
                                                          {
                                                            return new TypeInfo(String.class);
                                                          }
                                                        };
                                           }
                                         });

    /*
     * Implementation for valueOf.
     */
    mProperties.put("valueOf", new PropertyGetter<DataNode>(){
                                 @Override
                                 public Object get(final DataNode scriptable)
                                 {
                                   return new TypedFunctionProp() {
                                                @Override
                                                public Object execute(Object[] args)
                                                {
                                                  // The script name valueOf maps to the Java method of
                                                  // the same name; the declared return type is Object,
                                                  // so TypeInfo leaves the value's type open.
                                                  Object result = scriptable.valueOf();
                                                  return result;
                                                }
                                                @Override
                                                public TypeInfo getTypeInfo()
                                                {
                                                  return new TypeInfo(Object.class);
                                                }
                                              };
                                 }
                               });

    /*
     * Implementation for toString.
     */
    mProperties.put("toString", new PropertyGetter<DataNode>(){
                                  @Override
                                  public Object get(final DataNode scriptable)
                                  {
                                    return new TypedFunctionProp() {
                                                 @Override
                                                 public Object execute(Object[] args)
                                                 {
                                                   // The script name toString is routed to _toString(),
                                                   // not to Java's Object.toString; the script name is
                                                   // only the map key, so this call is the single place
                                                   // that ties it to _toString.
                                                   Object result = scriptable._toString();
                                                   return result;
                                                 }
                                                 @Override
                                                 public TypeInfo getTypeInfo()
                                                 {
                                                   return new TypeInfo(String.class);
                                                 }
                                               };
                                  }
                                });

    /*
     * Implementation for _toStringNoValidation.
     */
    mProperties.put("_toStringNoValidation", new PropertyGetter<DataNode>(){
                                               // The String-returning counterpart to the toString
                                               // entry, calling _toStringNoValidation() instead of
                                               // _toString().
                                               @Override
                                               public Object get(final DataNode scriptable)
                                               {
                                                 return new TypedFunctionProp() {
                                                              @Override
                                                              public Object execute(Object[] args)
                                                              {
                                                                Object result = scriptable._toStringNoValidation();
                                                                return result;
                                                              }
                                                              @Override
                                                              public TypeInfo getTypeInfo()
                                                              {
                                                                return new TypeInfo(String.class);
                                                              }
                                                            };
                                               }
                                             });

    /*
     * Implementation for _valueOfNoValidation.
     */
    mProperties.put("_valueOfNoValidation", new PropertyGetter<DataNode>(){
                                              // The counterpart to valueOf, calling
                                              // _valueOfNoValidation(); both declare Object as
                                              // their return type.
                                              @Override
                                              public Object get(final DataNode scriptable)
                                              {
                                                return new TypedFunctionProp() {
                                                             @Override
                                                             public Object execute(Object[] args)
                                                             {
                                                               Object result = scriptable._valueOfNoValidation();
                                                               return result;
                                                             }
                                                             @Override
                                                             public TypeInfo getTypeInfo()
                                                             {
                                                               return new TypeInfo(Object.class);
                                                             }
                                                           };
                                              }
                                            });

    /*
     * Implementation for _createList.
     */
    mProperties.put("_createList", new PropertyGetter<DataNode>(){
                                     // Returns whatever _createList() yields; TypeInfo declares
                                     // DataNodeList, whose functions DataNodeListDescriptor
                                     // registers.
                                     @Override
                                     public Object get(final DataNode scriptable)
                                     {
                                       return new TypedFunctionProp() {
                                                    @Override
                                                    public Object execute(Object[] args)
                                                    {
                                                      Object result = scriptable._createList();
                                                      return result;
                                                    }
                                                    @Override
                                                    public TypeInfo getTypeInfo()
                                                    {
                                                      return new TypeInfo(DataNodeList.class);
                                                    }
                                                  };
                                     }
                                   });

    /*
     * Implementation for _isChangedByUser.
     */
    mProperties.put("_isChangedByUser", new PropertyGetter<DataNode>(){
                                          // The last registration: no parameters and a primitive
                                          // boolean result, forwarding to _isChangedByUser().
                                          @Override
                                          public Object get(final DataNode scriptable)
                                          {
                                            return new TypedFunctionProp() {
                                                         @Override
                                                         public Object execute(Object[] args)
                                                         {
                                                           Object result = scriptable._isChangedByUser();
                                                           return result;
                                                         }
                                                         @Override
                                                         public TypeInfo getTypeInfo()
                                                         {
                                                           return new TypeInfo(Boolean.TYPE);
                                                         }
                                                       };
                                          }
                                        });
  }

}
