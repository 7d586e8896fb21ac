/*
 * Reads a WSDL document with WSDL4J and turns each port type into a service info that lists its
 * operations and their input parameters. Parts with a type name become parameters directly. Parts
 * that refer to an element are resolved against the first schema in the types section, by reading
 * the children of the matching complexType. All methods are static and keep no state between
 * calls. Debug printing is switched off by a constant.
 */
package de.dorrevia.mtext.workbench.wsdatasourcedef.webservice;

import com.ibm.wsdl.extensions.schema.SchemaImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLParser {

	private static final boolean PRINT_ALLOWED = false;
	private static final String COMPLEX_TYPE = "complexType";
	private static final String ELEMENT = "element";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String SCHEMA = "schema";

	/**
	 * Appended to the given address as is, so a base address U is read as U?WSDL.
	 */
	private static final String POSTFIX = "?WSDL";

	/**
	 * Any read or parse failure is thrown to the caller. Each port type adds one service entry,
	 * and each of its operations adds one operation entry in the order getOperations returns them.
	 */
	public static List<WebServiceServiceInfo> getInfo(String url) throws Exception {
		List<WebServiceServiceInfo> result = new LinkedList<WebServiceServiceInfo>();

		WSDLFactory factory = WSDLFactory.newInstance();
		WSDLReader reader = factory.newWSDLReader();

		Definition wsdlInstance = reader.readWSDL(url + POSTFIX);
		Map<?, ?> portTypes = wsdlInstance.getPortTypes();

		for (Iterator<?> it = portTypes.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			PortType portType = (PortType) portTypes.get(key);

			WSDLParser.sysout("SERVICE:" + portType.getQName().getLocalPart());

			List<WebServiceOperationInfo> webServiceOperationInfo = new LinkedList<WebServiceOperationInfo>();
			WebServiceServiceInfo webServiceServiceInfo = new WebServiceServiceInfo(portType.getQName().getLocalPart(), webServiceOperationInfo);
			result.add(webServiceServiceInfo);

			for (Object temp : portType.getOperations()) {
				Operation operation = (Operation) temp;

				WSDLParser.sysout("\tOPERATION:" + operation.getName());
				// An operation with no input message gets an empty parameter list instead of
				// failing.
				Map<?, ?> inputPartsMap = operation.getInput() != null ? operation.getInput().getMessage().getParts() : Collections.emptyMap();

				Collection<?> inputParts = inputPartsMap.values();

				Iterator<?> inputPartIter = inputParts.iterator();

				WSDLParser.sysout("\t\tRequest parameters: ");
				List<WebServiceParameterInfo> webServiceParameterInfos = new LinkedList<WebServiceParameterInfo>();
				while (inputPartIter.hasNext()) {
					Part part = (Part) inputPartIter.next();

					String inPartName = part.getName();
					// A null type name marks an element-style part. Such a part must then have an
					// element name, or the comparison below throws NullPointerException.
					QName inPartTypeName = part.getTypeName();

					// A part without a type name refers to a schema element. Every message in the
					// definition is scanned for parts naming the same element, and the first match adds
					// that element's parameters once.
					if (inPartTypeName == null) {
					    messageScan:
					    for (Iterator<?> iterator = wsdlInstance.getMessages().entrySet().iterator(); iterator.hasNext();) {
                            Map.Entry<?, ?> messageEntry = (Map.Entry<?, ?>) iterator.next();
                            
                            Message message = (Message) messageEntry.getValue();
                            for(Iterator<?> iterator2 = message.getParts().entrySet().iterator(); iterator2.hasNext();) {
                                Map.Entry<?, ?> partEntry = (Map.Entry<?, ?>) iterator2.next();
                                
                                Part otherPart = (Part) partEntry.getValue();
                                
                                // Only local names are compared, so elements with the same name in
                                // different namespaces are treated as a match.
                                if(otherPart.getElementName() != null && otherPart.getElementName().getLocalPart().equals(part.getElementName().getLocalPart())) {
                                    // The element's local name is used to look up a top-level
                                    // schema declaration, and the fields of that declaration
                                    // become the parameters.
                                    webServiceParameterInfos.addAll(getParameterInfoAboutWebServiceMethod(wsdlInstance, part.getElementName().getLocalPart()));
                                    // Leaves both loops at once, so the element's parameters are
                                    // added a single time even if several messages use it.
                                    break messageScan;
                                }
                            }
                        }
					} else {
						WSDLParser.sysout("\t\t\t" + inPartName + " - " + inPartTypeName.getLocalPart());

						// Only the local part of the type is kept. For example, part id typed
						// xsd:int gives the pair id and int.
						webServiceParameterInfos.add(new WebServiceParameterInfo(inPartName, inPartTypeName.getLocalPart()));
					}
				}
				
				webServiceOperationInfo.add(new WebServiceOperationInfo(operation.getName(), webServiceParameterInfos));
			}
		}

		return result;
	}

    /**
     * Returns the first element whose local name matches. If none matches it throws instead of
     * returning null, so a WSDL without a schema in its types section makes getInfo fail.
     */
    private static ExtensibilityElement findExtensibilityElement(List<ExtensibilityElement> list, String name) {
        for (Iterator<ExtensibilityElement> itt = list.iterator(); itt.hasNext();) {
            ExtensibilityElement ext = itt.next();
            
            if (ext.getElementType().getLocalPart().equals(name)) {
            	return ext;
            }
        }

        throw new RuntimeException("Ext element with name " + name + " was not found.");
    }
    
    /**
     * Walks two levels down: each element child of the complexType, such as a sequence, and then
     * each element child of that child. Name and type are taken as raw attribute text, so here a
     * type keeps its prefix, as in xsd:string, unlike typed parts in getInfo. Input that is not a
     * complexType gives an empty list.
     */
    private static List<WebServiceParameterInfo> processElementComplexType(Element element) {
        List<WebServiceParameterInfo> result = new LinkedList<WebServiceParameterInfo>();
    	
        if (element.getLocalName().equalsIgnoreCase(COMPLEX_TYPE)) {
            NodeList complexChildren = element.getChildNodes();
            for (int y = 0; y < complexChildren.getLength(); y++) {
                Node complexChild = complexChildren.item(y);
                if (complexChild.getNodeType() == Node.ELEMENT_NODE) {
                    Element sequenceElement = (Element) complexChild;
                    NodeList sequenceChildren = sequenceElement.getChildNodes();
                    for (int z = 0; z < sequenceChildren.getLength(); z++) {
                        Node sequenceChild = sequenceChildren.item(z);
                        if (sequenceChild.getNodeType() == Node.ELEMENT_NODE) {
                            Element paramElement = (Element) sequenceChild;
                            WSDLParser.sysout("\t\t\t" + paramElement.getAttribute(ATTRIBUTE_NAME) + " - " + paramElement.getAttribute(ATTRIBUTE_TYPE));
                            result.add(new WebServiceParameterInfo(paramElement.getAttribute(ATTRIBUTE_NAME), paramElement.getAttribute(ATTRIBUTE_TYPE)));
                        }
                    }
                }
            }
            
            return result;
        }
        
        return result;
    }

    /**
     * Looks only at the top-level children of the first schema. A named complexType is read
     * directly, and an element is read through the complexType declared inline inside it. An
     * element that points to a type through its type attribute yields no parameters, and imported
     * schemas are not followed.
     */
    private static List<WebServiceParameterInfo> getParameterInfoAboutWebServiceMethod(Definition wsdlInstance, String operationName) {
        List<WebServiceParameterInfo> result = new LinkedList<WebServiceParameterInfo>();
    	
        Element schemaElement = null;
        ExtensibilityElement schemaExtElem = findExtensibilityElement(wsdlInstance.getTypes().getExtensibilityElements(), SCHEMA);
        if (schemaExtElem != null && schemaExtElem instanceof SchemaImpl) {
            SchemaImpl schemaImpl = (SchemaImpl) schemaExtElem;
            schemaElement = schemaImpl.getElement();
            NodeList nodeList = schemaElement.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    // The name match is exact and case-sensitive. Every matching top-level
                    // declaration adds its parameters to the result.
                    if (operationName.equals(element.getAttribute(ATTRIBUTE_NAME))) {
                        if (element.getLocalName().equalsIgnoreCase(COMPLEX_TYPE)) {
                            result.addAll(processElementComplexType(element));
                        } else if (element.getLocalName().equalsIgnoreCase(ELEMENT)) {
                            NodeList nodeList2 = element.getChildNodes();
                            for (int y = 0; y < nodeList2.getLength(); y++) {
                                Node node2 = nodeList2.item(y);
                                if (node2.getNodeType() == Node.ELEMENT_NODE) {
                                    Element element2 = (Element) node2;
                                    if (element2.getLocalName().equalsIgnoreCase(COMPLEX_TYPE)) {
                                        result.addAll(processElementComplexType(element2));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        return result;
    }
    
    /**
     * Prints only when PRINT_ALLOWED is true, and it is false here, so the trace calls in this
     * class print nothing.
     */
    private static void sysout(String message) {
    	if(PRINT_ALLOWED) {
    		System.out.println(message);
    	}
    }
}
