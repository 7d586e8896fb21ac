/*
 * Loads stack configuration XML and turns one named stack into a Stack view model, or the whole
 * file into a Configuration model. getStackModel parses the stream once into a DOM and hands that
 * DOM to a StackFactory. It then finds the stack element with findStackNode and, for a reprint
 * stack, picks an owner stack through findAllReprintStackOwners before building the model. The
 * file-name overloads open a buffered file stream and pass it to the stream overloads, which close
 * it when they are done.
 */
package de.dorrevia.mtext.workbench.stackdesigner.views.model;

import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.stack.ReprintStackName;
import de.dorrevia.moms.configuration.validator.WorkspaceUriResolver;
import de.dorrevia.moms.configuration.viewmodel.stack.Stack;
import de.dorrevia.moms.configuration.viewmodel.stack.StackFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class StackHelper {

	public static void main(String[] args) {
	}

	
	/**
	 * Searches the whole owner document from its root, not below the passed node. Elements are
	 * matched by local name, so prefixed and unprefixed namespaces both match, and the stack must
	 * sit directly under Configuration/Stacks. Throws IllegalArgumentException when no Stack has
	 * the name; if several do, the first one in document order is returned.
	 */
	private static Node findStackNode(Node configurationNode, String stackName) throws Exception {
		XPath xPath = XPathFactory.newInstance().newXPath();
		// stack name is bound as a variable so it cannot alter the query
		xPath.setXPathVariableResolver(variableName -> stackName);
		Document document = configurationNode.getOwnerDocument();
		String xPathQuery = "/*[local-name()='Configuration']/*[local-name()='Stacks']/*[local-name()='Stack'][@name=$stackName]";
		
		Node stackNode = (Node)xPath.evaluate(xPathQuery, document, XPathConstants.NODE);
		if(stackNode == null)
			throw new IllegalArgumentException("Stack " + stackName + " not found in passed XML.");
		return stackNode;
	}

	public static Stack getStackModel(String configurationFileName, String stackName) throws Exception {
		return getStackModel(configurationFileName, stackName, null);
	}
	
	/**
	 * A missing file fails here with FileNotFoundException before any parsing. Otherwise the
	 * stream overload closes the stream, so callers have nothing to release.
	 */
	public static Stack getStackModel(String configurationFileName, String stackName, String ownerStackNameOfReprintStack) throws Exception {
		BufferedInputStream confStream = new BufferedInputStream(new FileInputStream(configurationFileName));
		return getStackModel(confStream, stackName, ownerStackNameOfReprintStack);
	}

	public static Stack getStackModel(InputStream configInputStream, String stackName) throws Exception {
		return getStackModel(configInputStream, stackName, null);
	}
	
	/**
	 * Returns null for a null stream. The DOM is used twice: with namespaces, it is the factory's
	 * configuration and the source of the stack element. Stripped of namespaces, it is parsed into
	 * a Configuration whose Stack entry decides whether the stack is a reprint stack.
	 */
	public static Stack getStackModel(InputStream configInputStream, String stackName, String ownerStackNameOfReprintStack) throws Exception {
		Stack mtextStack = null;
		if(configInputStream == null)
			return null;

		try {
			StackFactory stackFactory = new StackFactory();
			stackFactory.setURIResolver(new WorkspaceUriResolver());

			Node configXML = ConfigurationParser.getConfigurationAsElement(configInputStream);
			stackFactory.setConfiguration(configXML);
			
			Node stackXML = findStackNode(configXML, stackName);
			
			ConfigurationParser parser = new ConfigurationParser();
	        Configuration configuration = parser.loadMomsConfigurationFromDomNode(DOMforConfigurationParser.stripNamespaceFromConf(configXML));
	        
	        de.dorrevia.moms.configuration.model.stack.Stack configurationStack = configuration.getStackByName(stackName);
	        // A reprint stack is built against an owner stack. The owner list is sorted, so the
	        // first entry is the alphabetically smallest name: owners "Main" and "Extra" give
	        // "Extra". If no owner is found, the null or empty value is passed on unchanged.
	        if(configurationStack.isReprintStack()) {
	        	if(ownerStackNameOfReprintStack == null || ownerStackNameOfReprintStack.length() == 0) {
	        		// simply take first found stack that contains given reprint stack name
	        		List<String> stackNames = findAllReprintStackOwners(configuration, stackName);
	        		if(stackNames != null && stackNames.size() > 0)
	        			ownerStackNameOfReprintStack = stackNames.get(0);
	        	}
	        	mtextStack = stackFactory.createStack(DOMforConfigurationParser.fromDOMWithoutNamespaces(stackXML), ownerStackNameOfReprintStack);
	        }
	        else
	        	mtextStack = stackFactory.createStack(DOMforConfigurationParser.fromDOMWithoutNamespaces(stackXML));
	        
		}
		finally {
			// Runs whether the build succeeds or throws; an IOException from close is dropped so
			// it cannot replace the result or the original exception.
			try {
				configInputStream.close();
			}
			catch(IOException ioex) {
			}
		}
		return mtextStack;
	}

	/**
	 * Applies the same namespace stripping that getStackModel uses before loading.
	 */
	public static Configuration getConfiguration(Node configurationNode) throws Exception {
		ConfigurationParser parser = new ConfigurationParser();
        return parser.loadMomsConfigurationFromDomNode(DOMforConfigurationParser.stripNamespaceFromConf(configurationNode));
	}

	public static Configuration getConfiguration(String configurationFileName) throws Exception {

		BufferedInputStream confStream = new BufferedInputStream(new FileInputStream(configurationFileName));
		return getConfiguration(confStream);
	}

	/**
	 * The parser reads the stream directly here, with no DOM step. The stream is closed
	 * afterwards, even on failure, but only when it is not null, and close errors are ignored.
	 */
	public static Configuration getConfiguration(InputStream configInputStream) throws Exception {

		Configuration configuration = null;
		try {
			ConfigurationParser parser = new ConfigurationParser();
			configuration = parser.loadMomsConfigurationFromStream(configInputStream);
		}
		finally {
			if(configInputStream != null) {
				try {
					configInputStream.close();
				}
				catch(IOException ioex) {
				}
			}
		}
		return configuration;
	}

	/**
	 * Collects every stack whose reprint stack list contains the name, compared case-sensitively.
	 * Returns null if either argument is null and an empty list if nothing matches. Because of the
	 * break, a stack that lists the name twice is added only once. The result is in natural String
	 * order, e.g. owners "B" and "A" give ["A", "B"].
	 */
	public static List<String> findAllReprintStackOwners(Configuration configuration, String reprintStackName) {
		if(configuration == null || reprintStackName == null)
			return null;

		List<String> stackNameList = new ArrayList<String>();
		
		List<de.dorrevia.moms.configuration.model.stack.Stack> configurationStacks = configuration.getStacks();
		
		for(int stackIdx=0; stackIdx < configurationStacks.size(); stackIdx++) {
			boolean found = false;
			
			de.dorrevia.moms.configuration.model.stack.Stack configurationStack = configurationStacks.get(stackIdx);
			List<ReprintStackName> rpStackNames = configurationStack.getReprintStackNames();
			if(rpStackNames == null || rpStackNames.size() == 0)
				continue;
			
			for(ReprintStackName rpStackName : rpStackNames) {
				if(rpStackName.getName().equals(reprintStackName)) {
					found = true;
			        break;
				}
			}
			if(found) {
				stackNameList.add(configurationStack.getName());
			}
		}
		
		Collections.sort(stackNameList);
		return stackNameList;
	}
}
