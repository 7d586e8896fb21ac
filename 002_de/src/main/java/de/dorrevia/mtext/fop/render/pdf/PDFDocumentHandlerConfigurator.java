/*
 * Reads MTEXT-specific options from the PDF renderer configuration and applies them to a
 * PDFDocumentHandler, the FO user agent and a PDFConfigurationHelper, after the inherited FOP
 * configuration has run. Only when a configuration exists for the handler's MIME type does
 * configure set accessibility, blank-page and attachment flags, the signature, the PDF/VT level
 * with its PDF/X, PDF/A and PDF version, PDF/VT templates, finishing presets, attachments, an
 * image resolution limit, landscape mode and form-field merging. Configuration errors go to
 * LogUtil.handleException, which rethrows or logs them depending on strict user-config validation.
 */
package de.dorrevia.mtext.fop.render.pdf;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.pdf.PDFAMode;
import org.apache.fop.pdf.PDFXMode;
import org.apache.fop.pdf.Version;
import org.apache.fop.pdf.vt.PdfVtHints;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.pdf.PDFConfigurationHelper;
import org.apache.fop.render.pdf.PDFRendererConfigurator;
import org.apache.fop.render.pdf.PDFRenderingUtil;
import org.apache.fop.util.LogUtil;
import org.apache.xmlgraphics.xmp.schemas.pdf.PDFVTAdapter;

/**
 * Extension of the FOP's {@link PDFRendererConfigurator} class that also
 * parses the configuration for MTEXT extensions.
 */
public class PDFDocumentHandlerConfigurator extends PDFRendererConfigurator
{
	private final PDFConfigurationHelper mConfigurationHelper;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param userAgent the FO user agent.
	 */
	public PDFDocumentHandlerConfigurator(FOUserAgent userAgent)
	{
		super(userAgent);
		this.mConfigurationHelper = new PDFConfigurationHelper(userAgent); 
	}
	
	// Decodes an encrypted password; an empty value stays empty.
	protected String decryptPassword(String value)
	{
		return value.length() == 0 ? "" : PasswordEncryptor.decode(value);
	}
	
