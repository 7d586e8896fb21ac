package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Modeled elements annotated with this annotation will be flagged as <i>Adopted</i> elements. It will neither be
 * considered for generation of the serializer and deserializer nor will it be used during runtime.
 * <p>
 * If a getter is annotated as adopted it will be checked whether a setter within the same class tries to adopt it:<br>
 * <code><pre>
 * &#064;ListElement
 * public Collection&lt;String&gt; getValues() {
 *    return values;
 * }
 * 
 * public void setValues(Collection&lt;String&gt; values) {
 *    this.values = new LinkedList&lt;&gt;(values);
 * }
 * </pre></code>
 * <p>
 * If a class is annotated as adopted, the class itself will not be serialized but the annotation is considered during
 * serializer/deserializer generation.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface Adopted {

}
