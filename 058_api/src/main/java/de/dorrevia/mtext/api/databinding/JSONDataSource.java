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
 * Exposes JSON text as XML. The JSON is converted on first access and handed to an XMLDataSource.
 */
public class JSONDataSource extends DataSource
{
    public static final String ROOT_ARRAY_ELEMENT_NAME = "Array";

    public static final String ROOT_ARRAY_ELEMENT_NAME_613 = "Array";
    public static final String ROOT_OBJECT_ELEMENT_NAME = "root";

    public static final String ARRAY_ITEM_ELEMENT_NAME = "array";

    private XMLDataSource mXmlDataSource;
    private boolean mNeedRebuildXmlDataSource;
    private String mJsonData;
    
    private boolean mRootElementAdded = false;
    
    public JSONDataSource(String json)
    {
        mJsonData = json;
        // Conversion waits until getDataProvider or getSource is called.
        mNeedRebuildXmlDataSource = true;
        this.mRootElementAdded = false;
       
    }
    
    protected void loadDataSource(String json)
    {
    	// Reset so the flag reflects only the latest conversion.
    	this.mRootElementAdded = false; 
    	OrderedJSONTokener jsonTokener = new OrderedJSONTokener(json);
        Object tokenerValue = jsonTokener.nextValue();

        String xml;
        if (tokenerValue instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) tokenerValue;
            String[] nodeNames = JSONObject.getNames(jsonObject);
            // An empty object yields no XML; getDataProvider and getSource then return null.
            if (nodeNames == null || nodeNames.length == 0) {
                xml = null;
            } else {
                // The initial capacity is only a size hint of three times the JSON length; for
                // example, 100 chars reserve 300.
                StringBuffer xmlBuffer = createXmlBuffer(json.length() * 3);

                // Several top level keys are wrapped by an additional root element
                if (nodeNames.length != 1) {
                    // XML needs a single root element, so {"a":1,"b":2} becomes
                    // <root><a>1</a><b>2</b></root>.
                    this.mRootElementAdded = true;
                    XML.toString(jsonObject, ROOT_OBJECT_ELEMENT_NAME, xmlBuffer);
                } else {
                     String name = nodeNames[0];
                     // With one key and a non-array value, the key is the root; for example,
                     // {"a":{"b":1}} gives <a><b>1</b></a>.
                     Object object = jsonObject.get(name);
                     // objects can be converted to xml, arrays will be wrapped by this additional root element
               
                    if (object instanceof JSONArray) {
                        // One array key would emit one element per item, e.g. <a>1</a><a>2</a> for
                        // {"a":[1,2]}, so it is wrapped in <root> too.
                        this.mRootElementAdded = true;
                        XML.toString(jsonObject, ROOT_OBJECT_ELEMENT_NAME, xmlBuffer);
                    } else {
                        /*
                            No extra root element is needed here.
                            The node name (JSON key) is the XML root node.
                        */
                        XML.toString(jsonObject, xmlBuffer);
                    }
                }
                xml = xmlBuffer.toString();
            }
        } else if (tokenerValue instanceof JSONArray) {
            StringBuffer xmlBuffer = createXmlBuffer(json.length() * 3);
            // A top-level array becomes <root> with one <array> per item; for example, [1,2] gives
            // <root><array>1</array><array>2</array></root>.
            this.mRootElementAdded = true;
            XML.toString(tokenerValue, ROOT_OBJECT_ELEMENT_NAME, xmlBuffer);
            xml = xmlBuffer.toString();
        } else {
            // Top-level scalars such as a bare number or string produce no XML.
            xml = null;
        }
        