	/**
	 * To configure user options
	 * 
	 * @param documentHandler The PDFDocumentHandler instance to configure
	 * @throws org.apache.fop.apps.FOPException if a configuration error occurs during the configuration of this handler
	 */
	@Override
	public void configure(IFDocumentHandler documentHandler) throws org.apache.fop.apps.FOPException
	{
		// Runs first, so the PDF/X mode, PDF/A mode and PDF version set below take effect on top
		// of what the base configurator set.
		super.configure(documentHandler);
		
		final Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());
		if (cfg != null)
		{
			// One flag drives both the user agent's accessibility and the helper's PDF/UA mode; it
			// defaults to false.
			final boolean accessible = cfg.getChild("accessibility").getValueAsBoolean(false);
			userAgent.setAccessibility(accessible);
			mConfigurationHelper.setPdfUAMode(accessible);

			// The cast requires this package's PDFDocumentHandler; any other handler type raises a
			// ClassCastException.
			final PDFDocumentHandler pdfDocumentHandler = (PDFDocumentHandler)documentHandler;
			pdfDocumentHandler.setPageSideBlankPages(cfg.getChild("insert-page-side-blank-pages").getValueAsBoolean(false));
			pdfDocumentHandler.setSimplexBlankPages(cfg.getChild("insert-simplex-blank-pages").getValueAsBoolean(false));
			pdfDocumentHandler.setInsertLastPageBlankPage(cfg.getChild("insert-last-page-blank-page").getValueAsBoolean(false));
			pdfDocumentHandler.setRemoveDuplicateAttachmentFonts(cfg.getChild("remove-duplicate-attachment-fonts").getValueAsBoolean(false));
			// Unlike the flags above, removal of attachment navigation objects is on unless
			// configured as false.
			pdfDocumentHandler.setRemoveAttachmentNavigationObjects(cfg.getChild("remove-attachment-navigation-objects").getValueAsBoolean(true));
			
			final Configuration signature = cfg.getChild("signature", false);
			if (signature != null)
			{
				boolean signDocument = signature.getAttributeAsBoolean("sign-document", false);
				final String keystoreLocation = signature.getAttribute("keystore-location", null);

				// An encrypted password takes precedence over a plain one; with neither present
				// the password is an empty string.
				String keystorePassword = signature.getAttribute("keystore-password-encrypted", null);
				if (keystorePassword != null)
					keystorePassword = decryptPassword(keystorePassword);
				else
					keystorePassword = signature.getAttribute("keystore-password", "");
				
				// A blank or whitespace-only keystore location turns signing off even when
				// sign-document is true; the other signature values are still passed on.
				if (StringUtilities.isEmptyWithIgnoreWhiteSpace(keystoreLocation))
				{
					signDocument = false;
				}
				
				final boolean visible = signature.getAttributeAsBoolean("visible", false);
				final String text = signature.getAttribute("text", null);
				final String fieldID = signature.getAttribute("field-id", null);
				pdfDocumentHandler.setSignature(signDocument, keystoreLocation, keystorePassword, visible, text, fieldID);
			}

			// NONE matches no case below, so without PDF/VT the PDF/X mode, PDF/A mode and PDF
			// version stay as the base configuration left them.
			final PDFVTAdapter.Version pdfvtVersion = readPdfVtOption(cfg);
			mConfigurationHelper.setPdfVt(pdfvtVersion);

			final PDFRenderingUtil pdfUtil = pdfDocumentHandler.getPdfUtil();
			switch (pdfvtVersion)
			{
				case PDF_VT_1:
				{
					pdfUtil.setXMode(PDFXMode.PDFX_4_2008);
					Version version = Version.V1_6;
					final PDFAMode pdfAMode = pdfUtil.getPdfAMode();
					// PDF/A-1 is based on PDF 1.4, so that version replaces 1.6: PDF/VT-1 with
					// PDF/A-1b yields 1.4, without PDF/A it yields 1.6.
					if (pdfAMode != null && pdfAMode.isPDFA1())
						version = Version.V1_4;
					pdfUtil.setPDFVersion(version);
					break;
				}
				case PDF_VT_3:
					pdfUtil.setXMode(PDFXMode.PDFX_6_2020);
					// Any enabled PDF/A level is replaced by PDF/A-4, the PDF/A part built on PDF
					// 2.0, which is the version set next.
					if (pdfUtil.getPdfAMode() != null && pdfUtil.getPdfAMode().isPDFAEnabled())
						pdfUtil.setAMode(PDFAMode.PDFA_4);
					pdfUtil.setPDFVersion(Version.V2_0);
					break;
			}
			
			final Configuration pdfVtHints = cfg.getChild("pdf-vt-hints", false);
			if (pdfVtHints != null)
			{
				mConfigurationHelper.setPdfVtHints(new PdfVtHints(pdfVtHints));
			}
			
			// Each template and paper-source element is optional; when present, its text is passed
			// on unchanged, or null if the element has no text.
			final Configuration pdfVtJobTemplate = cfg.getChild("pdf-vt-job-template", false);
			if (pdfVtJobTemplate != null)
			{
				mConfigurationHelper.setPdfVtJobTemplate(pdfVtJobTemplate.getValue(null));
			}
			
			final Configuration pdfVtGroupTemplate = cfg.getChild("pdf-vt-group-template", false);
			if (pdfVtGroupTemplate != null)
			{
				mConfigurationHelper.setPdfVtGroupTemplate(pdfVtGroupTemplate.getValue(null));
			}
			
			final Configuration pdfVtPaperSources = cfg.getChild("pdf-vt-paper-sources", false);
			if (pdfVtPaperSources != null)
			{
				mConfigurationHelper.setPdfVtPaperSources(pdfVtPaperSources.getValue(null));
			}
			
			final Configuration pdfVtDocumentTemplate = cfg.getChild("pdf-vt-document-template", false);
			if (pdfVtDocumentTemplate != null)
			{
				mConfigurationHelper.setPdfVtDocumentTemplate(pdfVtDocumentTemplate.getValue(null));
			}
			
			final Configuration finishingPresets = cfg.getChild("finishing-presets", false);
			if (finishingPresets != null)
			{
				configureFinishingPresets(userAgent, finishingPresets);
			}

			final Configuration zugferd = cfg.getChild("zugferd", false);
			if (zugferd != null)
			{
				mConfigurationHelper.setZugferdEnabled(zugferd.getValueAsBoolean(false));
			}

			// Without the false flag, getChild returns an empty element when resources is missing,
			// so items is then an empty array and nothing is added.
			final Configuration resources = cfg.getChild("resources");
			if (resources != null)
			{
				final List<PDFAttachmentResource> pdfAttachments = pdfDocumentHandler.getPDFAttachmentResource();
				final Configuration[] items = resources.getChildren("attachment");
				// The loop sits inside the try, so the first invalid attachment stops the rest
				// from being read, while those already added stay in the list.
				try
				{
					for (Configuration item : items)
					{
						pdfAttachments.add(new PDFAttachmentResource(item));
					}
				}
				catch (ConfigurationException e)
				{
					LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
				}
			}

			final Configuration maxImagesResolution = cfg.getChild("max-images-resolution", false);
			if (maxImagesResolution != null)
			{
				try
				{
					// A non-integer value throws ConfigurationException and leaves the user
					// agent's limit unchanged.
					userAgent.setMaximumImagesResolution(maxImagesResolution.getValueAsInteger());
				}
				catch (ConfigurationException e)
				{
					LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
				}
			}

			pdfDocumentHandler.setLandscapeMode(cfg.getChild("landscape-implementation").getValue(null));
			
			final Configuration cfgFieldMerging = cfg.getChild("form-fields-merging", false);
			if (cfgFieldMerging != null)
			{
				FormFieldMerging fieldMerging = null;
				try
				{
					fieldMerging = FormFieldMerging.parseOption(cfgFieldMerging.getValue());
				}
				catch (ConfigurationException e)
				{
					LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
				}

				// fieldMerging stays null when parsing failed and the error was only logged, and
				// the handler is then left untouched.
				if (fieldMerging != null)
				{
					pdfDocumentHandler.setFormFieldMerging(fieldMerging);
				}
			}
		}
	}

	private PDFVTAdapter.Version readPdfVtOption(Configuration cfg)
	{
		// A missing element defaults to the name of NONE, which falls to the default branch like
		// any unknown text; the match is exact and case-sensitive, so 'true' and 'PDF/VT-1' select
		// PDF/VT-1, while 'TRUE' selects NONE.
		final String pdfvtEnabled = cfg.getChild("pdf-vt").getValue(PDFVTAdapter.Version.NONE.name());
		final PDFVTAdapter.Version pdfvtVersion;
		switch (pdfvtEnabled)
		{
			case "true":
			case "PDF/VT-1":
				pdfvtVersion = PDFVTAdapter.Version.PDF_VT_1;
				break;
			case "PDF/VT-3":
				pdfvtVersion = PDFVTAdapter.Version.PDF_VT_3;
				break;
			default:
				pdfvtVersion = PDFVTAdapter.Version.NONE;
				break;
		}
		return pdfvtVersion;
	}

	/**
	 * Collects name-to-URI pairs from the finishing-preset children in configuration order and
	 * stores them through a new PDFConfigurationHelper for the same user agent.
	 */
	private static void configureFinishingPresets(FOUserAgent userAgent, Configuration finishingPresetsConfig) throws org.apache.fop.apps.FOPException
	{
		final PDFConfigurationHelper configurationHelper = new PDFConfigurationHelper(userAgent);

		// Use LinkedHashMap to preserve order of items as they appear in the configuration.
		final Map<String, String> finishingPresets = new LinkedHashMap<String, String>();

		try
		{
			final Configuration[] finishingPresetConfigs = finishingPresetsConfig.getChildren("finishing-preset");
			for (Configuration finishingPresetConfig : finishingPresetConfigs)
			{
				// getAttribute without a default already throws when the attribute is missing; the
				// check adds the empty-name case.
				final String name = finishingPresetConfig.getAttribute("name");
				if (name == null || name.isEmpty())
				{
					throw new ConfigurationException("Invalid finishing preset: Missing name.", finishingPresetConfig);
				}

				final Configuration pdfVtFinishingTemplate = finishingPresetConfig.getChild("pdf-vt-finishing-template");
				if (pdfVtFinishingTemplate == null)
				{
					throw new ConfigurationException("Invalid finishing preset: Missing <pdf-vt-finishing-template>.", finishingPresetConfig);
				}

				final String pdfVtFinishingTemplateURI = pdfVtFinishingTemplate.getValue();
				if (pdfVtFinishingTemplateURI == null || pdfVtFinishingTemplateURI.isEmpty())
				{
					throw new ConfigurationException("Invalid pdf-vt-finishing-template URI.", pdfVtFinishingTemplate);
				}

				// A repeated name overwrites the earlier URI but keeps the place of its first
				// entry: presets a, b, a yield two entries, a then b, with a holding the last URI.
				finishingPresets.put(name, pdfVtFinishingTemplateURI);
			}
		}
		catch (ConfigurationException e)
		{
			// If the error is only logged, the presets read before the invalid one are still
			// stored below, and the rest are dropped.
			LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
		}

		configurationHelper.setFinishingPresets(finishingPresets);
	}
}
