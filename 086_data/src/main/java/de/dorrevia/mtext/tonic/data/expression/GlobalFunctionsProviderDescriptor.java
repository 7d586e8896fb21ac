/*
 * Describes GlobalFunctionsProvider to scripts under the JavaScript class name "Object", with
 * AbstractScriptable as its parent. It overrides getGlobalInstance to supply a provider instance.
 * It registers four function properties: print, load, validationError and addDocumentAttachment.
 * Each getter wraps the given scriptable in a TypedFunctionProp. That wrapper's type info lets
 * JsProperties convert the JS arguments by position, padding missing ones with null, before
 * execute casts them and calls the provider.
 */
package de.dorrevia.mtext.tonic.data.expression;

import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.data.script.GlobalFunctionsProvider;

class GlobalFunctionsProviderDescriptor extends ScriptableDescriptor<GlobalFunctionsProvider> {
    @Override
    public String getClassName() {
        // This descriptor reports the name "Object" instead of its scriptable's simple class name,
        // which the form descriptors use.
        return "Object";
    }

    @Override
    public Class<? extends Scriptable> getParentClass() {
        return AbstractScriptable.class;
    }

    @Override
    protected Scriptable getGlobalInstance() {
        // Returns a new provider each time it is called.
        return new GlobalFunctionsProvider();
    }

    @Override
    protected void initProperties() {
        // Each property read builds a new function object bound to the scriptable passed in. The
        // map key is the name scripts use to call the function.
        mProperties.put("print",
                new PropertyGetter<GlobalFunctionsProvider>() {
                    @Override
                    public Object get(GlobalFunctionsProvider scriptable) {
                        return new TypedFunctionProp() {
                            public Object execute(Object[] args) {
                                // The result is returned as it is, and executeFunc passes it
                                // through convertJavaToJs.
                                Object result = scriptable.print((String) args[0]);
                                return result;
                            }

                            @Override
                            public TypeInfo getTypeInfo() {
                                return new TypeInfo(
                                        String.class,
                                        String.class);
                            }
                        };
                    }
                });

        mProperties.put("load",
                new PropertyGetter<GlobalFunctionsProvider>() {
                    @Override
                    public Object get(GlobalFunctionsProvider scriptable) {
                        return new TypedFunctionProp() {
                            public Object execute(Object[] args) {
                                // args[1] is a Boolean object and may be null when the script
                                // omits it, because padding fills up to the two declared argument
                                // types.
                                scriptable.load((String) args[0], (Boolean) args[1]);
                                return null;
                            }

                            @Override
                            public TypeInfo getTypeInfo() {
                                // Void.TYPE declares that no value is returned, which matches the
                                // null from execute.
                                return new TypeInfo(
                                        Void.TYPE,
                                        String.class, Boolean.class);
                            }
                        };
                    }
                });

        mProperties.put("validationError",
                new PropertyGetter<GlobalFunctionsProvider>() {
                    @Override
                    public Object get(GlobalFunctionsProvider scriptable) {
                        return new TypedFunctionProp() {
                            public Object execute(Object[] args) {
                                // The first argument is declared as Object.class, so any JS value
                                // is accepted and converted only as far as Object. The second is
                                // cast to String.
                                Object result = scriptable.validationError(args[0], (String) args[1]);
                                return result;
                            }

                            @Override
                            public TypeInfo getTypeInfo() {
                                // The declared result type is ValidationProblemException, and the
                                // arguments are Object and String.
                                return new TypeInfo(
                                        ValidationProblemException.class,
                                        Object.class, String.class);
                            }
                        };
                    }
                });

        mProperties.put("addDocumentAttachment",
                new PropertyGetter<GlobalFunctionsProvider>() {
                    @Override
                    public Object get(GlobalFunctionsProvider scriptable) {
                        return new TypedFunctionProp() {
                            public Object execute(Object[] args) {
                                // Both arguments are converted to String. Any that the script left
                                // out arrive as null.
                                scriptable.addDocumentAttachment((String) args[0], (String) args[1]);
                                return null;
                            }

                            @Override
                            public TypeInfo getTypeInfo() {
                                return new TypeInfo(
                                        Void.TYPE,
                                        String.class, String.class);
                            }
                        };
                    }
                });

    }
}
