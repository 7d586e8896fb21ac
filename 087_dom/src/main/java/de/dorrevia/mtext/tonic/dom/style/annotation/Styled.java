/*
 * Annotation on element types listing the property group classes they support, plus options for
 * child element types, style inheritance, foreign styles and default overrides. Source retention
 * keeps it out of class files, so only compile-time processing reads it.
 */
package de.dorrevia.mtext.tonic.dom.style.annotation;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.DefaultsOverridesProvider;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines that an element supports a certain types of property groups.
 * 
 * <p>This information will be used to generate the possible styles for the element.</p>
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface Styled {
	
	public Class<? extends PropertyGroup>[] value();
	
	public Class<? extends Element>[] childElementTypes() default {};
	
	public Class<? extends Element>[] excludeChildElementTypes() default {};
	
	public Class<? extends Element>[] addChildElementTypes() default {};
	
	public Class<? extends AbstractStyle> extendsStyle() default AbstractStyle.class;
	
	public boolean extendsStyleElement() default false;
	
	public boolean allowForeignStyles() default false;
	
	public Class<? extends DefaultsOverridesProvider> defaultsOverrides() default NullDefaultsOverrides.class;
	
	public Class<? extends PropertyGroup>[] internal() default {};
	
	public boolean excludeStyleFromChildren() default false; 

	
	// Default value of defaultsOverrides: it supplies no overrides, returning null from
	// createDefaultsOverrides.
	static class NullDefaultsOverrides implements DefaultsOverridesProvider {

		@Override
		public PropertyValues createDefaultsOverrides() {
			return null;
		}
		
	}
}
