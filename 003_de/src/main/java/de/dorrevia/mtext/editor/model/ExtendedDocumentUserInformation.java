/*
 * Defines the read-only user profile taken from document properties: identity, contact data,
 * absence and validity dates, roles and generic named attributes. It also defines the nested
 * Attribute, a JAXB-bound pair of a dotted full name and a raw value. A list value is serialized
 * twice: the adapted value becomes an empty string, and the list itself is written as string LV
 * elements through getListValue. Any other value is rendered through getValueAsString. Dates are
 * formatted with the default locale's date format, both for XML output and for display strings.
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
 * The extended user information retrieved from the document properties.
 */
public interface ExtendedDocumentUserInformation extends DocumentUserInformation, DocumentAttributesProvider
{
    public String getLoginId();

    @Override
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

    public boolean getValidAlways();

    public Date getValidFrom();

    public Date getValidTo();

    public String getTitle();

    public String getDepartmentName();

    public Iterator<Attribute> attributes();

    public int attributeCount();

    public Attribute attribute(int index);

    public Iterator<String> roles();

    public int roleCount();

    public String role(int index);

    public boolean hasRole(String role);

    public String reportsToLoginId();

    /**
     * Representation of an attribute from the document properties.
     */
    @XmlRootElement
    public static class Attribute implements de.dorrevia.mtext.api.Attribute
    {
        /**
         * On unmarshalling, the XML text is returned unchanged, so a value read back is the plain
         * string and never a Date or List. On marshalling, non-list values go through
         * getValueAsString.
         */
        private static class AttributeAdapter extends XmlAdapter<String, Object> {

            @Override
            public Object unmarshal(String v) throws Exception {
                return v;
            }

            @Override
            public String marshal(Object v) throws Exception {
                if(v instanceof List) {
                    //a list value is written as element LV instead, so the attribute gets an empty value
                    return ""; 
                } else {
                    return Attribute.getValueAsString(v);
                }
            }
        }

        
        /**
         * Holds the dotted name that getName splits. It is an empty string when the object is
         * created through the no-argument constructor.
         */
        @XmlAttribute
        private final String mFullName;

        /**
         * Holds null, a Date, a List, or any other object, and every reader in this class branches
         * on those cases. A list read back from XML arrives through setListValue as a List of
         * strings.
         */
        @XmlJavaTypeAdapter(AttributeAdapter.class)
        private Object mValue;

        
        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return "Attribute [mFullName=" + mFullName + ", mValue=" + mValue + "]";
        }
        
        /**
         * Uses the default-locale date instance in its default style, so the text depends on the
         * JVM locale. A null date gives an empty string rather than an exception.
         */
        public static String formatDate(Date date)
        {
            if(date != null) {
                return DateFormat.getDateInstance().format(date);
            } else {
                return "";
            }
        }

        /**
         * Formats a single element: a Date goes through formatDate, null becomes an empty string,
         * and anything else uses toString. It is applied per element for lists.
         */
        public static String singleValueToString(Object val)
        {
            if(val instanceof Date) {
                return formatDate((Date)val);
            } else {
                return val == null ? "" : val.toString();
            }
        }
        

        /**
         * Returns null for non-list values, and nillable allows that case in the XML. For a list
         * it returns a fresh list with each element converted, so a list holding a Date and 5
         * yields the formatted date and "5".
         */
        @XmlElement(name = "LV", nillable = true)
        public List<String> getListValue()
        {
            if (!(mValue instanceof List))
              return null;
            
            ArrayList<String> result = new ArrayList<>();
            for (Object elem : (List<?>)mValue) {
                result.add(singleValueToString(elem));
            }
            
            return result;
        }

        /**
         * Replaces whatever mValue held with the given list of strings, which is how the LV
         * elements become the value when the XML is read.
         */
        public void setListValue(List<String> value)
        {
            mValue = value;
        }

        /**
         * Creates a new object. Needed for JAXB.
         */
        public Attribute()
        {
            this("", null);
        }

        /**
         * Creates a new object.
         * @param fullName the full name of the attribute
         * @param value the value of the attribute
         */
        public Attribute(String fullName, Object value)
        {
            mFullName = fullName;
            mValue = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFullName()
        {
            return mFullName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValue()
        {
            return mValue;
        }
        
        /**
         * Result by case: null gives "", a list gives a bracketed, comma-separated string, and
         * anything else gives the single-value string.
         */
        public String getValueAsString()
        {
            return getValueAsString(mValue);
        }

        private static String getValueAsString(Object value)
        {
            return value == null ? "" 
                    : value instanceof List ? getStringListValue(value)
                    : singleValueToString(value);
        }

        /**
         * The non-list guard returns "", but getValueAsString only calls this method for lists. An
         * empty list returns "[]". A list of "a", null and a Date gives "[a, , <formatted date>]",
         * because each element passes through singleValueToString.
         */
        private static String getStringListValue(final Object value)
        {
            final List<?> list;
            if (!(value instanceof List)) {
                return "";
            } else {
                list = (List<?>) value;
            }
            final StringBuilder builder = new StringBuilder();

            final int iMax = list.size() - 1;
            if (iMax == -1)
                return "[]";

            builder.append('[');
            // This loop has no condition; it ends only by returning once the last index iMax has
            // been appended, which is why the empty case must exit first.
            for (int i = 0;; i++) {
                builder.append(singleValueToString(list.get(i)));
                if (i == iMax)
                    return builder.append(']').toString();
                builder.append(", ");
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName()
        {
            // Returns the text after the last dot: "a.b.c" gives "c", a name without a dot is
            // returned whole, and a trailing dot such as "a." gives "".
            int idx = mFullName.lastIndexOf('.');
            return idx > -1 ? mFullName.substring(idx + 1) : mFullName;
        }

    } // public static class Attribute
    
} // public interface ExtendedDocumentUserInformation
