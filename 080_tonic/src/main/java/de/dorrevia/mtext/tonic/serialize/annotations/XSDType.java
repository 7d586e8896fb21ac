package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a XSD type that shall be used to represent the annotated element.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface XSDType {

    /**
     * The name of the XSD type that shall used to explicitly define the property.<br>
     */
    String value();

    /**
     * The Java type that is corresponding to the explicit XSD type.<br>
     */
    Class type() default Object.class;
}
