package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Modeled elements annotated with this annotation will be generated without a null parent check.
 * The generation of the factory method calls will be affected by this.
 */
@Documented
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface AllowNullParent {

}
