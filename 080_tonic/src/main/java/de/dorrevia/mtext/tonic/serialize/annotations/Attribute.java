package de.dorrevia.mtext.tonic.serialize.annotations;

/**
 * Also appears as a nested value of OverrideRule, whose default instance sets
 * isDefaultInOverrideRule.
 */
public @interface Attribute {

    String name() default "";
    
    /**
     * this value is not used within the default annotation mechanism
     */
    boolean isDefaultInOverrideRule() default false;

}