        if (xml != null) {
            mXmlDataSource = new XMLDataSource(new StringReader(xml));
        } else {
            mXmlDataSource = null;
        }
    }

    private StringBuffer createXmlBuffer(int initLength)
    {
        StringBuffer xmlBuffer = new StringBuffer(initLength);
        // Every generated document starts with this declaration.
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
     * Return the xml datasource that is used for this. 
     * 
     * @return The xml datasource; can be null if the json could not be transformed into xml.
     */
    private XMLDataSource getXmlDataSource()
    {
        // The flag is cleared only after loadDataSource returns, so a conversion that throws is
        // retried on the next call.
        if (mNeedRebuildXmlDataSource) {
            loadDataSource(mJsonData);
            mNeedRebuildXmlDataSource = false;
        }
        return mXmlDataSource;
    }

    /**
     * Converts JSON values into XML text.
     */
    private static class XML
    {

        /**
         * Replace special characters with XML escapes:
         *
         * <pre>
         * &amp; (ampersand) is replaced by &amp;amp;
         * &lt; (less than) is replaced by &amp;lt;
         * &gt; (greater than) is replaced by &amp;gt;
         * &quot; (double quote) is replaced by &amp;quot;
         * &apos; (single quote) is replaced by &amp;apos;
         * </pre>
         * @param string The string to be escaped.
         * @return The escaped string.
         */
        protected static String escape(String string)
        {
            // Only these five characters are replaced; everything else is copied unchanged.
            StringBuilder sb = new StringBuilder(string.length() * 2);
            for (int i = 0, length = string.length(); i < length; i++) {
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
         * Convert a JSONObject into a well-formed, element-normal XML string.
         *
         * @param object A JSONObject.
         * @param xmlBuffer The buffer the XML is appended to.
         * @throws JSONException
         */
        protected static void toString(Object object, StringBuffer xmlBuffer) throws JSONException
        {
           toString(object, null, xmlBuffer);
        }


        /**
         * Convert a JSONObject into a well-formed, element-normal XML structure string.
         *
         * @param object A JSONObject.
         * @param tagName The optional name of the enclosing tag.
         * @param xmlBuffer The buffer the XML is appended to.
         * @throws JSONException
         */
        protected static void toString(Object object, String tagName, StringBuffer xmlBuffer) throws JSONException
        {

            if (object instanceof JSONObject) {
                // Emit <tagName>
                if (tagName != null) {
                    appendXmlElement(tagName, xmlBuffer, TagType.BEGIN);
                }

                // Loop thru the keys.
                // A key from JSON object and should be converted in a XML tag
                JSONObject jo = (JSONObject) object;
                String[] nodeNames = JSONObject.getNames(jo);
                if (nodeNames != null) {

                    for (int i = 0, sizei=nodeNames.length ; i < sizei; i++) {

                        String nodeName = nodeNames[i]; //key

                        // JSON keys need not be valid XML names (e.g. keys starting with digits)
                        String xmlNodeName = DOMUtils.normalizeNodeName(nodeName);
                        Object nodeValue = jo.opt(nodeName);
                        // A missing value becomes an empty self-closing element <key/>.
                        if (nodeValue == null) {
                            nodeValue = "";
                        } else if (nodeValue.getClass().isArray()) {
                            // Plain Java arrays are wrapped so they take the JSONArray path.
                            nodeValue = new JSONArray(nodeValue);
                        }
                        if (nodeValue instanceof JSONArray) { //use many tags
                            // Emit a new tag <nodeName> for EACH nodeValue-item of the JSONArray
                            JSONArray ja = (JSONArray) nodeValue;
                            // Items repeat the key as their element name, so {"a":[1,2]} gives
                            // <a>1</a><a>2</a>. An empty array emits nothing, and the key
                            // disappears from the XML.
                            for (Object val : ja) { 
                                if (val instanceof JSONArray) {
                                    // A nested array stays inside one key element with <array>
                                    // items; for example, {"a":[[1,2]]} gives
                                    // <a><array>1</array><array>2</array></a>.
                                    appendXmlElement(xmlNodeName, xmlBuffer, TagType.BEGIN);
                                    toString(val, null, xmlBuffer);
                                    appendXmlElement(xmlNodeName, xmlBuffer,  TagType.END);
                                } else {
                                    toString(val, xmlNodeName, xmlBuffer);
                                }
                            }
                        } else if ("".equals(nodeValue)) {
                            appendXmlElement(xmlNodeName, xmlBuffer,  TagType.CLOSED);
                        } else {
                            toString(nodeValue, xmlNodeName, xmlBuffer);
                        }
                    }
                }
                
                // Write </tagName>
                if (tagName != null) {
                    appendXmlElement(tagName, xmlBuffer,  TagType.END);
                }
                return;

            } else if (object != null) {
                if(object.getClass().isArray()){
                    object = new JSONArray(object);
                }
                if (object instanceof JSONArray) {
                    if (tagName != null) {
                        appendXmlElement(tagName, xmlBuffer, TagType.BEGIN);
                    }

                    // Recursive Call: Every item of the JSONArray shall get
                    // its own tag. We use the tag-name "array" for this.
                    JSONArray jsonArray = (JSONArray) object;
                    for (Object item : jsonArray) {
                        // Items of an array that is not directly under a key are named "array".
                        String arrayTagName = ARRAY_ITEM_ELEMENT_NAME;
                        toString(item, arrayTagName, xmlBuffer);
                    }
                    if (tagName != null) {
                        appendXmlElement(tagName, xmlBuffer, TagType.END);
                    }
                    return;
                }
            }

            // String representation of the value; null and JSONObject.NULL become empty.
            String string = object == null || object.equals(null)
                    ? ""
                    : escape(object.toString());

            /*
                If no tagName was given. Only the value should be written. No tags
            */
            if (tagName != null) {
                if (string.length() == 0) { // prints <x/>
                    appendXmlElement(tagName, xmlBuffer, TagType.CLOSED);
                } else {
                    appendXmlElement(tagName, xmlBuffer, TagType.WITH_VALUE, string);
                }
            } else {
                xmlBuffer.append("\"" + string + "\""); // in other cases the string in quotes
            }
        }

        private enum TagType { BEGIN,END,CLOSED,WITH_VALUE };

        private static void appendXmlElement(String tagName, StringBuffer xmlBuffer, TagType tagType)
        {
            appendXmlElement(tagName,xmlBuffer,tagType,"");
        }
        
        private static void appendXmlElement(String tagName, StringBuffer xmlBuffer, TagType tagType,String value)
        {
            if(TagType.WITH_VALUE == tagType){
                appendXmlElement(tagName,xmlBuffer,TagType.BEGIN);
                // The value is appended as given, so callers must escape it first; toString does
                // this through escape.
                xmlBuffer.append(value);
                appendXmlElement(tagName,xmlBuffer,TagType.END);
            } else {
                xmlBuffer.append('<');
                if(TagType.END == tagType){
                    xmlBuffer.append('/');
                }
                xmlBuffer.append(tagName);
                if(TagType.CLOSED == tagType){
                    xmlBuffer.append('/');
                }
                xmlBuffer.append('>');
            }
        }
    }
    
    public boolean isRootElementAdded()
    {
    	// Stays false until the first getDataProvider or getSource call has converted the JSON.
    	return this.mRootElementAdded;
    }
    
    public String getJsonData()
    {
    	return this.mJsonData;
    }
}
