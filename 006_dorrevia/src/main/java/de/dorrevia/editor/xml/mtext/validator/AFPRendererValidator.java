/*
 * Checks the colour-profile settings of AFP renderers and adds problems to the caller's
 * collection. validateSingleConfiguration runs two separate passes over the same DOM tree. The
 * first reports target colour profiles of type custom or afp_color_resource that convert by
 * profile but have no usable uri. The second warns when an AFP renderer has a target colour
 * profile while its images stay black-and-white or use CMYK. Both passes find renderers through
 * one shared XPath prefix and share no other state, so their order only decides the order of the
 * added problems.
 */
package de.dorrevia.editor.xml.mtext.validator;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

import java.util.Collection;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AFPRendererValidator implements IValidator
{
	/**
	 * Matches renderer elements at any depth whose mime-type equals the AFP type exactly, compared
	 * case-sensitively. Using local-name() makes the match independent of namespace prefixes.
	 */
	private static final String XPATH_RENDERER_AFP_PREFIX = "//*[local-name()='renderer']"
	      + "[@mime-type='application/X-kw-afp']";

	public void validate(Node rootElement, Collection<ValidationProblem> problems)
	{
	}

	
	@Override
	public int getVersionNumber()
	{
		return 0;
	}


	@Override
	public void setURIResolver(URIResolver resolver)
	{
	}
	
	
	@Override
	public void validateSingleConfiguration(Node rootElement, Collection<ValidationProblem> problems)
	{
		// Errors from the uri check come first in problems, followed by warnings from the
		// image-mode check.
		validateUriOfTargetColorProfile(rootElement, problems);
		validateColorAndTargetColorProfile(rootElement, problems);
	}
	
	
   /**
    * <code>
	 * <target-color-profile color-conversion="PROFILE" type="custom" uri="./prof2c.icc"/>
	 * </code>
    * <p>
    * <code>@color-conversion</code> is optional attribute, default value is "PROFILE". If
    * <code>@color-conversion</code> is "PROFILE" and <code>@uri</code> is empty or missing the error message
    * will be shown. However, if <code>@color-conversion</code> is "VID" the message will not be shown and no
    * error will be inserted.
    */
   private void validateUriOfTargetColorProfile(Node rootElement, Collection<ValidationProblem> problems)
   {
      // Only direct target-color-profile children of an AFP renderer are selected, and only when
      // type is custom or afp_color_resource; profiles of any other type never get a uri check.
      String xpathExpression = XPATH_RENDERER_AFP_PREFIX + "/*[local-name()='target-color-profile'][@type='custom' or @type='afp_color_resource']";
      Node[] targetColorProfileCustomNodes = DOMUtils.evaluateXPathAsNodes(xpathExpression, rootElement);
      int count = targetColorProfileCustomNodes.length;
      for (int i = 0; i < count; i++)
      {
         Element targetColorProfile = (Element)targetColorProfileCustomNodes[i];
         String colorConversion = targetColorProfile.getAttribute("color-conversion");
         // DOM getAttribute returns an empty string for an absent attribute, so a missing
         // color-conversion lands in the same branch as an explicit PROFILE. Any other value, such
         // as VID or a lower-case profile, skips the uri check.
         if (StringUtilities.isEmptyWithIgnoreWhiteSpace(colorConversion)
               || "PROFILE".equals(colorConversion))
         {
            String uri = targetColorProfile.getAttribute("uri");
            // A uri made only of spaces counts as empty. For example uri="  " gives the empty-uri
            // message rather than passing.
            if (StringUtilities.isEmptyWithIgnoreWhiteSpace(uri))
            {
               String msg;
               // getAttribute alone returns an empty string both for a missing and for an empty
               // uri, so hasAttribute is what picks between the two messages.
               if (!targetColorProfile.hasAttribute("uri"))
               {
                  msg = Messages.getString("AFPRendererValidator.target-color-profile.uri-missing");
               }
               else
               {
                  msg = Messages.getString("AFPRendererValidator.target-color-profile.uri-is-empty");
               }
               // The error is attached to the target-color-profile element itself rather than to
               // the renderer.
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR, msg, targetColorProfile);
               problems.add(validationProblem);
            }
         }
      }
   }

   /**
    * Adds a warning for every AFP renderer with a <code>target-color-profile</code> whose images are set to
    * <code>@mode='b+w'</code> (the default) or to <code>@cmyk='true'</code>.
    */
   private void validateColorAndTargetColorProfile(Node rootElement, Collection<ValidationProblem> problems)
   {
      String xpathExpression = XPATH_RENDERER_AFP_PREFIX;
      Node[] afpRendererNodes = DOMUtils.evaluateXPathAsNodes(xpathExpression, rootElement);
      int count = afpRendererNodes.length;
      for (int i = 0; i < count; i++)
      {
         Element afpRendererElement = (Element)afpRendererNodes[i];
         Element targetColorProfile = DOMUtils.getChildElement(afpRendererElement, "target-color-profile");
         // Renderers without a target-color-profile child are skipped, whatever their image
         // settings.
         if (targetColorProfile != null)
         {
            Element images = DOMUtils.getChildElement(afpRendererElement, "images");
            // These defaults stand for an absent images element: with no images child, mode stays
            // b+w, so a renderer with a target colour profile but no images element always gets
            // the warning.
            String mode = "b+w"; // default value
            String cmyk = "false"; // default value
            if (images != null)
            {
               mode = DOMUtils.getAttributeValue(images, "mode", mode);
               cmyk = DOMUtils.getAttributeValue(images, "cmyk", cmyk);
            }
            // Example: mode="color" with no cmyk gives no warning, while mode="color" with
            // cmyk="true" warns. Both comparisons are case-sensitive, and the warning is attached
            // to the renderer, not to images.
            if ("b+w".equals(mode) || "true".equals(cmyk))
            {
               String msg = Messages.getString("AFPRendererValidator.invalid_AFP_image_mode_settings");
               ValidationProblem validationProblem = new ValidationProblem(
                     ValidationProblem.Severity.WARNING, msg, afpRendererElement);
               problems.add(validationProblem);
            }
         }
      }
   }
}
