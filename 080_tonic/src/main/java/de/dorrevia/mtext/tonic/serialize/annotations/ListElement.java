package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the name of a simple or object element that consists of multiple elements.<br>
 * E.g. given a class Simple with a property text and a Collection<Simple> simples list, without
 * the name specified for the list the serialized XML will look like this:<br>
 * <code><pre>
 * &lt;simples&gt;
 *   &lt;simple&gt;
 *     &lt;text&gt;text1&lt;/text&gt;
 *   &lt;/simple&gt;
 *   &lt;simple&gt;
 *     &lt;text&gt;text2&lt;/text&gt;
 *   &lt;/simple&gt;
 * &lt;/simples&gt;
 * </pre></code>
 * With a name assigned to the list of values the result would look like:<br>
 * <code><pre>
 * &lt;cantVerbosityLevel&gt;
 *   &lt;value&gt;text1&lt;/value&gt;
 *   &lt;value&gt;text2&lt;/value&gt;
 * &lt;/cantVerbosityLevel&gt;
 * </pre></code>
 * <p>
 * For an additional root element, this annotation can be attached to the class (e.g. to create a document wrapper).<br>
 * This annotation can only be used on collection-typed elements.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface ListElement {
    
    // Names the wrapping element of a collection property; the class comment's second example
    // shows the result of setting it. With the empty default, the outer element and entry names
    // follow the property and element type, as in the first example.
    String name() default "";

}
