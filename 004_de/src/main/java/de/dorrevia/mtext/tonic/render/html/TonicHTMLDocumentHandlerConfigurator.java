package de.dorrevia.mtext.tonic.render.html;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.render.html.config.AttachmentHandling;
import de.dorrevia.mtext.tonic.render.html.config.AttachmentMappingConfig;
import de.dorrevia.mtext.tonic.render.html.config.AttributeConfig;
import de.dorrevia.mtext.tonic.render.html.config.AttributeModificationConfig;
import de.dorrevia.mtext.tonic.render.html.config.AttributeModificationType;
import de.dorrevia.mtext.tonic.render.html.config.CSSKey;
import de.dorrevia.mtext.tonic.render.html.config.CustomAttributesConfig;
import de.dorrevia.mtext.tonic.render.html.config.ExternalCSSHandling;
import de.dorrevia.mtext.tonic.render.html.config.ImageHandling;
import de.dorrevia.mtext.tonic.render.html.config.ImageMappingConfig;
import de.dorrevia.mtext.tonic.render.html.config.ProduceCssClasses;
import de.dorrevia.mtext.tonic.render.html.config.RegionConfig;
import de.dorrevia.mtext.tonic.render.html.config.RegionType;
import de.dorrevia.mtext.tonic.render.html.config.StyleLocation;
import de.dorrevia.mtext.tonic.render.html.config.TagConfig;
import de.dorrevia.mtext.tonic.render.html.config.TonicHTMLRendererConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererConfigurator;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;
import org.jsoup.select.Selector;

