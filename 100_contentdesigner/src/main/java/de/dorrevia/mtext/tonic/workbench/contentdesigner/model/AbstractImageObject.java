/*
 * Designer tree object for an image element, which is a plain image, a barcode or a chart
 * depending on the element's type string. It builds the structure tree label from the localized
 * type name followed by a quoted resource name, barcode code or chart type. Reads go through
 * getPropertyValue. Writes go through applyPropertyValue, which normalizes the value (document
 * names become mtx URIs, empty strings become null), builds an Operation with a modify method and
 * passes it to changePropertyValue. An image type registered as an external type supplies its own
 * descriptors and its own property getters and setters.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.ui.common.StructureTreeLabelDecorator;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.DataUriPropertySource;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfoFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import org.eclipse.jface.viewers.StyledString;

/**
 * Base element providing functionality of a mtext image element.
 * 
 * 
 * @param <E>
 *            mtext image element type
 */
public abstract class AbstractImageObject<E extends AbstractImage> extends ContentElementObject<E> {
	
    /*
     * mtx scheme for image urls
     */
    public static final String MTX_SCHEME_PREFIX = "mtx:";

    /*
     * file scheme for image urls
     */
    public static final String FILE_SCHEME_PREFIX = "file:";

    /*
     * https scheme for image urls
     */
    public static final String HTTPS_SCHEME_PREFIX = "https:";

    /**
     * Quote wrapped around the resource text in labels, and stripped from both ends of the
     * alternate text when it is read.
     */
    public static final String QUOTE  = "\"";
	
    /**
     * Default constructor.
     * 
     * @param pElement image element
     * @param pParent parent object
     * @param pDesigner designer
     */
    public AbstractImageObject(final E pElement, final AbstractObject pParent, final ContentDesigner pDesigner) {
        super(pElement, pParent, pDesigner);
    }

	@Override
	public StyledString getLabel(boolean expanded, boolean indent) {
        /**
         * returns label of image element
         */
    	StyledString label = new StyledString();
        // append element name
		String elementName = getObjectName();
		// Names longer than 60 characters are cut, because the name and the resource share a 60
		// character budget in the label.
		if (elementName.length() > 60) {
			elementName = StructureTreeLabelDecorator.cutString(
					elementName, 60, true);
		}
		label.append(elementName, getNameStyle());

		String resource = "";
        // in case of barcode use the barcode value 
		String id = getElement().getId();
		// A barcode shows its id. When the id is empty, it shows the text between <Code> and
		// </Code> in the inline data instead.
		if("de.dorrevia.mtext.tonic.barcode".equals(mElement.getType())){
			// barcode or mtext resource
			if (Utils.isEmpty(id)) {
				Object inlineImageDataObj = mElement.getInlineImageDataObj();
				String elementValue = getElementValue((String)inlineImageDataObj, "Code");
				if (elementValue != null) {
					resource = QUOTE + elementValue + QUOTE;
				}
			}
			else {
				resource = QUOTE + id + QUOTE;
			}
		}
		else if("urn:dorrevia:mtext:tonic:charts".equals((mElement.getType()))){
			// chart id or mtext resource
			if (Utils.isEmpty(id)) {
				// only for inline chart element
				ForeignNamespaceObject fnso = (ForeignNamespaceObject)mElement.getInlineImageData();
				// Inline charts have no id, so the chart type of the Chart held in the foreign
				// namespace object is shown.
				if (fnso!=null) {
					Object value = fnso.getValue();
					if (value instanceof Chart) {
						Chart chart = (Chart)value;
						resource = QUOTE + chart.getChartType() + QUOTE;
					}
				} 
			}
			else {
				resource = QUOTE + id + QUOTE;
			}
		} 
		else {
			// image
			resource = getResourceName(false);
			// The quoted resource name gets whatever room the name leaves of the 60 characters.
			// With a 5 character name, the quoted "logo.png" is cut to at most 55 characters. When
			// the name fills the budget or there is no resource, no resource text is shown.
			if (elementName.length() < 60 && !Utils.isEmpty(resource)) {
	            resource = QUOTE + resource + QUOTE;
	    		resource = StructureTreeLabelDecorator.cutString(
	    				resource, 60-elementName.length(), true);
			}
			else {
				resource = "";
			}
		}
        // Every branch appends a space and the resource text, which may be empty, in the id style.
        label.append(" " + resource, getIdStyle());
        return label;	
	}
	
	public boolean isInline() {
		// The image counts as inline whenever the element carries an inline image data object,
		// whether or not it also has a URI.
		if (mElement != null && mElement.getInlineImageDataObj() != null) {
			return true;
		}
		return false;
	}
	
	private String getResourceName(boolean removeExt) {
		// Returns null when the element has no image URI, and otherwise derives the name with
		// uriToName.
		String uri = getElement().getImageUri();
		String name = null;
		if (uri != null) {
			name = uriToName(uri);
			if (removeExt) {
				name = removeExt(name);
			}
		}
		return name;
	}

