/*
 * A FunctionProp that also declares its result type and argument types through TypeInfo.
 */
package de.dorrevia.mtext.tonic.data.expression;

public interface TypedFunctionProp extends FunctionProp {

    public TypeInfo getTypeInfo();

    public static class TypeInfo {

        private final Class<?> mResultType;
        private final Class<?>[] mArgumentTypes;

        /**
         * The varargs array is stored as passed, so passing no argument types gives an empty
         * array, and getArgumentTypes returns that same array.
         */
        public TypeInfo(Class<?> resultType, Class<?>... argumentTypes) {
            mResultType = resultType;
            mArgumentTypes = argumentTypes;
        }

        public Class<?> getResultType() {
            return mResultType;
        }

        public Class<?>[] getArgumentTypes() {
            return mArgumentTypes;
        }
    }

}
