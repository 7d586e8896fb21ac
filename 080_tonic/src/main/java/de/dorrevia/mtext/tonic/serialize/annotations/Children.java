package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods or elements annotated with this annotation will be part of the serialization.<br>
 * For a mapping between an element and a child object at least two methods, a getter and a setter,
 * have to exist.<br>
 * <b>Note:</b><br>
 * A setter will never be serialized and therefore any annotation on the setter method
 * will be ignored.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface Children {

    /**
     * Optionaly define the dependent classes that have to be registered in the
     * context.
     */
    Class<?>[] value() default {};

    /**
     * Defines whether foreign objects (a class not part of the model) within this list are allowed to be part of the
     * serialized object graph.
     * Can usually be used in combination with {@link Transient}.
     * <p>
     * <b>NOTE</b>: This feature should be used very carefully because it will result in unexpected behaviour if the
     * foreign object is not understood by the user of the model.
     */
    boolean allowForeignObjects() default false;

    /**
     * Defines the target element name if the class returned by the getter does not match the element.
     * The <code>@{@link XSDType#type()}</code> or the first <code>@{@link Children#value()}</code> class determines
     * the tag name for entries.
     */
    String name() default "";
}
