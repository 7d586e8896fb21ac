package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.customerclassloader.CustomerClassLoader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One segment of a format template. It holds raw bytes plus parameters that are inserted at byte
 * positions in those bytes.
 */
public class FormatTemplateEvent {

	private List<FormatParameter> parameters;
	private byte[] format;
	private EventType eventType;
	private String groupName;
	String separator;
	private boolean putSeparator;
	
	public enum EventType {
		DC_START, DC_END, GRP_START, GRP_END, DOC
	}

	/**
	 * Creates an instance of FormatTemplateEvent.
	 * @param format the part of the resource that is raw and has to be put into output stream.
	 * Raw means, that no format parameters could be contained.
	 * @param parameters the list of all parameters between format and the next event
	 * @param eventType the type of this event. One of {@link EventType}
	 * @param groupName optional parameter, set only when eventType is GRP_START or GRP_END
	 * @param separator represents the separator String, that is attached to every document in a dataSet. It is like the special
	 * parameter &lt;/kci:separator/&gt;
	 */
	public FormatTemplateEvent(byte[] format, List<FormatParameter> parameters, EventType eventType, String groupName, String separator) {
		this.format = format;
		// The list is copied, so later changes to the caller's list do not affect this event. The
		// FormatParameter objects themselves are shared.
		this.parameters = new ArrayList<FormatParameter>();
		this.parameters.addAll(parameters);
		this.eventType = eventType;
		this.groupName = groupName;
		this.separator = separator;
	}

	public String toString() {
		return "["		+ getClass().getSimpleName() 
				+ ": eventType: " + eventType
				+ (	eventType.equals(EventType.GRP_START) ||
					eventType.equals(EventType.GRP_END) ?
					", groupName: " + groupName :
					"")
				+ ", length: " + format.length
				+ ", separator: " + separator
				+ ", parameters: " + parameters
				+ "]";
	}	
	
	public String getFormatAsString() {
		return new String(format);
	}

	public byte[] getFormat() {
		return format;
	}

	public List<FormatParameter> getParameters() {
		return parameters;
	}

	public EventType getEventType() {
		return eventType;
	}

	public String getGroupName() {
		return groupName;
	}

	public static class FormatMethodInvocationException extends Exception {
		private static final long	serialVersionUID	= 1L;

		private FormatMethodInvocationException(String msg, Throwable e) {
			super(msg, e);
		}
	}
	
