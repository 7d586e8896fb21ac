/*
 * Abstract base for readers that pull elements, attributes and children out of the
 * AbstractContentData that subclasses reach through a protected field. Structural problems are
 * reported with the checked ContentDataReaderException. AttributeValue lets callers tell a missing
 * attribute apart from one that is present.
 */
package de.dorrevia.mtext.docstore.content;

import java.io.IOException;
import java.util.UUID;

abstract public class ContentDataReader{

	protected AbstractContentData mContentData;
	
	protected ContentDataReader(AbstractContentData data) {
		mContentData = data;
	}

	/**
	 * An exception thrown if a ContentDataReader cannot be read due to structural anomalies in the underlying data.
	 */
	public static class ContentDataReaderException extends Exception {
		
		public ContentDataReaderException(Throwable cause) {
			super(cause);
		}

		public ContentDataReaderException(String message) {
			super(message);
		}
	}

	public abstract String readElement(String name, boolean onlyCdataContent) throws ContentDataReaderException;

	public abstract AttributeValue readAttribute(String name);

	public abstract String readChild(String name) throws ContentDataReaderException;

	public abstract void beginChildren() throws ContentDataReaderException;

	public abstract Boolean readBooleanAttr(String attrName);

	public abstract UUID getUUIDAttribute(String attrName);

	public abstract Integer readExtensionId();

	public abstract void mark();

	public abstract void reset() throws IOException;

	/**
	 * A nice way to store attribute contents.
	 */
	public static class AttributeValue {
		/**
		 * Kept apart from mValue so that an attribute marked as set can still carry a null value.
		 */
		final boolean mIsSet; 
		final String mValue;
		
		public AttributeValue(String value, boolean isSet) {
			mIsSet = isSet;
			mValue = value;
		}
		
		/**
		 * Returns true when the attribute is not set or its value is null. An empty string that is
		 * set counts as non-empty.
		 */
		public boolean isEmpty() {
			if (mIsSet && (mValue != null)) {
				return false;
			}
			return true;
		}
		
		public boolean isSet() {
			return mIsSet;
		}
		
		public String getValue() {
			return mValue;
		}
	}
}