/**
 * A configuration of a {@link TonicHTMLDocumentHandler} by FO processor configuration. Reads
 * the following elements inside the renderer configuration section for the document handler's mime type:
 * <br>
 * <br>
 * 
 * The element &lt;produce-styles&gt; controls the placement of styles produced by the TONIC
 * HTML renderer. Its value must be a constant of {@link StyleLocation}.<br>
 * <br>
 * 
 * The element &lt;produce-css-classes&gt; controls the production of CSS classes. Its value must be
 * a constant of {@link ProduceCssClasses}.<br>
 * <br>
 * 
 * The element &lt;image-handling&gt; controls the handling of images. Its value must be a constant
 * of {@link ImageHandling}.<br>
 * <br>
 * 
 * The element &lt;attachment-handling&gt; controls the handling of non-image document attachments.
 * Its value must be a constant of {@link AttachmentHandling}.<br>
 * <br>
 * 
 * The element &lt;freemarker-template&gt; specifies the freemarker template by its attribute 'uri':<br>
 * <br>
 * 
 * <pre>
 *      &lt;renderer mime="text/html"&gt;
 *          &lt;freemarker-template uri="freemarker.ftl" /&gt;
 *      &lt;/renderer&gt;
 * </pre>
 * 
 * <br>
 * The element &lt;newline-style&gt; sets the newline style (case insensitive). The value 'default'
 * leaves the newline style unchanged.<br>
 * <br>
 * 
 * <b>Image references</b><br>
 * The element &lt;image-references&gt; contains &lt;mapping&gt; elements with the attributes
 * 'from' (mandatory regular expression), 'to' and 'handling' (a constant of {@link ImageHandling},
 * defaults to REFERENCE). For REFERENCE handling the attribute 'to' is mandatory.<br>
 * <br>
 * 
 * <pre>
 *        &lt;renderer mime="text/html"&gt;
 *          ...
 *          &lt;image-references&gt;
 *             &lt;mapping from="Use-00\.gif" to="Use-00.gif" handling="REFERENCE" /&gt;
 *          &lt;/image-references&gt;
 *          ...
 *        &lt;/renderer&gt;
 * </pre>
 * 
 * <br>
 * <b>Attachment references</b><br>
 * The element &lt;attachment-references&gt; contains &lt;mapping&gt; elements with the attributes
 * 'from' (mandatory regular expression), 'link' and 'handling' (a constant of {@link AttachmentHandling},
 * defaults to LINK). For LINK handling the attribute 'link' is mandatory.<br>
 * <br>
 * 
 * <b>Region mappings</b><br>
 * The element &lt;mapped-regions&gt; contains &lt;region&gt; elements with the mandatory attribute 'name'
 * and the optional attributes 'class', 'elementId', 'style', 'role' (a constant of {@link RegionType},
 * case insensitive) and 'parentId'.<br>
 * <br>
 * 
 * <b>External CSS</b><br>
 * The element &lt;external-css&gt; contains &lt;style&gt; elements with the attributes:
 * <ul>
 * <li>key= a constant of {@link CSSKey} (case insensitive), optional</li>
 * <li>match-regular= a regular expression; mandatory if a key other than USE_ALWAYS is given</li>
 * <li>handling= a constant of {@link ExternalCSSHandling}, defaults to EMBED</li>
 * <li>uri= mandatory</li>
 * </ul>
 * <br>
 * 
 * <b>Content headers</b><br>
 * Custom header elements to be inserted in the &lt;head&gt;-portion of the HTML document
 * can be configured according to the following example:<br>
 * <br>
 * 
 * <pre>
 *       &lt;renderer mime="text/html"&gt;
 *          ...
 *          &lt;headers&gt;
 *             &lt;header type="link"&gt;
 *               &lt;attribute name="type" value="text/css" /&gt;
 *               &lt;attribute name="rel" value="StyleSheet" /&gt;
 *               &lt;attribute name="href" value="localcss/styles.css" /&gt;
 *               &lt;content&gt;...&lt;/content&gt;
 *             &lt;/header&gt;
 *          &lt;/headers&gt;
 *          ...
 *       &lt;/renderer&gt;
 * </pre>
 * 
 * <br>
 * The attribute 'type' of a header and the attribute 'name' of a header attribute are mandatory.<br>
 * <br>
 * 
 * <b>Fonts</b><br>
 * The element &lt;css-fonts&gt; with the optional attribute 'embed-base' contains &lt;font&gt; elements
 * with the mandatory attribute 'name', at least one non-empty &lt;css-name&gt; child and the optional
 * attributes 'resource-plain', 'resource-bold', 'resource-italics' and 'resource-bold-italics'.
 * The element &lt;fonts&gt; may contain &lt;font-name-alias from-name="..." to-name="..."/&gt; elements.<br>
 * <br>
 * 
 * <b>Inject custom attributes using a selector query</b><br>
 * Custom attributes can be injected into HTML elements selected by jsoup selector queries:
 * <pre>
 *      &lt;renderer mime="text/html"&gt; 
 *             &lt;inject-attributes&gt;
 *                 &lt;injection&gt;
 *                     &lt;query&gt;div &gt; table[id*=page_]&lt;/query&gt;
 *                     &lt;modification name="inserted_at" value="modification" type="ADD" /&gt;
 *                     &lt;modification ...
 *                 &lt;/injection&gt;
 *                 ...
 *             &lt;/inject-attributes&gt;
 *      &lt;/renderer&gt;
 * </pre>
 * The attribute <em>type</em> in the <em>modification</em> element is a constant of
 * {@link AttributeModificationType} (case insensitive) and defaults to <em>REPLACE</em>.
 */
public class TonicHTMLDocumentHandlerConfigurator extends AbstractRendererConfigurator implements IFDocumentHandlerConfigurator {
	/**
	 * Creates a new configurator
	 * 
	 * @param userAgentParam
	 *            user agent creating this
	 */
	public TonicHTMLDocumentHandlerConfigurator(FOUserAgent userAgentParam) {
		super(userAgentParam);
	}

