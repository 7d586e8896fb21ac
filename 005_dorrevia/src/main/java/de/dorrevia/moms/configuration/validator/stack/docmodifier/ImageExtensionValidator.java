/*
 * Validates the XML-backed configuration of an image-drawing stack extension and gathers the
 * parameter names it will need later. validateConfiguration ensures a configuration object of the
 * image type exists, keeps a typed reference to it and hands control to the inherited
 * page-position validation; the overridden hooks below then read that reference.
 * validateExtensionConfiguration checks the landscape and portrait draw locations and the image
 * metadata. It appends one error entry per problem to the inherited invalidConfigurationInfos
 * collection rather than stopping at the first. While checking, it records runtime parameter names
 * in requestedRuntimeParameters and document parameter names in the configuration, which the two
 * getters near the end expose to callers.
 */
package de.dorrevia.moms.configuration.validator.stack.docmodifier;

import de.dorrevia.moms.MtextUrls;
import de.dorrevia.moms.configuration.extension.api.ValidatorCache;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.UriResolverConfig;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DocumentAndGroupPagePositionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DrawImageDynamicMetadata;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicPageOperationLocation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Supplies the image-specific checks, element name, extension class name and property copying to
 * the document and group page-position validator through its overridable hooks.
 */
public class ImageExtensionValidator
        extends DocumentAndGroupPagePositionValidator {
    /**
     * Typed view of the inherited groupingExtensionConfiguration, assigned in
     * validateConfiguration. Every hook and getter below dereferences it, so those calls throw
     * NullPointerException until validateConfiguration has run with a non-null stack.
     */
    private ImageExtensionConfiguration imageExtensionConfiguration;

    /**
     * Runtime parameter names collected during validation, in discovery order: position and
     * orientation parameters of both locations, the URL parameter in RUNTIME mode, and active page
     * parameters. Because it is a List, a name used in two places appears twice. It is returned as
     * is for event type 2.
     */
    List<String> requestedRuntimeParameters = new ArrayList<String>();

    /**
     * Set only through setValidatorCache and passed unchanged to existsUrl; it stays null if that
     * setter is never called.
     */
    private ValidatorCache validatorCache;

    /**
     * Sub-element name used to point portrait location errors at the right XML node.
     */
    private static final String ELEMENT_NAME_DRAW_IMAGE_LOCATION_PORTRAIT = "DrawImageLocationPortrait";

    /**
     * Sub-element name used to point landscape location errors at the right XML node.
     */
    private static final String ELEMENT_NAME_DRAW_IMAGE_LOCATION_LANDSCAPE = "DrawImageLocationLandscape";

    /**
     * Sub-element name used to locate size, URL and transfer mode errors.
     */
    private static final String ELEMENT_NAME_DRAW_IMAGE_METADATA = "DrawImageMetadata";

    /**
     * Attribute name used both to resolve the node and as the attribute named in URL related
     * errors.
     */
    private static final String ATTRIBUTE_NAME_URL = "url";

    /**
     * Returned by getExtensionConfigurationXmlElementName as this extension's root element name.
     */
    private static final String ELEMENT_NAME_EXTENSION_CONFIGURATION =
            "ImageExtensionConfiguration";


    /**
     * {@inheritDoc}
     */
    @Override
    public void validateConfiguration(Element xmlExtensionConfiguration, NodeResolver nodeResolver,
           ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
           PrintingParameterValidator printingParameterValidator,
           Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
           Configuration configuration)
    {
        // Without a stack nothing is validated and no error is recorded; the typed configuration
        // field is also left untouched.
        if (stack == null) {
            return;
        }

        // Creates an empty image configuration only when the superclass has none yet, so an
        // existing one, possibly filled earlier, is kept.
        if (super.groupingExtensionConfiguration == null) {
            super.groupingExtensionConfiguration = new ImageExtensionConfiguration();
        }

        // The cast requires that any pre-existing configuration really is an
        // ImageExtensionConfiguration; any other type would throw ClassCastException here.
        imageExtensionConfiguration =
                (ImageExtensionConfiguration) super.groupingExtensionConfiguration;

        // Delegation comes last because the field above must be assigned before any overridden
        // hook in this class can be reached through the superclass.
        super.validateConfiguration(xmlExtensionConfiguration, nodeResolver, extensionConfiguration,
                    parameterValidator, printingParameterValidator, invalidConfigurationInfos,
                    stack, configuration);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateExtensionConfiguration(Stack stack) {
        ///////////////////////////////////////////////////////////////////////////////////////////
        // Landscape
        if (imageExtensionConfiguration.getDrawImageDynamicLocationLandscape() == null) {
                // Each of the three sections (landscape, portrait, metadata) reports a missing
                // block as one error against the extension's own node and then skips that block's
                // detailed checks, so an absent block yields exactly one error.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    Messages.getString(
                                            "ImageExtensionValidator.noLandscapeLocationSet"),
                                    nodeResolver.resolveNode(imageExtensionConfiguration, null)));
        } else {
            // The static coordinates and orientation are checked even when dynamic positions are
            // enabled below, so both sets of values must be valid together.
            DynamicPageOperationLocation dynamicPageOperationLocation =
                                    imageExtensionConfiguration
                                       .getDrawImageDynamicLocationLandscape();

            // Zero is an allowed coordinate and only negative values fail; for example, position-x
            // -5 is reported against the position-x attribute of the landscape element.
            if (dynamicPageOperationLocation.getPositionX() < 0) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                         InvalidConfigurationInfo.Severity.ERROR,
                                         Messages.getString("ImageExtensionValidator.invalidPositionX"),
                                         nodeResolver.resolveSubNodeAttribute(
                                               imageExtensionConfiguration,
                                               ELEMENT_NAME_DRAW_IMAGE_LOCATION_LANDSCAPE,
                                               "position-x")));
            }

            // Same non-negative rule for the Y coordinate, reported against position-y.
            if (dynamicPageOperationLocation.getPositionY() < 0) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        Messages.getString("ImageExtensionValidator.invalidPositionY"),
                                        nodeResolver.resolveSubNodeAttribute(
                                               imageExtensionConfiguration,
                                               ELEMENT_NAME_DRAW_IMAGE_LOCATION_LANDSCAPE,
                                               "position-y")));
            }

            // Orientation is accepted in the closed range 0 to 360: 0 and 360 pass, while -1 or
            // 361 each produce one error.
            if (dynamicPageOperationLocation.getOrientation() < 0
                                      || dynamicPageOperationLocation.getOrientation() > 360) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                      InvalidConfigurationInfo.Severity.ERROR,
                                      Messages.getString("ImageExtensionValidator.invalidOrientation"),
                                      nodeResolver.resolveSubNodeAttribute(imageExtensionConfiguration,
                                           ELEMENT_NAME_DRAW_IMAGE_LOCATION_LANDSCAPE,
                                           "orientation")));
            }

            // With dynamic positions the X and Y parameter names become mandatory and are queued
            // as runtime parameters. Each missing or empty name gives its own error, so both
            // absent yields two.
            if (dynamicPageOperationLocation._getUseDynamicPositions()) {
                if (dynamicPageOperationLocation.getPositionParameterX() != null
                        && dynamicPageOperationLocation.getPositionParameterX().length() != 0)
                {
                    this.requestedRuntimeParameters
                           .add(dynamicPageOperationLocation.getPositionParameterX());
                } else {
                    // The format call fills the axis letter into the shared message; this
                    // constructor variant also names the offending attribute.
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                          InvalidConfigurationInfo.Severity.ERROR,
                                          MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"),
                                                           "X"),
                                          nodeResolver.resolveSubNodeAttribute(
                                                   imageExtensionConfiguration,
                                                   ELEMENT_NAME_DRAW_IMAGE_LOCATION_LANDSCAPE,
                                                   "position-parameter-x"),
                                          "position-parameter-x",
                                          true));
                }

                if (dynamicPageOperationLocation.getPositionParameterY() != null
                        && dynamicPageOperationLocation.getPositionParameterY().length() != 0)
                {
                    requestedRuntimeParameters
                           .add(dynamicPageOperationLocation.getPositionParameterY());
                } else {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                            InvalidConfigurationInfo.Severity.ERROR,
                                            MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"),
                                                            "Y"),
                                            nodeResolver.resolveSubNodeAttribute(
                                                    imageExtensionConfiguration,
                                                    ELEMENT_NAME_DRAW_IMAGE_LOCATION_LANDSCAPE,
                                                    "position-parameter-y"),
                                            "position-parameter-y",
                                            true));
                }
                // The orientation parameter is optional: a null or empty name is skipped without
                // any error.
                if (dynamicPageOperationLocation.getOrientationParameter() != null
                        && dynamicPageOperationLocation.getOrientationParameter().length() > 0)
                {
                    requestedRuntimeParameters
                            .add(dynamicPageOperationLocation.getOrientationParameter());
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Portrait
        if (imageExtensionConfiguration.getDrawImageDynamicLocationPortrait() == null) {
                // Portrait mirrors the landscape section step by step and differs only in the
                // element name used to locate errors, so a change to one section usually needs the
                // same change in the other.
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                    InvalidConfigurationInfo.Severity.ERROR,
                                    Messages.getString(
                                            "ImageExtensionValidator.noPotraitLocationSet"),
                                    nodeResolver.resolveNode(imageExtensionConfiguration, null)));
        } else {
            DynamicPageOperationLocation dynamicPageOperationLocation =
                                   imageExtensionConfiguration.getDrawImageDynamicLocationPortrait();

            // Same non-negative rule as landscape, reported against the portrait element.
            if (dynamicPageOperationLocation.getPositionX() < 0) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                         InvalidConfigurationInfo.Severity.ERROR,
                                         Messages.getString("ImageExtensionValidator.invalidPositionX"),
                                         nodeResolver.resolveSubNodeAttribute(
                                                   imageExtensionConfiguration,
                                                   ELEMENT_NAME_DRAW_IMAGE_LOCATION_PORTRAIT,
                                                   "position-x")));
            }

            if (dynamicPageOperationLocation.getPositionY() < 0) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                             InvalidConfigurationInfo.Severity.ERROR,
                                             Messages.getString("ImageExtensionValidator.invalidPositionY"),
                                             nodeResolver.resolveSubNodeAttribute(
                                                 imageExtensionConfiguration,
                                                 ELEMENT_NAME_DRAW_IMAGE_LOCATION_PORTRAIT,
                                                 "position-y")));
            }

            // Same 0 to 360 inclusive rule as landscape.
            if (dynamicPageOperationLocation.getOrientation() < 0
                                          || dynamicPageOperationLocation.getOrientation() > 360) {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                         InvalidConfigurationInfo.Severity.ERROR,
                         Messages.getString("ImageExtensionValidator.invalidOrientation"),
                         nodeResolver.resolveSubNodeAttribute(imageExtensionConfiguration,
                                      ELEMENT_NAME_DRAW_IMAGE_LOCATION_PORTRAIT,
                                      "orientation")));
            }

            // Names from both orientations go into the same list, so a parameter shared by
            // landscape and portrait is requested twice.
            if (dynamicPageOperationLocation._getUseDynamicPositions()) {
                if (dynamicPageOperationLocation.getPositionParameterX() != null
                        && dynamicPageOperationLocation.getPositionParameterX().length() != 0)
                {
                    this.requestedRuntimeParameters
                           .add(dynamicPageOperationLocation.getPositionParameterX());
                } else {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                  InvalidConfigurationInfo.Severity.ERROR,
                                  MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"),
                                                   "X"),
                                  nodeResolver.resolveSubNodeAttribute(
                                          imageExtensionConfiguration,
                                          ELEMENT_NAME_DRAW_IMAGE_LOCATION_PORTRAIT,
                                          "position-parameter-x"),
                                  "position-parameter-x",
                                  true));
                }
                if (dynamicPageOperationLocation.getPositionParameterY() != null
                        && dynamicPageOperationLocation.getPositionParameterY().length() != 0)
                {
                    this.requestedRuntimeParameters
                            .add(dynamicPageOperationLocation.getPositionParameterY());
                } else {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString("PageOperationLocation.parameterNotSet"),
                                                     "Y"),
                                nodeResolver.resolveSubNodeAttribute(
                                        imageExtensionConfiguration,
                                        ELEMENT_NAME_DRAW_IMAGE_LOCATION_PORTRAIT,
                                        "position-parameter-y"),
                                "position-parameter-y",
                                true));
                }
                // Optional here as well; only a non-empty name is queued.
                if (dynamicPageOperationLocation.getOrientationParameter() != null
                        && dynamicPageOperationLocation.getOrientationParameter().length() > 0)
                {
                    this.requestedRuntimeParameters
                            .add(dynamicPageOperationLocation.getOrientationParameter());
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Metadata for image
        if (imageExtensionConfiguration.getDrawImageDynamicMetadata() == null) {
            // Without metadata there is no size or URL to check, so only this error is added
            // before moving on to the page-position parameters.
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        Messages.getString("ImageExtensionValidator.noImageInformationSet"),
                                        nodeResolver.resolveNode(imageExtensionConfiguration, null)));
        } else {
            DrawImageDynamicMetadata drawImageDynamicMetadata =
                    imageExtensionConfiguration.getDrawImageDynamicMetadata();

            // Height passes when it is -1 or positive, while 0 and anything below -1 fail. For
            // example, -1 and 300 pass, and 0 and -2 each add an error.
            if (drawImageDynamicMetadata.getHeight() < - 1
                    || drawImageDynamicMetadata.getHeight() == 0)
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                             InvalidConfigurationInfo.Severity.ERROR,
                             Messages.getString("ImageExtensionValidator.invalidHeight"),
                             this.nodeResolver.resolveSubNodeAttribute(
                                  this.imageExtensionConfiguration,
                                  ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                  "height")));
            }

            // Width follows the same rule as height: -1 or positive passes, 0 or below -1 fails.
            if (drawImageDynamicMetadata.getWidth() < - 1
                    || drawImageDynamicMetadata.getWidth() == 0)
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        Messages.getString("ImageExtensionValidator.invalidWidth"),
                        this.nodeResolver.resolveSubNodeAttribute(this.imageExtensionConfiguration,
                                ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                "width")));
            }

            // The raw mode string decides which URL source applies. It is compared with the enum
            // constant names exactly, so case matters.
            String mode = drawImageDynamicMetadata.getUrlTransferMode();
            // Calling equals on the constant names keeps a null mode out of this branch without a
            // separate null check; a null mode goes to the constant branch.
            if (DrawImageDynamicMetadata.UrlTransferMode.OMS.name().equals(mode)
                    || DrawImageDynamicMetadata.UrlTransferMode.RUNTIME.name().equals(mode))
            {
                // The URL will be taken from the parameters of the job.
                boolean isParameterDefined = true;
                // isParameterDefined records whether the name check passed, so the later existence
                // and queuing steps skip a missing name instead of reporting it again.
                String parameterName = drawImageDynamicMetadata.getUrlParameterName();
                if (parameterName == null || parameterName.length() == 0) {
                    isParameterDefined = false;
                    this.invalidConfigurationInfos
                           .add(new InvalidConfigurationInfo(parentInfo,
                                   InvalidConfigurationInfo.Severity.ERROR,
                                   Messages.getString("DynamicValueValidator.parameterNameNotSet"),
                                   nodeResolver.resolveSubNodeAttribute(
                                        imageExtensionConfiguration,
                                        ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                        "urlParameterName"),
                                   "urlParameterName", true));
                }

                // mode is known to be non-null here because one of the equals calls above matched
                // it.
                if (mode.equals(DrawImageDynamicMetadata.UrlTransferMode.OMS.name())) {
                    // The resolved mode is written back onto the metadata object as its enum
                    // value.
                    drawImageDynamicMetadata
                           .setEnumUrlTransferMode(DrawImageDynamicMetadata.UrlTransferMode.OMS);

                    // In OMS mode the name goes into the configuration's document parameters,
                    // which getDocumentParametersToSelect exposes, and not into the runtime list.
                    imageExtensionConfiguration.getDocumentParametersToSelect().add(parameterName);
                    // The existence lookup runs only for a defined name, so a missing name
                    // produces the single not-set error rather than a second one.
                    if (isParameterDefined
                            && parameterValidator.getParameter(parameterName) == null)
                    {
                        this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                 MessageFormat.format(Messages.getString("DynamicValueValidator.momsParameterNotExists"),
                                               parameterName),
                                nodeResolver.resolveSubNodeAttribute(
                                        this.imageExtensionConfiguration,
                                        ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                        "urlParameterName")));
                    }
                } else {
                    // Any mode that reached this branch and is not OMS is RUNTIME.
                    drawImageDynamicMetadata.setEnumUrlTransferMode
                                   (DrawImageDynamicMetadata.UrlTransferMode.RUNTIME);
                    if (isParameterDefined) {
                        // Runtime URL parameters are queued with the other runtime parameters
                        // returned for event type 2.
                        this.requestedRuntimeParameters.add(parameterName);
                    }
                }
            } else {
                // Null, empty, CONSTANT and unknown modes all end up as CONSTANT, so the URL
                // checks below run for each of them.
                drawImageDynamicMetadata
                       .setEnumUrlTransferMode(DrawImageDynamicMetadata.UrlTransferMode.CONSTANT);
                // Only a non-empty mode other than CONSTANT is reported. For example, a lower-case
                // "oms" is flagged as invalid and is then still validated as a constant URL.
                if (mode != null && mode.length() > 0
                        && !mode.equals(DrawImageDynamicMetadata.UrlTransferMode.CONSTANT.name()))
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                         InvalidConfigurationInfo.Severity.ERROR,
                                         MessageFormat.format(Messages.getString("ImageExtensionValidator.invalidUrlTransferMode"),
                                                      mode),
                                         nodeResolver.resolveSubNodeAttribute(
                                                 imageExtensionConfiguration,
                                                 ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                                 "urlTransferMode")));
                }

                // The URL is only constant.
                if (drawImageDynamicMetadata.getUrl() != null
                        && drawImageDynamicMetadata.getUrl().length() != 0)
                {
                    // Any exception from the resource check, including one from the static helpers
                    // or getInstance, becomes a load error on the url attribute instead of
                    // aborting validation.
                    try {
                        // The lookup runs only when a resolver is available,
                        // MtextUrls.isMtextResourceNameOrUrl accepts the URL and the
                        // UriResolverConfig switch is on. Otherwise a non-empty URL is accepted
                        // without a lookup.
                        if (uriResolver != null
                              && MtextUrls.isMtextResourceNameOrUrl(drawImageDynamicMetadata.getUrl())
                              && UriResolverConfig.getInstance().extensionsValidateResourceExistence)
                        {
                            // The value from MtextUrls.cutQuery is both the one looked up and the
                            // one named in the error message.
                            String url = MtextUrls.cutQuery(drawImageDynamicMetadata.getUrl());
                            // existsUrl receives the validator cache, which may be null if
                            // setValidatorCache was never called.
                            if (!AbstractExtensionConfigurationValidator.existsUrl(
                                                  url, uriResolver, this.validatorCache))
                            {
                                invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                        InvalidConfigurationInfo.Severity.ERROR,
                                        MessageFormat.format(Messages.getString("ImageExtensionValidator.fileNotExists"),
                                                      url),
                                        nodeResolver.resolveSubNodeAttribute(
                                                imageExtensionConfiguration,
                                                ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                                ATTRIBUTE_NAME_URL), ATTRIBUTE_NAME_URL, true));
                            }
                        }
                    } catch (Exception exception) {
                        // When the exception has no message its simple class name is reported
                        // instead, so a bare NullPointerException puts "NullPointerException" into
                        // the text.
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString("ImageExtensionValidator.loadFileError"),
                                        exception.getMessage() == null
                                             ? exception.getClass().getSimpleName()
                                                     : exception.getMessage()),
                                nodeResolver.resolveSubNodeAttribute(
                                        imageExtensionConfiguration,
                                        ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                        ATTRIBUTE_NAME_URL), ATTRIBUTE_NAME_URL, true));
                    }
                } else {
                    // A constant URL that is null or empty is an error, including when the mode
                    // was empty and defaulted to constant.
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(parentInfo,
                                          InvalidConfigurationInfo.Severity.ERROR,
                                          Messages.getString("ImageExtensionValidator.invalidUrl"),
                                          nodeResolver.resolveSubNodeAttribute(
                                                  imageExtensionConfiguration,
                                                  ELEMENT_NAME_DRAW_IMAGE_METADATA,
                                                  ATTRIBUTE_NAME_URL), ATTRIBUTE_NAME_URL, true));
                }
            }
        }

        // Runs after all three sections regardless of the errors found above, so active page
        // parameters are still queued.
        checkForPagePositionRuntimeParameters();
    }


    /**
     * Check if there are dynamic parameters for pages or group pages.
     */
    private void checkForPagePositionRuntimeParameters() {
        // The document and the group page-position configurations are checked independently;
        // either may be null and is then skipped.
        PagePositionConfiguration ppc =
                imageExtensionConfiguration.getPagePositionConfiguration();
        if (ppc != null && ppc.hasActivePagesParameterName()) {
            // Only names that hasActivePagesParameterName reports as active are requested. If both
            // configurations name the same parameter, it appears twice.
            requestedRuntimeParameters.add(ppc.getPagesParameterName());
        }

        // The same local variable is reused for the group-level configuration.
        ppc = imageExtensionConfiguration.getGroupPagePositionConfiguration();
        if (ppc != null && ppc.hasActivePagesParameterName()) {
            requestedRuntimeParameters.add(ppc.getPagesParameterName());
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getExtensionConfigurationXmlElementName() {
        // Supplies this validator's root element name to the overridden hook.
        return ELEMENT_NAME_EXTENSION_CONFIGURATION;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void copyExtensionConfiguration(
                          DocumentAndGroupPagePositionConfiguration documentAndGroupPagePositionConfiguration)
    {
        // The local name shadows the field, so the this. prefix below marks the target and the
        // unprefixed name marks the source. Dropping a prefix would copy the source onto itself.
        ImageExtensionConfiguration imageExtensionConfiguration =
                (ImageExtensionConfiguration)documentAndGroupPagePositionConfiguration;
        // Only both locations, the metadata, the add-non-existing-page flag and the id are set
        // here; this method sets neither the document parameters to select nor the page-position
        // settings.
        this.imageExtensionConfiguration.setDrawImageDynamicLocationLandscape(
               imageExtensionConfiguration.getDrawImageDynamicLocationLandscape());
        this.imageExtensionConfiguration.setDrawImageDynamicLocationPortrait(
                imageExtensionConfiguration.getDrawImageDynamicLocationPortrait());
        this.imageExtensionConfiguration.setDrawImageDynamicMetadata(
                imageExtensionConfiguration.getDrawImageDynamicMetadata());

        this.imageExtensionConfiguration.setAddNonExistingPage(
                imageExtensionConfiguration.getAddNonExistingPage());

        this.imageExtensionConfiguration.setId(imageExtensionConfiguration.getId());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getExtensionClassName() {
        // Fully qualified class name kept as a plain string literal, so renaming or moving that
        // class requires updating it here by hand.
        return "de.dorrevia.moms.server.stack.extension.extensions.ImageExtension";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDocumentParametersToSelect() {
        // Delegates to the configuration, so it includes names added in OMS mode and needs
        // validateConfiguration to have assigned the field first.
        return imageExtensionConfiguration.getDocumentParametersToSelect();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getParameterNamesOfRequestedParameters(int eventType) {
        // Only event type 2 yields names. The field itself is returned, so callers see later
        // additions, and any changes they make reach this validator.
        if (eventType == 2) {
            return requestedRuntimeParameters;
        }

        // Every other event type gets null rather than an empty list, so callers must check for
        // null.
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setValidatorCache(ValidatorCache validatorCache) {
        // Stored for the constant URL existence check done during later validation.
        this.validatorCache = validatorCache;
    }
}
