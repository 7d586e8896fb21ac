package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines that additional attributes shall be generated for the XSD element resulting from the java runtime class.
 * <p>
 * Use this annotation on the class element the additional attribute(s) shall be added to.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface XSDAdditionalAttributes {

    /**
     * The names of the additional attributes that shall be included.
     */
    String[] attributes();
}