    @Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {		
    	String type = mElement.getType();
    	boolean hyperlinkPropertyEnabled = true;
    	if (mElement instanceof InlineImage) {
    		// no link in case of inline images
        	hyperlinkPropertyEnabled = false;
    	}
    	if (type != null) {
    		// A factory registered for this image type replaces the standard descriptors
    		// completely.
    		PropertyDescriptorInfoFactory externalImageType = 
    				ContentDesignerPlugin.getDefault().getExternalImageType(type);
    		if (externalImageType != null) {
    			return externalImageType.getPropertyDescriptorInfos(mElement);
    		}
    	}
	    // Standard image descriptors, with the hyperlink property turned off for InlineImage
	    // elements.
	    return new PropertyDescriptors.ImagePropertyDescriptors(true, true, hyperlinkPropertyEnabled).getPropertyDescriptors();
	}

	/**
     * Returns value of property <code>pKey</code>.
     * 
     * @param pKey
     *            property key
     * @return property value
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
     */
    @Override
    public Object getPropertyValue(final Object pKey) {

    	if (PropertyDescriptors.URI_PROPERTY.equals(pKey)) {
    		return mElement.getUri();
    	}
    	else if (PropertyDescriptors.DATA_URI_PROPERTY.equals(pKey)) {
    		DataUri dataUri = mElement.getDataUri();
    		if (dataUri != null) {
    			// A data URI is exposed as a nested property source with its own descriptors.
    			// Without a data URI the method returns null.
    			return new DataUriPropertySource(dataUri, 
    				PropertyDescriptors.ImageDataUriPropertySourcePropertyDescriptors.INSTANCE.getPropertyDescriptors()); 
    		}
    		else {
    			return null;
    		}
    	}
    	else if (PropertyDescriptors.INLINE_DATA_PROPERTY.equals(pKey)) {
    		Object inlineData = mElement.getInlineImageData();
    		// Inline data is shown in its string form, or as empty text when the element has none.
    		return (inlineData != null) ? inlineData.toString() : "";
    	}
    	else if (PropertyDescriptors.IMAGE_TYPE_PROPERTY.equals(pKey)) {
    		String type = mElement.getType();
    		return (type != null) ? type : "";
    	}
    	else if (PropertyDescriptors.ALTERNATE_TEXT_PROPERTY.equals(pKey)) {
    		String alt = mElement.getAlt();
    		if (alt == null) {
    			return "";
    		}
    		// HACK: there must not be a '"' character at begin and end of string!!!
    		if (alt.length() > 1 && alt.startsWith(QUOTE) && alt.endsWith(QUOTE)) {
    			alt = alt.substring(1, alt.length()-1);
    		}
    		return alt;
    	}
    	else if (PropertyDescriptors.INLINE_IMAGE_PARAMS_PROPERTY.equals(pKey)) {
    		InlineImageParams params = mElement.getInlineImageParams();
    		return params;
    	}
    	else if (pKey instanceof PropertyDescriptorInfoFactory.PropertyGetter) {
    		// Keys that are getter objects from an external image type read the value from the
    		// element themselves.
    		return ((PropertyDescriptorInfoFactory.PropertyGetter)pKey).getPropertyValue(mElement);
    	}
	    else {
	        return super.getPropertyValue(pKey);
	    }
    }
    
    /**
     * Turns an image URI into a display name. A file: or https: URI yields its last path segment,
     * so https:x/img/logo.png gives logo.png. Any other URI loses an mtx: prefix, has its slashes
     * turned into backslashes and is parsed with DocumentName.fromResourceName. If parsing throws,
     * the result is an empty string.
     */
    private String uriToName(final String pUri) {
   		String uri = pUri;
   		int delimiterLastIndex;
        if (uri.startsWith(MTX_SCHEME_PREFIX)) {
        	uri = uri.substring(MTX_SCHEME_PREFIX.length());
        }
        else if (uri.startsWith(FILE_SCHEME_PREFIX) || uri.startsWith(HTTPS_SCHEME_PREFIX)) {
        	delimiterLastIndex = uri.lastIndexOf('/');
        	return uri.substring(delimiterLastIndex+1);
        }
        
        uri = uri.replace('/', '\\');
        try {
        	return DocumentName.fromResourceName(uri).getName();
        }
		catch (Exception e) {
			return "";
		}
    }
    
    /**
     * Works in the opposite direction: backslashes become slashes and mtx: is added unless already
     * present, so \Images\logo.png becomes mtx:/Images/logo.png. Null or empty input is returned
     * unchanged.
     */
    private String documentNameToUri(final String pDocumentName) {
    	String uri = pDocumentName; 
    	if (!Utils.isEmpty(pDocumentName)) {
            uri = pDocumentName.replace('\\', '/');
            if (!pDocumentName.startsWith(MTX_SCHEME_PREFIX)) {
                uri = MTX_SCHEME_PREFIX + uri;
            }
		}
    	return uri;
    }

