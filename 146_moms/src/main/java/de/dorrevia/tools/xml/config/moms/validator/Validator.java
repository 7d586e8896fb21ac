package de.dorrevia.tools.xml.config.moms.validator;

import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.validator.ConfigurationValidator;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.moms.Messages;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;
import de.dorrevia.tools.xml.config.validator.ValidationProblem.Severity;

import java.util.Collection;
import java.util.List;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Node;

/**
 * Plugin for validation of MOMS configurations.
 * 
 */
public class Validator implements IValidator {

	/** URI resolver for resolving referenced paths. */
	private URIResolver mUriResolver;
	
	/**
	 * Left empty, so all checks for this configuration run in validate.
	 */
	@Override
	public void validateSingleConfiguration(Node rootElement, Collection<ValidationProblem> problems) {
        // nothing to do here
	}
	
	@Override
	public void validate(Node rootElement, Collection<ValidationProblem> problems) {
		
		Collection<InvalidConfigurationInfo> infos = null;
		try {
			
			ConfigurationValidator validator = new ConfigurationValidator();
			// The resolver is passed on as set; it is still null if setURIResolver was never
			// called.
			validator.setURIResolver(mUriResolver);
			
			infos = validator.validate(rootElement);
		} 
		catch (ConfigurationException ex) {
			
			// validation could not be performed
			String message = ex.getLocalizedMessage();
			// Falls back to the exception class name so the problem text never ends in empty
			// parentheses.
			if (StringUtilities.isEmpty(message)) 
				message = ex.getClass().getName();
			
			// do not need (and do not know so we set it manually to 0) any line number as we anchor
			// the problem to the whole resource
		    rootElement.setUserData("lineNumber", 0, null);
		    
		    // anchored at root element
		    problems.add(new ValidationProblem(Severity.ERROR, 
				Messages.getString("ValidationFailed.message") + " (" + message + ")",
				rootElement));
			
		    CommonPlugin.logError(getClass(), message, ex);
		    
		    // we are finished here
		    return;
		}
		
		// nothing to do
		if (infos == null) 
			return;
		
		for (InvalidConfigurationInfo info : infos) {
			
			final Severity singleProblemSeverity;
			// Maps the validator's severity onto the editor's severity one to one.
			switch (info.getSeverity()) {
			
				case ERROR:
			      singleProblemSeverity = Severity.ERROR;
			      break;
			      
				case WARNING:
				  singleProblemSeverity = Severity.WARNING;
				  break;
				  
				case INFO:
				  singleProblemSeverity = Severity.INFO;
				  break;
				  
				// Any severity not listed is reported as ERROR rather than dropped.
				default:
				  singleProblemSeverity = Severity.ERROR;
				  break;
			}
			
			// get configuration nodes
			List<Node> nodes = info.getNodes();
			
			// always allow for "anchoring" to root element in case nodes cannot be resolved
			if (nodes == null || nodes.size() == 0) {
				String message = info.getLocalizedMessage();
				problems.add(new ValidationProblem(singleProblemSeverity, message, rootElement));
			}
			else {
				// When a child node name is given, each problem points at that attribute or child
				// element of the node instead of the node itself.
				String attributeSpec = info.getChildNodeName(); 
				
				for (Node node : nodes) {
										
					final ValidationProblem problem;
					if (StringUtilities.isEmpty(attributeSpec))
						problem = new ValidationProblem(singleProblemSeverity, info.getLocalizedMessage(), node);
					else {
						boolean isAttribute = info.isChildNodeIsAttribute();
						problem = new ValidationProblem(singleProblemSeverity, info.getLocalizedMessage(), node, attributeSpec, isAttribute);						
					}
					
				    problems.add(problem);
				}
			}
		}
	}

	@Override
	public void setURIResolver(URIResolver resolver) {
		this.mUriResolver = resolver;
	}

	@Override
	public int getVersionNumber() {
		return ConfigurationValidator.getVersionNumber();
	}
}
