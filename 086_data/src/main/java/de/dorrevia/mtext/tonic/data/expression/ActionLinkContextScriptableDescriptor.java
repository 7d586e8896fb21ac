/*
 * Exposes the operations of ActionLinkContextScriptable to script code under fixed names.
 * initProperties fills the inherited mProperties map with one PropertyGetter per name. Each get
 * call wraps the given scriptable in a new function object whose execute casts the script
 * arguments by position and forwards them to the matching Java method. Functions built as
 * TypedFunctionProp also report a TypeInfo: its first entry matches what execute returns, and the
 * remaining entries list, in order, the types its casts expect. getClassName supplies the
 * script-facing name, and getParentClass names AbstractScriptable as the parent.
 */
package de.dorrevia.mtext.tonic.data.expression;

import com.google.gwt.core.client.JavaScriptObject;

import de.dorrevia.mtext.tonic.data.script.ActionLinkContextScriptable;
import de.dorrevia.mtext.tonic.data.script.AttachmentSectionParams;
import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.ExecuteDataProvisioningParams;
import de.dorrevia.mtext.tonic.data.script.ObjectDataSettings;
import de.dorrevia.mtext.tonic.data.script.ShowFormOptions;

/**
 * Descriptor that binds script names to ActionLinkContextScriptable methods; unlike
 * DataNodeDescriptor and DataNodeListDescriptor, it does not assign mConstructor, so it offers no
 * constructor function of its own.
 */
class ActionLinkContextScriptableDescriptor extends ScriptableDescriptor<ActionLinkContextScriptable>
{

  /**
   * Holds no fields of its own; every name mapping is set in initProperties.
   */
  public ActionLinkContextScriptableDescriptor()
  {
  }

  /**
   * Script-facing class name, returned as a fixed literal, so renaming the Java class leaves this
   * name unchanged.
   */
  @Override
  public String getClassName()
  {
    return "ActionLinkContextScriptable";
  }

  /**
   * Reports AbstractScriptable as the parent scriptable class, the same parent that
   * DataNodeDescriptor declares.
   */
  @Override
  public Class<? extends Scriptable> getParentClass()
  {
    return AbstractScriptable.class;
  }

