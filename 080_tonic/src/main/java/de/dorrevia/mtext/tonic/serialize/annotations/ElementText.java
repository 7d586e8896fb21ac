package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the text node of an element. If this annotation is not specified a property will be regarded as attribute.<br>
 * <b>Note:</b><br>
 * Only one property per class is allowed to have this annotation! Otherwise it is not defined which one will serve as
 * text node. The widely used goal is to provide a property with the required type, but annotate another one
 * with @{@link ElementText} (e.g. because some other feature provides a <code>toString</code> functionality).<br>
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface ElementText {
    
    /**
     * define if the content will be saved to a CDATA section in the output xml or if it should be a regular text node
     */
    ContentType contentType() default ContentType.TEXT;

    /**
     * this value is not used within the default annotation mechanism
     */
    boolean isDefaultInOverrideRule() default false;

}
