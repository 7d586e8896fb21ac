/*
 * Describes a document user with profile fields, absence and validity dates, roles and a list of
 * named attributes. The nested Attribute class holds one name/value pair and makes it
 * JAXB-serialisable: a single value is written through an adapter as a string, while a list value
 * is written as repeated LV elements instead. Its static helpers turn values into display text,
 * formatting dates with the default locale's date format and lists in bracketed, comma-separated
 * form.
 */
package de.dorrevia.mtext.editor.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Extends {@link DocumentUserInformation} by additional fields.<br>
 * <ul>
 * <li>loginId (the user login name)</li>
 * <li>presentationName (the presentation name)</li>
 * <li>telephone (telephone number of the user)</li>
 * <li>userClass (an additional classifier for the user)</li>
 * <li>validFrom (date attribute)</li>
 * <li>validTo (date attribute)</li>
 * <li>title (the title of the user)</li>
 * </ul>
 * 
 * 
 */
public interface ExtendedDocumentUserInformation extends DocumentUserInformation, DocumentAttributesProvider {

	public String getLoginId();
	
	public String getPresentationName();

	public String getFirstName();

	public String getLastName();
	
	public String getLocation();
	
	public String getRoom();
	
	public String getTelephone();
	
	public String getFax();
	
	public String getEmail();

	public String getLanguage();
	
	public Date getAbsentFrom();
	
	public Date getAbsentTo();
	
	public String getAbsentReason();
	
	public String getPosition();
	
	public String getPositionNr();

	public String getGuid();

	
	public String getUserClass();

	/**
	 * Returns the information, whether user is always valid.
	 * @return true: Always valid; false: valid from to
	 */
	public boolean getValidAlways();

	public Date getValidFrom();

	public Date getValidTo();

	/**
	 * Returns the title of the user.
	 * @return the title
	 */
	public String getTitle();

	public String getDepartmentName();

	public Iterator<Attribute> attributes();

	public int attributeCount();

	public Attribute attribute(int idx);

	public Iterator<String> roles();

	public int roleCount();

	public String role(int idx);

	public boolean hasRole(String role);

	public String reportsToLoginId();

	/**
	 * A single Attribute
	 *
	 * 
	 */
	@XmlRootElement
   public static class Attribute implements de.dorrevia.mtext.api.Attribute {

		/**
		 * Dotted full name written as an XML attribute; getName returns the part after the last
		 * dot.
		 */
		@XmlAttribute
		private final String mFullName;

		@Override
		public String toString() {
			return "Attribute [mFullName=" + mFullName + ", mValue=" + mValue + "]";
		}

		@XmlJavaTypeAdapter(AttributeAdapter.class)
		private Object mValue;

		/**
		 * A list value is marshalled as an empty string here because its items are written by
		 * getListValue; unmarshalling returns the text unchanged.
		 */
		private static class AttributeAdapter extends XmlAdapter<String, Object> {

			@Override
			public Object unmarshal(String v) throws Exception {
				return v;
			}

			@Override
			public String marshal(Object v) throws Exception {
				if (v instanceof List) {
					return "";
				} else
					return getValueAsString(v);

			}
		}

		/**
		 * Uses the default-style date format of the default locale; null gives an empty string.
		 */
		public static String formatDate(Date date) {
			if (date != null) {
				return DateFormat.getDateInstance().format(date);
			} else
				return "";
		}

		public static String singleValueToString(Object val) {
			if (val instanceof Date) {
				return formatDate((Date) val);

			} else
				return (val == null ? "" : val.toString());
		}

		/**
		 * Returns null for non-list values, so no LV element is written; each list item goes
		 * through singleValueToString, so dates come out formatted and null items as empty
		 * strings.
		 */
		@XmlElement(name = "LV", nillable = true)
		public List<String> getListValue() {
			if (!(mValue instanceof List))
				return null;
			ArrayList<String> result = new ArrayList<String>();
			for (Object elem : (List) mValue) {
				result.add(singleValueToString(elem));
			}
			return result;
		}

		/**
		 * Replaces the value with the list of strings read back from LV elements.
		 */
		public void setListValue(List<String> value) {
			this.mValue = value;

		}

		/**
		 * No-argument constructor as JAXB expects, with an empty name and no value.
		 */
		public Attribute() {
			this("", null);

		}

		public Attribute(String fullName, Object value) {
			mFullName = fullName;
			mValue = value;
		}

		public String getFullName() {
			return mFullName;
		}

		public Object getValue() {
			return mValue;
		}

		public String getValueAsString() {
			return getValueAsString(mValue);
		}

		private static String getValueAsString(Object value) {
			if (value == null)
				return "";
			if (value instanceof List)
				return getStringListValue(value);
			else
				return singleValueToString(value);
		}

		/**
		 * The loop ends only through the return at the last index; an empty list returns "[]"
		 * first. Example: items 5, null and "x" give "[5, , x]".
		 */
		private static String getStringListValue(Object value) {
			if (!(value instanceof List))
				return "";
			List list = (List) value;
			StringBuilder builder = new StringBuilder();
			int iMax = list.size() - 1;
			if (iMax == -1)
				return "[]";

			builder.append('[');
			for (int i = 0;; i++) {
				builder.append(singleValueToString(list.get(i)));
				if (i == iMax)

					return builder.append(']').toString();
				builder.append(", ");
			}
		}

		/**
		 * Example: "user.address.city" gives "city"; a name with no dot is returned whole.
		 */
		public String getName() {
			int idx = mFullName.lastIndexOf('.');
			return idx > -1 ? mFullName.substring(idx + 1) : mFullName;
		}
	}
}
