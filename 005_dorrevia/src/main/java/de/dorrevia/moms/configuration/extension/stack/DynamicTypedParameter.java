package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.dynval.DynamicValueValidator;
import de.dorrevia.moms.configuration.validator.ParameterValidator;

import org.w3c.dom.Element;

/**
 * Describes one typed parameter read from an element's attributes; validateParameter builds one
 * only when both a type and a name could be resolved.
 */
public class DynamicTypedParameter {
    public static final class ParameterDesc {

        /**
         * Holds the names of two attributes and the settings for reading them:
         *
         * <ol>
         * <li>The type (= ParameterType); included in attribute <code>type</code>
         * <li>The name (= the value); included in attribute <code>name</code>
         * <li>A default type
         * </ol>
         */
        private final String type;
        private final String name;
        private final boolean required;
        private final ParameterType defaultType;

        /**
         * Constructor without default type.
         *
         * @param prefix The prefix of the attribute names,  e.g.,  "resourceName".  The type attribute = prefix + "Type",
         *               the name attribute = prefix + "Name"
         * @param required Is the name attribute required or not
         */
        public ParameterDesc(String prefix, boolean required) {
            // For the prefix "file" the attributes read are "fileType" and "fileName".
            type = prefix + "Type";
            name = prefix + "Name";
            this.required = required;
            // Without a default type, a missing type attribute is reported whenever the name is
            // present or required.
            defaultType = null;
        }

        /**
         * Constructor with default type.
         *
         * @param type The name of the type attribute
         * @param name The name of the name attribute
         * @param required Is the name attribute required or not
         * @param defaultType The default type
         */
        public ParameterDesc(String type, String name, boolean required, ParameterType defaultType) {
            this.type = type;
            this.name = name;
            this.required = required;
            this.defaultType = defaultType;
        }

        /**
         * @return The type
         */
        public String getType() {
            return type;
        }

        /**
         * @return The name
         */
        public String getName() {
            return name;
        }
    }

    private final ParameterType type;
    private final String name;

    /**
     * Constructor.
     *
     * @param type The parameter type
     * @param name The parameter name
     */
    public DynamicTypedParameter(ParameterType type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * @return The parameter type
     */
    public ParameterType getType() {
        return type;
    }

    /**
     * @return The parameter name
     */
    public String getName() {
        return name;
    }

    /**
     * validateParameter never creates an instance with a null type.
     */
    public String toString() {
        return type.toString() + " " + name;
    }

    /**
     * The enum type describing the different error types.  May include both validation and consistency errors
     */
    public enum AttributeErrorType {
        // Ordinary validation errors
        MISSING, INVALID,
        // Internal consistency error
        NO_OMS;

        public String toString() {
            switch(this) {
            case MISSING: return "missing";
            case INVALID: return "invalid";
            case NO_OMS: return "noOms";
            default: return null;
            }
        }
    }

    public interface AddAttributeError {
        /**
         * The trailing names carry the offending values, such as the raw type text or the
         * parameter name; MISSING errors pass none.
         */
        void consume(final Element element, final String attributeName, AttributeErrorType errorType, String ... names);
    }

    /**
     * Validates a parameter from an element and creates the local dynamic parameter object, or a null, if something isn't right.
     *
     * <p>This method validates that the parameter has an OMS if it needs it.
     *
     * @param element The element holding the attributes
     * @param attrDesc Attribute descriptor given two attribute names; see {@link ParameterDesc}
     * @param parameterValidator Used to look up the available OMS parameters
     * @param addError Receives the errors found
     */
    public static DynamicTypedParameter validateParameter(
        final Element element, final ParameterDesc attrDesc,
        ParameterValidator parameterValidator, AddAttributeError addError) {

        final String sourceTypeName =
            DynamicValueValidator.getElementAttribute(element, attrDesc.type);
        final String sourceValueName =
            DynamicValueValidator.getElementAttribute(element, attrDesc.name);

        // A missing optional name is not an error; the method then returns null without reporting
        // anything.
        if (attrDesc.required && sourceValueName == null)
            addError.consume(element, attrDesc.name, AttributeErrorType.MISSING);

        // A type is demanded only if a name is given or required; a default type makes the type
        // attribute optional.
        if (sourceTypeName == null && (sourceValueName != null || attrDesc.required) && attrDesc.defaultType == null)
            addError.consume(element, attrDesc.type, AttributeErrorType.MISSING);

        ParameterType type = null;
        if (sourceTypeName != null) {
            // An unknown type text makes valueOfConf return null, which is reported as INVALID and
            // leads to a null result.
            type = ParameterType.valueOfConf(sourceTypeName);
            if (type == null)
                addError.consume(element, attrDesc.type, AttributeErrorType.INVALID, sourceTypeName);
        }
        else
            type = attrDesc.defaultType;

        // Type check against OMS
        if (type != null && sourceValueName != null) {
            // Only OMS parameters are checked, and they must already be known to the parameter
            // validator; other types are accepted without a lookup.
            if (type == ParameterType.OMS && parameterValidator.getParameter(sourceValueName) == null) {
                addError.consume(element, attrDesc.name, AttributeErrorType.NO_OMS, sourceValueName);
                return null;
            } else {
                return new DynamicTypedParameter(type, sourceValueName);
            }
        }
        else
            return null;
    }
}
