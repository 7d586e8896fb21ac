package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a namespace to which the propertes should be mapped.
 * The value of the view name is added to the namespace to generate the namespace URI
 * used in the schemas.
 */
@Documented
@Target({ ElementType.PACKAGE, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface Namespace {

    /**
     * The prefix of the namespace.<br>
     * The schema namespace base will be added to this prefix.
     */
    String value();

}