    /**
     * Sets <code>pValue</code> in property <code>pKey</code>.
     * 
     * @param pKey
     *            property key
     * @param pValue
     *            value
     * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(java.lang.Object,
     *      java.lang.Object)
     */
    @Override
    public void applyPropertyValue(final Object pKey, final Object pValue) {
    	if (PropertyDescriptors.URI_PROPERTY.equals(pKey)) {
    		String uri = (String)pValue;
    		// Values that are not URLs are treated as document names and converted to mtx URIs.
    		if (!EclipseUtils.isUrl(uri)) {
    			uri = documentNameToUri((String)pValue);
    		}
    		changePropertyValue(modifyUri(uri));
    	}
    	else if (PropertyDescriptors.DATA_URI_PROPERTY.equals(pKey)) {
    		DataUri dataUri = (DataUri) pValue;
    		changePropertyValue(modifyDataUri(dataUri));
    	}
    	else if (PropertyDescriptors.INLINE_DATA_PROPERTY.equals(pKey)) {
    		String data = (String)pValue;
    		// An empty string is passed on as null, and the same applies to the image type and the
    		// alternate text below.
    		if (Utils.isEmpty(data)) {
    			data = null;
    		}
    		changePropertyValue(modifyInlineData(data));
    	}
    	else if (PropertyDescriptors.IMAGE_TYPE_PROPERTY.equals(pKey)) {
    		String type = (String)pValue;
    		if (Utils.isEmpty(type)) {
    			type = null;
    		}
    		changePropertyValue(modifyImageType(type));
    	}
    	else if (PropertyDescriptors.ALTERNATE_TEXT_PROPERTY.equals(pKey)) {
    		String alt = (String)pValue;
    		if (Utils.isEmpty(alt)) {
    			alt = null;
    		}
    		changePropertyValue(modifyImageAlternateText(alt));
    	}
    	else if (PropertyDescriptors.INLINE_IMAGE_PARAMS_PROPERTY.equals(pKey)) {
    		// A value of any other type is ignored for the parameters property.
    		if (pValue instanceof InlineImageParams) {
        		changePropertyValue(modifyParameters((InlineImageParams)pValue));
    		}
    	}
    	else if (pKey instanceof PropertyDescriptorInfoFactory.PropertySetter) {
    		((PropertyDescriptorInfoFactory.PropertySetter)pKey).applyPropertyValue(mOperationExecutor, mElement, pValue);
    	}
    	
    	// Runs for every key, including the ones handled above, so the superclass also receives
    	// each key and value.
    	super.applyPropertyValue(pKey, pValue);
    }
    
    /**
     * Each modify method returns the Operation produced by the element setter, and the caller
     * passes it to changePropertyValue.
     */
    private Operation modifyUri(final String pValue) {
    	return mElement.setImageUri(pValue);
    }
    
    private Operation modifyDataUri(final DataUri pValue) {
    	return mElement.setImageDataUri(pValue);
    }
    
    private Operation modifyInlineData(final String pValue) {
    	return mElement.setImageInlineData(pValue);
    }
    
    private Operation modifyImageType(final String pValue) {
    	return mElement.setType(pValue);
    }
    
    private Operation modifyImageAlternateText(final String pValue) {
    	return mElement.setAlt(pValue);
    }
    
    private Operation modifyParameters(final InlineImageParams pParams) {
    	return mElement.setInlineImageParams(pParams);
    }
    
	@Override
	protected String getObjectName() {
		String typeName;
		String imageType = mElement.getType();
		// Barcode and chart types use fixed label keys such as Barcode.Label. Other images use
		// their class name, such as InlineImage.Label.
		if ("de.dorrevia.mtext.tonic.barcode".equals(imageType)) {
			typeName = "Barcode";
		}
		else if ("urn:dorrevia:mtext:tonic:charts".equals(imageType)) {
			typeName = "Chart";
		}
		else {
            typeName = mElement.getClass().getSimpleName();
		}
		
        return Messages.getString(typeName + ".Label");
	}
	
	public Chart getInlineChartContentElement() {
		if ("urn:dorrevia:mtext:tonic:charts".equals(mElement.getType()))  {
			Object inlineImageDataObj = mElement.getInlineImageDataObj();
			// Returns the inline Chart only for chart-typed elements, and null otherwise.
			if (inlineImageDataObj != null && inlineImageDataObj instanceof Chart) {
				return (Chart)inlineImageDataObj;
			}
		}
		return null;
	}
    
	public static String getElementValue(String text, String startElement) {
		if (text != null) {
			String txt = text.toLowerCase();
			// Tags are searched without regard to case, in a lowercased copy. For the text
			// <Code>123</Code> and the name Code, start is 0 and end is 9.
			int start = txt.indexOf("<"+startElement.toLowerCase()+">");
			int end = txt.indexOf("</"+startElement.toLowerCase()+">");
			if (start != -1 && end != -1) {
				// Skipping the name length plus the two angle brackets moves start to 6, so
				// substring(6, 9) returns 123 from the original text. An empty element or a
				// missing tag yields null.
				start += startElement.length()+2;
				if (start < end) {
					return text.substring(start, end);
				}
			}
		}
		return null;
	}
	
}