  /**
   * Registers fourteen script-visible functions; thirteen are TypedFunctionProp, and createPromise
   * is a NativeJsFunctionProp.
   */
  @Override
  protected void initProperties()
  {
    // The returned function captures the scriptable passed to get, so each property read yields a
    // fresh function object bound to that one instance. Example: a script call setDataValue(node,
    // 5) casts node to DataNode, passes 5 through as Object, and returns null to the script.
    mProperties.put("setDataValue", new PropertyGetter<ActionLinkContextScriptable>(){
                                      @Override
                                      public Object get(final ActionLinkContextScriptable scriptable)
                                      {
                                        return new TypedFunctionProp() {
                                                     @Override
                                                     public Object execute(Object[] args)
                                                     {
                                                       // args[1] is not cast, so any value reaches
                                                       // setDataValue; an args array shorter than two
                                                       // throws ArrayIndexOutOfBoundsException.
                                                       scriptable.setDataValue((DataNode)(args[0]), (args[1]));
                                                       return null;
                                                     }
                                                     @Override
                                                     public TypeInfo getTypeInfo()
                                                     {
                                                       // Void.TYPE comes first because execute returns
                                                       // null; DataNode and Object follow in argument
                                                       // order.
                                                       return new TypeInfo(Void.TYPE, 
                                                                           DataNode.class, 
                                                                           Object.class);
                                                     }
                                                   };
                                      }
                                    });
    // close takes one String; a non-String first argument throws ClassCastException in execute,
    // and any extra arguments are ignored.
    mProperties.put("close", new PropertyGetter<ActionLinkContextScriptable>(){
                               @Override
                               public Object get(final ActionLinkContextScriptable scriptable)
                               {
                                 return new TypedFunctionProp() {
                                              @Override
                                              public Object execute(Object[] args)
                                              {
                                                scriptable.close((String)(args[0]));
                                                return null;
                                              }
                                              @Override
                                              public TypeInfo getTypeInfo()
                                              {
                                                return new TypeInfo(Void.TYPE, 
                                                                    String.class);
                                              }
                                            };
                               }
                             });
    // save forwards a String and two flags, then hands the scriptable's result straight back to
    // script.
    mProperties.put("save", new PropertyGetter<ActionLinkContextScriptable>(){
                              @Override
                              public Object get(final ActionLinkContextScriptable scriptable)
                              {
                                return new TypedFunctionProp() {
                                             @Override
                                             public Object execute(Object[] args)
                                             {
                                               // Casting null to Boolean succeeds, so null flags
                                               // get past this line and reach save as null.
                                               Object result = scriptable.save((String)(args[0]), (Boolean)(args[1]), (Boolean)(args[2]));
                                               return result;
                                             }
                                             @Override
                                             public TypeInfo getTypeInfo()
                                             {
                                               // The flags are declared as Boolean.class, the
                                               // wrapper type, which matches the casts in execute;
                                               // DataNodeDescriptor uses the primitive Boolean.TYPE
                                               // only for return values.
                                               return new TypeInfo(JavaScriptObject.class, 
                                                                   String.class, 
                                                                   Boolean.class, 
                                                                   Boolean.class);
                                             }
                                           };
                              }
                            });
    // print receives the whole argument array instead of single elements, so any number of
    // arguments, including none, reach print unchanged.
    mProperties.put("print", new PropertyGetter<ActionLinkContextScriptable>(){
                               @Override
                               public Object get(final ActionLinkContextScriptable scriptable)
                               {
                                 return new TypedFunctionProp() {
                                              @Override
                                              public Object execute(Object[] args)
                                              {
                                                Object result = scriptable.print(args);
                                                return result;
                                              }
                                              @Override
                                              public TypeInfo getTypeInfo()
                                              {
                                                // Only one Object parameter is declared, although
                                                // execute forwards the full array.
                                                return new TypeInfo(JavaScriptObject.class, 
                                                                    Object.class);
                                              }
                                            };
                               }
                             });
    // export passes the whole args array through, like print, but discards any result and returns
    // null.
    mProperties.put("export", new PropertyGetter<ActionLinkContextScriptable>(){
                                @Override
                                public Object get(final ActionLinkContextScriptable scriptable)
                                {
                                  return new TypedFunctionProp() {
                                               @Override
                                               public Object execute(Object[] args)
                                               {
                                                 scriptable.export(args);
                                                 return null;
                                               }
                                               @Override
                                               public TypeInfo getTypeInfo()
                                               {
                                                 return new TypeInfo(Void.TYPE, 
                                                                     Object.class);
                                               }
                                             };
                                }
                              });
    // showForm expects a FunctionProp as its first argument, so the script function must already
    // be a FunctionProp when execute runs. DataNode and ShowFormOptions follow, and TypeInfo
    // declares the result as JavaScriptObject.
    mProperties.put("showForm", new PropertyGetter<ActionLinkContextScriptable>(){
                                  @Override
                                  public Object get(final ActionLinkContextScriptable scriptable)
                                  {
                                    return new TypedFunctionProp() {
                                                 @Override
                                                 public Object execute(Object[] args)
                                                 {
                                                   Object result = scriptable.showForm((FunctionProp)(args[0]), (DataNode)(args[1]), (ShowFormOptions)(args[2]));
                                                   return result;
                                                 }
                                                 @Override
                                                 public TypeInfo getTypeInfo()
                                                 {
                                                   return new TypeInfo(JavaScriptObject.class, 
                                                                       FunctionProp.class, 
                                                                       DataNode.class, 
                                                                       ShowFormOptions.class);
                                                 }
                                               };
                                  }
                                });
    // putAttachment takes four arguments: args[0] passes uncast as Object, args[1] and args[2] are
    // cast to String, and args[3] is cast to AttachmentSectionParams. The script receives null.
    mProperties.put("putAttachment", new PropertyGetter<ActionLinkContextScriptable>(){
                                       @Override
                                       public Object get(final ActionLinkContextScriptable scriptable)
                                       {
                                         return new TypedFunctionProp() {
                                                      @Override
                                                      public Object execute(Object[] args)
                                                      {
                                                        scriptable.putAttachment((args[0]), (String)(args[1]), (String)(args[2]), (AttachmentSectionParams)(args[3]));
                                                        return null;
                                                      }
                                                      @Override
                                                      public TypeInfo getTypeInfo()
                                                      {
                                                        return new TypeInfo(Void.TYPE, 
                                                                            Object.class, 
                                                                            String.class, 
                                                                            String.class, 
                                                                            AttachmentSectionParams.class);
                                                      }
                                                    };
                                       }
                                     });
    // getAttachmentInfo takes one String argument and returns its result as is; TypeInfo names
    // JavaScriptObject as the return type.
    mProperties.put("getAttachmentInfo", new PropertyGetter<ActionLinkContextScriptable>(){
                                           @Override
                                           public Object get(final ActionLinkContextScriptable scriptable)
                                           {
                                             return new TypedFunctionProp() {
                                                          @Override
                                                          public Object execute(Object[] args)
                                                          {
                                                            Object result = scriptable.getAttachmentInfo((String)(args[0]));
                                                            return result;
                                                          }
                                                          @Override
                                                          public TypeInfo getTypeInfo()
                                                          {
                                                            return new TypeInfo(JavaScriptObject.class, 
                                                                                String.class);
                                                          }
                                                        };
                                           }
                                         });
    // Forwards a String plus ExecuteDataProvisioningParams. The second cast throws
    // ClassCastException for any other object type, while null passes the cast unchanged.
    mProperties.put("executeDataProvisioning", new PropertyGetter<ActionLinkContextScriptable>(){
                                                 @Override
                                                 public Object get(final ActionLinkContextScriptable scriptable)
                                                 {
                                                   return new TypedFunctionProp() {
                                                                @Override
                                                                public Object execute(Object[] args)
                                                                {
                                                                  Object result = scriptable.executeDataProvisioning((String)(args[0]), (ExecuteDataProvisioningParams)(args[1]));
                                                                  return result;
                                                                }
                                                                @Override
                                                                public TypeInfo getTypeInfo()
                                                                {
                                                                  return new TypeInfo(JavaScriptObject.class, 
                                                                                      String.class, 
                                                                                      ExecuteDataProvisioningParams.class);
                                                                }
                                                              };
                                                 }
                                               });
    // Two Strings are cast in order; for example, executeCustomAction("a", "b") calls
    // scriptable.executeCustomAction("a", "b") and returns its result.
    mProperties.put("executeCustomAction", new PropertyGetter<ActionLinkContextScriptable>(){
                                             @Override
                                             public Object get(final ActionLinkContextScriptable scriptable)
                                             {
                                               return new TypedFunctionProp() {
                                                            @Override
                                                            public Object execute(Object[] args)
                                                            {
                                                              Object result = scriptable.executeCustomAction((String)(args[0]), (String)(args[1]));
                                                              return result;
                                                            }
                                                            @Override
                                                            public TypeInfo getTypeInfo()
                                                            {
                                                              return new TypeInfo(JavaScriptObject.class, 
                                                                                  String.class, 
                                                                                  String.class);
                                                            }
                                                          };
                                             }
                                           });
    // beginBulkUpdate takes no arguments. Its TypeInfo holds only Void.TYPE, so no parameters are
    // declared, and execute ignores any arguments the script passes.
    mProperties.put("beginBulkUpdate", new PropertyGetter<ActionLinkContextScriptable>(){
                                         @Override
                                         public Object get(final ActionLinkContextScriptable scriptable)
                                         {
                                           return new TypedFunctionProp() {
                                                        @Override
                                                        public Object execute(Object[] args)
                                                        {
                                                          scriptable.beginBulkUpdate();
                                                          return null;
                                                        }
                                                        @Override
                                                        public TypeInfo getTypeInfo()
                                                        {
                                                          return new TypeInfo(Void.TYPE);
                                                        }
                                                      };
                                         }
                                       });
    // endBulkUpdate is registered the same way as beginBulkUpdate; the descriptor does not pair or
    // count the two calls.
    mProperties.put("endBulkUpdate", new PropertyGetter<ActionLinkContextScriptable>(){
                                       @Override
                                       public Object get(final ActionLinkContextScriptable scriptable)
                                       {
                                         return new TypedFunctionProp() {
                                                      @Override
                                                      public Object execute(Object[] args)
                                                      {
                                                        scriptable.endBulkUpdate();
                                                        return null;
                                                      }
                                                      @Override
                                                      public TypeInfo getTypeInfo()
                                                      {
                                                        return new TypeInfo(Void.TYPE);
                                                      }
                                                    };
                                       }
                                     });
    // createPromise is the only entry here built as NativeJsFunctionProp; this code declares no
    // TypeInfo for it.
    mProperties.put("createPromise", new PropertyGetter<ActionLinkContextScriptable>(){
                                       @Override
                                       public Object get(final ActionLinkContextScriptable scriptable)
                                       {
                                         return new NativeJsFunctionProp() {
                                            @Override
                                            public Object execute(Object[] args)
                                            {
                                              // args[0] is forwarded without a cast, and an empty
                                              // args array makes this line throw
                                              // ArrayIndexOutOfBoundsException.
                                              Object result = scriptable.createPromise((args[0]));
                                              return result;
                                            }
                                          };
                                       }
                                     });
    // embedObject takes one ObjectDataSettings and returns the scriptable's result, declared as
    // JavaScriptObject.
    mProperties.put("embedObject", new PropertyGetter<ActionLinkContextScriptable>(){
                                     @Override
                                     public Object get(final ActionLinkContextScriptable scriptable)
                                     {
                                       return new TypedFunctionProp() {
                                                    @Override
                                                    public Object execute(Object[] args)
                                                    {
                                                      Object result = scriptable.embedObject((ObjectDataSettings)(args[0]));
                                                      return result;
                                                    }
                                                    @Override
                                                    public TypeInfo getTypeInfo()
                                                    {
                                                      return new TypeInfo(JavaScriptObject.class, 
                                                                          ObjectDataSettings.class);
                                                    }
                                                  };
                                     }
                                   });
  }

}
