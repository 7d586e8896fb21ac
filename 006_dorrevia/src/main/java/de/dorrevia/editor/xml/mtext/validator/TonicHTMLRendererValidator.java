/*
 * Validates Tonic HTML renderer configurations on top of the scriptable-renderer template checks
 * it inherits through validate. validateSingleConfiguration visits each style element below an
 * external-css element of an application/X-tonic-html renderer. Through the shared validateUri
 * callbacks it reports a missing or blank uri and a workspace file that cannot be found. It also
 * requires a non-empty match-regular attribute whenever a key other than USE_ALWAYS is set, and
 * each problem is an error marked on the offending attribute.
 */
package de.dorrevia.editor.xml.mtext.validator;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A validator for Tonic HTML renderer configurations.
 * 
 *
 */
public class TonicHTMLRendererValidator extends TonicScriptableRendererValidator implements IValidator {
 
	private static final String XPATH_TONIC_HTML_RENDERER_PREFIX = "//*[local-name()='renderer'][@mime-type='application/X-tonic-html']";
	private static final String STYLE_URI_ATTRIBUTE_NAME = "uri";
	private static final String STYLE_KEY_ATTRIBUTE_NAME = "key";
	private static final String STYLE_REGEX_ATTRIBUTE_NAME = "match-regular";
 
	@Override
	public void validateSingleConfiguration(Node rootElement, Collection<ValidationProblem> problems) {
		validateStyleConfiguration(rootElement, problems);
	}
 
	private void validateStyleConfiguration(Node rootElement, Collection<ValidationProblem> problems) {
		// The // steps let external-css and style sit at any depth below the renderer.
		String elementExpression = XPATH_TONIC_HTML_RENDERER_PREFIX+"//*[local-name()='external-css']//*[local-name()='style']";
		Node[] styleNodes = DOMUtils.evaluateXPathAsNodes(elementExpression, rootElement);
		for(Node node: styleNodes) {
			Element styleElement = (Element) node;
 
			String uri = DOMUtils.getAttributeValue(styleElement, STYLE_URI_ATTRIBUTE_NAME, null);
			// Both lambdas capture this style element and the problem collection, and validateUri
			// calls at most one of them per uri.
			validateUri(uri, 
					emptyUri -> problems.add(
							new ValidationProblem(ValidationProblem.Severity.ERROR, Messages.getString("TonicHTMLRendererValidator.STYLE_NOT_DEFINED_ERROR_MESSAGE"), styleElement, STYLE_URI_ATTRIBUTE_NAME, true)
							),
					notFoundUri -> problems.add(
							new ValidationProblem(ValidationProblem.Severity.ERROR, Messages.getString("TonicHTMLRendererValidator.STYLE_FILE_NOT_FOUND_ERROR_MESSAGE"), styleElement, STYLE_URI_ATTRIBUTE_NAME, true)
							));
 
			String key = DOMUtils.getAttributeValue(styleElement, STYLE_KEY_ATTRIBUTE_NAME, null);
			// A missing key needs no regex, and USE_ALWAYS is matched ignoring case. For example,
			// key="print" with no match-regular attribute, or with match-regular="", reports an
			// error.
			if(key != null && !key.equalsIgnoreCase("USE_ALWAYS")) {
				String regex = DOMUtils.getAttributeValue((Element) node, STYLE_REGEX_ATTRIBUTE_NAME, null);
				if (regex == null || regex.isEmpty()) {
					problems.add(new ValidationProblem(ValidationProblem.Severity.ERROR, Messages.getString("TonicHTMLRendererValidator.STYLE_REGEX_NOT_DEFINED_ERROR_MESSAGE"),styleElement,STYLE_REGEX_ATTRIBUTE_NAME,true));
				}
			}
		}
	}
 
	/* (non-Javadoc)
	 * @see de.dorrevia.tools.xml.config.validator.IValidator#getVersionNumber()
	 */
	@Override
	public int getVersionNumber() {
		return 0;
	}
 
}
