package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configures the content of enums.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface XSDEnumConfig {

    /**
     * Defines whether the xsd:enum simple type value becomes lower case.
     */
    boolean lowercase() default true;

    /**
     * Defines a prefix that:
     * <ul>
     *     <li>Gets added at the beginning of enum names and XSDEnumValue values.</li>
     *     <li>Gets added at the beginning of the readable representation so it is also no longer truncated.</li>
     *     <li>Gets removed at the beginning of names used for sorting and use only the text after the prefix instead.</li>
     * </ul>
     */
    String prefix() default "";
}
