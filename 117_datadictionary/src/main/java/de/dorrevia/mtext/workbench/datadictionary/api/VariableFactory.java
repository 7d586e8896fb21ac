/*
 * Reads and writes data dictionary variable files as XML in an Eclipse workspace. getVariable and
 * getVariableBase parse a file with a Xerces DOM parser that has external entity and DTD loading
 * turned off. getVariable then walks the root element's children to build a DictionaryVariable:
 * type, items, max length, required flag, description, and a dialog field built by one parse
 * helper per field type. getVariableBase reads only the name and description. exportVariable goes
 * the other way: createXMLData and createDialogElement build an indented DOM, DOM Load and Save
 * serializes it into a byte buffer, and the bytes create or overwrite a ".var" file. All fields
 * are constants; absent attributes fall back to the DEFAULT_ values.
 */
package de.dorrevia.mtext.workbench.datadictionary.api;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.VariableType;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.parsers.DOMParser;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Factory to create a {@link DictionaryVariable}
 * from a xml-inputstream and vice versa.
 */
public class VariableFactory {

	/**
	 * Qualified names that createDialogElement writes under the per-type dialog namespace.
	 * parseDialogField does not compare against these constants; it matches child names by
	 * substring.
	 */
	private static final String NODE_DIALOG_FIELD_ITEM="dialogField:item";
	private static final String NODE_DIALOG_FIELD_ITEMS="dialogField:items";
	private static final String NODE_DIALOG_FIELD_DATABASE_NAME="dialogField:databaseName";
	private static final String NODE_DIALOG_FIELD_ITEM_SOURCE="dialogField:itemSource";
	private static final String NODE_DIALOG_FIELD="dialogField";
	
	
	/**
	 * NODE_TYPE is matched case-insensitively on read, while NODE_DESCRIPTION must match exactly;
	 * the root element is found by position, not by NODE_VARIABLE.
	 */
	private static final String NODE_ITEM="item";
	private static final String NODE_TYPE="type";
	private static final String NODE_DESCRIPTION="description";
	private static final String NODE_VARIABLE="variable";
	private static final String XML_VERSION="1.0";
	private static final String XML_EXPORT_FAILED = "XmlExport failed";
	
	/**
	 * Feature string given to DOMImplementationRegistry to find an implementation that supports
	 * Load and Save serialization.
	 */
	private static final String DOM_IMPLEMENTATION_LS = "LS";
	
	/**
	 * Compared ignoring case, so an attribute reads as true only for this exact word in any case.
	 */
	private static final String VALUE_TRUE="true";
	
	private static final String ATTR_LINE_COUNT="lineCount";
	private static final String ATTR_HEIGHT="height";
	private static final String ATTR_VALUE_FALSE="valueFalse";
	private static final String ATTR_VALUE_TRUE="valueTrue";
	private static final String ATTR_FOUR_DIGIT_YEAR="fourDigitYear";
	private static final String ATTR_LENGTH="length";
	private static final String ATTR_EDITABLE="editable";
	private static final String ATTR_DROP_SIZE="dropSize";
	private static final String ATTR_LABEL="label";
	/**
	 * Also used as the element name of the items container under the type element on export; parse
	 * takes the first element child of type as that container whatever its name.
	 */
	private static final String ATTR_ITEMS="items";
	@SuppressWarnings("unused")
	private static final String ATTR_DATABASE_NAME="dataBaseName";
	@SuppressWarnings("unused")
	private static final String ATTR_ITEM_SOURCE="itemSource";
	private static final String ATTR_EDITOR="editor";
	private static final String ATTR_REQUIRED="required";
	
	private static final String ATTR_MAX_LENGTH="maxLength";
	
	private static final String ATTR_NAME="name";
	
	/**
	 * The dialog namespace gets the field type's string appended in createDialogElement, so each
	 * dialog field type is written in its own namespace.
	 */
	private static final String VARIABLE_NAMESPACE = "http://www.dorrevia.de/datadictionary-variable";
	private static final String DIALOG_NAMESPACE = "http://www.dorrevia.de/datadictionary/ext/dialogcontrol/";
	
	/**
	 * Package-visible fallbacks used when an attribute is absent. DEFAULT_EDIT_FIELD_LENGTH (25)
	 * is the length fallback for every dialog type, and DEFAULT_MAXLENGTH (0) is stored when the
	 * type element has no maxLength.
	 */
	final static DialogFieldType DEFAULT_DIALOG_TYPE = DialogFieldType.EDITFIELD;
	final static String DEFAULT_DIALOG_LABEL = "";
	final static Integer DEFAULT_EDIT_FIELD_LENGTH = Integer.valueOf(25);
	final static Integer DEFAULT_MAXLENGTH = Integer.valueOf(0);
	
