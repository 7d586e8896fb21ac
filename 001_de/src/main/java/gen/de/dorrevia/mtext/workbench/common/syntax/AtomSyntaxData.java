/*
 * Holds the description of one syntax class to be produced: its class name, imports, description,
 * source lines to emit, parameters, op code and tags. The public constructors fill in defaults and
 * all end in one private constructor; the two that take an MGrafCommand store MTextCommand.GRF as
 * the op code and keep the passed command separately. A Parameter may carry a ParameterValidation
 * that turns its range into Java condition text. executeInclude calls an include object's
 * generate(Object) by reflection to get extra source text. Only the sort order and insertion point
 * can change after construction, through setters that return this.
 */
package gen.de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AtomSyntaxData {
    /**
     * Read by isUniqueTag and isGlobal: UNIQUE makes only the first true, GLOBAL only the second,
     * and LOCAL neither.
     */
    enum Global {
        GLOBAL,
        LOCAL,
        UNIQUE
    }

    private final String mClassName;

    private final String mMainDescription;

    private final String [] mAdditionalImports;

    private final String [] mGenerateLines;

    private final Parameter [] mParameters;

    private final MTextCommand mOpCode;

    /**
     * Set to UNIQUE by the shortest constructor; a null passed in makes both isUniqueTag and
     * isGlobal false.
     */
    private final Global mUniqueTag;

    /**
     * Any object whose own class declares a generate(Object) method returning a String; null makes
     * executeInclude return "".
     */
    private final Object mInclude;

    /**
     * Argument passed to the include's generate method; when null, this AtomSyntaxData is passed
     * instead.
     */
    private final Object mIncludeParameter;

    private final String mExtends;

    /**
     * Not final, so setInsertionPoint can replace it after construction.
     */
    private InsertionPoint mInsertionPoint;

    private final Object mInsertionTag;

    private final MGrafCommand mGrafOpCode;

    /**
     * Stays null until setSortOrder is called; no constructor sets it.
     */
    private String mSortOrder;

    /**
     * Defaults the tag to Global.UNIQUE. Through the next constructor it also sets the include to
     * null and the base class to "AtomMTextSyntax".
     */
    public AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MTextCommand opCode) {

        this(className, additionalImports, mainDescription, generateLines, parameters, opCode, Global.UNIQUE);
    }

    public AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MTextCommand opCode,
            Global uniqueTag) {

        this(className, additionalImports, mainDescription, generateLines, parameters, opCode, uniqueTag, null,
                 "AtomMTextSyntax", null, null);
    }

    /**
     * Passes a null insertion point and tag to the 11-argument constructor, which adds a null
     * include parameter and a null graf op code.
     */
    public AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MTextCommand opCode,
            Global uniqueTag, Object include, String extend) {

        this(className, additionalImports, mainDescription, generateLines, parameters, opCode, uniqueTag, include,
                 extend, null, null);
    }
    
    public AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MTextCommand opCode,
            Global uniqueTag, Object include, String extend, InsertionPoint insertionPoint, Object insertionTag) {

        this(className, additionalImports, mainDescription, generateLines, parameters, opCode,
                uniqueTag, include, null, extend, insertionPoint, insertionTag, null);
    }

    public AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MTextCommand opCode,
            Global uniqueTag, Object include, Object includeParameter, String extend, 
            InsertionPoint insertionPoint, Object insertionTag) {

        this(className, additionalImports, mainDescription, generateLines, parameters, opCode,
                uniqueTag, include, includeParameter, extend, insertionPoint, insertionTag, null);
    }
    
    /**
     * Stores MTextCommand.GRF as the op code and "AbstractGrfSyntax" as the base class, and keeps
     * the passed MGrafCommand for getGrafOpCode.
     */
    public AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MGrafCommand opCode,
            Global uniqueTag) {

        this(className, additionalImports, mainDescription, generateLines, parameters,
             MTextCommand.GRF, uniqueTag, null, null, "AbstractGrfSyntax", null, null, opCode);
    }
    
    public AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MGrafCommand opCode,
            Global uniqueTag, Object include, String extend, InsertionPoint insertionPoint, 
            Object insertionTag) {

        this(className, additionalImports, mainDescription, generateLines, parameters,
             MTextCommand.GRF, uniqueTag, include, null, extend, insertionPoint, insertionTag, opCode);
    }

    /**
     * The only place the fields are assigned; each public constructor ends here, with nulls for
     * the values it does not take.
     */
    private AtomSyntaxData(String className, String [] additionalImports, String mainDescription,
            String [] generateLines, Parameter [] parameters, MTextCommand opCode,
            Global uniqueTag, Object include, Object includeParameter, String extend, 
            InsertionPoint insertionPoint, Object insertionTag, MGrafCommand mgrafOpCode) {

        mClassName = className;
        mAdditionalImports = additionalImports;
        mMainDescription = mainDescription;
        mGenerateLines = generateLines;
        mParameters = parameters;
        mOpCode = opCode;
        mUniqueTag = uniqueTag;
        mInclude = include;
        mIncludeParameter = includeParameter;
        mExtends = extend;
        mInsertionPoint = insertionPoint;
        mInsertionTag = insertionTag;
        mGrafOpCode = mgrafOpCode;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getMainDescription() {
        return mMainDescription;
    }

    /**
     * Returns the stored array itself, not a copy, so changes a caller makes to it are seen by
     * this object.
     */
    public String [] getAdditionalImports() {
        return mAdditionalImports;
    }

    public String [] getGenerateLines() {
        return mGenerateLines;
    }

    public Parameter [] getParameters() {
        return mParameters;
    }

    public MTextCommand getOpCode() {
        return mOpCode;
    }

    /**
     * Subclasses turn a parameter's constraint into Java statements that return false when the
     * value is out of range.
     */
    public abstract static class ParameterValidation {
        abstract String getValidationCode(Parameter parameter);
    }

    /**
     * System line separator, placed between the emitted conditions.
     */
    private final static String CRLF = System.getProperty("line.separator");

    /**
     * Integer.MIN_VALUE as min or Integer.MAX_VALUE as max means that bound emits no condition.
     */
    public static class IntegerRangeValidation extends ParameterValidation {
        private final int mMin;

        private final int mMax;

        public IntegerRangeValidation(int min, int max) {

            mMin = min;
            mMax = max;
        }

        /**
         * Appends, for example, "if(mCount < 0) return false;" with no separator after it.
         */
        private void appendCondition(StringBuffer result, String cond) {

            result.append("if(");
            result.append(cond);
            result.append(") return false;");
        }

        @Override
        String getValidationCode(Parameter parameter) {

            StringBuffer result = new StringBuffer();

            // A parameter class ending in TwipsValue is an object, so the emitted code compares
            // getMTextValue() and must first reject null.
            boolean isTwipsObject = parameter.getParameterClass().endsWith("TwipsValue");

            if (isTwipsObject) {
                // The null test is emitted first so the later conditions, which call
                // getMTextValue(), are never reached with a null field.
                appendCondition(result, parameter.getFieldName() + "== null");
                result.append(CRLF);

                if (mMin > Integer.MIN_VALUE) {
                    appendCondition(result, parameter.getFieldName() + ".getMTextValue() < " + mMin);
    
                    result.append(CRLF);
                }
    
                if (mMax < Integer.MAX_VALUE) {
                    appendCondition(result, parameter.getFieldName() + ".getMTextValue() > " + mMax);
                }
            }
            else {
                // Example with name "count", min 0 and max 10: emits "if(mCount < 0) return
                // false;", a line separator, then "if(mCount > 10) return false;".
                if (mMin > Integer.MIN_VALUE) {
                    appendCondition(result, parameter.getFieldName() + " < " + mMin);
                }

                // Added whether or not the min condition was emitted, so an unbounded min yields a
                // leading separator.
                result.append(CRLF);

                if (mMax < Integer.MAX_VALUE) {
                    appendCondition(result, parameter.getFieldName() + " > " + mMax);
                }
            }

            return result.toString();
        }
    }
    
    /**
     * Describes one property of the syntax class: its Java type name and its name, plus an
     * optional validation, a category and a property-source flag.
     */
    public static class Parameter {
        private final String mParameterClass;

        private final String mParameterName;

        private final String mParameterCategory;

        private final ParameterValidation mParameterValidation;
        
        private final boolean mUseInPropertySource;
        
        /**
         * Only the keys matter, because isPrimitiveType checks membership; "long" or "Integer"
         * therefore count as non-primitive.
         */
        private static final HashMap<String, String> PRIMITIVE_TYPES = new HashMap<String, String>();

        static {
            PRIMITIVE_TYPES.put("boolean", "");
            PRIMITIVE_TYPES.put("int", "");
            PRIMITIVE_TYPES.put("double", "");
        }

        /**
         * Defaults: no validation, no category, and used in the property source.
         */
        public Parameter(String parameterClass, String parameterName) {
            this(parameterClass, parameterName, null, null, true);
        }

        public Parameter(String parameterClass, String parameterName, String category) {
            this(parameterClass, parameterName, null, category, true);
        }

        public Parameter(String parameterClass, String parameterName, ParameterValidation validation) {
            this(parameterClass, parameterName, validation, null, true);
        }

        public Parameter(String parameterClass, String parameterName, ParameterValidation validation, 
                    String category, boolean useInPropertySource) {

            mParameterClass = parameterClass;
            mParameterName = parameterName;
            mParameterValidation = validation;
            mParameterCategory = category;
            mUseInPropertySource = useInPropertySource;
        }

        public String getParameterClass() {
            return mParameterClass;
        }

        public String getParameterName() {
            return mParameterName;
        }

        /**
         * Prefixes "m" and upper-cases the first letter, so "count" gives "mCount". An empty name
         * makes substring(0, 1) throw StringIndexOutOfBoundsException.
         */
        public String getFieldName() {

            return "m" + mParameterName.substring(0, 1).toUpperCase() +
                   mParameterName.substring(1);
        }

        public boolean isPrimitiveType() {

            return PRIMITIVE_TYPES.containsKey(mParameterClass);
        }

        public ParameterValidation getParameterValidation() {
            return mParameterValidation;
        }

        /**
         * Returns an empty string when no validation is set, so callers can insert the result
         * without checking.
         */
        public String getValidationString() {
            return mParameterValidation == null ? "" : mParameterValidation.getValidationCode(this);
        }

        public String getCategory() {
            return mParameterCategory;
        }
        
        public boolean isUseInPropertySource() {
            return mUseInPropertySource;
        }
    }

    /**
     * Returns this so the call can be chained after a constructor.
     */
    public AtomSyntaxData setSortOrder(String value) {

        mSortOrder = value;
        
        return this;
    }
    
    public String getSortOrder() {
        return mSortOrder;
    }
    
    public boolean isUniqueTag() {

        return Global.UNIQUE.equals(mUniqueTag);
    }

    public boolean isGlobal() {

        return Global.GLOBAL.equals(mUniqueTag);
    }

    public Object getInclude() {
        return mInclude;
    }

    /**
     * Uses getDeclaredMethod, so generate must be declared on the include's own class, not
     * inherited, and must take exactly one Object parameter. Any failure, including an exception
     * thrown inside generate, is printed and turned into "".
     */
    public String executeInclude() {

        if (mInclude != null) {
            try {
                Method m = mInclude.getClass().getDeclaredMethod("generate", new Class [] { Object.class });
                // Example: ConditionAtomSortInclude casts its argument to AtomSyntaxData, so it
                // works only when no include parameter is set and this object is passed.
                return (String)m.invoke(mInclude, mIncludeParameter == null ? this : mIncludeParameter);
            }
            catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        return "";
    }
    
    public String getExtends() {
        return mExtends;
    }

    public InsertionPoint getInsertionPoint() {
        return mInsertionPoint;
    }
    
    public MGrafCommand getGrafOpCode() {
        return mGrafOpCode;
    }

    public Object getInsertionTag() {
        return mInsertionTag;
    }
    
    /**
     * Like setSortOrder, returns this for chaining.
     */
    public AtomSyntaxData setInsertionPoint(InsertionPoint insertionPoint) {
        
        mInsertionPoint = insertionPoint;
        
        return this;
    }
}
