package de.dorrevia.mtext.tonic.serialize.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the {@link de.dorrevia.mtext.tonic.serialize.Converter} to be used to convert a simple type for the attribute /
 * element.<br>
 * It will be instantiated <b>one time per attribute / element</b> and thus it is strongly recommended to provide an
 * Converter that is capable of caching if caching is possible.
 */
@Documented
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.SOURCE)
public @interface Converter {

    // Required and has no default, so every use must name a converter class. The type comment says
    // one instance is created per attribute or element, so any caching inside a converter only
    // covers uses of that one property. With SOURCE retention, only source-level processing sees
    // this binding.
    Class<? extends de.dorrevia.mtext.tonic.serialize.Converter> value();

    /**
     * Defines whether constants may be processed by the annotated converter. If they are unsupported they will occure in
     * the serialized model but a hint "supportsConstants=false" will be added to the converter XML element. Default is
     * not supported.
     */
    boolean supportsConstants() default false;

    /**
     * Defines whether "specials" may be processed by the annotated converter. The "specials" are handled by
     * {@link de.dorrevia.mtext.tonic.serialize.AbstractDeserializer#parseAttribute(String)} and
     * {@link de.dorrevia.mtext.tonic.serialize.Serializer#attribute(String, String)}.
     * <p>
     * When set to <code>false</code> a null convert or returns <code>null</code> or <code>Object</code> for the
     * respective converter interface methods will directly return <code>null</code> for convertToString/attribute and
     * the input string for convertFromString/parseAttribute.
     * <p>
     * The default is <code>false</code>.
     */
    boolean supportsSpecialConverter() default false;
}