	private final static Boolean DEFAULT_REQUIRED = Boolean.FALSE;
	
	private final static Integer DEFAULT_COMBO_DROPSIZE = Integer.valueOf(5);
	private final static Boolean DEFAULT_COMBO_EDITABLE = Boolean.TRUE;
	
	private final static Boolean DEFAULT_DATE_FOUR_DIGIT_YEAR = Boolean.TRUE;
	
	/**
	 * Fallbacks for the checkbox valueTrue and valueFalse attributes when the field element lacks
	 * them.
	 */
	private final static String DEFAULT_CHECKBOX_TRUE_VALUE = "X";
	private final static String DEFAULT_CHECKBOX_FALSE_VALUE = "";
	
	final static Integer DEFAULT_LISTBOX_HEIGHT = Integer.valueOf(5);
	final static Integer DEFAULT_MEMO_HEIGHT = Integer.valueOf(5);
	final static Integer DEFAULT_MEMO_LINES = Integer.valueOf(5);
	final static Integer DEFAULT_RADIO_HEIGHT = Integer.valueOf(5);
	
	/**
	 * Start of each indentation text node built by newElement.
	 */
	private final static String NEWLINE = "\n";
	
	/**
	 * Creates a DictionaryVariable from a given variable-file (stored in XML).
	 * 
	 * @param file the datadictionary file
	 * @return a new {@link DictionaryVariable}
	 * @exception VariableFactoryException if any exception occurs
	 */
	public static DictionaryVariable getVariable(IFile file) throws VariableFactoryException {

		InputSource inputSrc = null;
		Document document = null;
		DictionaryVariable variable = null;
		
		InputStream contents = null;
		// Any failure, including a missing root name attribute or a bad number in an attribute, is
		// logged with the file path and rethrown as VariableFactoryException built from the
		// message only.
		try {
			contents = file.getContents();
			inputSrc = new InputSource(contents);
			document = parserInit(inputSrc);
			variable = parse(document, file);
		} catch(Exception e) {
			DataDictionary.logError(VariableFactory.class,"Error parsing " + file.getFullPath() + ": " + e.getMessage(), e);
			throw new VariableFactoryException(e.getMessage());
		} finally {
			// contents stays null if getContents throws, so only a stream that was actually opened
			// is closed; close errors are swallowed so they cannot replace the result or the
			// original exception.
			if(contents!=null) {
				try {contents.close();} catch(IOException e) {}
			}
		}
		return(variable);
	}
	
	/**
	 * 
	 * This method creates a DictionaryVariableBase object which
	 * references to a given variable-file.<br>
	 * This object contains only the basic data (variable name/description/file),
	 * so this is a lightweight object.
	 * 
	 * @param file the datadictionary file
	 * @return a new {@link DictionaryVariableBase}
	 * @throws VariableFactoryException if any exception occurs
	 */
	public static DictionaryVariableBase getVariableBase(IFile file) throws VariableFactoryException {
		// The inner finally closes the stream whether parsing succeeds or fails. An IOException
		// from close reaches the outer catch and becomes a VariableFactoryException even after a
		// successful parse.
		try {
			InputStream contents=file.getContents();
			try {
				InputSource inputSrc = new InputSource(contents);
				
				Document document = parserInit(inputSrc);
				return(parseBasicData(file, document));
			} finally {
				contents.close();
			}
		} catch(Exception e) {
			DataDictionary.logError(VariableFactory.class,"Error parsing " + file.getFullPath() + ": " + e.getMessage(), e);
			throw new VariableFactoryException(e.getMessage());
		}
	}
	
	/**
	 * Fallback dialog field: a plain edit field with the given label and the default length of 25.
	 */
	public static DialogField createDefaultDialogField(String label) {
		return(new EditFieldDialog(label,DEFAULT_EDIT_FIELD_LENGTH));
	}
	
	private static Document parserInit(InputSource path) throws SAXException, IOException {
		DOMParser parser = new DOMParser();
		// do not resolve external entities or DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.parse(path);
		return(parser.getDocument());
	}
	