	/**
	 * If the object has FormatResources (not raw), then this method returns the bytes where all format specifiers
	 * in the resource are substituted by the values in the documents. Or, if no value is present, by the default 
	 * value of the format specifier. All other data is left unchanged.
	 * If the FormatResource contains Date - formats, then this formatting is language specific and depends
	 * on the default locale that is set in the system where this method is used.
	 * @param charset the name of the charset of the string in this object.
	 * @return the bytes, where all format specifiers are substituted by their substitutions (data or defaults).
	 * @throws UnsupportedEncodingException 
	 * @throws FormatMethodInvocationException if method invocation failed for any reason  
	 */	
	public byte[] getFormatWithSpecifiers(String charset, boolean ignoreMethodInvocationErrors) throws UnsupportedEncodingException, FormatMethodInvocationException {
		List<byte[]> formatList = new ArrayList<byte[]>();
		
		int startPositionInFormat = 0;
		for(int i=0; i<parameters.size(); i++) {
			FormatParameter formatParameter = parameters.get(i);

			// Position != 0 means that this parameter is no raw part of the format and has to substitute the 
			// parameter place in the format by data or default.
			int position = formatParameter.getPosition();
			// The position is a byte offset into format. Bytes from the previous cut up to it are
			// emitted before this parameter's output. Positions must not decrease, or the array
			// length below goes negative. Example: length 10 with positions 3 and 7 gives [0,3),
			// p1, [3,7), p2, [7,10).
			if(position != 0) {

				byte[] bytes = new byte[position-startPositionInFormat];
				System.arraycopy(format, startPositionInFormat, bytes, 0, bytes.length);

				startPositionInFormat = position;
				formatList.add(bytes);
			}

			// With no value, the default bytes are used. With no default either, nothing is
			// inserted.
			if(formatParameter.getValue() == null) {
				byte[] defaultValue = formatParameter.getDefaultValue();

				if (defaultValue != null) {
					formatList.add(defaultValue);
				}
			} else {
 				// Are we supposed to use a SimpleDateFormat instead of a normal String Formatter?
				if(formatParameter.getFormatType() == FormatParameter.FormatType.DATE_FORMAT){
					SimpleDateFormat simpleDateFormat = formatParameter.getSimpleDateFormat();
					// The value must be a Date, and setSimpleDateFormat must have been called
					// beforehand.
					String value = simpleDateFormat.format((Date)formatParameter.getValue());

					// A null charset means the platform default encoding.
					if(charset == null) {
						formatList.add(value.getBytes());
					} else {
						formatList.add(value.getBytes(charset));
					}
				} else if(formatParameter.getFormatType() == FormatParameter.FormatType.METHOD) {
					String value;
					// Try to invoke the method and save the returned String to value
					try {
						Method method = formatParameter.getMethod();
						// The method is resolved once and cached on the parameter. This also
						// happens again after deserialization, because the cached field is
						// transient.
						if(method == null) {
							String classNameAndMethod = new String(formatParameter.getFormat());

							int indexOfNumberSign = classNameAndMethod.indexOf(FormatParameter.CLASS_METHOD_SEPARATOR);

							// Check, if the format pattern is correct
							if(indexOfNumberSign < 0 || indexOfNumberSign == classNameAndMethod.length() -1) {
								throw new Exception("Format string '" + classNameAndMethod + "' does not contain a method name.");
							}

							String className = classNameAndMethod.substring(0, indexOfNumberSign);
							String methodName = classNameAndMethod.substring(indexOfNumberSign+1);

							Class<?>clazz = CustomerClassLoader.get().loadClass(className);

							// It must be a public method that takes one String. It is invoked with
							// no receiver, so it must be static, and it is passed the value, whose
							// result is cast to String.
							method = clazz.getMethod(methodName, String.class);
							formatParameter.setMethod(method);
						}
						value = ((String)method.invoke(null, formatParameter.getValue()));
					} catch (Exception e) {
						// When errors are ignored, a marker text is emitted in place of the method
						// result and processing continues.
						if(!ignoreMethodInvocationErrors) {
							throw new FormatMethodInvocationException("Error invocing format method " + new String(formatParameter.getFormat())
																			+ " with value " + formatParameter.getValue() 
																			+ ", or loading the class.", e);							
						} 
						value = "failed invocation of " + new String(formatParameter.getFormat()) + "(" + formatParameter.getValue() + ").";
					}    

					if(value == null) {
						formatList.add(new byte[0]);
					} else {
						// FORMATTER parameters are written back as "%" specifiers, so literal
						// percent signs in method output are doubled to keep them literal.
						value = value.replace("%", "%%");
						if(charset == null) {
							formatList.add(value.getBytes());
						} else {
							formatList.add(value.getBytes(charset));
						}
					}
				} else {
					// FORMATTER values are not substituted here. The "%" plus the stored specifier
					// is emitted so the value can be applied by a later formatter.
					formatList.add(new byte[]{'%'});
					formatList.add(formatParameter.getFormat());
				}
			}
		}
		
		// If the format is not yet read until the end, then add the rest of the format
		if(startPositionInFormat < format.length) {
			byte[] bytes = new byte[format.length-startPositionInFormat];
			System.arraycopy(format, startPositionInFormat, bytes, 0, bytes.length);
			formatList.add(bytes);
		}
		
		// Finally add all parts together
		int totalSize = 0;
		for(byte[]b : formatList) {
			totalSize += b.length;
		}
		byte[] allParts = new byte[totalSize];
		int dest = 0;
		for(byte[]b:formatList) {
			System.arraycopy(b, 0, allParts,dest, b.length);
			dest += b.length;
		}
		return allParts;
	}
	
	public static String getFormatAsString(byte[] format, String charSet) throws UnsupportedEncodingException {
		if(charSet == null) {
			return new String(format);
		} else {
			return new String(format,charSet);
		}
	}
	
	public String getSeparator() {
		return this.separator;
	}
	
	public static void main(String[] args) {
		System.out.println(Locale.GERMAN + " " + Locale.GERMANY);
		Float f = 1.23F;
		System.out.println(String.format(Locale.US, "%f", f));
		System.out.println(String.format("%f", f));
		System.out.println(Charset.defaultCharset().toString());
	}

	public void putSeparator(boolean putSeparator) {
		this.putSeparator  = putSeparator;
	}
	
	public boolean isPutSeparator() {
		return this.putSeparator;
	}
	
	/**
	 * Events are equal by type alone, and group events must also match by group name. Format
	 * bytes, parameters and separator are ignored. hashCode follows the same rule.
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof FormatTemplateEvent)) {
			return false;
		} else {
			FormatTemplateEvent formatTemplateEvent = (FormatTemplateEvent) obj;
			if(formatTemplateEvent.eventType == eventType) {
				if(eventType != EventType.GRP_END && eventType != EventType.GRP_START) {
					return true;
				} else {
					return formatTemplateEvent.getGroupName() == null ? false : formatTemplateEvent.getGroupName().equals(this.groupName);
				}
			} else {
				return false;
			}
		}
	}
	
	public int hashCode() {
		int hashCode = eventType.hashCode();
		if(eventType == EventType.GRP_START || eventType == EventType.GRP_END) {
			// Example: 2 * type hash + 3 * groupName hash. A group event therefore needs a
			// non-null group name here.
			hashCode = hashCode + hashCode + (groupName.hashCode()*3);
		}
		return hashCode;
	}
}
