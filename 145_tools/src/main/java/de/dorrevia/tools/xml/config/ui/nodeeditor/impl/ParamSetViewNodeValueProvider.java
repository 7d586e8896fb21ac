package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.dom.IniVariableUtils;
import de.dorrevia.mtext.workbench.common.util.tree.ITreeVisitor;
import de.dorrevia.tools.util.DOMUtilsUI;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.text.MessageFormat;

import org.w3c.dom.Node;

/**
 * Spezieller NodeValueProvider, der eine intelligente Darstellung des
 * "ParamSetView"-editors für den Node "ParamSet" vornimmt.
 * 
 */
public class ParamSetViewNodeValueProvider extends NodeValueProvider {

	/**
	 * Implementierung eines TreeVisitor, um die Werteanzeige für den XML-DOM-Tree mit Node "ParamSet" zu
	 * erzeugen.
	 */
	private class ParamSetViewTreeVisitor implements ITreeVisitor<Node> {
	
		/**
		 * Der Zähler für die Formatargumente; wird auf 1 zurückgesetzt nach
		 * jedem "DynamicValue"-Node
		 */
		private int argumentIndex = 1;
		/**
		 * Set to false only when a ParameterToSet node ends, so every ParameterToSet block after
		 * the first is preceded by one blank line.
		 */
		private boolean firstParameter = true;
	
		private StringBuilder mResult = new StringBuilder(1024);
		
		private void addLine(String line) {
			mResult.append(line);
			mResult.append("\n");
		}
	
		private void appendFormatArgument(String label) {
	
			/*
			 * Falls hinter DynamicValue ein config-param folgt, so wird hier
			 * statt des config-param der variablen-Name angezeigt
			 */
			int configParamIndex = label.indexOf("config-param:");
			String line;
			if (configParamIndex < 0) {
				line = label;
			} else {
				// extract String after config-param-prefix
				String configParamAndAfter = label.substring(configParamIndex);
				
				// Only the text before "config-param:" and the variable name are shown. For
				// example, "Wert: config-param:..." becomes "Wert: " plus the variable name, a
				// space and the environment-specific marker.
				String variableName = IniVariableUtils.convertIniToValue(configParamAndAfter).variableName;
				
				// Text vor dem config-param-Prefix
				String labelPrefix = label.substring(0, configParamIndex);
				line = labelPrefix + variableName + " " + XMLEditorMessages.ENVIRONMENT_SPECIFIC_PARAM;
			}
	
			addLine(line);
		}
		
		public void visit(Node node) {
			// Nichts zu tun!
		}

		public boolean startNodeVisit(Node node) {
			// Nodes without a declaration or GUI info add no line and return false.
			INodeDeclaration nodeDecl = XMLSchemaQueryUtil.getNodeDeclaration(node);
			if (nodeDecl == null)
				return false;
	
			INodeGuiInfo guiInfo = nodeDecl.getGuiInfo();
			if (guiInfo == null)
				return false;
	
			String label = guiInfo.getLabel(node);
	
			if (parameterToSet.equals(nodeDecl.getName())) {
				if (!firstParameter)  // Falls nicht erster Parameter-> vorher Leerzeile einfuegen 
					addLine("");

				addLine(label);
				return true;
	
			} else if (dynamicValue.equals(nodeDecl.getName())) {
				appendFormatArgument(label); // Dynamische Parameter
	
				return true;
	
			} else if ("FormatArgument".equals(nodeDecl.getName())) {
				// The numbering runs per DynamicValue. The first FormatArgument gives "  1.
				// label", the next "  2. label", and so on, until endNodeVisit resets the counter
				// to 1.
				addLine(MessageFormat.format("  {0}. {1}", argumentIndex, label)); // statischer Parameter innerhalb dynamischer Parameter
				
				this.argumentIndex++;
	
				return false; // Keine Dynamischen Parameter innerhalb dynamischer Parameter
			} 
			// Fuer alle anderen Nodes intelligente Darstellung benutzen
			else return "paramsetview".equals(guiInfo.getEditorId());
		}
			
		public void endNodeVisit(Node node) {
			INodeDeclaration nodeDecl = XMLSchemaQueryUtil.getNodeDeclaration(node);
			if (nodeDecl == null)
				return;
	
			INodeGuiInfo guiInfo = nodeDecl.getGuiInfo();
			if (guiInfo == null)
				return;
	
			// The reset happens at the end of the DynamicValue, after all its FormatArguments, so
			// the next DynamicValue starts again at 1.
			if (dynamicValue.equals(nodeDecl.getName()))
				this.argumentIndex = 1; // reset Counter, falls Ende Dynamischer Parameter erreicht
			
			if (parameterToSet.equals(nodeDecl.getName()))
				firstParameter = false;
		}

		/**
		 * Liest die erzeugte Anzeigebeschreibung aus.
		 */
		public String getValue() {
			return mResult.toString();
		}
	}

	/**
	 * These names are compared exactly, case included, against the declaration names of visited
	 * nodes.
	 */
	private static String parameterToSet = "ParameterToSet";
	
	private static String dynamicValue = "DynamicValue";
	
	/**
	 * Implementierung von getValue(), um eine intelligente Darstellung
	 * des ParamSetViewEditors zu ermöglichen.
	 */
	@Override
	public String getValue() {
		Node node = getNode();
		if (node == null) {
			return "";
		} else {
			// A new visitor is created on every call, so the buffer, the counter and the
			// blank-line flag never carry over between calls. A null node gives "".
			ParamSetViewTreeVisitor visitor = new ParamSetViewTreeVisitor();
			DOMUtilsUI.visitTree(node, visitor);
			return visitor.getValue();
		}
	}
		
	public ParamSetViewNodeValueProvider(Node aNode,
			NodeValueProvider aParentValueProvider,
			ITreeNodeDeclaration aTreeNodeDeclaration) {
		super(aNode, aParentValueProvider, aTreeNodeDeclaration);

	}

}