	/**
	 * Returns the index of the next NODE_ELEMENT node.
	 * 
	 * @param list the {@link NodeList}
	 * @param beginIndex the starting position
	 * @return the index of the next "ELEMENT" node, if no node could be found return -1
	 */
	private static int getNextIndex(NodeList list, int beginIndex) {
		// Returns beginIndex itself when that node is already an element, so callers must step
		// past a found index before calling again or they revisit it. Example with children [text,
		// elem, text, elem]: from 0 → 1, from 2 → 3, from 4 → -1; a beginIndex past the end also
		// gives -1.
		int index = beginIndex;
		int maxIndex = list.getLength() - 1;
		for(; index<=maxIndex && list.item(index).getNodeType()!=Node.ELEMENT_NODE; index++);
		return(index<=maxIndex ? index : -1);
	}
	
	private static DictionaryVariableBase parseBasicData(IFile file, Document document) {
		// The first child is taken as the root element, which holds only if no comment or
		// processing instruction precedes it. A missing name attribute raises a
		// NullPointerException, which getVariableBase wraps.
		Node varNode=document.getFirstChild();
		String name = varNode.getAttributes().getNamedItem(ATTR_NAME).getNodeValue();
		
		NodeList varProperties=varNode.getChildNodes();
		int ind=getNextIndex(varProperties, 0);
		
		String description="";
		// The ind++ inside item() moves past the current element so the next getNextIndex call
		// starts after it. The walk stops at the first description element; without one the
		// description stays "".
		for(; ind>=0; ind=getNextIndex(varProperties, ind)) {
			Node node=varProperties.item(ind++);
			if(NODE_DESCRIPTION.equals(node.getNodeName())) {
				description=node.getTextContent();
				break;
			}
		}
		return(new DictionaryVariableBase(name, file, description));
	}
	
	private static String extractDescription(Node node) {
		// A null node yields an empty description instead of failing.
		return(node==null ? "" : node.getTextContent() );
	}
	
	private static VariableType extractVariableType(Node node) {
		NamedNodeMap typeAttributes = node.getAttributes();
		Node typeAttr = typeAttributes.getNamedItem(ATTR_NAME);
		// A type element without a name attribute means String. An unknown name makes valueOf
		// throw IllegalArgumentException, which getVariable logs and wraps.
		VariableType type = typeAttr==null ? VariableType.String : VariableType.valueOf(typeAttr.getNodeValue());
		return(type);
	}
	
	/**
	 * Creates a DictionaryVariable object from Document.
	 * 
	 * @param document the parsed xml-document
	 * @return a new DictionaryVariable
	 */
	private static DictionaryVariable parse(Document document, IFile file) {
		Node varNode=document.getFirstChild();
		String name = varNode.getAttributes().getNamedItem(ATTR_NAME).getNodeValue();
		NodeList varProperties=varNode.getChildNodes();
		
		// The description starts empty and is replaced when a description element appears.
		// Children are handled in document order, so a later type or dialogField element overrides
		// an earlier one.
		DictionaryVariable variable=new DictionaryVariable(name, file, "");
		for(int i = 0; i<varProperties.getLength(); i++) {
			// getNextIndex plus the loop's i++ skip text and comment nodes between elements; -1
			// ends the walk.
			i=getNextIndex(varProperties, i);
			if(i==-1) break;
			Node node = varProperties.item(i);
			String nodeName = node.getNodeName();
			if(NODE_TYPE.equalsIgnoreCase(nodeName)) {
				variable.setType(extractVariableType(node));
				
				// Only the first element child of type is read as the items container, and each
				// element inside it adds its text:
				// <type><items><item>A</item><item>B</item></items></type> adds A, then B.
				NodeList items = node.getChildNodes();
				if(items!=null) {
					int idx = getNextIndex(items, 0);
					if(idx>=0) {
						NodeList itemList = items.item(idx).getChildNodes();
						if(itemList!=null) {
							for(int j=0; (j=getNextIndex(itemList, j))>=0; j++) {
								variable.addItem(itemList.item(j).getTextContent());
							}
						}
					}
				}

				NamedNodeMap typeAttributes = node.getAttributes();
				// A missing maxLength gives 0; non-numeric text throws NumberFormatException up to
				// getVariable.
				Integer maxLength = getIntegerAttributeValue(typeAttributes, ATTR_MAX_LENGTH, DEFAULT_MAXLENGTH);
				variable.setMaxLength(maxLength);
				
				Boolean required = getBooleanAttributeValue(typeAttributes, ATTR_REQUIRED, DEFAULT_REQUIRED);
				variable.setRequired(required==null ? false : required);
			} else if(NODE_DESCRIPTION.equals(nodeName))
				variable.setDescription(extractDescription(node));
			else if(NODE_DIALOG_FIELD.equals(nodeName)) {
				// parseDialogField falls back to the variable's items, so they must already be
				// set. This works only when type precedes dialogField in the file, which is the
				// order createXMLData writes.
				DialogField dialogField = parseDialogField(name, node, variable);
				variable.setDialogField(dialogField);
				
			}
		}
		return(variable);
	}
	
