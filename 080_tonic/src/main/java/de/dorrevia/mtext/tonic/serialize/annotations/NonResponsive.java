package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines that a <b>mutable, non-responsive</b> class can occur in the contents of an additional data element.
 * <p>
 * <b>IMPORTANT</b>: This annotation is only meant to be used in very special cases.
 * <b>Avoid the use of this annotation in default scenarios.</b>
 * <p>
 * Objects annotated with <code>@NonResponsive</code> will cause additional work on serialization of models. During
 * serialization the ModelCompare instance within the ModelManager gets informed about such objects within the model
 * that is to be serialized. The ModelCompare gets informed about these objects. Furthermore the ModelCompare is
 * informed whenever the serialization has left such a subgraph.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface NonResponsive {

}
