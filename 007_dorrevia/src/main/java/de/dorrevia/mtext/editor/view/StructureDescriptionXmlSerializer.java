/*
 * Builds an in-memory DOM tree that describes document structure and turns it into an XML string.
 * The constructor creates an empty document and appends a root element named by
 * STRUCTURE_ROOT_NODE. Callers then add elements through addTag, which attaches to the current
 * root whenever no parent is given, and set attributes with the static helpers. The public string
 * constants name the tags and attributes callers use, and the comment blocks show sample
 * fragments. documentToString serializes the whole document rather than only the current root
 * element, so it can be called at any point after construction.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.util.dom.DOMUtils;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StructureDescriptionXmlSerializer
{

    /**
     * Tag name of the element the constructor creates and appends as the document root.
     */
    public static final String STRUCTURE_ROOT_NODE = "document";
    // tag structure identifiers
    public static final String STRUCTURE_TAG_PAGES = "pages";
    /**
     * The same string is used by STRUCTURE_ATTR_PAGE; one names an element, the other an
     * attribute.
     */
    public static final String STRUCTURE_TAG_PAGE = "page";
    public static final String STRUCTURE_TAG_BLOCK = "block";
    // attribute structure identifiers
    public static final String STRUCTURE_ATTR_NAME = "name";
    /**
     * Shares its value with STRUCTURE_DOCUMENT_DESCRIPTION, so both constants write the same
     * attribute name.
     */
    public static final String STRUCTURE_ATTR_DESCRIPTION = "description";
    public static final String STRUCTURE_ATTR_IS_MODEL = "isModel";
    
    public static final String STRUCTURE_TAG_POINT = "point";
    public static final String STRUCTURE_ATTR_TOP = "top";
    public static final String STRUCTURE_ATTR_LEFT = "left";
    public static final String STRUCTURE_ATTR_PAGE = "page";
    public static final String STRUCTURE_ATTR_ID = "";
    public static final String STRUCTURE_ATTR_WIDTH = "width";
    public static final String STRUCTURE_ATTR_HEIGHT = "height";
    /*
     *   <document description="b. asjdkfbdh jahbfds">
     */
    public static final String STRUCTURE_DOCUMENT_DESCRIPTION = "description";
    
    /*
    <points>
    <point top="10" left="10" page="1" width="10" height="10"/>
    <point top="10" left="10" page="1" width="10" height="10"/>
    <point top="10" left="10" page="1" width="10" height="10"/>
    </points>
    */
    public static final String STRUCTURE_TAG_POINTS = "points";
    /*
    <errors>
    <error variable="ljkfbghdb" message="Fehler 1"/>
    <error variable="ljkfbghdl" message="Fehler 2"/>
    </errors>
    */
    
    public static final String STRUCTURE_TAG_ERRORS = "errors";
    public static final String STRUCTURE_TAG_ERROR = "error";
    public static final String STRUCTURE_ATTR_VARIABLE = "variable";
    public static final String STRUCTURE_ATTR_MESSAGE = "message";
    /*
         <content>
         
         <span>
               <class="text" tyle="f:Arial|s:5|fs:italic|c:255">ertert</text>
               <class="variableStart" description="variable start" class="architectV"/>
               
             </span>
            <span 
                startposition="9" endposition="10"
                content="Text"
                class="Change"
                bullet="false"
                style="">
            </span>
        </content>
    */
    public static final String STRUCTURE_TAG_CONTENT = "content";
    public static final String STRUCTURE_TAG_CLASSES = "classes";
    public static final String STRUCTURE_TAG_CLASS = "class";
    public static final String STRUCTURE_ATTR_START_POSITION = "startposition";
    public static final String STRUCTURE_ATTR_END_POSITION = "endposition";
    /**
     * Same string as STRUCTURE_TAG_CONTENT, but used as an attribute name, not a tag name.
     */
    public static final String STRUCTURE_ATTR_CONTENT = "content";
    public static final String STRUCTURE_ATTR_IS_BULLET= "isBullet";
    /**
     * Same string as STRUCTURE_TAG_CLASS; which one applies depends on whether it is passed to
     * addTag or to addAttribute.
     */
    public static final String STRUCTURE_ATTR_CLASS= "class";
    public static final String STRUCTURE_ATTR_STYLE = "style";
    public static final String STRUCTURE_ATTR_START = "start";
    public static final String STRUCTURE_ATTR_EDITABLE = "editable";
    public static final String STRUCTURE_ATTR_DISPLAY_NAME = "displayName";
    public static final String STRUCTURE_ATTR_IS_HIDDEN = "isHidden";
    public static final String STRUCTURE_ATTR_INSERT_TEXT_BEFORE_ALLOWED = "insertTextBeforeAllowed";
    public static final String STRUCTURE_ATTR_INSERT_TEXT_AFTER_ALLOWED = "insertTextAfterAllowed";
    public static final String STRUCTURE_ATTR_INSERT_MODEL_BEFORE_ALLOWED = "insertModelBeforeAllowed";
    public static final String STRUCTURE_ATTR_INSERT_MODEL_AFTER_ALLOWED = "insertModelAfterAllowed";
    public static final String STRUCTURE_ATTR_EXPLAIN_ALLOWED = "explainAllowed";
    public static final String STRUCTURE_ATTR_DELETE_ALLOWED = "deleteAllowed";
    /*            
     *       <insertionPoints>
            	<insertPoint type="TextleftInside" description="Left Alignment"/>
            	<insertPoint type="TextrightInside" description="Right Alignment"/>   
            </insertionPoints>
     */
    public static final String STRUCTURE_TAG_INSERTION_POINTS = "insertionPoints";
    public static final String STRUCTURE_TAG_INSERTION_POINT = "insertPoint";
    public static final String STRUCTURE_ATTR_TYPE = "type";
    public static final String STRUCTURE_ATTR_POSITION = "position";
    
    
    public static final String STRUCTURE_ATTR_ICON_NAME = "iconName";    
    public static final String STRUCTURE_ATTR_COLOR_RED = "colorRed";
    public static final String STRUCTURE_ATTR_COLOR_BLUE = "colorBlue";
    public static final String STRUCTURE_ATTR_COLOR_GREEN = "colorGreen";
    public static final String STRUCTURE_ATTR_COLOR_IDENT = "colorIdent";
    public static final String STRUCTURE_ATTR_EMPTY_CONTENT = "emptyContent";
    public static final String STRUCTURE_ATTR_MODEL_HAS_CONTROLS = "ModelHasContrtols";
    public static final String STRUCTURE_ATTR_IS_RESOLVE_DISABLED = "isResolveDisabled";
    public static final String STRUCTURE_ATTR_TEXT_INSERTION_ALLOWED = "textInsertionAllowed";
    public static final String STRUCTURE_DOCUMENT_IS_SIGNED = "isSigned";
    
    public static final String STRUCTURE_ATTR_INSERT_BEFORE_POSITION = "insertBeforePosition";
    public static final String STRUCTURE_ATTR_INSERT_AFTER_POSITION = "insertAfterPosition";
    
    /**
     * Encoding written into the transformer's output properties in documentToString.
     */
    private static final String ENCODING_UTF_8 = "UTF-8";

    /**
     * Owns every element created by addTag; under DOM rules, elements from another Document must
     * be imported before addTag(Element, Element) can attach them here.
     */
    private Document mDocument;
    private Element mRootElement;
    
    public StructureDescriptionXmlSerializer() throws ParserConfigurationException
    {
        DocumentBuilder builder;
        builder = DOMUtils.newDocumentBuilder();
        DOMImplementation impl = builder.getDOMImplementation();
        // A null namespace, qualified name and doctype give a document with no document element,
        // which is why the root is created and appended explicitly below.
        mDocument = impl.createDocument(null, null, null);

        // create root node
        mRootElement = mDocument.createElement(STRUCTURE_ROOT_NODE);
        // A DOM Document can hold only one element child, so this root is the single top-level
        // element, and every later element goes beneath it.
        mDocument.appendChild(mRootElement);
    }
    
    /**
     * serializes the DOM document tree to a xml document
     * @return xml as a string
     * @throws TransformerException
     */
    public String documentToString() throws TransformerException
    {
        DOMSource domSource = new DOMSource(mDocument);
        // The output properties set below apply only to this transformer instance.
        Transformer transformer = DOMUtils.newTransformer();
        // With no XML declaration, the returned string begins directly with the root element's
        // start tag.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, ENCODING_UTF_8);
        // Output is collected in memory as characters, so there is no stream to close afterwards.
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        // Serializes all of mDocument, including the constructor's root, regardless of any later
        // setRootElement call.
        transformer.transform(domSource, sr);
        String xml = sw.toString();
        return xml;
    }
    
    /**
     * Creates the element in mDocument and appends it as the last child of the parent, or of the
     * current root when the parent is null; the element is returned so callers can nest tags or
     * set attributes on it.
     */
    public Element addTag(Element parentElement, String tagName)
    {
        Element newElement = mDocument.createElement(tagName);
        if (parentElement == null)
            getRootElement().appendChild(newElement);
        else
            parentElement.appendChild(newElement);
        return newElement;
    }

    /**
     * Removes deletedElement from the given parent, which need not be the root; DOM removeChild
     * throws a DOMException if it is not a child of that parent.
     */
    public void removeTagFromRoot(Element parentElement, Element deletedElement)
    {
        parentElement.removeChild(deletedElement); 
    }
    
    /**
     * Appends an existing element to the parent, or to the current root when the parent is null;
     * an element already in the tree is moved, because DOM appendChild first detaches it from its
     * old parent.
     */
    public void addTag(Element parentElement, Element element)
    {
        if (parentElement == null)
            getRootElement().appendChild(element);
        else
            parentElement.appendChild(element);        
    }

    /**
     * setAttribute overwrites any existing value under the same name; as a static helper, this
     * works on any Element, not only on elements of this serializer's document.
     */
    public static void addAttribute(Element element, String attributeName, String attributeValue)
    {
        element.setAttribute(attributeName, attributeValue);    
    }
    
    public static void removeAttribute(Element element, String attributeName)
    {
        element.removeAttribute(attributeName);    
    }
    
    /**
     * Removing is a no-op when the attribute is absent, so in that case the result matches
     * addAttribute.
     */
    public static void replaceAttribute(Element element, String attributeName, String attributeValue)
    {
        element.removeAttribute(attributeName);
        element.setAttribute(attributeName, attributeValue);    
    }


    /**
     * Only changes where addTag attaches elements when no parent is given; the element is not
     * added to mDocument here, so anything placed under a root that is outside the tree does not
     * appear in documentToString output.
     */
    public void setRootElement(Element rootElement)
    {
        this.mRootElement = rootElement;
    }


    public Element getRootElement()
    {
        return mRootElement;
    }

    public Document getDocument()
    {
        return mDocument;
    }
}
