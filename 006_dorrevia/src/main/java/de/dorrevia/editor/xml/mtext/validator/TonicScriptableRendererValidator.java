/*
 * Checks that each freemarker-template element of an application/X-tonic-scriptable renderer names
 * a template through a non-blank uri. Where that uri points into the workspace, it also checks
 * that the file exists. validate reports problems through two callbacks passed to validateUri,
 * which subclasses reuse for their own URI attributes. validateSingleConfiguration and
 * setURIResolver do nothing here.
 */
package de.dorrevia.editor.xml.mtext.validator;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

import java.util.Collection;
import java.util.function.Consumer;

import javax.xml.transform.URIResolver;

import org.eclipse.core.resources.IResource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TonicScriptableRendererValidator implements IValidator {

	private static final String XPATH_TONIC_SCRIPTABLE_RENDERER_PREFIX = "//*[local-name()='renderer'][@mime-type='application/X-tonic-scriptable']";
	private static final String URI_ATTRIBUTE_NAME = "uri";

	@Override
	public void setURIResolver(URIResolver resolver) {
	}

	@Override
	public void validate(Node rootElement, Collection<ValidationProblem> problems) {
		String xpathExpression = XPATH_TONIC_SCRIPTABLE_RENDERER_PREFIX+"//*[local-name()='freemarker-template']";
		Node[] freemarkerTemplateNodes = DOMUtils.evaluateXPathAsNodes(xpathExpression, rootElement);
		for (Node node: freemarkerTemplateNodes) {
			Element freemarkerElement = (Element) node;
			String uri = DOMUtils.getAttributeValue(freemarkerElement, URI_ATTRIBUTE_NAME, null);
			validateUri(uri,
					emptyUri -> problems.add(new ValidationProblem(ValidationProblem.Severity.ERROR,Messages.getString("TonicScriptableRendererValidator.FREEMARKER_URI_EMPTY"), freemarkerElement, URI_ATTRIBUTE_NAME, true)),
					notFoundUri -> problems.add(new ValidationProblem(ValidationProblem.Severity.ERROR,Messages.getString("TonicScriptableRendererValidator.FREEMARKER_TEMPLATE_NOT_FOUND"), freemarkerElement, URI_ATTRIBUTE_NAME, true))
					);
		}
	}
	
	/**
	 * Decides in order. A null or whitespace-only uri calls onEmpty and stops. A value starting
	 * with mtx: or containing no colon is treated as a workspace path, and other schemes such as
	 * http: are not checked. The path is looked up only when its folder part is absolute, so a
	 * relative name like style.css passes. Example: mtx:/proj/tpl/a.ftl becomes /proj/tpl/a.ftl,
	 * and onNotFound receives the original uri if no existing file is found there.
	 */
	protected void validateUri(String uri, Consumer<String> onEmpty, Consumer<String> onNotFound) {
		if (uri==null || uri.trim().length() == 0) {
			onEmpty.accept(uri);
			return;
		}
		if (uri.startsWith("mtx:") || !uri.contains(":")) {
			String path = uri;
			if (path.startsWith("mtx:")) {
				// Drops the four characters of the mtx: prefix before parsing.
				path = path.substring(4);
			}
			DocumentName resourceName = DocumentName.fromPath(path);
			if (resourceName.getFolderName().isAbsolute()) {
				IResource resource = WorkspaceResourceUtils.getFile(path);
				if (resource == null || !resource.exists()) {
					onNotFound.accept(uri);
				}
			}
		}
	}

	@Override
	public void validateSingleConfiguration(Node rootElement, Collection<ValidationProblem> problems) {
	}

	@Override
	public int getVersionNumber() {
		return 0;
	}

}
