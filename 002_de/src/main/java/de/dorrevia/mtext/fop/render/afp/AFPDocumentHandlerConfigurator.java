/*
 * Configures an AFP document handler from the renderer configuration. It first applies the
 * inherited AFP settings, then reads this handler's configuration element and pushes values into
 * three places: the AFP handler, its parent common handler and the AFP factory reached through the
 * handler's resource manager. The values cover output format, orientation implementations,
 * resource flags, paper source and output tray mappers, resource mappers, color profile, line
 * drawing defaults, default font technology and finishing presets. Configuration and IO errors
 * raised anywhere in that block are caught once at the end of configure.
 */
package de.dorrevia.mtext.fop.render.afp;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.afp.AfpDocumentOutputFormat;
import de.dorrevia.mtext.fop.render.OutputTrayMapper;
import de.dorrevia.mtext.fop.render.afp.resource.AfpAliasImageResourceMapper;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.format.render.CommonDocumentHandler;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;

import org.apache.fop.afp.AFPConstants;
import org.apache.fop.afp.ColorConversionType;
import org.apache.fop.afp.Factory;
import org.apache.fop.afp.fonts.tools.FontPatterns;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.render.afp.AFPRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.util.LogUtil;

public class AFPDocumentHandlerConfigurator extends AFPRendererConfigurator
{
   public AFPDocumentHandlerConfigurator(FOUserAgent foUserAgent)
   {
      super(foUserAgent);
   }
   
