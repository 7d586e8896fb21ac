/*
 * Checks the inherit-from links between the destination elements of a configuration. validate
 * first indexes every destination under its name. It then follows each destination's inherit-from
 * chain through that index, reporting an error when a link names no known destination or when the
 * chain returns to a destination already visited. Every destination starts its own walk, so one
 * cycle is reported once for each destination that lies on it or leads into it.
 */
package de.dorrevia.editor.xml.mtext.validator;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DestinationReferenceValidator implements IValidator
{
   private static final String ATRIBUTE_NAME__NAME = "name";
   private final static String ATRIBUTE_NAME__INHERIT_FROM = "inherit-from";

   /**
    * Reports destinations that inherit from an unknown destination or that take part in a cyclic
    * inheritance chain.
    */
   public void validate(Node rootElement, Collection<ValidationProblem> problems)
   {
      // Absolute path, so it is resolved from the document root of rootElement's document,
      // whichever node rootElement is.
      String xpath = "/configuration/destinations/destination";
      Node[] destinationNodes = DOMUtils.evaluateXPathAsNodes(xpath, rootElement);
      Map<Element, String> parentDestinationMap = new HashMap<Element, String>();
      Map<String, Element> destinationMap = new HashMap<String, Element>();
      for (int i = 0, count = destinationNodes.length; i < count; i++)
      {
         Element node = (Element)destinationNodes[i];
         String name = node.getAttribute(ATRIBUTE_NAME__NAME);
         String inheritFrom = node.getAttribute(ATRIBUTE_NAME__INHERIT_FROM);
         parentDestinationMap.put(node, inheritFrom);
         // Duplicate names overwrite each other here, so a reference resolves to the last
         // destination in document order with that name.
         destinationMap.put(name, node);
      }
      for (int i = 0, count = destinationNodes.length; i < count; i++)
      {
         Element node = (Element)destinationNodes[i];
         // parentSet holds every destination visited in this walk, starting with the destination
         // itself, so a destination that inherits from itself is caught on the first step.
         Set<Node> parentSet = new HashSet<Node>();
         parentSet.add(node);
         // An absent inherit-from reads as an empty string and ends the walk at once. Otherwise
         // the walk ends only through one of the two breaks, which it must reach because the set
         // of destinations is finite.
         for (String inheritFrom = node.getAttribute(ATRIBUTE_NAME__INHERIT_FROM); !StringUtilities
               .isEmpty(inheritFrom);)
         {
            Element inheritNode = destinationMap.get(inheritFrom);
            if (inheritNode == null)
            {
               // node has moved along the chain by now, so the message and the problem name the
               // destination holding the broken link, not necessarily the one the walk began at.
               // Example: A inherits B, B inherits X, and X is unknown; the walk from A reports X
               // and B, on B.
               String msgF = Messages.getString("Validator.Destination.INVALID_DESTINATIONS_REFERENCE");
               String attributeName = node.getAttribute("name");
               String errorMessage = MessageFormat.format(msgF, new Object[]
                     { inheritFrom, attributeName });
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                     errorMessage, node);
               problems.add(validationProblem);
               break;
            }
            if (parentSet.contains(inheritNode))
            {
               // Example: A inherits B and B inherits A. The walk from A adds B, then finds A in
               // parentSet and reports on B; the walk from B reports on A.
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                     Messages.getString("Validator.Destination.CYCLIC_REFERENCES"), node);
               problems.add(validationProblem);
               break;
            }
            parentSet.add(inheritNode);
            node = inheritNode;
            inheritFrom = inheritNode.getAttribute(ATRIBUTE_NAME__INHERIT_FROM);
         }
      }
   }

	@Override
	public void setURIResolver(URIResolver resolver)
	{
	}


	@Override
	public int getVersionNumber()
	{
		return 0;
	}


	@Override
	public void validateSingleConfiguration(Node rootElement, Collection<ValidationProblem> problems)
	{
	}
}
