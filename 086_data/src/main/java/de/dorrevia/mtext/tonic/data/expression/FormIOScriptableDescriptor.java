/*
 * Exposes a single function property, createForm, on FormIOScriptable with AbstractScriptable as
 * its parent. It passes one String argument to the scriptable and returns the scriptable's result,
 * which JsProperties.executeFunc then converts back for JavaScript.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.script.FormIOScriptable;

// script descriptor exposing FormIOScriptable under the same name
class FormIOScriptableDescriptor extends ScriptableDescriptor<FormIOScriptable> {
    @Override
    public String getClassName() {
        return "FormIOScriptable";
    }

    @Override
    public Class<? extends Scriptable> getParentClass() {
        return AbstractScriptable.class;
    }

    @Override
    protected void initProperties() {
        mProperties.put("createForm",
                new PropertyGetter<FormIOScriptable>() {
                    @Override
                    public Object get(FormIOScriptable scriptable) {
                        return new TypedFunctionProp() {
                            public Object execute(Object[] args) {
                                // If the script passes no argument, args[0] is null, because
                                // toJavaObjectArray pads up to the one declared argument type.
                                Object result = scriptable.createForm((String) args[0]);
                                return result;
                            }

                            @Override
                            public TypeInfo getTypeInfo() {
                                // The result is declared as FunctionProp and the only argument as
                                // String.
                                return new TypeInfo(
                                        FunctionProp.class,
                                        String.class);
                            }
                        };
                    }
                });
    }
}