   /**
    * Calling super first lets the inherited AFP configuration run, so the values below are applied
    * after it.
    */
   @Override
   public void configure(IFDocumentHandler documentHandler) throws FOPException
   {
      // configure common AFP-related properties first after which we configure specific KW-MTEXT properties
      super.configure(documentHandler);
      // When no configuration exists for the handler's MIME type this is null, and only the
      // inherited settings apply.
      Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());
      if (cfg != null)
      {
         // The handler must be an AFPDocumentHandler; this cast sits outside the try block, so a
         // wrong type is not caught by the handlers below.
         AFPDocumentHandler afpDocumentHandler = (AFPDocumentHandler)documentHandler;
         try
         {
            // configure the output format for the created AFP document
            String outputFormatStr = cfg.getChild("output-format").getValue(AfpDocumentOutputFormat.OUTPUT_FORMAT_DOCUMENT.toString());
            // A missing output-format element yields the document format's string, so the document
            // format is the default.
            afpDocumentHandler.setOutputFormat(AfpDocumentOutputFormat.getOutputFormat(outputFormatStr));

            // get/set renderer name for landscape implementation
            String value = cfg.getChild("landscape-implementation").getValue(null);
            // A missing element passes null to the handler; the portrait setting below works the
            // same way.
            afpDocumentHandler.setLandscapeImplementation(value);

            // get/set renderer name for portrait implementation
            value = cfg.getChild("portrait-implementation").getValue(null);
            afpDocumentHandler.setPortraitImplementation(value);

            // whether to generate a document containing only references to externals
            afpDocumentHandler.setExternalResourcesOnly(cfg.getChild("external-resources-only").getValueAsBoolean(false));
            
            // whether to forcibly inline external resources to produce a self-contained document
            afpDocumentHandler.setForceInlineEmbeddedResources(cfg.getChild("force-inline-embedded-resources")
                  .getValueAsBoolean(false));

            // parse available paper sources
            AfpPaperSourceMapper paperSourceMapper = new AfpPaperSourceMapper(documentHandler);
            Configuration paperSources = cfg.getChild("paper-sources");
            // Avalon's single-argument getChild creates an empty element when none exists, so the
            // mapper always receives a non-null element, which may have no entries.
            paperSourceMapper.put(paperSources);

            // set the paper source mapper in the document handler
            afpDocumentHandler.setPaperSourceMapper(paperSourceMapper);
            
            // parse available output trays
            OutputTrayMapper outputTrayMapper = new OutputTrayMapper(documentHandler);
            Configuration outputTrays = cfg.getChild("output-trays");
            outputTrayMapper.put(outputTrays);
            
            // set the output tray mapper in the document handler
            afpDocumentHandler.setOutputTrayMapper(outputTrayMapper);
            
            // parse resources
            Configuration resources = cfg.getChild("resources");
            // The five resource mappers below are registered on this parent handler, not on the
            // AFP handler itself.
            CommonDocumentHandler commonDocumentHandler = afpDocumentHandler.getParent();

            // parse overlays
            AFPResourceMapper overlayMapper = new AFPResourceMapper(AfpResourceType.OVERLAY);
            // Each of the five mappers is built for one resource type and configured from the same
            // resources element with the same arguments.
            overlayMapper.configure(resources, userAgent, true);
            commonDocumentHandler.addAFPResourceMapper(overlayMapper);

            // parse page segments
            AFPResourceMapper psgMapper = new AFPResourceMapper(AfpResourceType.PAGE_SEGMENT);
            psgMapper.configure(resources, userAgent, true);
            commonDocumentHandler.addAFPResourceMapper(psgMapper);

            // parse medium maps
            AFPResourceMapper mediumMapMapper = new AFPResourceMapper(AfpResourceType.MEDIUM_MAP);
            mediumMapMapper.configure(resources, userAgent, true);
            commonDocumentHandler.addAFPResourceMapper(mediumMapMapper);
            
            // parse container resources
            AFPResourceMapper containerMapper = new AFPResourceMapper(AfpResourceType.CONTAINER);
            containerMapper.configure(resources, userAgent, true);
            commonDocumentHandler.addAFPResourceMapper(containerMapper);
            
            // parse (generic) resources
            AFPResourceMapper genericResourceMapper = new AFPResourceMapper(AfpResourceType.GENERIC);
            genericResourceMapper.configure(resources, userAgent, true);
            commonDocumentHandler.addAFPResourceMapper(genericResourceMapper);
            
            // parse NON binary alias image resources
            AfpAliasImageResourceMapper afpAliasResourceImageMapper = new AfpAliasImageResourceMapper();
            afpAliasResourceImageMapper.configure(resources);
            // Unlike the five typed mappers, the alias image mapper is stored on the AFP handler.
            afpDocumentHandler.setAliasResourceImageMapper(afpAliasResourceImageMapper);

            // parse side-specific blank pages (for duplex)
            afpDocumentHandler.setPageSideBlankPages(cfg.getChild("page-side-blank-pages").getValueAsBoolean(false));
            
            // Output Control Refresh
            afpDocumentHandler.setOutputControlRefresh(cfg.getChild("output-control-refresh").getValue(null));
            
            // Use N-up Mode if supported, otherwise create pages for each side
            afpDocumentHandler.setUseNUpMode(cfg.getChild("page-side-n-up-mode").getValueAsBoolean(true));

            // Parse RGB profile (target color space for ICC profiles)
            Configuration targetColorProfile = cfg.getChild("target-color-profile", false);
            // The two-argument getChild with false returns null for a missing element, so the
            // target color space is only set when the element is present.
            if (targetColorProfile != null)
               setTargetColorSpace(afpDocumentHandler, targetColorProfile);

            // handle record limit size -> delegate modifications directly to the factory
            Factory factory = afpDocumentHandler.getResourceManager().getFactory();
            // The factory keeps this limit, and AFPFinishingManager reads it back as the maximum
            // structured field length when it rewrites finishing controls.
            Configuration c = cfg.getChild("record-size-limit", false);
            if (c != null)
            {
               // A non-numeric or empty value makes getValueAsInteger throw a
               // ConfigurationException, which reaches the catch clause at the end.
               int recordSizeLimit = c.getValueAsInteger();
               factory.setRecordSizeLimit(recordSizeLimit);
            }

            // handle Line-end "default method" -> delegate modifications directly to the factory
            c = cfg.getChild("line-end-default", false);
            if (c != null)
            {
               String v = c.getValue("");
               // An element with no text is ignored, leaving the factory's default line-end method
               // unchanged.
               if (v.length() > 0)
               {
                  try
                  {
                     // Upper-casing makes the match case-insensitive on input; an unknown name
                     // makes valueOf throw IllegalArgumentException, which is rethrown with the
                     // list of allowed values.
                     AFPConstants.LineEndDefault lineEndDefault = AFPConstants.LineEndDefault.valueOf(v.toUpperCase());
                     factory.setLineEndDefault(lineEndDefault);
                  }
                  catch (IllegalArgumentException iae)
                  {
                     throw new ConfigurationException("Invalid value of line-end-default ("
                           + v + "). Allowed values are " + AFPConstants.LineEndDefault.valuesAsString());
                  }
               }
            }

            // handle Line-join "Default method" -> delegate modifications directly to the factory
            c = cfg.getChild("line-join-default", false);
            if (c != null)
            {
               String v = c.getValue("");
               if (v.length() > 0)
               {
                  try
                  {
                     // Same case-insensitive lookup and error conversion as for line-end-default,
                     // applied to the line join method.
                     AFPConstants.LineJoinDefault lineJoinDefault = AFPConstants.LineJoinDefault.valueOf(v.toUpperCase());
                     factory.setLineJoinDefault(lineJoinDefault);
                  }
                  catch (IllegalArgumentException iae)
                  {
                     throw new ConfigurationException("Invalid value of line-join-default ("
                           + v + "). Allowed values are " + AFPConstants.LineJoinDefault.valuesAsString());
                  }
               }
            }

            // enable the generation of the Set Line Width command
            boolean normalLineWidthEnabled = cfg.getChild("generate-normal-line-width-command").getValueAsBoolean(true);
            // This setting defaults to true when the element is absent, unlike most boolean flags
            // read above.
            factory.setGenerateNormalLineWidthCommand(normalLineWidthEnabled);

            // Configure whether fonts that FOP doesn't know should result in bitmap fonts (raster) or scalable fonts
            Configuration defaultFontTargetConfig = cfg.getChild("default-font-target", false);
            if (defaultFontTargetConfig != null)
            {
               // An empty element falls back to "raster". The comparison is case-sensitive, so for
               // example "Raster" is rejected with a ConfigurationException.
               String s = defaultFontTargetConfig.getValue("raster");
               if ("raster".equals(s))
                  afpDocumentHandler.setAWTFontTechnology(FontPatterns.Technology.MATRIX);
               else if ("scalable".equals(s))
                  afpDocumentHandler.setAWTFontTechnology(FontPatterns.Technology.PFB);
               else
                  throw new ConfigurationException("Valid values for 'default-font-target' are 'scalable', 'raster'. Value found: " + s);
            }
            
            // Parse finishing presets
            Configuration[] finishingPresets = cfg.getChild("finishing-presets", true).getChildren("finishing-preset");
            // Asking for the parent with true guarantees a non-null element, so with no presets
            // the array is empty and the loop does nothing; presets are registered in document
            // order.
            for (Configuration finishingPreset : finishingPresets)
               configureFinishingPreset(afpDocumentHandler, finishingPreset);
         }
         catch (ConfigurationException e)
         {
            // Whether a configuration error is rethrown or only logged depends on the user agent
            // factory's strict user-config validation setting.
            LogUtil.handleException(log, e, userAgent.getFactory().validateUserConfigStrictly());
         }
         catch (IOException e)
         {
            // IO errors, for example from reading a color profile, are always passed with
            // strictness set to true.
            LogUtil.handleException(log, e, true);
         }
      }
   }

   /**
    * Sets the target color profile by one of three routes, chosen by the lower-cased type
    * attribute: a named AFP color resource, the built-in sRGB profile, or a profile read from a
    * uri attribute. Afterwards it applies black correction and the conversion type, and rejects
    * profile-based conversion when no profile was set.
    */
   protected void setTargetColorSpace(AFPDocumentHandler documentHandler, Configuration colorProfileNode)
      throws ConfigurationException, IOException
   {
      String type = colorProfileNode.getAttribute("type");
      String cooked = type == null ? null : type.toLowerCase();
      // Cleared by each branch that sets a profile; it is checked against the conversion type at
      // the end.
      boolean missingProfile = true;
      if ("afp_color_resource".equals(cooked))
      {
         // add existing color profile
         String afpFullName = colorProfileNode.getAttribute("afp-name", null);
         // The afp-name attribute wins; the underscore spelling is only consulted when it is
         // absent, and a missing value under both spellings is an error.
         if (afpFullName == null)
         {
            // for backwards compatibility check the deprecated attribute
            afpFullName = colorProfileNode.getAttribute("afp_name", null);
            if (afpFullName == null)
               throw new ConfigurationException("The mandatory attribute \"afp-name\" is missing from the configuration element \"" + colorProfileNode.getName() + "\" at " + colorProfileNode.getLocation());
         }
         // In this branch the uri may be null; only the AFP name is required.
         String uri = colorProfileNode.getAttribute("uri", null);
         documentHandler.setTargetColorProfile(uri, afpFullName);
         missingProfile = false;
      }
      else
      {
         // check whether specific color profile is to be used for document
         boolean isEmbedded = colorProfileNode.getAttributeAsBoolean("embedded", false);
         // An embedded profile is always treated as referenced; otherwise referenced defaults to
         // true. For example, with embedded absent and referenced="false", the result is
         // isEmbedded false and isReferenced false.
         boolean isReferenced = isEmbedded ? true : colorProfileNode.getAttributeAsBoolean("referenced", true);
         if ("rgb".equals(cooked) || "srgb".equals(cooked))
         {
            // For rgb or srgb the built-in Java sRGB profile is used, and any uri attribute is
            // ignored.
            ICC_Profile profile = ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB);
            documentHandler.setTargetColorProfile(profile, isEmbedded, isReferenced);
            missingProfile = false;
         }
         else
         {
            String uri = colorProfileNode.getAttribute("uri", null);
            // Any other type needs a uri; without one, missingProfile stays true.
            if (uri != null)
            {
               documentHandler.setTargetColorProfile(uri, isEmbedded, isReferenced);
               missingProfile = false;
            }
         }
      }

      // Black correction is set on every call, defaulting to false, whichever branch ran above.
      boolean cmykCorrectionEnabled = colorProfileNode.getAttributeAsBoolean("cmyk-black-correction", false);
      documentHandler.setCMYKBlackCorrection(cmykCorrectionEnabled);

      String conversionType = colorProfileNode.getAttribute("color-conversion", null);
      // PROFILE is assumed when the attribute is absent or empty. In that case setColorConversion
      // is not called, but the check at the end still treats the conversion as PROFILE.
      ColorConversionType cct = ColorConversionType.PROFILE;
      if (conversionType != null && conversionType.length() > 0)
      {
         try
         {
            cct = ColorConversionType.valueOf(conversionType.toUpperCase());
         }
         catch (IllegalArgumentException iae)
         {
            StringBuilder msg = new StringBuilder();
            msg.append("Invalid value of \"color-conversion\". Supported values are ");
            ColorConversionType[] values = ColorConversionType.values();
            // Builds a comma-separated list of every enum constant for the error message.
            for (int i = 0; i < values.length; i++)
            {
               if (i > 0) msg.append(", ");
               ColorConversionType t = values[i];
               msg.append(t);
            }
            msg.append(", but \"");
            msg.append(conversionType);
            msg.append(("\" was found."));
            throw new ConfigurationException(msg.toString());
         }
         documentHandler.setColorConversion(cct);
      }
      // Example: type "custom" with no uri and no color-conversion attribute leaves missingProfile
      // true with PROFILE conversion, so configuration fails; a non-profile conversion value
      // avoids the error.
      if (ColorConversionType.PROFILE.equals(cct) && missingProfile)
         throw new ConfigurationException("Color conversion profile URI must be set.");
   }

   /**
    * Validates one finishing-preset element, which needs a non-empty name and a non-empty
    * medium-finishing-control text, then registers the name and URI with the handler's finishing
    * manager.
    */
   private static void configureFinishingPreset(AFPDocumentHandler afpDocumentHandler, Configuration finishingPreset)
         throws ConfigurationException
   {
      final String name = finishingPreset.getAttribute("name");
      if (name == null || name.isEmpty())
         throw new ConfigurationException("Invalid finishing preset: Missing name.", finishingPreset);
      
      final Configuration mediumFinishingControl = finishingPreset.getChild("medium-finishing-control");
      if (mediumFinishingControl == null)
      {
         throw new ConfigurationException("Invalid finishing preset: Missing <medium-finishing-control>.",
               finishingPreset);
      }
      
      String mediumFinishingControlURI = mediumFinishingControl.getValue();
      if (mediumFinishingControlURI == null || mediumFinishingControlURI.isEmpty())
         throw new ConfigurationException("Invalid medium-finishing-control URI.", mediumFinishingControl);
      
      // Only the URI is stored here; AFPFinishingManager resolves and parses it lazily the first
      // time the preset is written, and a repeated name replaces the earlier preset.
      afpDocumentHandler.getFinishingManager().configureFinishingPreset(name, mediumFinishingControlURI);
   }
   
   /**
    * Returns the bitmap font info from the user agent's image context when one is configured, else
    * null; the context must be a FOPImageContext for the cast to succeed.
    */
   public FontInfo getAlternativeFontInfo()
   {
      FOPImageContext context = (FOPImageContext)userAgent.getFactory().getImageContext();
      return (context.isBitmapFontInfoConfigured() ? context.getBitmapFontInfo() : null);
   }
}
