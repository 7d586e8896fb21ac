package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a rule that is used during deserialization if the associated <code>property</code> was not used.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
@Repeatable(OverrideRules.class)
public @interface OverrideRule {

    /**
     * The name of the property that should get the specified override enabled.
     */
    String property();

    /**
     * Defines the override settings to be used for the getter if it will be reported as attribute.<br>
     * The default setting is marked with <code>isDefaultInOverrideRule = true</code>.
     */
    Attribute attribute() default @Attribute(isDefaultInOverrideRule = true);

    /**
     * Defines the override settings to be used for the getter if it will be reported as element.
     * The default setting is marked with <code>isDefaultInOverrideRule = true</code>.
     */
    Element element() default @Element(isDefaultInOverrideRule = true);

    /**
     * Defines the override settings to be used for the getter if it will be reported as elementText.<br>
     * The default setting is marked with <code>isDefaultInOverrideRule = true</code>.
     */
    ElementText elementText() default @ElementText(isDefaultInOverrideRule = true);

}
