package de.dorrevia.tools.xml.config.validator;

import java.util.Collection;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Node;

/**
 * Implementations are created from the "class" attribute of validator extensions.
 */
public interface IValidator {

	public void setURIResolver(URIResolver uriResolver);

	public void validate(Node node, Collection<ValidationProblem> problems);

	public void validateSingleConfiguration(Node node, Collection<ValidationProblem> problems);

	/**
	 * @return a versioning number that is changed when the implementation was modified. This value must be stored
	 *         persistently permanently in the workbench. When this number changes (difference to last one), all
	 *         configuration files should be validated using this validator.
	 */
	public int getVersionNumber();
}
