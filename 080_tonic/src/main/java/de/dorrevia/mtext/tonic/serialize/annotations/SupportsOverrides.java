package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Modeled elements annotated with this annotation can use the override mechanism. The usage is the same as
 * the setter annotation requires this manually. For serializable classes the annotation is required only once.<br>
 * The annotation is needed for property-inheritance where the base class is annotated and the subclasses are not.
 * This avoids the need to annotate all subclasses.
 * <p>
 * If a class is not annotated and has parent classes which are not annotated as supporting overrides than these parents
 * are automatically annotated as <code>{@link SupportsOverrides}</code>.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface SupportsOverrides {

}
