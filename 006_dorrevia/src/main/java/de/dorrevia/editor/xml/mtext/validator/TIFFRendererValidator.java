/*
 * Checks TIFF renderer entries for compression settings that clash with their color mode. validate
 * finds every renderer whose mime-type is image/tiff and reads each of its compression children.
 * For CCITT T.4/T.6 or JPEG values it checks that renderer's color-mode children, adding one ERROR
 * problem per clashing color-mode node and attaching it to the compression node. Any other
 * compression value passes unchecked, and validateSingleConfiguration adds nothing.
 */
package de.dorrevia.editor.xml.mtext.validator;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.tools.xml.config.validator.IValidator;
import de.dorrevia.tools.xml.config.validator.ValidationProblem;

import java.util.Collection;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Node;

public class TIFFRendererValidator implements IValidator {

	/**
	 * Matches renderer elements in any namespace, through local-name(), at any depth below the
	 * node passed in.
	 */
	public static final String XPATH_TIFF_RENDERER = "//*[local-name()='renderer'][@mime-type='image/tiff']";
	public static final String COMPRESSION_CCIT_T_6 = "CCITT T.6";
	public static final String COMPRESSION_CCIT_T_4 = "CCITT T.4";
	public static final String COMPRESSION_JPEG = "JPEG";

	public static final String COLOR_MODE_B_W = "binary";
	public static final String COLOR_MODE_RGBA = "rgba";
	
	@Override
	public void validate(Node rootElement, Collection<ValidationProblem> problems) {
		
		validateCompression(rootElement, problems);
	}

	/**
	 * Values are compared exactly and case-sensitively against getTextContent, so text with
	 * surrounding whitespace, or jpeg in lower case, matches no constant and is skipped.
	 */
	private void validateCompression(Node rootElement, Collection<ValidationProblem> problems) {
		
		Node[] tiffRendererNodes = getTiffRenderNodes(rootElement);
		for (Node tiffRendererNode : tiffRendererNodes) {
			
			Node[] compressionNodes = getCompressionNodes(tiffRendererNode);
			for (Node compressionNode : compressionNodes) {
				
				String compression = compressionNode.getTextContent();
				if (COMPRESSION_CCIT_T_4.equals(compression) || COMPRESSION_CCIT_T_6.equals(compression)) {
					validateCCITTCompression(problems, tiffRendererNode, compressionNode);
				}
				else if (COMPRESSION_JPEG.equals(compression)) {
					validateJPEGCompression(problems, tiffRendererNode, compressionNode);
				}
			}
		}		
	}

	/**
	 * JPEG is rejected with the binary or rgba color modes, and any other mode, or no color-mode
	 * node, is accepted. A renderer with two offending color-mode nodes yields two problems for
	 * the same compression node.
	 */
	private void validateJPEGCompression(Collection<ValidationProblem> problems, Node tiffRendererNode, Node compressionNode) {
		
		Node[] colorModeNodes = getColorModeNodes(tiffRendererNode);
		for (Node colorModeNode : colorModeNodes) {
			
			String colorMode = colorModeNode.getTextContent();
			if (COLOR_MODE_B_W.equals(colorMode) || COLOR_MODE_RGBA.equals(colorMode)) {
				ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR, Messages.getString("TIFFRendererValidator.JPEG_COMPRESSION_ERROR_MSG"), compressionNode);
				problems.add(validationProblem);
			}
		}
	}

	/**
	 * CCITT needs binary, so each color-mode node with any other text, including rgba or empty
	 * text, adds an error. A renderer without color-mode children adds nothing.
	 */
	protected void validateCCITTCompression(Collection<ValidationProblem> problems,
			Node tiffRendererNode, Node compressionNode) {

		Node[] colorModeNodes = getColorModeNodes(tiffRendererNode);
		for (Node colorModeNode : colorModeNodes) {
			
			String colorMode = colorModeNode.getTextContent();
			if (!COLOR_MODE_B_W.equals(colorMode)) {
				String msg = Messages.getString("TIFFRendererValidator.CCITT_COMPRESSION_ERROR_MSG");
				ValidationProblem validationProblem = new ValidationProblem(ValidationProblem.Severity.ERROR, msg, compressionNode);
				problems.add(validationProblem);
			}
		}
	}

	private Node[] getTiffRenderNodes(Node rootElement) {
		
		return DOMUtils.evaluateXPathAsNodes(XPATH_TIFF_RENDERER, rootElement);
	}

	/**
	 * A relative path selects only direct children of the renderer by plain name, unlike the
	 * local-name() match used for the renderer itself.
	 */
	private Node[] getCompressionNodes(Node tiffRendererNode) {
		
		return DOMUtils.evaluateXPathAsNodes("compression", tiffRendererNode);
	}
	
	private Node[] getColorModeNodes(Node tiffRendererNode) {
		
		return DOMUtils.evaluateXPathAsNodes("color-mode", tiffRendererNode);
	}
	
	@Override
	public void validateSingleConfiguration(Node rootElement,
			Collection<ValidationProblem> problems) {
		// nothing to do
	}

	@Override
	public void setURIResolver(URIResolver resolver) {

	}

	@Override
	public int getVersionNumber() {
		return 0;
	}

}
