/*
 * Declares the validation error texts, each built from a field title plus the limits or values
 * involved, along with texts for now and today. Callers obtain the implementation from the
 * ServiceRegistry singleton through Instance.get(), which repeats the lookup on every call.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface ValidationMessagesService {

	/**
	 * Looks up the implementation registered in the service registry.
	 */
	public static class Instance {
		public static ValidationMessagesService get() {
			final ServiceRegistry registry = ServiceRegistry.getInstance();
			final ValidationMessagesService service = registry.getService(ValidationMessagesService.class);
			return service;
		}
	}

	/**
	 * Every error method takes the field title first; limits arrive as Strings, so callers format
	 * numbers or dates before passing them.
	 */
	String errorEmptyValue(String fieldTitle);

	String errorInvalidBoolean(String fieldTitle);

	String errorInvalidDateFormat(String fieldTitle);

	String errorInvalidDateTime(String fieldTitle);

	String errorInvalidDecimal(String fieldTitle);

	String errorInvalidInt(String fieldTitle);

	String errorInvalidNumber(String fieldTitle);

	String errorInvalidTimeFormat(String fieldTitle);

	/**
	 * Range variants take both ends of the range as valueFrom and valueTo, in that order.
	 */
	String errorLengthBetween(String fieldTitle, String valueFrom, String valueTo);

	String errorLengthEqual(String fieldTitle, String length);

	String errorLengthGreater(String fieldTitle, String length);

	String errorLengthLess(String fieldTitle, String length);

	String errorLengthNotBetween(String fieldTitle, String valueFrom, String valueTo);

	String errorLengthNotEqual(String fieldTitle, String length);

	/**
	 * allowedValues is a single String, so the caller joins the permitted values itself.
	 */
	String errorNotAllowed(String fieldTitle, String allowedValues);

	String errorPattern(String fieldTitle);

	String errorValueBetween(String fieldTitle, String valueFrom, String valueTo);

	String errorValueEqual(String fieldTitle, String value);

	String errorValueGreater(String fieldTitle, String value);

	String errorValueGreaterEqual(String fieldTitle, String value);

	String errorValueLess(String fieldTitle, String value);

	String errorValueLessEqual(String fieldTitle, String value);

	String errorValueNotBetween(String fieldTitle, String valueFrom, String valueTo);

	String errorValueNotEqual(String fieldTitle, String value);

	String now();

	String today();

}