	/**
	 * Creates a DialogField object from xml-representation
	 * and a registered dialogfield-editor.
	 * 
	 * @param name the default label-name for the new DialogField
	 * @param dialogFieldNode the dialogField-node
	 * @param variable the variable whose items are used if the node has none
	 * @return a new DialogField
	 */
	private static DialogField parseDialogField(String name, Node dialogFieldNode, DictionaryVariable variable) {	
		//default
		DialogField dField = null;
		NamedNodeMap dialogFieldAttributes = null;
		ArrayList<String> items = null; 
		String DBName = null;
		
		int i = 0;
		
		NamedNodeMap editorAttributes = dialogFieldNode.getAttributes();
		Node dialogTypeNode = editorAttributes.getNamedItem(ATTR_EDITOR);
		
		DialogFieldType dType;
		try {
			// The editor value is upper-cased, so "editfield" also selects EDITFIELD. A missing
			// editor attribute (NullPointerException) or an unknown name
			// (IllegalArgumentException) lands in the catch. The variable then gets a null dialog
			// field instead of the whole parse failing.
			dType=DialogFieldType.valueOf(dialogTypeNode.getNodeValue().toUpperCase());
		} catch(Exception e) {
			
			return(null);
		}
		
		NodeList dialogFieldChildren = dialogFieldNode.getChildNodes();
		
		// A child whose name contains "itemSource" supplies the database name and items. Any other
		// element child provides the field attributes, and if there are several, the last one
		// wins. With no such child the attributes stay null and every helper uses only its
		// defaults.
		for(; (i=getNextIndex(dialogFieldChildren,i))>=0; i++) {
			
			Node dialogFieldChild = dialogFieldChildren.item(i);
		
			String nodeName = dialogFieldChild.getNodeName();
			
			if(nodeName.contains("itemSource")) {
				
				// The list is recreated for each itemSource element, so only the last one's items
				// survive.
				items = new ArrayList<String>();
				NodeList itemSourceNodes = dialogFieldChild.getChildNodes();
				
				for(int j=0; (j=getNextIndex(itemSourceNodes,j))>=0; j++) {
					
					Node nextNode = itemSourceNodes.item(j);
					
					String nextNodeName = nextNode.getNodeName();
					
					// The lower-cased test matches "dialogField:databaseName". The "items" test is
					// case-sensitive and matches "dialogField:items".
					if(nextNodeName.toLowerCase().contains("databasename")) {
						DBName = nextNode.getTextContent();
					} else if(nextNodeName.contains("items")) {
						
						NodeList itemList = nextNode.getChildNodes();
						for(int k=0; (k=getNextIndex(itemList,k))>=0; k++) {
							
							Node item = itemList.item(k);
							String dfItem = item.getTextContent();
							items.add(dfItem);
						}
					}
				}
			}
			else {
				dialogFieldAttributes = dialogFieldChild.getAttributes();
			}
		}
		
		// Field types without a case here leave dField null.
		switch(dType) {
			case EDITFIELD:dField = parseEditFieldDialog(name, dialogFieldAttributes);break;
			case LISTBOX:dField = parseListboxDialog(name, dialogFieldAttributes);break;
			case COMBOBOX:dField = parseComboboxDialog(name, dialogFieldAttributes);break;
			case CHECKBOX:dField = parseCheckboxDialog(name, dialogFieldAttributes);break;
			case RADIOGROUP:dField = parseRadioGroupDialog(name, dialogFieldAttributes);break;
			case DATEFIELD:dField = parseDateFieldDialog(name, dialogFieldAttributes);break;
			case MEMOFIELD:dField = parseMemoFieldDialog(name, dialogFieldAttributes);break;
			default:break;
		}
		// Explicit dialog items take precedence. Only when none were found or the list is empty
		// are the variable's type items copied: no dialog items and variable items [A, B] means
		// addDBItem(A), then addDBItem(B). DBName may be null when no databaseName element was
		// present.
		if(dField instanceof ItemSource) {
			ItemSource itemSource = (ItemSource)dField;
			itemSource.setDBName(DBName);
			if(items != null && !items.isEmpty())
				for(String value:items) itemSource.addDBItem(value);
			else {
				for(String value:variable.getItemsArray()) itemSource.addDBItem(value);
			}
		}
		return(dField);
	}
	
