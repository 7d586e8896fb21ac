/*
 * Describes FormContextScriptable to scripts under that same class name, with AbstractScriptable
 * as its parent. It exposes a single function property, setDataValues. Reading the property
 * returns a new function bound to the scriptable; the function forwards five arguments and returns
 * null.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.DataNode;
import de.dorrevia.mtext.tonic.data.script.FormContextScriptable;

class FormContextScriptableDescriptor extends ScriptableDescriptor<FormContextScriptable> {
    @Override
    public String getClassName() {
        return "FormContextScriptable";
    }

    @Override
    public Class<? extends Scriptable> getParentClass() {
        return AbstractScriptable.class;
    }

    @Override
    protected void initProperties() {
        mProperties.put("setDataValues",
                new ScriptableDescriptor.PropertyGetter<FormContextScriptable>() {
                    @Override
                    public Object get(FormContextScriptable scriptable) {
                        return new TypedFunctionProp() {
                            public Object execute(Object[] args) {
                                // The arguments are cast by position. Before this cast,
                                // JsProperties.toJavaObjectArray converts each JS value to the
                                // type declared in getTypeInfo and pads any missing trailing
                                // arguments with null.
                                scriptable.setDataValues((DataNode) args[0], (String) args[1], (String) args[2], (Boolean) args[3], (String) args[4]);
                                return null;
                            }

                            @Override
                            public TypeInfo getTypeInfo() {
                                // The first type is the result, and Void.TYPE marks that no value
                                // is returned. The remaining types list the five arguments in call
                                // order.
                                return new TypeInfo(
                                        Void.TYPE,
                                        DataNode.class, String.class, String.class, Boolean.class, String.class);
                            }
                        };
                    }
                });
    }
}
