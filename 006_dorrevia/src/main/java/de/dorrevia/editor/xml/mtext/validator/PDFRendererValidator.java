/*
 * Checks the PDF renderer settings of every destination for combinations of PDF version, PDF/A,
 * PDF/X, encryption, ZUGFeRD, PDF/VT and accessibility that contradict each other. validate parses
 * the whole owner document into destination objects and hands them to the inner
 * PDFRendererValidation. That class reads each PDF destination's settings from its FOP
 * configuration and runs five checks. To point each problem at a DOM node, the inner class uses
 * the outer fields: setDestination selects the destination being checked, and
 * getDestinationElement looks up and caches its element under the root stored by validate, so
 * mRootElement must be set before any check runs.
 */
package de.dorrevia.editor.xml.mtext.validator;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.format.config.FormatterConfigurationParser;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;

import org.apache.fop.pdf.PDFAMode;
import org.apache.fop.pdf.PDFXMode;
import org.apache.fop.pdf.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PDFRendererValidator implements IValidator
{
   private Node mRootElement;
   /**
    * The current destination and its cached DOM element; mDestinationElement is valid only while
    * mDestination stays the same object.
    */
   private Destination mDestination;
   private Element mDestinationElement;

   @Override
   public void validate(Node rootElement, Collection<ValidationProblem> problems)
   {
      mRootElement = rootElement;
      // The parser reads the owner document, not rootElement, so the destinations always come from
      // the whole document even when rootElement is a subtree.
      FormatterConfigurationParser formatterConfigurationParser = new FormatterConfigurationParser(null);
      DestinationConfiguration destinationConfiguration;
      try
      {
         Document ownerDocument = rootElement.getOwnerDocument();
         destinationConfiguration = formatterConfigurationParser.parse(new DOMSource(ownerDocument), null);
      }
      catch (ConfigurationException e)
      {
         // A configuration that cannot be parsed stops the validation with an unchecked exception
         // instead of becoming a problem.
         throw new RuntimeException(e);
      }
      Map<String, Destination> destinationMap = destinationConfiguration.getDestinations();
      Collection<Destination> destinationCollection = destinationMap.values();
      // Destinations are checked in the iteration order of the returned map's values, and that
      // order sets the order of the problems.
      Destination[] destinations = destinationCollection
            .toArray(new Destination[destinationCollection.size()]);
      PDFRendererValidation pdfRendererValidation = new PDFRendererValidation();
      pdfRendererValidation.validate(destinations, problems);
   }

   private void setDestination(Destination destination)
   {
      // This is a reference comparison: setting the same object again keeps the cached element,
      // while any other object, or null, drops it.
      if (mDestination != destination)
      {
         mDestination = destination;
         mDestinationElement = null;
      }
   }

   private Element getDestinationElement()
   {
      if (mDestination == null)
      {
         // There is nothing to look up without a current destination; this is the case after
         // PDFRendererValidation.validate has finished.
         return null;
      }
      if (mDestinationElement != null)
      {
         return mDestinationElement;
      }
      // A found element is cached for the later problems of the same destination; a null result is
      // not cached and is looked up again on the next call.
      String name = mDestination.getName();
      mDestinationElement = (Element)DOMUtils.evaluateXPathAsNode("/*[local-name()='configuration']"
            + "/*[local-name()='destinations']" + "/*[local-name()='destination' and @name=" + toXPathLiteral(name) + "]",
            mRootElement);
      return mDestinationElement;
   }

   /**
    * Quotes a value as an XPath string literal, so that quotes inside the value cannot change the expression.
    */
   private static String toXPathLiteral(String value)
   {
      // String.valueOf turns a null name into the text null, so the expression stays well formed.
      String text = String.valueOf(value);
      // Example: Print becomes 'Print', and it's contains an apostrophe, so it becomes "it's".
      if (text.indexOf('\'') < 0)
      {
         return "'" + text + "'";
      }
      if (text.indexOf('"') < 0)
      {
         return "\"" + text + "\"";
      }
      // When both kinds of quote are present, the value is split at each apostrophe and rejoined
      // by concat. Example: a'b"c becomes concat('a',"'",'b"c').
      return "concat('" + text.replace("'", "',\"'\",'") + "')";
   }

   /**
    * Returns the DOM-Node for a problem belonging to the set PDF renderer configuration. The method returns
    * the first existing child element of <renderer> named by the given names, in the given order.
    * If no such element can be found, then <renderer> element is returned. If <renderer> element also does
    * not exist, then the destination element is returned.
    * 
    * @param rendererElementNames
    *           the names of the expected DOM nodes for the error
    * @return the DOM-Node or the destination node, if the other nodes do not exist.
    */
   private Node resolveRendererNode(String... rendererElementNames)
   {
      Element destinationElement = getDestinationElement();
      // renderer is searched under the destination element by local name, so namespace prefixes do
      // not matter.
      Element rendererElement = DOMUtils.findElementByLocalName(destinationElement, "renderer");
      if (rendererElement == null)
      {
         return destinationElement;
      }
      Node result = rendererElement;
      // Example: resolveRendererNode("zugferd", "pdf-a-mode") points at zugferd if it exists, else
      // at pdf-a-mode, else at renderer.
      for (String name : rendererElementNames)
      {
         Element element = DOMUtils.findElementByLocalName(rendererElement, name);
         if (element != null)
         {
            result = element;
            break;
         }
      }
      return result;
   }

   private String format(String pattern, Object... arg)
   {
      // MessageFormat fills {0}, {1} and so on with the arguments in order; enum values are
      // inserted through their toString.
      return MessageFormat.format(pattern, arg);
   }

   /**
    * An inner class, so that the checks can call setDestination and resolveRendererNode on the
    * enclosing validator.
    */
   private class PDFRendererValidation
   {
      public void validate(Destination[] destinations, Collection<ValidationProblem> problems)
      {
         for (Destination destination : destinations)
         {
            // Set before the mime-type test, so the cached element belongs to this iteration's
            // destination even for destinations that are skipped.
            setDestination(destination);
            String rendererMimeType = destination.getRendererMimeType();
            if ("application/X-kw-pdf".equals(rendererMimeType))
            {
               Configuration fopConfig = destination.getFOPConfig();
               // Avalon's one-argument getChild returns an empty configuration for a missing
               // child. That keeps this chain from throwing and makes the getValue(null) calls
               // below give null for absent settings.
               Configuration configRenderer = fopConfig.getChild("renderers").getChild("renderer");
               Configuration childVersion = configRenderer.getChild("version");
               String versionValue = childVersion.getValue(null);
               Version pdfVersion;
               if (versionValue != null)
               {
                  // Version text that is present is resolved by FOP's Version.getValueOf.
                  pdfVersion = Version.getValueOf(versionValue);
               }
               else
               {
                  // default PDF version
                  pdfVersion = Version.V1_4;
               }
               Configuration childAModeConf = configRenderer.getChild("pdf-a-mode");
               String pdfAModeValue = childAModeConf.getValue(null);
               PDFAMode pdfAMode = PDFAMode.valueOf(pdfAModeValue);

               Configuration childXModeConf = configRenderer.getChild("pdf-x-mode");
               String pdfXModeValue = childXModeConf.getValue(null);
               PDFXMode pdfXMode = PDFXMode.valueOf(pdfXModeValue);
               
               Configuration outputProfileConf = configRenderer.getChild("output-profile");
               String outputProfile = outputProfileConf.getValue(null);
               
               // Passing false makes getChild return null for a missing element, which separates
               // no encryption from an empty element. A present but empty encryption-params yields
               // an empty string and still counts as encryption in verifyEncryptionAllowed.
               Configuration encryptionParamsConf = configRenderer.getChild("encryption-params", false);
               String encryptionParams = encryptionParamsConf != null ? encryptionParamsConf.getValue("") : null;

               Configuration zugferdConf = configRenderer.getChild("zugferd");
               String zugferd = zugferdConf.getValue(null);
               
               Configuration pdfVtConf = configRenderer.getChild("pdf-vt");
               String pdfVt = pdfVtConf.getValue(null);
               
               Configuration pdfUaConf = configRenderer.getChild("accessibility");
               String pdfUa = pdfUaConf.getValue(null);

               // Each check only appends to problems, so all five run and one destination can
               // produce several problems, in this call order. ZUGFeRD with PDF 2.0 and PDF/A-4 is
               // reported both by verifyPDFVersion and by verifyPDFAMode.
               verifyPDFVersion(pdfAMode, pdfVersion, pdfXMode, zugferd, pdfVt, pdfUa, problems);
               verifyPDFXOutputIntent(pdfXMode, outputProfile, problems);
               verifyEncryptionAllowed(encryptionParams, pdfAMode, pdfXMode, problems);
               verifyZugferd(zugferd, pdfAMode, pdfXMode, problems);
               verifyPDFAMode(pdfAMode, pdfVersion, pdfXMode, zugferd, pdfVt, pdfUa, problems);
            }
         }
         // Clears the current destination and its cached element once all destinations are done.
         setDestination(null);
      }

      private void verifyPDFAMode(PDFAMode pdfAMode, Version pdfVersion, PDFXMode pdfXMode, String zugferd, String pdfVt, String pdfUa, Collection<ValidationProblem> problems)
      {
         // PDF/A-4 needs PDF 2.0 and excludes ZUGFeRD, PDF/VT and accessibility whenever these are
         // set to the exact text true.
         if (pdfAMode.isPDFA4())
         {
            String err = Messages.getString("Validator.PDF.notAllowed.errorMessagePattern");
            if (!Version.V2_0.equals(pdfVersion))
            {
               // The problem goes to the version element if it exists, else to pdf-a-mode, else to
               // renderer or the destination. The pattern gets the conflicting feature first and
               // the PDF/A mode second.
               Node problemNode = resolveRendererNode("version", "pdf-a-mode");
               String msg = format(err, "PDF version " + pdfVersion, pdfAMode);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
            if ("true".equals(zugferd))
            {
               Node problemNode = resolveRendererNode("zugferd", "pdf-a-mode");
               String msg = format(err, "ZUGFeRD", pdfAMode);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
            if ("true".equals(pdfVt))
            {
               Node problemNode = resolveRendererNode("pdf-vt", "pdf-a-mode");
               String msg = format(err, "PDF/VT", pdfAMode);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
            if ("true".equals(pdfUa))
            {
               Node problemNode = resolveRendererNode("accessibility", "pdf-a-mode");
               String msg = format(err, "PDF/UA", pdfAMode);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
         }
      }

      private void verifyZugferd(String zugferd, PDFAMode pdfAMode, PDFXMode pdfXMode, Collection<ValidationProblem> problems)
      {
         if ("true".equals(zugferd))
         {
            // ZUGFeRD set to true needs a PDF/A-3 mode and is also rejected together with PDF/X-3,
            // so one destination can get both errors.
            if (!pdfAMode.isPDFA3())
            {
               Node problemNode = resolveRendererNode("pdf-a-mode", "zugferd");
               String msg = Messages.getString("Validator.PDF.verifyZugferd.wrongPDF_A.errorMessage");
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
            if (pdfXMode.isPDFX3())
            {
               Node problemNode = resolveRendererNode("pdf-x-mode", "zugferd");
               String msg = Messages.getString("Validator.PDF.verifyZugferd.wrongPDF_X.errorMessage");
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
         }
      }

      private void verifyPDFVersion(PDFAMode pdfAMode, Version pdfVersion, PDFXMode pdfXMode, String zugferd, String pdfVt, String pdfUa, Collection<ValidationProblem> problems)
      {
         // Under PDF 2.0, the only enabled modes accepted are PDF/A-4 and PDF/X-6, and ZUGFeRD and
         // PDF/VT are rejected. pdf-vt counts as set both for true and for PDF/VT-1.
         if (Version.V2_0.equals(pdfVersion))
         {
            String err = Messages.getString("Validator.PDF.notAllowed.errorMessagePattern");
            // The leading space belongs to the text inserted as the pattern's second argument.
            String version = " pdf version " + pdfVersion;
            if (pdfAMode.isPDFAEnabled() && !pdfAMode.isPDFA4())
            {
               Node problemNode = resolveRendererNode("pdf-a-mode", "version");
               String msg = format(err, pdfAMode, version);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
            if (pdfXMode.isPDFXEnabled() && !pdfXMode.isPDFX6())
            {
               Node problemNode = resolveRendererNode("pdf-x-mode", "version");
               String msg = format(err, pdfXMode, version);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            } 
            if ("true".equals(zugferd))
            {
               Node problemNode = resolveRendererNode("zugferd", "version");
               String msg = format(err, "ZUGFeRD", version);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            } 
            if ("true".equals(pdfVt) || "PDF/VT-1".equals(pdfVt))
            {
               Node problemNode = resolveRendererNode("pdf-vt", "version");
               String msg = format(err, "PDF/VT-1", version);
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
	         }
         }
         String err = Messages.getString("Validator.PDF.verifyPDFVersion.errorMessageFormat");
         // This runs apart from the 2.0 block: PDF/A-1a, PDF/A-1b and PDF/X-3:2003 require exactly
         // PDF 1.4. Example: with no version element the version is 1.4 and the check passes,
         // while version 1.7 with PDF/A-1b gives an error on the version element.
         if ((pdfAMode.isPDFA1LevelA() || pdfAMode.isPDFA1LevelB()) && !Version.V1_4.equals(pdfVersion))
         {
            Node problemNode = resolveRendererNode("version", "pdf-a-mode");
            String msg = format(err, pdfAMode);
            ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR, msg,
               problemNode);
            problems.add(validationProblem);
         }
         if ((pdfXMode == PDFXMode.PDFX_3_2003) && !Version.V1_4.equals(pdfVersion))
         {
            Node problemNode = resolveRendererNode("version", "pdf-x-mode");
            String msg = format(err, pdfXMode);
            ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR, msg,
               problemNode);
            problems.add(validationProblem);
         }

      }

      private void verifyPDFXOutputIntent(PDFXMode pdfXMode, String outputProfile, Collection<ValidationProblem> problems)
      {
         // Any enabled PDF/X mode without an output profile, including a profile of only spaces,
         // gets a warning rather than an error. The test covers every enabled mode, not only the
         // one named in the message key.
         if ((pdfXMode != null) && pdfXMode.isPDFXEnabled()
            && StringUtilities.isEmptyWithIgnoreWhiteSpace(outputProfile))
         {
            String pattern = Messages
               .getString("Validator.PDF.verifyPDFXOutputIntent.PDFX_3_2003_with_empty_OutputProfile.errorMessagePattern");
            String msg = MessageFormat.format(pattern, pdfXMode);
            Node problemNode = resolveRendererNode("output-profile", "pdf-x-mode");
            ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.WARNING,
               msg, problemNode);
            problems.add(validationProblem);
         }
      }

      private void verifyEncryptionAllowed(String encryptionParams, PDFAMode pdfAMode, PDFXMode pdfXMode, Collection<ValidationProblem> problems)
      {
         // Encryption counts as requested whenever the encryption-params element exists, even when
         // it is empty. Each mode that is not DISABLED then adds its own error, so PDF/A together
         // with PDF/X gives two.
         if (encryptionParams != null)
         {
            String err = Messages.getString("Validator.PDF.verifyEncryptionAllowed.errorMessagePattern");
            if (pdfAMode != PDFAMode.DISABLED)
            {
               String msg = MessageFormat.format(err, pdfAMode);
               Node problemNode = resolveRendererNode("pdf-a-mode", "encryption-params");
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
            if (pdfXMode != PDFXMode.DISABLED)
            {
               String msg = MessageFormat.format(err, pdfXMode);
               Node problemNode = resolveRendererNode("pdf-x-mode", "encryption-params");
               ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR,
                  msg, problemNode);
               problems.add(validationProblem);
            }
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
