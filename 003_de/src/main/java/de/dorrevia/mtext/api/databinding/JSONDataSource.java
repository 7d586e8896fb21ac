package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.json.OrderedJSONTokener;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.transform.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to data provided as a JSON structure by converting it into XML.
 *
 * <ul>
 * <li>A document root element named <i>root</i> is added if the JSON data is an array, an object with
 * more than one member or an object whose single member is an array. Otherwise the single member of the
 * JSON object becomes the document root element (see {@link #isRootElementAdded()}).</li>
 * <li>Items of arrays that are not members of an object are put into elements named <i>array</i>.</li>
 * </ul>
 * As this is a rather complicated transformation to XML (e.g. entity names must fulfil XML rules) the result may have
 * a different structure than the given JSON.
 *
 */
public class JSONDataSource extends DataSource
{
	/**
	 * The name of the document root element added to the generated XML.
	 */
	public static final String ROOT_OBJECT_ELEMENT_NAME = "root";
	public static final String ROOT_ARRAY_ELEMENT_NAME_613 = "Array";
	public static final String ROOT_ARRAY_ELEMENT_NAME = "Array";
	/**
	 * The name of the array item element in generated XML.
	 * Array elements get a new separate parent node named <i>array</i> inserted, so arrays are
	 * nested in XML.
	 */
	public static final String ARRAY_ITEM_ELEMENT_NAME = "array";


	private XMLDataSource mXmlDataSource;
	private boolean mNeedRebuildXmlDataSource;
	private String mJsonData;

	/**
	 * Utility class to convert a JSON object into a corresponding XML document.
	 */
	private static class XML
	{
		/**
		 * Type of the xml element.
		 * 
		 *
		 */
		private enum TagType {
			/** as begin tag, i.e. <xml-node>*/
			BEGIN, 
			/** as end tag, i.e. </xml-node> */
			END, 
			/** as empty tag, i.e. <xml-node/> */
			CLOSED, 
			/** as begin tag with including content in one single element, i.e. <xml-node>content</xml-node> */
			WITH_VALUE
		}

		/**
		 * Replace special characters by their escapes.
		 *
		 */
		protected static String escape(String string)
		{
			// Escapes the five XML special characters, so a value such as a<b cannot break the
			// markup. Capacity is double the input as a starting guess.
			StringBuilder sb = new StringBuilder(string.length() * 2);
			int length = string.length();
			for (int i = 0; i < length; i++) {
				char c = string.charAt(i);
				switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
				}
			}
			return sb.toString();
		}

		/**
		 * Converts the passed <code>JSONObject</code> into a XML document, adds it
		 * to the passed <code>xmlBuffer</code>.
		 *
		 * @throws JSONException
		 */
		protected static void toString(final Object jsonobj, final StringBuffer xmlBuffer) throws JSONException
		{
			toString(jsonobj, null, xmlBuffer);
		}

		/**
		 * recursive method to translate JSONObject to XML
		 * @param object The json object
		 * @param tagName either the name of the parent node to all properties of {@code object}
		 * 		or {@code null} to only create structures for complex values in form abc=\"value\".
		 * @param xmlBuffer the StringBuffer for accumulate result chunks
		 * @throws JSONException
		 */
		protected static void toString(final Object object, final String tagName, final StringBuffer xmlBuffer) throws JSONException
		{
			// JSON object: one element per member
			if (object instanceof JSONObject) {
				// check if we need to print a tag
				if (tagName != null) {
					appendXmlElement(tagName, xmlBuffer, TagType.BEGIN);
				}
				// step through the children (getNames returns null for an empty object)
				final JSONObject jo = (JSONObject) object;
				// getNames returns null for an empty object, so the null check avoids a
				// NullPointerException.
				final String[] nodeNames = JSONObject.getNames(jo);
				if (nodeNames != null) {
					for (final String nodeName : nodeNames) {
						// build tag name
						final String xmlNodeName = DOMUtils.normalizeNodeName(nodeName);
						// get the value object
						Object nodeValue = jo.opt(nodeName);
						// missing values become empty, java arrays become JSON arrays
						if (nodeValue == null) {
							nodeValue = "";
						} else if (nodeValue.getClass().isArray()) {
							nodeValue = new JSONArray(nodeValue);
						}
						// separate for arrays to have multiple tags with the same name
						if (nodeValue instanceof JSONArray) {
							final JSONArray ja = (JSONArray)nodeValue;
							for (final Object val : ja) {
								// special case: array of array (arrays must not be
								// nested into one single tag)
								if (val instanceof JSONArray ) {
									// create xml tag
									appendXmlElement(xmlNodeName, xmlBuffer, TagType.BEGIN);
									// add array of array content
									toString(val, null, xmlBuffer);
									// close xml tag
									appendXmlElement(xmlNodeName, xmlBuffer, TagType.END);
								}
								else {
									// default: same content, same tag name
									toString(val, xmlNodeName, xmlBuffer);
								}
							}
						} else if ("".equals(nodeValue)) {
							// only add closed tag
							appendXmlElement(xmlNodeName, xmlBuffer, TagType.CLOSED);
						} else {
							// default: single value
							toString(nodeValue, xmlNodeName, xmlBuffer);
						}
					}
				}
				// close p tag (if necessary)
				if (tagName != null) {
					appendXmlElement(tagName, xmlBuffer, TagType.END);
				}
				return;
			}
			// check for non-null value
			if (object != null) {
				// ensure JSONArray for arrays (doesn't affect other than arrays)
				final Object jsonArrayObj = object.getClass().isArray() ? new JSONArray(object) : 
					object;
						
				// step through array elements
				if (jsonArrayObj instanceof JSONArray) {
					// check if we need to print a tag
					if (tagName != null) {
						appendXmlElement(tagName, xmlBuffer, TagType.BEGIN);
					}
					// step through array properties
					final JSONArray ja = (JSONArray)jsonArrayObj;
					for (final Object a : ja) {
						final String arrayTagName = ARRAY_ITEM_ELEMENT_NAME;
						// recursive call for each item
						toString(a, arrayTagName, xmlBuffer);
					}
					// close tag (if necessary)
					if (tagName != null) {
						appendXmlElement(tagName, xmlBuffer, TagType.END);
					}

					return;
				}
			}
			// convert to string
			final String string = (object == null || object.equals(null)) ?
					"": 
						escape(object.toString());
			if (tagName != null) {
				// put into xml element
				if (string.length() == 0) {
					appendXmlElement(tagName, xmlBuffer, TagType.CLOSED);
				}else {
					appendXmlElement(tagName, xmlBuffer, TagType.WITH_VALUE, string);
				}
			} else {
				// no tag name: append the quoted value
				xmlBuffer.append("\"" +string +"\"");
			}
		}

		private static void appendXmlElement(
			final String tagName, 
			final StringBuffer xmlBuffer,
			final TagType tagType)
		{
			appendXmlElement(tagName, xmlBuffer, tagType, "");
		}

		private static void appendXmlElement(
			final String tagName, 
			final StringBuffer xmlBuffer,
			final TagType tagType, 
			final String value)
		{
			if (TagType.WITH_VALUE == tagType) {
				appendXmlElement(tagName, xmlBuffer, TagType.BEGIN);
				xmlBuffer.append(value);
				appendXmlElement(tagName, xmlBuffer, TagType.END);
			}else{
				xmlBuffer.append('<');
				if (TagType.END == tagType) {
					xmlBuffer.append('/');
				}
				xmlBuffer.append(tagName);
				if (TagType.CLOSED == tagType) {
					xmlBuffer.append('/');
				}
				xmlBuffer.append('>');
			}

		}

	}

	/**
	 * {@code true} if a document root element was added during the conversion, else {@code false}.
	 */
	private boolean mRootElementAdded = false;

	public JSONDataSource(String json)
	{
		mJsonData = json;
		mNeedRebuildXmlDataSource = true;
		mRootElementAdded = false;
	}


	protected void loadDataSource(String json)
	{
		String xml = null;

		mRootElementAdded = false;
		OrderedJSONTokener jsonTokener = new OrderedJSONTokener(json);
		final Object tokenerValue = jsonTokener.nextValue();
		if (tokenerValue instanceof JSONObject) {
			// root element = json object found
			final JSONObject jsonObject = (JSONObject)tokenerValue;
			final String[] nodeNames = JSONObject.getNames(jsonObject);
			if (nodeNames != null && nodeNames.length != 0) {
				// Initial capacity only; the buffer grows if the XML is longer.
				final StringBuffer xmlBuffer = createXmlBuffer(json.length() * 3);

				// {"a":1,"b":2} gives <root><a>1</a><b>2</b></root>, while a single member
				// {"a":{"b":1}} gives <a><b>1</b></a>.
				if (nodeNames.length != 1) {
					// add ROOT_OBJECT_ELEMENT_NAME element
					mRootElementAdded = true;
					XML.toString(jsonObject, ROOT_OBJECT_ELEMENT_NAME, xmlBuffer);
				}
				else {
					// json contains single entity as child of json root -> use it as document root element
					final String name = nodeNames[0];
					final Object object = jsonObject.get(name);
					// A single array member would give repeated root-level elements, e.g.
					// {"a":[1,2]} as <a>1</a><a>2</a>, so it is wrapped in <root> as well.
					if (object instanceof JSONArray) {
						mRootElementAdded = true;
						XML.toString(jsonObject, ROOT_OBJECT_ELEMENT_NAME, xmlBuffer);
					}
					else {
						XML.toString(jsonObject, xmlBuffer);
					}
				}
				xml = xmlBuffer.toString();
			}
		} else if (tokenerValue instanceof JSONArray) {
			// root element = json array found
			final StringBuffer xmlBuffer = createXmlBuffer(json.length() * 3);
			mRootElementAdded = true;
			XML.toString(tokenerValue, ROOT_OBJECT_ELEMENT_NAME, xmlBuffer);
			xml = xmlBuffer.toString();
		} 
		
		// An empty object, a scalar or a string at top level produces no XML. getDataProvider and
		// getSource then return null.
		if (xml != null) {
			mXmlDataSource = new XMLDataSource(new StringReader(xml));
		} else {
			mXmlDataSource = null;
		}
	}

	/**
	 * Creates and returns the buffer used to store the xml representation of the json data.
	 * @param initLength the initial buffer length
	 * @return the buffer used to store the xml representation
	 */
	private StringBuffer createXmlBuffer(int initLength)
	{
		final StringBuffer xmlBuffer = new StringBuffer(initLength);
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		return xmlBuffer;
	}
	
	@Override
	public DataProvider getDataProvider() throws IOException
	{
		XMLDataSource xmlDataSource = getXmlDataSource();
		return xmlDataSource != null ? xmlDataSource.getDataProvider() : null;
	}


	@Override
	public Source getSource() throws IOException
	{
		XMLDataSource xmlDataSource = getXmlDataSource();
		return xmlDataSource != null ? xmlDataSource.getSource() : null;
	}


	/**
	 * The conversion runs once, on first access. A JSON syntax error therefore surfaces here as
	 * the unchecked JSONException, not in the constructor.
	 */
	private XMLDataSource getXmlDataSource() 
	{
		if (mNeedRebuildXmlDataSource) {
			loadDataSource(mJsonData);
			mNeedRebuildXmlDataSource = false;
		}
		return mXmlDataSource;
	}
	
	
	/**
	 * @return {@code true} if and only if a document root element named
	 * {@value #ROOT_OBJECT_ELEMENT_NAME} was added to the generated XML.
	 * If {@code false} then the single member of the JSON object is the dom tree root element.
	 */
	public boolean isRootElementAdded()
	{
		return mRootElementAdded;
	}

	
	public String getJsonData() 
	{
		return mJsonData;
	}

}
