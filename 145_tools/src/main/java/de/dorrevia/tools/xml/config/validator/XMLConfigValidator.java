/*
 * Validates XML configuration files inside the Eclipse validation framework and reports problems
 * as markers of the xmlProblem marker type. validate first looks for the WST XML validator among
 * the validators for the resource; if it is not there but is among the disabled ones, it runs that
 * validator directly and copies its severity counts. Then, for files with a content type,
 * runValidators runs contributed validators on both the file's own DOM and a configuration
 * document loaded through the workbench resource provider, turning each ValidationProblem into a
 * marker with line and character offsets. Separately, checkExtensions walks a DOM and warns about
 * id attributes not registered by configuration extensions, using the maps the constructor fills.
 * The existing markers are logged before and after each validate call.
 */
package de.dorrevia.tools.xml.config.validator;

import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderURIResolver;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeContentWalkStrategy;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor;
import de.dorrevia.mtext.workbench.common.util.tree.TreeTraversal;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.extension.ValidatorExtensionResolver;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtension;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtensionResolver;
import de.dorrevia.tools.xml.config.ui.resource.Messages;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.tree.DOMTreeContentWalkStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.fop.apps.FOURIResolver;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.ide.IDE;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.validation.AbstractValidator;
import org.eclipse.wst.validation.ValidationFramework;
import org.eclipse.wst.validation.ValidationResult;
import org.eclipse.wst.validation.ValidationState;
import org.eclipse.wst.validation.Validator;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMAttr;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMElement;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLConfigValidator extends AbstractValidator {

	/**
	 * Keys of extra marker attributes that record which attribute, element and owner element a
	 * marker refers to; addElementMarker and addAttrMarker fill them and createMarker copies them
	 * onto the marker.
	 */
	public static final String ATTR_NAME_MARKER_ATTRIBUTE = "XMLConfigValidator.ATTR_NAME";

	public static final String ELEMENT_NAME_MARKER_ATTRIBUTE = "XMLConfigValidator.ELEMENT_NAME";

	public static final String OWNER_ELEMENT_NAME_MARKER_ATTRIBUTE = "XMLConfigValidator.OWNER_ELEMENT_NAME";

	public static final String WST_XML_ERROR_MARKER_ID = "org.eclipse.wst.xml.core.validationMarker";

	/**
	 * Singleton resolver, read only in the constructor to obtain the configuration extensions.
	 */
	private XMLConfigurationExtensionResolver mXmlConfigurationExtensionResolver;

	/**
	 * Tree visitor used by checkExtensions; it reports each element whose id attribute names an
	 * extension id that no configuration extension registered for that element.
	 */
	private class DOMExtensionDocumentVisitor implements ITreeVisitor<Node> {

		private IFile mFile;

		private IDocument mDocument;

		private ValidationResult mValidationResult;

		public DOMExtensionDocumentVisitor(IFile file, IDocument document, ValidationResult validationResult) {
			mFile = file;
			mDocument = document;
			mValidationResult = validationResult;
		}

		/**
		 * Accepts only element nodes, so text, comments and other node kinds are filtered out
		 * before visit casts to Element.
		 */
		public boolean startNodeVisit(Node node) {
			short nodeType = node.getNodeType();
			if(nodeType != Node.ELEMENT_NODE) {
				return false;
			}
			return true;
		}

		public void endNodeVisit(Node node) {
		}

		/**
		 * Looks up the id attribute name registered for the element's local name, then checks the
		 * attribute value against the ids registered for that name. Example: extensions register
		 * ids "a" and "b" for element "validator" with attribute "id"; an element validator with
		 * id="c" gets a warning listing [a, b] on its attribute.
		 */
		public void visit(Node node) {
			Element element = (Element) node;
			String nodeName = node.getLocalName();

			// An element name with no extension, or a null local name from a non-namespace-aware
			// DOM, gives null here and the element is skipped.
			String idAttributeName = mExtensionElementAttributeMap.get(nodeName);
			if(idAttributeName == null) {
				return;
			}
			
			Attr attributeNode = element.getAttributeNode(idAttributeName);
			if(attributeNode != null) {
				String idAttributeValue = attributeNode.getNodeValue();

				List<String> list = mExtensionElementListOfIdMap.get(nodeName);
				// The list is never null here, because the constructor fills both maps for the
				// same element names. The match is exact and case-sensitive.
				if(!list.contains(idAttributeValue)) {
					String message = MessageFormat.format(XMLEditorMessages.ERROR_MESSAGE_FORMAT_UNKNOWN_EXTENSION_NAME,
							idAttributeValue, list);
					
					addAttrMarker(mFile, IMarker.SEVERITY_WARNING, message, attributeNode, mDocument, mValidationResult);
				}
			}
		}
	}

	/**
	 * Maps each extension element name to the single attribute name that holds its id.
	 */
	private Map<String, String> mExtensionElementAttributeMap = new HashMap<String, String>();

	// key : element name, value : list of id(s)
	private Map<String, List<String>> mExtensionElementListOfIdMap = new HashMap<String, List<String>>();

	/**
	 * All configuration extensions known when the validator was built; later registrations are not
	 * seen.
	 */
	private List<XMLConfigurationExtension> mExtensions;
	
	/**
	 * Builds the two lookup maps from all configuration extensions. Each element name must always
	 * use the same id attribute; a conflicting declaration throws an IllegalArgumentException
	 * without a message, so construction fails. A repeated id is appended again, so a list may
	 * hold duplicates.
	 */
	public XMLConfigValidator() {

		mXmlConfigurationExtensionResolver = XMLConfigurationExtensionResolver.getInstance();
		mExtensions = mXmlConfigurationExtensionResolver.getExtensions();
		
		for (XMLConfigurationExtension xmlConfigurationExtension : mExtensions) {
			String elementName = xmlConfigurationExtension.getElementName();
			String attributeName = xmlConfigurationExtension.getIdAttributeName();

			// A second extension for the same element only passes if it declares the same id
			// attribute name.
			if(mExtensionElementAttributeMap.containsKey(elementName)) {
				// verify that the attribute is equal
				String attributeNameValue = mExtensionElementAttributeMap.get(elementName);
				if(!attributeNameValue.equals(attributeName)) {
					throw new IllegalArgumentException();
				}
			}
			else {
				// associate the attribute with that element
				mExtensionElementAttributeMap.put(elementName, attributeName);
				// Both maps get the element name together, which the visitor relies on when it
				// reads the id list.
				mExtensionElementListOfIdMap.put(elementName, new ArrayList<String>());
			}

			String id = xmlConfigurationExtension.getId();
			List<String> availableIds = mExtensionElementListOfIdMap.get(elementName);
			availableIds.add(id);
		}
	}

	/**
	 * Runs the WST XML validator only when it is not already among the validators for the
	 * resource, then adds markers from the contributed validators. The returned result holds the
	 * combined severity counts.
	 */
	public ValidationResult validate(IResource resource, int kind, ValidationState state, IProgressMonitor monitor) {

		String xmlValidatorId = "org.eclipse.wst.xml.core.xml";
		
		boolean isEnabledXMLValidator = false;
		
		ValidationResult xmlValidatorValidateResult = null;
		
		ValidationFramework validationFramework = ValidationFramework.getDefault();
		// getValidatorsFor yields the validators in effect for the resource; the disabled ones are
		// looked up separately below.
		Validator[] validators = validationFramework.getValidatorsFor(resource);

		String filename = resource.getFullPath().toString();
			
		String labelStartF = Messages.getString("XMLConfigValidator.validate.start");
		String labelStart = MessageFormat.format(labelStartF, filename);
		// Logs the label plus the current xmlProblem markers, so the log shows the marker state
		// before this run.
		logMarkers(resource, labelStart);

		for (int i = 0; i < validators.length; i++) {
			Validator validator = validators[i];
			String id = validator.getId();
			if(xmlValidatorId.equals(id)) {
				isEnabledXMLValidator = true;
				break;
			}
		}

		// The WST XML validator is run here only when it is disabled for the resource, so XML
		// well-formedness problems are still reported.
		if(!isEnabledXMLValidator) {
			// lets check if there is a disabled WST XML validator
			Validator xmlValidator = null;

			Set<Validator> disabledValidatorsFor = validationFramework.getDisabledValidatorsFor(resource);
			for (Validator validator : disabledValidatorsFor) {
				String id = validator.getId();
				if(xmlValidatorId.equals(id)) {
					xmlValidator = validator;
					break;
				}
			}

			if(xmlValidator != null) {
				// call the external validator
				xmlValidatorValidateResult = xmlValidator.validate(resource, kind, null, monitor);
			}
		}
		
		// Starts from the WST counts so that createMarker adds to them. Example: the WST result
		// has 2 errors and runValidators adds one error marker, giving 3.
		ValidationResult result = new ValidationResult();
		if(xmlValidatorValidateResult != null) {
			result.setSeverityError(xmlValidatorValidateResult.getSeverityError());
			result.setSeverityInfo(xmlValidatorValidateResult.getSeverityInfo());
			result.setSeverityWarning(xmlValidatorValidateResult.getSeverityWarning());
		}
		
		// Only files with a known content type get the contributed validators; runValidators
		// depends on a non-null content type.
		if(resource instanceof IFile) {
			IFile file = (IFile) resource;
			
			IContentType contentType = IDE.getContentType(file);
			if(contentType != null) {
				runValidators(file, result);
			}
		}

		String labelFinishF = Messages.getString("XMLConfigValidator.validate.finish");
		String labelFinish = MessageFormat.format(labelFinishF, filename);
		logMarkers(resource, labelFinish);
		
		return result;
	}

	/**
	 * Builds one log entry: the label, then, if any xmlProblem markers (including subtypes) exist
	 * on the resource or below it, a titled block with one line per marker. A CoreException while
	 * finding markers is ignored, so only the label is logged.
	 */
	private void logMarkers(IResource resource, String label) {
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);

		out.println(label);

		try {
			IMarker[] markers = resource.findMarkers("de.dorrevia.tools.xml.config.ui.xmlProblem", true, IResource.DEPTH_INFINITE);
			if(markers != null && markers.length > 0) {
				String markersTitle = Messages.getString("XMLConfigValidator.validate.markers.title");
				out.append(markersTitle).println(" {");
				logMarkers(markers, label, out);
				out.println("}");
			}
		} catch (CoreException e) {
		}

		String text = writer.toString();
		XMLConfigUIPlugin.logInfo(text);
	}

	/**
	 * Maps a marker severity attribute to a text; null or a non-Integer value gives "UNKNOWN", as
	 * does an unknown number.
	 */
	private String getSeverityText(Object severityAttribute) {
		String result = "UNKNOWN";

		if(severityAttribute instanceof Integer) {
			int severity = (Integer) severityAttribute;
			switch (severity) {
			case IMarker.SEVERITY_ERROR:
				result = "ERROR";
				break;
			case IMarker.SEVERITY_INFO:
				result = "INFO";
				break;
			case IMarker.SEVERITY_WARNING:
				result = "WARNING";
				break;
			default:
				result = "UNKNOWN";
				break;
			}
		}
		
		return result;
	}

	/**
	 * Loads the WST DOM and text models of the file and runs the extension id check on them;
	 * non-files and files without a content type are ignored.
	 */
	public void checkExtensions(IResource resource, ValidationResult validationResult) {
		if(resource instanceof IFile) {
			IFile file = (IFile) resource;
			
			IContentType contentType = IDE.getContentType(file);
			if(contentType != null) {
				
				IDOMDocument domDocument = ContentModelUtils.getDOMDocument(file);
				
				IStructuredDocument structuredDocument = ContentModelUtils.getStructuredDocument(domDocument);

				checkExtensions(domDocument, file, structuredDocument, validationResult);
			}
		}
	}
	
	/**
	 * Walks depth-first from the document element, so every element node below it reaches
	 * DOMExtensionDocumentVisitor.visit. Warnings are added as markers on the file and counted in
	 * validationResult.
	 */
	public void checkExtensions(Document document, IFile file, IDocument textDocument, ValidationResult validationResult) {
		Element documentElement = document.getDocumentElement();

		DOMExtensionDocumentVisitor extensionInDocumentVisitor = new DOMExtensionDocumentVisitor(file, textDocument,
				validationResult);

		ITreeContentWalkStrategy domTreeWalkStrategy = new DOMTreeContentWalkStrategy();

		TreeTraversal.depthFirstRecursive(documentElement, extensionInDocumentVisitor, domTreeWalkStrategy);
	}

	protected void addMarker(IFile file, int severity, String message, Node node, IDocument textDocument, ValidationResult validationResult, String childNodeName, boolean isChildNodeIsAttribute) {
		if(node == null) {
			// fallback with the file
			addMarker(file, severity, message, textDocument, validationResult);
			return;
		}

		int nodeType = node.getNodeType();
		
		if(nodeType == Node.ELEMENT_NODE) {
			Element element = (Element) node;
			addElementMarker(file, severity, message, element, textDocument, validationResult, childNodeName, isChildNodeIsAttribute);
		}
		else if(nodeType == Node.ATTRIBUTE_NODE) {
			// add marker on the attribute
			Attr attr = (Attr) node;
			addAttrMarker(file, severity, message, attr, textDocument, validationResult);
		}
		else if(nodeType == Node.DOCUMENT_NODE) {
			// fallback for the element
			addElementMarker(file, severity, message, null, textDocument, validationResult, childNodeName, isChildNodeIsAttribute);
		}
		else {
			throw new IllegalArgumentException("Unsupported node type " + nodeType + " for Node " + node);
		}
	}

	/**
	 * Shorthand for an error marker on an element itself; with a null child name the attribute
	 * flag has no effect.
	 */
	protected void addMarker(IFile file, String message, Element element, IDocument textDocument, ValidationResult validationResult) {
		int severity = IMarker.SEVERITY_ERROR;
		addElementMarker(file, severity, message, element, textDocument, validationResult, null, true);
	}

	private void addElementMarker(IFile file, int severity, String message, Element element, IDocument textDocument,
			ValidationResult validationResult, String childNodeName, boolean childNodeIsAttribute) {
		int startOffset;
		int startEndOffset;

		int lineOfOffset;
		
		if(element instanceof IDOMElement) {
			IDOMElement domElement = (IDOMElement) element;

			startOffset = domElement.getStartOffset();
			startEndOffset = domElement.getStartEndOffset();

			try {
				lineOfOffset = textDocument.getLineOfOffset(startOffset) + 1;
			} catch (BadLocationException e) {
				// lets pretend on line 0
				lineOfOffset = 0;
			}
		}
		else {
			Object userLineNumber = element != null ? element.getUserData("lineNumber") : null;
			if(userLineNumber instanceof Integer) {
				lineOfOffset = (Integer) userLineNumber;
			}
			else {
				lineOfOffset = 0;
			}
			
			startOffset = -1;
			startEndOffset = -1;
		}
		
		Map<String, Object> exAttributes = new HashMap<String, Object>();
		
		if(element != null) {
			String nodeName = element.getNodeName();
			Node parentNode = element.getParentNode();

			// With a child name, the marker refers to a child of this element: the element becomes
			// the owner, and the child is stored as attribute or element name depending on the
			// flag. Without one, the element itself is named and its parent becomes the owner; for
			// the root element that parent is the Document node, named "#document".
			if(childNodeName != null) {
				// used child node like an attribute
				exAttributes.put(OWNER_ELEMENT_NAME_MARKER_ATTRIBUTE, nodeName);
				if(childNodeIsAttribute) {
					exAttributes.put(ATTR_NAME_MARKER_ATTRIBUTE, childNodeName);
				}
				else {
					exAttributes.put(ELEMENT_NAME_MARKER_ATTRIBUTE, childNodeName);
				}
			}
			else {
				exAttributes.put(ELEMENT_NAME_MARKER_ATTRIBUTE, nodeName);

				if(parentNode != null) {
					exAttributes.put(OWNER_ELEMENT_NAME_MARKER_ATTRIBUTE, parentNode.getNodeName());
				}
			}
		}
		
		createMarker(file, message, severity, lineOfOffset, startOffset, startEndOffset, validationResult, exAttributes);
	}

	private void addMarker(IFile file, int severity, String message, IDocument textDocument, ValidationResult validationResult) {
		createMarker(file, message, severity, -1, 0, 0, validationResult, null);
	}

	/**
	 * Marks the attribute's value region. The attribute must have an owner element, because its
	 * name is read without a null check. Example: a value region starting at offset 200 with 7
	 * characters of region text gives the range 200 to 207, on the line of the attribute's start.
	 */
	private void addAttrMarker(IFile file, int severity, String message, Attr attr, IDocument textDocument,
			ValidationResult validationResult) {

		String attrName = attr.getNodeName();
		
		Element ownerElement = attr.getOwnerElement();
		
		String ownerElementName = ownerElement.getNodeName();
		
		int valueRegionStartOffset;
		int valueRegionEndOffset;
		
		int lineOfOffset;
		
		if(attr instanceof IDOMAttr) {
			IDOMAttr domAttr = (IDOMAttr) attr;

			int startOffset = domAttr.getStartOffset();

			valueRegionStartOffset = domAttr.getValueRegionStartOffset();;

			String valueRegionText = domAttr.getValueRegionText();
			int valueRegionTextLength = valueRegionText.length();
			
			valueRegionEndOffset = valueRegionStartOffset + valueRegionTextLength;
			
			try {
				lineOfOffset = textDocument.getLineOfOffset(startOffset) + 1;
			} catch (BadLocationException e) {
				// lets pretend on line 0
				lineOfOffset = 0;
			}
		}
		else {
			Object userDataLineNumber = ownerElement.getUserData("lineNumber");
			if(userDataLineNumber instanceof Integer) {
				lineOfOffset = (Integer) userDataLineNumber;
			}
			else {
				// fall back to -1
				lineOfOffset = -1;
			}
			valueRegionStartOffset = -1;
			valueRegionEndOffset = -1;
		}
		
		Map<String, Object> exAttributes = new HashMap<String, Object>();
		
		exAttributes.put(ATTR_NAME_MARKER_ATTRIBUTE, attrName);
		exAttributes.put(OWNER_ELEMENT_NAME_MARKER_ATTRIBUTE, ownerElementName);

		createMarker(file, message, severity, lineOfOffset, valueRegionStartOffset, valueRegionEndOffset, validationResult, exAttributes);
	}

	/**
	 * Creates an xmlProblem marker on the file, copies the extra attributes onto it, and then
	 * increments the count for its severity in validationResult. A CoreException becomes a
	 * RuntimeException before any count changes. Severities other than info, warning and error
	 * create a marker but are not counted.
	 */
	private void createMarker(IFile file, String message, int severity, int lineNumber, int start, int end, ValidationResult validationResult, Map<String, Object> exAttributes) {
		IMarker marker = null;
		String markerId = "de.dorrevia.tools.xml.config.ui.xmlProblem";
		
		try {
			marker = file.createMarker(markerId);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			if(lineNumber == -1) {
				lineNumber = 1;
			}
			marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			marker.setAttribute(IMarker.CHAR_START, start);
			marker.setAttribute(IMarker.CHAR_END, end);
			
			if(exAttributes != null && !exAttributes.isEmpty()) {
				for (Iterator<Map.Entry<String, Object>> it = exAttributes.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Object> entry = it.next();
					
					String key = entry.getKey();
					Object value = entry.getValue();
					
					marker.setAttribute(key, value);
				}
			}
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}

		switch (severity) {
		case IMarker.SEVERITY_INFO:
			validationResult.setSeverityInfo(validationResult.getSeverityInfo() + 1);
			break;
		case IMarker.SEVERITY_WARNING:
			validationResult.setSeverityWarning(validationResult.getSeverityWarning() + 1);
			break;
		case IMarker.SEVERITY_ERROR:
			validationResult.setSeverityError(validationResult.getSeverityError() + 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Writes one line per marker; a CoreException on one marker is swallowed so the others are
	 * still logged.
	 */
	private void logMarkers(IMarker[] markers, String label, PrintWriter out) {
		if(markers == null || markers.length == 0) {
			return;
		}
		
		for (IMarker marker : markers) {
			try {
				addLogMarker(marker, out);
			} catch (CoreException e) {
			}
		}
	}

	/**
	 * Writes a line such as ERROR "message"  lineNumber=5, indented by two spaces. If the
	 * attributes cannot be read, the map is empty and the line number prints as null.
	 */
	private void addLogMarker(IMarker marker, PrintWriter buffer) throws CoreException {

		Map<String, Object> attributes;
		
		try {
			attributes = new HashMap<String, Object>(marker.getAttributes());
		}
		catch(CoreException e) {
			attributes = new HashMap<String, Object>();
		}

		Object message = marker.getAttribute(IMarker.MESSAGE);
		attributes.remove(IMarker.MESSAGE);
		Object severity = marker.getAttribute(IMarker.SEVERITY);
		attributes.remove(IMarker.SEVERITY);

		String severityText = getSeverityText(severity);
		

		Object lineNumber = attributes.get(IMarker.LINE_NUMBER);

		buffer.append("  ").append(severityText).append(" \"" + message + "\"  lineNumber=" + lineNumber);
		buffer.println();
	}

	/**
	 * Runs every contributed validator whose content type matches the file and converts their
	 * problems into markers. The content type must be non-null, because isAcceptedValidator reads
	 * its id. Returns early if the file does not exist or no contributed validator matches, which
	 * avoids loading any models.
	 */
	private void runValidators(IFile file, ValidationResult validationResult) {
		if(!file.exists()) {
			// not available
			return;
		}

		IContentType contentType = IDE.getContentType(file);

		List<IConfigurationElement> extensions = ValidatorExtensionResolver.getInstance().getExtensions();

		boolean anyValidator = false;
		for (IConfigurationElement configurationElement : extensions) {
			if(isAcceptedValidator(contentType, configurationElement)) {
				anyValidator = true;
				break;
			}
		}
		
		if(!anyValidator) {
			// nothing to do
			return;
		}
		
		// The WST DOM gives the single-file document for validation, and its structured document
		// gives the text offsets for the markers.
		IDOMDocument domDocument = ContentModelUtils.getDOMDocument(file);
		IStructuredDocument structuredDocument = ContentModelUtils.getStructuredDocument(domDocument);

		List<ValidationProblem> problems = new ArrayList<ValidationProblem>();

		org.w3c.dom.Document synteticConfigurationDocument;

		de.dorrevia.mtext.resource.IResource synteticConfigurationResource;

		try {
			// The cast requires the workbench provider to be a BaseDefaultResourceProvider and
			// throws ClassCastException otherwise. The workspace path is converted to a provider
			// document name and loaded as a CONFIGURATION resource.
			BaseDefaultResourceProvider resourceProvider = (BaseDefaultResourceProvider) CommonPlugin.getWorkbenchResourceProvider();
	
			IPath fileFullPath = file.getFullPath();
			String mTextPath = PathUtil.toMTextPath(fileFullPath, true);
			DocumentName confDocumentName = DocumentName.fromResourceName(mTextPath);
	
			synteticConfigurationResource = resourceProvider.loadResource(null,
					confDocumentName, ResourceType.CONFIGURATION);
		}
		catch (ProviderException e) {
			synteticConfigurationResource = null;
			String localizedMessage = e.getLocalizedMessage();
			if(StringUtilities.isEmpty(localizedMessage)) {
				localizedMessage = e.getClass().getName();
			}
			problems.add(new ValidationProblem(ValidationProblem.Severity.ERROR,
					Messages.getString("ValidationProblem.ConfigurationResourceLoadingFailed.message") + " (" + localizedMessage + ")", null));
			
			CommonPlugin.logError(getClass(), localizedMessage, e);
		}
		catch (DOMException e) {
			synteticConfigurationResource = null;
			String localizedMessage = e.getLocalizedMessage();
			if(StringUtilities.isEmpty(localizedMessage)) {
				localizedMessage = e.getClass().getName();
			}
			problems.add(new ValidationProblem(ValidationProblem.Severity.ERROR,
					Messages.getString("ValidationProblem.ConfigurationResourceLoadingFailed.message") + " (" + localizedMessage + ")", null));
			
			CommonPlugin.logError(getClass(), localizedMessage, e);
		}
		
		if(synteticConfigurationResource != null) {
			Source synteticConfigurationSource = synteticConfigurationResource.getSource();
			try {
				synteticConfigurationDocument = DOMUtils.loadDocument(synteticConfigurationSource);
			} catch (SAXException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			// && binds tighter than ||, so the document is re-read from the resource stream as
			// UTF-8 when the content type is null, or when it is the moms configuration type and
			// the file is not named moms.conf.xml. Example: a moms-typed file named
			// customer.conf.xml takes this path, while moms.conf.xml keeps the DOMUtils document.
			if(contentType == null
					|| "de.dorrevia.tools.xml.config.moms.momsXMLConfiguration".equals(contentType.getId())
					&& !"moms.conf.xml".equals(file.getName())) {
				
				// alternative path
				InputStream stream;
				try {
					stream = synteticConfigurationResource.getStream();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
				synteticConfigurationDocument = ContentModelUtils.createDOMDocument(reader);
			}

			Element synteticConfigurationDocumentElement = synteticConfigurationDocument.getDocumentElement();

			Element singleConfigurationDocumentElement = domDocument.getDocumentElement();

			// Each accepted validator is a new instance built from the "class" attribute and given
			// a URI resolver made from the workbench resource provider and a FOURIResolver. A
			// CoreException while creating it stops the run as a RuntimeException.
			for (IConfigurationElement configurationElement : extensions) {
				if(isAcceptedValidator(contentType, configurationElement)) {
					IValidator validator;
					try {
						validator = (IValidator) configurationElement.createExecutableExtension("class");
						
						IResourceProvider workbenchResourceProvider = CommonPlugin.getWorkbenchResourceProvider();
						FOURIResolver fouriResolver = new FOURIResolver(true);
						
						ResourceProviderURIResolver resourceProviderURIResolver = new ResourceProviderURIResolver(workbenchResourceProvider, fouriResolver);
						
						validator.setURIResolver(resourceProviderURIResolver);
					} catch (CoreException e) {
						throw new RuntimeException(e);
					}
					
					// The single file's own root element is validated first, then the loaded
					// configuration; both calls add to the same problems list.
					validator.validateSingleConfiguration(singleConfigurationDocumentElement, problems);
					validator.validate(synteticConfigurationDocumentElement, problems);
				}
			}
		}
		

		// Problem severities map one to one onto marker severities, and an unknown severity is
		// treated as an error. Each problem's node and child name decide where its marker is
		// placed.
		for (ValidationProblem validationProblem : problems) {
			int validationSeverity;

			ValidationProblem.Severity severity = validationProblem.getSeverity();
			if(ValidationProblem.Severity.ERROR.equals(severity)) {
				validationSeverity = IMarker.SEVERITY_ERROR;
			}
			else if(ValidationProblem.Severity.INFO.equals(severity)) {
				validationSeverity = IMarker.SEVERITY_INFO;
			}
			else if(ValidationProblem.Severity.WARNING.equals(severity)) {
				validationSeverity = IMarker.SEVERITY_WARNING;
			}
			else {
				validationSeverity = IMarker.SEVERITY_ERROR;
			}
			
			String localizedMessage = validationProblem.getLocalizedMessage();
			
			org.w3c.dom.Node node = validationProblem.getNode();

			String childNodeName = validationProblem.getChildNodeName();
			boolean childNodeIsAttribute = validationProblem.isChildNodeIsAttribute();

			addMarker(file, validationSeverity, localizedMessage, node, structuredDocument, validationResult, childNodeName, childNodeIsAttribute);
		}
	}

	/**
	 * A configuration element without a contentTypeId attribute accepts every content type;
	 * otherwise the ids must match exactly. Example: contentTypeId "x.conf" accepts a file of type
	 * "x.conf" but not one of type "x.conf.sub".
	 */
	private boolean isAcceptedValidator(IContentType contentType, IConfigurationElement configurationElement) {
		String configurationElementContentTypeId = configurationElement.getAttribute("contentTypeId");
		String contentTypeId = contentType.getId();
		if(configurationElementContentTypeId != null
				&& !contentTypeId.equals(configurationElementContentTypeId)) {
			return false;
		}
		
		return true;
	}
}
