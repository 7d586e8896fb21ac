/*
 * Converts script values on the JVM: convert wraps the value in JsValueWrapperJVM and reads it as
 * the requested class, and getDateAsTime gives a Date's epoch milliseconds.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.expression.JsValueWrapperJVM;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.util.Date;

/**
 * Implementation for a JVM environment.
 */
@Service( platform = Service.Platform.JVM )
public class AddedValueConverterJVM implements AddedValueConverter {

	@Override
	public Object convert(Object value, Class<?> resultClass) {
		return new JsValueWrapperJVM( value ).getValueAs( resultClass );
	}

	/**
	 * Any non-Date value, null included, yields -1L; for example, new Date(1500) yields 1500.
	 */
	@Override
	public Long getDateAsTime(Object value) {
		return value != null && value instanceof Date ? ((Date)value).getTime() : -1L;
	}

}
