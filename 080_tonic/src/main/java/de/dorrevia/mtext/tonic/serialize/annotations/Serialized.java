package de.dorrevia.mtext.tonic.serialize.annotations;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With SOURCE retention, this annotation is read only while compiling from source. It is absent
 * from class files and cannot be found through reflection at runtime.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface Serialized {

    /**
     * Annotation members cannot default to null, so the Null*Delegate classes stand in as markers
     * meaning no class was given.
     */
    Class<? extends AbstractSerializer> serializerDelegate() default NullSerializerDelegate.class;

    /**
     * Compiles only because NullDeserializerDelegate, through AbstractDeserializer, is a
     * Deserializer subtype.
     */
    Class<? extends Deserializer> deserializerDelegate() default NullDeserializerDelegate.class;

    /**
     * Uses the same no-class marker default as serializerDelegate.
     */
    Class<? extends AbstractSerializer> serializerClass() default NullSerializerDelegate.class;

    /**
     * Uses the same no-class marker default as deserializerDelegate.
     */
    Class<? extends Deserializer> deserializerClass() default NullDeserializerDelegate.class;

    /**
     * Both generation flags default to true, so only an explicit false turns generation off.
     */
    boolean generateSerializer() default true;

    boolean generateDeserializer() default true;

    /**
     * Can be used to generate registration code for the generated serializer to the context builder.
     * This registration code will be placed into a separate static inner class. Therefore it can be called from the
     * outside using reflection.
     */
    boolean generateSerializerRegistration() default false;

    /**
     * Can be used to generate registration code for the generated deserializer to the context builder.
     * This registration code will be placed into a separate static inner class. Therefore it can be called from the
     * outside using reflection.
     */
    boolean generateDeserializerRegistration() default false;

    /**
     * If this flag is set to <code>true</code> a static <code>createContextBuilder</code> and a protected
     * <code>populateContextBuilder</code> method is generated for the annotated class.<br>
     * This allows to register multiple de/serializers for one class or to introduce proxy objects. The context creation
     * code has to set all required parameters similar to the actual constructor of the class.
     */
    boolean contextBuilder() default false;

    /**
     * Allows to completely ignore this type during the generation of the xsd.
     * This might be useful if the type is to be serialized using a third party library anyway or the schema definition
     * has to be provided by a hand written type.
     */
    boolean xsdIgnore() default false;

    /**
     * Defines that the type contains a sequence definition in the xsd.
     * Enabled by default and may be disabled to produce schemas using the old (faulty) schemas.
     * <p>
     * <code>
     * &lt;xs:element name="..." type="..." /&gt;
     * &lt;xs:sequence minOccurs="0" maxOccurs="unbounded" /&gt;
     * &lt;xs:element name="..." type="..." /&gt;
     * &lt;/xs:sequence&gt;
     * </code>
     * <p>
     * This must be fixed to:
     * <p>
     * <code>
     * &lt;xs:sequence&gt;
     * &lt;xs:element name="..." type="..." /&gt;
     * &lt;xs:element name="..." type="..." /&gt;
     * &lt;/xs:sequence&gt;
     * </code>
     */
    boolean xsdSequence() default true;

    /**
     * This flag is used to exclude a simple or component type from being contained as a child in another simple or component type.
     * If it has been excluded, it can still itself have children and is not an exclusion from having a parent.
     * The only exception is when it is a dependent class (e.g. error), then it can not have a parent if it has been excluded.
     *
     * @see de.dorrevia.mtext.tonic.serialize.XSDWriter#prepareAllTypes()
     */
    boolean excludeFromChildren() default false;

}