	private static ComboboxDialog parseComboboxDialog(String defaultLabel, NamedNodeMap dFieldAttributes) {		
		// Each attribute falls back on its own, so an empty field element gives label = variable
		// name, dropSize 5, editable true and length 25.
		String label = getStringAttributeValue(dFieldAttributes, ATTR_LABEL, defaultLabel);
		Integer dropSize = getIntegerAttributeValue(dFieldAttributes, ATTR_DROP_SIZE, DEFAULT_COMBO_DROPSIZE);
	
		Boolean editable = getBooleanAttributeValue(dFieldAttributes, ATTR_EDITABLE, DEFAULT_COMBO_EDITABLE);
		
		Integer length = getIntegerAttributeValue(dFieldAttributes, ATTR_LENGTH, DEFAULT_EDIT_FIELD_LENGTH);
		
		return(new ComboboxDialog(label,dropSize, editable, length));
	}
	
	private static DateFieldDialog parseDateFieldDialog(String defaultLabel, NamedNodeMap dFieldAttributes) {
		String label = getStringAttributeValue(dFieldAttributes, ATTR_LABEL, defaultLabel);
		// A missing fourDigitYear reads as true; any value other than "true" reads as false.
		Boolean fourDigit = getBooleanAttributeValue(dFieldAttributes, ATTR_FOUR_DIGIT_YEAR, DEFAULT_DATE_FOUR_DIGIT_YEAR);
		Integer length = getIntegerAttributeValue(dFieldAttributes, ATTR_LENGTH, DEFAULT_EDIT_FIELD_LENGTH);
		
		return(new DateFieldDialog(label, fourDigit, length));
	}
	
	private static EditFieldDialog parseEditFieldDialog(String defaultLabel, NamedNodeMap dFieldAttributes) {
		String label = getStringAttributeValue(dFieldAttributes, ATTR_LABEL, defaultLabel);
		Integer length =getIntegerAttributeValue(dFieldAttributes, ATTR_LENGTH, DEFAULT_EDIT_FIELD_LENGTH);
		
		return(new EditFieldDialog(label,length));
	}
	
	private static CheckboxDialog parseCheckboxDialog(String defaultLabel, NamedNodeMap dFieldAttributes) {
		String label = getStringAttributeValue(dFieldAttributes, ATTR_LABEL, defaultLabel);
		// The checkbox values are kept as raw strings, so an empty attribute stays "" rather than
		// taking the default.
		String trueVal = getStringAttributeValue(dFieldAttributes, ATTR_VALUE_TRUE, DEFAULT_CHECKBOX_TRUE_VALUE);
		String falseVal = getStringAttributeValue(dFieldAttributes, ATTR_VALUE_FALSE, DEFAULT_CHECKBOX_FALSE_VALUE);
		Integer length = getIntegerAttributeValue(dFieldAttributes, ATTR_LENGTH, DEFAULT_EDIT_FIELD_LENGTH);

		return(new CheckboxDialog(label, trueVal, falseVal, length));
	}
	
	private static ListboxDialog parseListboxDialog(String defaultLabel, NamedNodeMap dFieldAttributes) {
		String label = getStringAttributeValue(dFieldAttributes, ATTR_LABEL, defaultLabel);
		Integer length = getIntegerAttributeValue(dFieldAttributes, ATTR_LENGTH, DEFAULT_EDIT_FIELD_LENGTH);
		Integer height = getIntegerAttributeValue(dFieldAttributes, ATTR_HEIGHT, DEFAULT_LISTBOX_HEIGHT);
		
		return(new ListboxDialog(label,length, height));
	}
	
	private static MemoFieldDialog parseMemoFieldDialog(String name, NamedNodeMap dFieldAttributes) {
		
		String label = getStringAttributeValue(dFieldAttributes, ATTR_LABEL, name);
		// lineCount and height both default to 5 and are independent of each other.
		Integer lineCount = getIntegerAttributeValue(dFieldAttributes, ATTR_LINE_COUNT, DEFAULT_MEMO_LINES);
		Integer length = getIntegerAttributeValue(dFieldAttributes, ATTR_LENGTH, DEFAULT_EDIT_FIELD_LENGTH);
		Integer height = getIntegerAttributeValue(dFieldAttributes, ATTR_HEIGHT, DEFAULT_MEMO_HEIGHT);
		return(new MemoFieldDialog(label, lineCount, length, height));
	}
	