	/** {@inheritDoc} */
	public void configure(IFDocumentHandler documentHandler) throws FOPException {
		// The section is looked up by the handler's own mime type. A null result means no renderer
		// element exists for it.
		Configuration cfg = super.getRendererConfig(documentHandler.getMimeType());
		// Only TonicHTMLDocumentHandler instances can be configured here; any other handler type
		// fails this cast with a ClassCastException.
		TonicHTMLDocumentHandler htmlDocumentHandler = (TonicHTMLDocumentHandler) documentHandler;
		TonicHTMLRendererConfiguration config = new TonicHTMLRendererConfiguration();

		if (cfg == null) {
			// do nothing as no config element is available
		} else {

			// configure how styles are produced
			Configuration produceStyles = cfg.getChild("produce-styles", false);
			if (produceStyles != null) {
				String val = produceStyles.getValue(null);
				// An empty element is treated like an absent one.
				if ((val != null) && (val.length() > 0)) {
					try {
						// The lookup is case sensitive, unlike newline-style, role, key and
						// modification type, which are upper-cased first. An empty element counts
						// as absent and keeps the default.
						config.setStyleLocation(StyleLocation.valueOf(val));
					} catch (IllegalArgumentException e) {
						throw new FOPException("TONIC HTML Renderer Configuration: Invalid value of 'produce-styles' - '" + val
								+ "'");
					}
				}
			}

			// configure how CSS classes are produced
			Configuration produceClasses = cfg.getChild("produce-css-classes", false);
			if (produceClasses != null) {
				String val = produceClasses.getValue(null);
				if ((val != null) && (val.length() > 0)) {
					try {
						config.setProduceCssClasses(ProduceCssClasses.valueOf(val));
					} catch (IllegalArgumentException e) {
						throw new FOPException("TONIC HTML Renderer Configuration: Invalid value of 'produce-css-clases' - '" + val
								+ "'");
					}
				}
			}

			// configure the handling of images
			Configuration imageHandling = cfg.getChild("image-handling", false);
			if (imageHandling != null) {
				String val = imageHandling.getValue(null);
				if ((val != null) && (val.length() > 0)) {
					try {
						// Image and attachment handling are set directly on the handler rather
						// than on the configuration object, unlike the style and CSS class
						// settings above.
						htmlDocumentHandler.setImageHandling(ImageHandling.valueOf(val));
					} catch (IllegalArgumentException e) {
						throw new FOPException(
								"TONIC HTML Renderer Configuration: Invalid value of 'image-handling' - '" + val + "'");
					}
				}
			}

			// configure the handling of linked non-image files (attachments)
			Configuration attachmentHandling = cfg.getChild("attachment-handling", false);
			if (attachmentHandling != null) {
				String val = attachmentHandling.getValue(null);
				if ((val != null) && (val.length() > 0)) {
					try {
						htmlDocumentHandler.setAttachmentHandling(AttachmentHandling.valueOf(val));
					} catch (IllegalArgumentException e) {
						throw new FOPException("TONIC HTML Renderer Configuration: Invalid value of 'attachment-handling' - '"
								+ val + "'");
					}
				}
			}

			// configure the freemarker template
			Configuration freemarkerTemplate = cfg.getChild("freemarker-template", false);
			if (freemarkerTemplate != null) {
				String uri = freemarkerTemplate.getAttribute("uri", null);
				// An empty 'uri' is ignored and leaves the handler's template unchanged.
				if (uri != null && uri.length() > 0) {
					htmlDocumentHandler.setFreemarkerTemplate(DocumentName.fromResourceName(uri));
				}
			}

			// configure the newline style ('default' keeps the current one)
			Configuration newLines = cfg.getChild("newline-style", false);
			if (newLines != null) {
				String newLinesValue = newLines.getValue(null);
				// 'default' is compared ignoring case before the value is upper-cased, so
				// 'Default' also keeps the current style. Any other value is upper-cased, so 'x'
				// looks up the constant 'X'.
				if ((newLinesValue != null) && (newLinesValue.length() > 0) && !newLinesValue.equalsIgnoreCase("default")) {
					try {
						htmlDocumentHandler.setNewLineStyle(NewLineUnificationWriter.NewLineStyle.valueOf(newLinesValue.toUpperCase()));
					} catch (IllegalArgumentException e) {
						throw new FOPException("TONIC HTML Renderer Configuration: Invalid value of 'newline-style' configuration element - '"
								+ newLinesValue + "'.");
					}
				}
			}

			// read image mapping configurations
			Configuration imageReferences = cfg.getChild("image-references", false);
			if (imageReferences != null) {
				Configuration[] refs = imageReferences.getChildren("mapping");
				for (Configuration imageRef : refs) {
					Pattern from;
					String fromString = imageRef.getAttribute("from", null);
					if (fromString == null || fromString.length() == 0) {
						throw new FOPException("TONIC HTML Renderer Configuration: Missing mandatory attribute 'from' in 'image-references' mapping.");
					} else {
						try {
							// Patterns are compiled while configuring, so a syntax error stops
							// configuration here instead of surfacing during rendering.
							from = Pattern.compile(fromString);
						} catch (PatternSyntaxException e) {
							throw new FOPException("TONIC HTML Renderer Configuration: Invalid regular expression pattern '" + fromString + "' in 'image-references' mapping.");
						}
					}
					String to = imageRef.getAttribute("to", null);
					String handlingAttr = imageRef.getAttribute("handling", null);
					ImageHandling handling = ImageHandling.REFERENCE;
					if (handlingAttr != null && handlingAttr.length() > 0) {
						try {
							handling = ImageHandling.valueOf(handlingAttr);
						} catch (IllegalArgumentException e) {
							throw new FOPException(
									"TONIC HTML Renderer Configuration: Invalid value of 'handling' attribute in 'image-references' mapping - '" + handlingAttr + "'.");
						}
					}
					// check validity of 'to' attribute for REFERENCE image handling
					if (handling == ImageHandling.REFERENCE && (to == null || to.isEmpty())) {
						throw new FOPException("TONIC HTML Renderer Configuration: Replacement value attribute 'to' is mandatory for REFERENCE image hanling in 'image-references' mapping.");
					}
					config.addImageMapping(new ImageMappingConfig(from, to, handling));
				}
			}

			// read attachment mapping configurations
			Configuration attachmentReferences = cfg.getChild("attachment-references", false);
			if (attachmentReferences != null) {
				Configuration[] refs = attachmentReferences.getChildren("mapping");
				for (Configuration imageRef : refs) {
					Pattern from;
					String fromString = imageRef.getAttribute("from", null);
					if (fromString == null || fromString.length() == 0) {
						throw new FOPException("TONIC HTML Renderer Configuration: Missing mandatory attribute 'from' in 'attachment-references' mapping.");
					} else {
						try {
							from = Pattern.compile(fromString);
						} catch (PatternSyntaxException e) {
							throw new FOPException("TONIC HTML Renderer Configuration: Invalid regular expression pattern '" + fromString + "' in 'attachment-references' mapping.");
						}
					}
					String link = imageRef.getAttribute("link", null);
					String handlingAttr = imageRef.getAttribute("handling", null);
					AttachmentHandling handling = AttachmentHandling.LINK;
					if (handlingAttr != null && handlingAttr.length() > 0) {
						try {
							handling = AttachmentHandling.valueOf(handlingAttr);
						} catch (IllegalArgumentException e) {
							throw new FOPException(
									"TONIC HTML Renderer Configuration: Invalid value of 'handling' attribute in 'attachment-references' mapping - '" + handlingAttr + "'.");
						}
					}
					// check validity of 'link' attribute for LINK attachment handling
					if (handling == AttachmentHandling.LINK && (link == null || link.isEmpty())) {
						throw new FOPException("TONIC HTML Renderer Configuration: Replacement value attribute 'to' is mandatory for LINK attachment hanling in 'attachment-references' mapping.");
					}
					config.addAttachmentMapping(new AttachmentMappingConfig(from, link, handling));
				}
			}

			// read region specific attribute settings
			Configuration mappedRegions = cfg.getChild("mapped-regions", false);
			if (mappedRegions != null) {
				Configuration[] regions = mappedRegions.getChildren("region");
				for (Configuration region : regions) {
					RegionType roleType = null;
					String name = region.getAttribute("name", null);
					// Only a missing name is rejected; an empty name is passed on as given.
					if (name == null) {
						throw new FOPException("TONIC HTML Renderer Configuration: Region configuration attribute 'name=' is missing");
					}
					String clas = region.getAttribute("class", null);
					String elementId = region.getAttribute("elementId", null);
					String style = region.getAttribute("style", null);
					String role = region.getAttribute("role", null);
					if (role != null) {
						// Upper-cased before lookup, so 'header' and 'HEADER' select the same
						// constant.
						try {
							roleType = RegionType.valueOf(role.toUpperCase());
						} catch (IllegalArgumentException e) {
							throw new FOPException("TONIC HTML Renderer Configuration: Invalid value of region attribute 'role' - '" + role + "'.");
						}
					}
					String parentId = region.getAttribute("parentId", null);
					config.addRegionMapping(name, new RegionConfig(clas, elementId, style, roleType, parentId));
				}
			}

			Configuration css = cfg.getChild("external-css", false);
			if (css != null) {
				Configuration[] styles = css.getChildren("style");
				for (Configuration style : styles) {
					String key = style.getAttribute("key", null);
					CSSKey cssKey = null;
					if (key != null) {
						try {
							cssKey = CSSKey.valueOf(key.toUpperCase());
						} catch (IllegalArgumentException e) {
							throw new FOPException("TONIC HTML Renderer Configuration: '" + key + "' is not a valid value of the external-css key attribute", e);
						}
					}
					String match = style.getAttribute("match-regular", null);
					Pattern pattern = null;
					if (match != null) {
						try {
							pattern = Pattern.compile(match);
						} catch (PatternSyntaxException e) {
							throw new FOPException("TONIC HTML Renderer Configuration: Invalid regular expression pattern '" + match + "' in external-css 'match-regular' attribute.");
						}
					}
					ExternalCSSHandling handling = null;
					try {
						// An absent attribute falls back to EMBED, but an empty one reaches
						// valueOf as "" and is reported as invalid.
						handling = ExternalCSSHandling.valueOf(style.getAttribute("handling", ExternalCSSHandling.EMBED.name()));
					} catch (IllegalArgumentException e) {
						throw new FOPException("TONIC HTML Renderer Configuration: '" + style.getAttribute("handling", "")
								+ " ' is not a valid value of the external-css handling attribute", e);
					}
					String uri = style.getAttribute("uri", null);
					if (uri == null) {
						throw new FOPException("TONIC HTML Renderer Configuration: An external-css configuration attribute 'uri' is missing.");
					}
					// A pattern is required only when a key other than USE_ALWAYS is given. With
					// no key, a pattern is optional and is passed through if present.
					if (cssKey != null && cssKey != CSSKey.USE_ALWAYS && pattern == null) {
						throw new FOPException(
								"TONIC HTML Renderer Configuration: A 'match-regular' attribute containing a regular expression is mandatory for an external CSS configuration with key=" + cssKey);
					}
					config.addExternalCSS(cssKey, pattern, uri, null, handling);
				}
			}

			// read custom headers configuration entries
			Configuration headers = cfg.getChild("headers", false);
			if (headers != null) {
				for (Configuration header : headers.getChildren("header")) {
					String name = header.getAttribute("type", null);
					if (name == null) {
						throw new FOPException("TONIC HTML Renderer Configuration: The mandatory attribute 'type' is missing on a header tag configuration.");
					}
					Configuration contentCfg = header.getChild("content", false);
					String content = null;
					if (contentCfg != null) {
						// An absent content element leaves content null, while an empty one yields
						// "", so the two cases stay distinguishable.
						content = contentCfg.getValue("");
					}
					ArrayList<AttributeConfig> attributes = new ArrayList<AttributeConfig>();
					for (Configuration attrCfg : header.getChildren("attribute")) {
						String attrName = attrCfg.getAttribute("name", null);
						if (attrName == null) {
							throw new FOPException("TONIC HTML Renderer Configuration: The mandatory attribute 'name' is missing on a header tag attribute configuration.");
						}
						// A missing value becomes an empty attribute value rather than failing;
						// only the name is mandatory.
						String attrValue = attrCfg.getAttribute("value", "");
						attributes.add(new AttributeConfig(attrName, attrValue));
					}
					config.addHeader(new TagConfig(name, content, attributes));
				}
			}

			// set up font family mapper
			FontFamilyMapper ffm = new FontFamilyMapper();
			config.setFontFamilyMapper(ffm);
			Configuration cssFonts = cfg.getChild("css-fonts", false);
			if (cssFonts != null) {
				// 'embed-base' is optional and may be passed as null.
				ffm.setResourceBase(cssFonts.getAttribute("embed-base", null));
				for (Configuration font : cssFonts.getChildren("font")) {
					String name = font.getAttribute("name", null);
					if (name == null) {
						throw new FOPException("TONIC HTML Renderer Configuration: The mandatory attribute 'name' is missing on a css-fonts font tag configuration.");
					}
					ArrayList<String> cssNames = new ArrayList<String>();
					for (Configuration cssName : font.getChildren("css-name")) {
						String val = cssName.getValue("");
						// Empty css-name elements are skipped, so a font whose css-names are all
						// empty is rejected below.
						if (!val.isEmpty()) {
							cssNames.add(val);
						}
					}
					if (cssNames.isEmpty()) {
						throw new FOPException("TONIC HTML Renderer Configuration: No CSS font face names specified for the font '" + name + "'");
					}
					String plainResource = font.getAttribute("resource-plain", null);
					String boldResource = font.getAttribute("resource-bold", null);
					String italicsResource = font.getAttribute("resource-italics", null);
					String boldItalicsResource = font.getAttribute("resource-bold-italics", null);
					// The CSS names keep their configuration order, e.g. two css-name elements "A"
					// then "B" give the array {"A", "B"}.
					ffm.addFontFamily(name, new FontFamilyMapper.FontFamilyConfig(cssNames.toArray(new String[cssNames.size()]),
							plainResource, boldResource, italicsResource, boldItalicsResource));
				}
			}
			// Aliases are read whether or not css-fonts is present.
			Configuration fontset = cfg.getChild("fonts", false);
			if (fontset != null) {
				for (Configuration alias : fontset.getChildren("font-name-alias")) {
					String from = alias.getAttribute("from-name", null);
					String to = alias.getAttribute("to-name", null);
					// Incomplete aliases are skipped without an error. 'to-name' must contain a
					// non-blank character, while 'from-name' only needs to be present.
					if (from != null && to != null && !to.trim().isEmpty()) {
						ffm.addAlias(from, to);
					}
				}
			}

			// read custom selector queries to determine attribute injections
			Configuration attributes = cfg.getChild("inject-attributes", false);
			if (attributes != null) {
				for (Configuration attr : attributes.getChildren("injection")) {
					Configuration queryCfg = attr.getChild("query", false);
					if (queryCfg != null) {
						String query = queryCfg.getValue(null);
						// A missing or blank query drops the whole injection, including its
						// modifications, without an error.
						if (query != null && !query.isBlank()) {
							Evaluator eval;
							try {
								// The selector is parsed once here, so an invalid query stops
								// configuration and the parsed evaluator is reused for every
								// document.
								eval = QueryParser.parse(query);
							} catch (Selector.SelectorParseException e) {
								throw new FOPException("TONIC HTML Renderer Configuration: " + "Custom attribute injection query '" + query + "' is not valid. " + e.getMessage());
							}
							List<AttributeModificationConfig> mods = new ArrayList<>();
							for (Configuration mod : attr.getChildren("modification")) {
								// Defaults to REPLACE. Upper-casing makes 'add' and 'ADD'
								// equivalent.
								String typeCfg = mod.getAttribute("type", AttributeModificationType.REPLACE.name());
								AttributeModificationType type = null;
								try {
									type = AttributeModificationType.valueOf(typeCfg.toUpperCase());
								} catch (IllegalArgumentException e) {
									throw new FOPException("TONIC HTML Renderer Configuration: '" + typeCfg + " ' is not a valid value of the attribute modification type attribute", e);
								}
								// Missing name or value attributes become empty strings rather
								// than errors.
								String name = mod.getAttribute("name", "");
								String value = mod.getAttribute("value", "");
								mods.add(new AttributeModificationConfig(name, value, type));
							}
							// An injection without modification elements is still added, with an
							// empty list.
							config.addCustomAttribute(new CustomAttributesConfig(eval, mods));
						}
					}
				}
			}
		}
		// Runs even when no renderer section exists, so the handler always gets a configuration
		// object; without a section it holds only the defaults of a new
		// TonicHTMLRendererConfiguration and no font family mapper.
		htmlDocumentHandler.setConfig(config);
	}

}
