package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines an attribute with a specific name or defines the name of an element's text (only if the text  will be used) node.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface Element {

    // Empty by default; OverrideRule's default Element leaves it empty and marks itself with
    // isDefaultInOverrideRule.
    String name() default "";
    
    // Same TEXT default as ElementText.
    ContentType contentType() default ContentType.TEXT;

    /**
     * this value is not used within the default annotation mechanism
     */
    boolean isDefaultInOverrideRule() default false;

}
