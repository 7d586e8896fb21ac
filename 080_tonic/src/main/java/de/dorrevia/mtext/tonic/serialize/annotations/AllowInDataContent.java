package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines that a <b>mutable, non-responsive</b> class can occur in the contents of an additional data element. <br>
 * On selected getters of this annotation the {@link NonResponsive} annotation can be set. In some scenarios the deployed
 * container prefers the marking via {@link NonResponsive}. In other cases where internal container classes are
 * used this {@link AllowInDataContent} annotation has to be used during model definition to prevent compile time errors
 * of the generated serializers and deserializers.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.SOURCE)
public @interface AllowInDataContent {

    /**
     * Set to <code>true</code> if the new class is a root in the data content. Refers to another level in the nesting
     * hierarchy of elements.
     */
    boolean allowNesting() default true;

    /**
     * Set to <code>true</code> if all getters of the class are allowed in the data content.
     */
    boolean allowAllGetters() default true;

}