	private static RadioGroupDialog parseRadioGroupDialog(String name, NamedNodeMap dFieldAttributes) {
		String label = getStringAttributeValue(dFieldAttributes, ATTR_LABEL, name);
		Integer length = getIntegerAttributeValue(dFieldAttributes, ATTR_LENGTH, DEFAULT_EDIT_FIELD_LENGTH);
		Integer height = getIntegerAttributeValue(dFieldAttributes, ATTR_HEIGHT,DEFAULT_RADIO_HEIGHT);
		
		return(new RadioGroupDialog(label, length, height));
	}
	
	/**
	 * A null map (no field child element) or an absent attribute gives the default; an attribute
	 * present but empty gives "".
	 */
	private static String getStringAttributeValue(NamedNodeMap nodeMap, String attributeName, String defaultValue) {
		String value = defaultValue;
		if(nodeMap!=null) {
			Node node=nodeMap.getNamedItem(attributeName);
			if(node!=null)
				value = node.getNodeValue();
		}
		return(value);
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for text such as "", "abc" or "5 ", and nothing
	 * here catches it, so it ends the whole parse.
	 */
	private static Integer getIntegerAttributeValue(NamedNodeMap nodeMap, String attributeName, Integer defaultValue) {
		Integer value = defaultValue;
		if(nodeMap!=null) {
			Node node=nodeMap.getNamedItem(attributeName);
			if(node!=null)
				value = Integer.valueOf(node.getNodeValue());
		}
		return(value);
	}
	
	/**
	 * Any value other than "true" in some letter case, for example "yes" or "1", becomes FALSE,
	 * never the default.
	 */
	private static Boolean getBooleanAttributeValue(NamedNodeMap nodeMap, String attributeName, Boolean defaultValue) {
		Boolean value = defaultValue;
		if(nodeMap!=null) {
			Node node=nodeMap.getNamedItem(attributeName);
			if(node!=null) {
				if(node.getNodeValue().equalsIgnoreCase(VALUE_TRUE))
					value = Boolean.TRUE;
				else value = Boolean.FALSE;
				
			}
		}
		return(value);
	}
	
	private static void createParentFolder(IResource child) throws CoreException {
		// The recursion creates missing folders from the top down, because a folder cannot be
		// created before its parent exists. It stops at the first ancestor that is not an IFolder
		// (a project or the root), which must already exist.
		IContainer parent = child.getParent();
		if(parent instanceof IFolder) {
			IFolder parentFolder = (IFolder)parent;
			if(!parentFolder.exists()) {
				createParentFolder(parentFolder);
				parentFolder.create(true, true, null);
			}
		}
	}
	
	private static String stripInvalidFilenameChars(String name) {
		// Removes backslash, slash, question mark and asterisk, so "a/b*c" becomes "abc". Every
		// other character, including ':', is kept.
		StringBuffer result = new StringBuffer(name.length());
		for(int i=0; i<name.length(); i++) {
			char c = name.charAt(i);
			switch(c) {
			case '\\':
			case '/':
			case '?':
			case '*':break;
			default: result.append(c);
			}
		}
		return(result.toString());
	}
	
	
	/**
	 * Exports a DictionaryVariable object to a xml-document in
	 * a given workspace-path.
	 * 
	 * @param variable the variable to store
	 * @param path the path where the document has to be stored
	 * @param overwrite overwrite file at the given path if it already exists
	 */
	
	public static void exportVariable(DictionaryVariable variable, IPath path, boolean overwrite) {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		VariableName variableName = variable.getName();
		// The file name is the stripped name, plus "(index)" for indexed names, plus ".var": name
		// "Addr" with index "2" gives "Addr(2).var".
		String fileName = stripInvalidFilenameChars(variableName.getName());
		if(variableName.isIndexed())
			fileName += "(" + stripInvalidFilenameChars(variableName.getIndex()) + ")";
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot(); 
		IFile newFile = root.getFile(path.append(fileName + ".var"));
		
		try {
			Document doc = getDocument();
			createXMLData(variable, doc);
			DOMImplementationRegistry reg = DOMImplementationRegistry.newInstance();
			DOMImplementationLS impl = (DOMImplementationLS)reg.getDOMImplementation(DOM_IMPLEMENTATION_LS);
			LSSerializer writer = impl.createLSSerializer();
			LSOutput  output = impl.createLSOutput();
			output.setByteStream(bos);
			// The bytes are encoded in the charset the workspace reports for the target file, so
			// they match how the file will later be decoded.
			output.setEncoding(newFile.getCharset());
			writer.write(doc, output);
			
			// An existing file is left untouched when overwrite is false, and nothing tells the
			// caller. IResource.FORCE lets setContents proceed even if the file is out of sync
			// with the file system.
			if(!newFile.exists()) {
				createParentFolder(newFile);
				newFile.create(new ByteArrayInputStream(bos.toByteArray()), true, null);
			} else if(overwrite) {
				newFile.setContents(new ByteArrayInputStream(bos.toByteArray()),IResource.FORCE, null);
			}

		} catch(ClassCastException e) {
			// Export failures are only logged; the method returns normally in every caught case.
			DataDictionary.logError(VariableFactory.class,XML_EXPORT_FAILED, e);
		} catch(ClassNotFoundException e) {
			DataDictionary.logError(VariableFactory.class,XML_EXPORT_FAILED, e);
		} catch(InstantiationException e) {
			DataDictionary.logError(VariableFactory.class,XML_EXPORT_FAILED, e);
		} catch(IllegalAccessException e) {
			DataDictionary.logError(VariableFactory.class,XML_EXPORT_FAILED, e);
		} catch(CoreException e) {
			DataDictionary.logError(VariableFactory.class,XML_EXPORT_FAILED, e);
		}
			
	}
	
	private static Document getDocument() {
		Document document=null;
		try {
			// Returns null after logging when no document builder can be configured.
			DocumentBuilder docBuilder = DOMUtils.newDocumentBuilder();
			document=docBuilder.newDocument();
		} catch(ParserConfigurationException e) {
			DataDictionary.logError(VariableFactory.class,XML_EXPORT_FAILED + " - cannot create document builder", e);
		}
	return(document);
		
	}
	
	private static void createXMLData(DictionaryVariable variable, Document doc) {

		// newElement does not attach an element whose parent is the Document, so the root is
		// appended at the end, after its subtree is complete.
		doc.setXmlVersion(XML_VERSION);
		
		//variable-root-node
		Element varElement = newElement(NODE_VARIABLE, doc, doc, VARIABLE_NAMESPACE, 0);		
		varElement.setAttribute(ATTR_NAME,variable.getName().toViewString());

		//description
		Element descElement = newElement(NODE_DESCRIPTION, doc, varElement, VARIABLE_NAMESPACE, 1);		
		String desc = variable.getDescription();
		if(desc!=null)	descElement.setTextContent(desc);
	
		//type
		Element typeElement = newElement(NODE_TYPE, doc, varElement, VARIABLE_NAMESPACE, 1);
		typeElement.setAttribute(ATTR_NAME,variable.getType().toString());
		
		//items
		Iterator<String> items = variable.getItems();
		
		// The items container is written only when the variable has items, so an item-less
		// variable has a type element without children.
		if(items.hasNext()) {
			Element itemsElement = newElement(ATTR_ITEMS, doc, typeElement, VARIABLE_NAMESPACE, 2);
			
			while(items.hasNext()) {
				String item = items.next();
				Element itemElement = newElement(NODE_ITEM, doc, itemsElement, VARIABLE_NAMESPACE, 3);
				itemElement.setTextContent(item);				
			}
		}
		
		Integer maxLength = variable.getMaxLength();
		// A null maxLength omits the attribute, which parse reads back as 0.
		if(maxLength!=null) typeElement.setAttribute(ATTR_MAX_LENGTH,maxLength.toString());
		
		typeElement.setAttribute(ATTR_REQUIRED,Boolean.toString(variable.isRequired()));
		
		
		
		DialogField dField = variable.getDialogField(true);
		if(dField!=null) {
			createDialogElement(doc, dField, varElement);
		}
		doc.appendChild(varElement);
	}
	
	private static void createDialogElement(Document doc, DialogField dField, Element parent) {
		
		DialogFieldType type = dField.getType();
		String typeString = type.toString();
		
		// Every element of the dialog field, its children included, uses the namespace with this
		// type string appended.
		String dialogNS = DIALOG_NAMESPACE + typeString;
		
		Element dialogElement = newElement(NODE_DIALOG_FIELD, doc, parent, dialogNS, 1);
		dialogElement.setAttribute(ATTR_EDITOR, typeString);
		
		if(dField instanceof ItemSource) {
			ItemSource itemSource = (ItemSource)dField;
			String DBName = itemSource.getDBName();
			ArrayList<String> items = itemSource.getDFItems();
			
			// The itemSource element is written for every ItemSource, even without a database name
			// or items. On read, an empty itemSource yields an empty list, so the variable's items
			// are used instead.
			Element itemSourceElement = newElement(NODE_DIALOG_FIELD_ITEM_SOURCE, doc, dialogElement, dialogNS, 2);
			if(DBName!=null) {
				Element dbNameElement = newElement(NODE_DIALOG_FIELD_DATABASE_NAME, doc, itemSourceElement, dialogNS, 3);
				dbNameElement.setTextContent(DBName);
			}
			if(items.size() > 0) {
				Element itemsElement = newElement(NODE_DIALOG_FIELD_ITEMS, doc, itemSourceElement, dialogNS, 3);
				for(String item:items) {
					Element itemElement = newElement(NODE_DIALOG_FIELD_ITEM, doc, itemsElement, dialogNS, 4);
					itemElement.setTextContent(item);
				}
			}
		}
		
		// The field element is named "dialogField:" plus the type. parse ignores this name and
		// takes the attributes of any non-itemSource child.
		Element fieldElement = newElement(NODE_DIALOG_FIELD + ":" + type.toString(), doc, dialogElement, dialogNS, 2); 
		
		fieldElement.setAttribute(ATTR_LABEL, dField.getLabel());
		// Label and length are written for every type; the type-specific setters below add the
		// rest.
		fieldElement.setAttribute(ATTR_LENGTH, dField.getLength().toString());
		
		// Each cast assumes the object's class matches the type it reports; a mismatch throws
		// ClassCastException, which exportVariable logs.
		switch(type) {
		case EDITFIELD: setEditAttributes(fieldElement, (EditFieldDialog)dField); break;
		case LISTBOX  : setListboxAttributes(fieldElement, (ListboxDialog)dField);break;
		case COMBOBOX : setComboboxAttributes(fieldElement,(ComboboxDialog)dField);break;
		case CHECKBOX : setCheckboxAttributes(fieldElement, (CheckboxDialog)dField);  break;
		case RADIOGROUP: setRadioAttributes(fieldElement,(RadioGroupDialog)dField); break;
		case DATEFIELD: setDateAttributes(fieldElement,(DateFieldDialog)dField);break;
		case MEMOFIELD: setMemoAttributes(fieldElement,(MemoFieldDialog)dField); break;
		default: break;
		}
	}
	
	private static void setListboxAttributes(Element fieldElement, ListboxDialog field) {
		fieldElement.setAttribute(ATTR_HEIGHT, field.getHeight().toString());
	}
	
	private static void setRadioAttributes(Element fieldElement, RadioGroupDialog field) {
		fieldElement.setAttribute(ATTR_HEIGHT, field.getHeight().toString());
	}
	
	private static void setMemoAttributes(Element fieldElement, MemoFieldDialog field) {
		fieldElement.setAttribute(ATTR_HEIGHT, field.getHeight().toString());
		fieldElement.setAttribute(ATTR_LINE_COUNT, field.getLineCount().toString());
	}
	
	private static void setEditAttributes(Element fieldElement, EditFieldDialog field) {
		/*no specific attributes*/
	}

	private static void setDateAttributes(Element fieldElement, DateFieldDialog field) {
		
		Boolean fourDigit = field.fourDigitFormat();
		
		// A null fourDigitFormat omits the attribute, and on read it becomes true.
		if(fourDigit!=null)
			fieldElement.setAttribute(ATTR_FOUR_DIGIT_YEAR, fourDigit.toString());
	}

	private static void setCheckboxAttributes(Element fieldElement, CheckboxDialog field) {
		fieldElement.setAttribute(ATTR_VALUE_TRUE, field.getTrueValue());
		fieldElement.setAttribute(ATTR_VALUE_FALSE, field.getFalseValue());
	}
	
	private static void setComboboxAttributes(Element fieldElement, ComboboxDialog comboField) {
		fieldElement.setAttribute(ATTR_DROP_SIZE, comboField.getDropSize().toString());
		fieldElement.setAttribute(ATTR_EDITABLE, comboField.getEditable().toString());
	}
	
	private static Element newElement(String name, Document doc, Node parent, String NS, int level) {
		// A prefixed name such as "dialogField:items" makes the element carry that prefix in the
		// given namespace.
		Element element = doc.createElementNS(NS, name);
		
		// Indentation is a newline followed by one tab per level: level 2 gives "\n\t\t". Each
		// element gets it before its opening tag; nothing is added before closing tags.
		StringBuffer spacer = new StringBuffer(NEWLINE);
		
		for(int i = 0; i<level; i++)
			spacer.append("\t");
		
		// A Document parent is skipped because a text node cannot be a child of the document; the
		// caller appends the root itself.
		if(!(parent instanceof Document)) {
			parent.appendChild(doc.createTextNode(spacer.toString()));
			parent.appendChild(element);
		}
		
		return(element);
	}
}
