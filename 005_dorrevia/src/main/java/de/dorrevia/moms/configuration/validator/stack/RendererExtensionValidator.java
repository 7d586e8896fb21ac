/*
 * Reads a renderer extension's XML element into a RendererExtensionConfiguration, adds every
 * problem it finds to the invalidConfigurationInfos collection as an ERROR or WARNING, and then
 * answers the stack's questions about events, parameters, resources and scopes from that
 * configuration. validateConfiguration must run first. It creates or reuses the superclass's
 * printfileCoverpageConfiguration and keeps the same object in rendererExtensionConfiguration, so
 * the parent's coverpage parsing and this class's renderer parsing fill one shared object. Every
 * getter below reads that field, so calling one before validateConfiguration dereferences null.
 * createRendererExtensionConfiguration works in the other direction: it turns a configuration
 * object back into a StackExtension whose attribute node uses the same attribute names.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.extension.stack.GroupingExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.KeyConfiguration;
import de.dorrevia.moms.configuration.extension.stack.PrintfileCoverpageConfiguration;
import de.dorrevia.moms.configuration.extension.stack.RendererExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.model.stack.StackExtension;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.exolab.castor.types.AnyNode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uses parentInfo, invalidConfigurationInfos, nodeResolver, ATTR_OUTPUT_DESTINATION,
 * validateDestination and addStackCoverpageConfigurationToAnyNode without declaring them, so they
 * come from the superclass chain. validateCoverpageConfiguration depends on those inherited
 * collection and resolver fields rather than on method parameters.
 */
public class RendererExtensionValidator extends PrintfileCoverpageRendererValidator
{
    /**
     * Written as the class name of the StackExtension built by
     * createRendererExtensionConfiguration.
     */
    public final static String EXTENSION_CLASS_NAME = "de.dorrevia.moms.server.stack.extension.renderer.RendererExtension";
    /**
     * Legacy attribute, read only when none of the three render flags ends up true after the newer
     * attributes are parsed.
     */
    private final static String ATTR_OUTPUT_MODE = "outputMode";
    private final static String ATTR_RENDER_SINGLE_DOCUMENTS = "renderSingleDocuments";
    private final static String ATTR_RENDER_COLLECTFILE = "renderCollectFile";
    private final static String ATTR_RENDER_DOCUMENT_GROUP = "renderDocumentGroup";
    private final static String ATTR_OUTPUT_FILENAME_PREFIX = "outputFilenamePrefix";
    private final static String ATTR_OUTPUT_FILENAME_EXTENSION = "outputFilenameExtension";
    private final static String ATTR_PERSIST_INTERPRETED_DOC = "persistInterpretedDocument";
    private final static String ATTR_PERSIST_RENDERED_DOCUMENTS = "persistRenderedDocuments";
    private final static String ATTR_PERSIST_RENDERED_DOCUMENT_GROUP = "persistRenderedDocumentGroup";
    private final static String ATTR_RENDER_INPUT = "renderInput";
    private final static String ATTR_PRN_RESOURCE_NAME = "prnResourceName";
    private final static String ATTR_GRP_RESOURCE_NAME = "grpResourceName";
    private final static String ATTR_GROUP_NAME = "groupName";
    static String ATTR_COLLECTFILE_PARAMETER_NAME_PREFIX = "collectFileParameterNamePrefix";

    /**
     * Refers to the same object as super.printfileCoverpageConfiguration once
     * validateConfiguration has run, and is null until then.
     */
    private RendererExtensionConfiguration rendererExtensionConfiguration;

    /**
     * Appended to the collect-file parameter name prefix in getParametersNamesOfStoredParameters.
     */
    public static final String PARAM_NAME_DESTINATION = "destination";

    public static final String PARAM_NAME_SELECTED_PRINTER = "selectedPrinter";

    protected static String ATTR_FINISHING_PRESET = "finishingPreset";

    protected static String ATTR_PARALLEL_STACK_PRINT_FILES_TARGET_LOCATION = "parallelStackPrintFilesTargetLocation";

    /**
     * Parsing order matters because later checks read flags set earlier: render flags, then the
     * outputMode fallback, then the no-output error, then the destination, group and renderInput
     * settings, then key configuration and parallel options. At the end,
     * parallelStackPrintFilesTargetLocation is passed to ParallelStackPrintFilesTargetLocation.of.
     * Any recognised value other than TEMP_COLLECT_ROOT_FOLDER, or TEMP_COLLECT_ROOT_FOLDER
     * without parallel processing, is stored as COLLECT_ROOT_FOLDER. When of yields nothing, the
     * existing setting is left unchanged.
     */
    @Override
    public void validateConfiguration(Element extensionConfigElement, NodeResolver nodeResolver,
        ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
        PrintingParameterValidator printingParameterValidator,
        Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration)
    {
        // Creating the renderer subtype here lets the cast below succeed on a first call. A
        // configuration the parent already holds must be a RendererExtensionConfiguration, or the
        // cast throws ClassCastException.
        if (super.printfileCoverpageConfiguration == null)
            super.printfileCoverpageConfiguration = new RendererExtensionConfiguration();

        this.rendererExtensionConfiguration = (RendererExtensionConfiguration) super.printfileCoverpageConfiguration;

        // The superclass fills the same shared object, so its coverpage settings, such as position
        // and placeholders, are in place before validateCoverpageConfiguration reads them.
        super.validateConfiguration(extensionConfigElement, nodeResolver, extensionConfiguration, parameterValidator,
            printingParameterValidator, invalidConfigurationInfos, stack, configuration);

        // Without an element, only the parent's handling and the creation of the configuration
        // object take place, and no renderer error is reported.
        if (extensionConfigElement == null)
            return;

        // DOM getAttribute returns an empty string for a missing attribute, so this null test does
        // not skip it. Boolean.parseBoolean("") is false, so an absent attribute sets the flag to
        // false.
        String value = extensionConfigElement.getAttribute(ATTR_RENDER_SINGLE_DOCUMENTS);
        if (value != null)
            this.rendererExtensionConfiguration.setRenderSingleDocuments(Boolean.parseBoolean(value));

        value = extensionConfigElement.getAttribute(ATTR_RENDER_COLLECTFILE);
        if (value != null)
            this.rendererExtensionConfiguration.setRenderCollectFile(Boolean.parseBoolean(value));

        value = extensionConfigElement.getAttribute(ATTR_RENDER_DOCUMENT_GROUP);
        if (value != null)
            this.rendererExtensionConfiguration.setRenderDocumentGroup(Boolean.parseBoolean(value));

        // Unlike the three render flags, an empty value is skipped here, so the configuration's
        // default persist setting survives.
        value = extensionConfigElement.getAttribute(ATTR_PERSIST_INTERPRETED_DOC);
        if (value != null && !value.equals(""))
            this.rendererExtensionConfiguration.setPersistInterpretedDocument(Boolean.parseBoolean(value));

        // fall back to old outputMode attribute if no new output specifies were found
        if (!this.rendererExtensionConfiguration.isRenderCollectFile()
            && !this.rendererExtensionConfiguration.isRenderSingleDocuments()
            && !this.rendererExtensionConfiguration.isRenderDocumentGroup())
        {
            // getT maps the string to an OutputMode. An unknown string throws
            // IllegalArgumentException, which is reported below against the outputMode attribute
            // instead of stopping validation.
            value = extensionConfigElement.getAttribute(ATTR_OUTPUT_MODE);
            if (value != null && value.length() > 0)
            {
                try
                {
                    RendererExtensionConfiguration.OutputMode outputMode = RendererExtensionConfiguration.outputModes.getT(value);
                    // APPEND_DOCUMENT enables only the collect file, SINGLE_DOCUMENT enables only
                    // single documents, and SINGLE_AND_APPEND_DOCUMENT enables both. Any other
                    // mode leaves all flags false, which leads to the no-output error unless the
                    // interpreted document is persisted.
                    switch (outputMode)
                    {
                        case APPEND_DOCUMENT:
                            this.rendererExtensionConfiguration.setRenderCollectFile(true);
                            break;
                        case SINGLE_AND_APPEND_DOCUMENT:
                            this.rendererExtensionConfiguration.setRenderCollectFile(true);
                            this.rendererExtensionConfiguration.setRenderSingleDocuments(true);
                            break;
                        case SINGLE_DOCUMENT:
                            this.rendererExtensionConfiguration.setRenderSingleDocuments(true);
                            break;
                        default:
                            break;
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        this.parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("RendererExtensionValidator.invalidOutputMode"), value),
                        nodeResolver.resolveElement(extensionConfigElement, ATTR_OUTPUT_MODE)));
                }
            }
        }

        // Persisting the interpreted document alone counts as a valid output. The value passed to
        // the message is whichever attribute was read last, either outputMode or
        // persistInterpretedDocument.
        if (!this.rendererExtensionConfiguration.isRenderSingleDocuments()
            && !this.rendererExtensionConfiguration.isRenderCollectFile()
            && !this.rendererExtensionConfiguration.isRenderDocumentGroup()
            && !this.rendererExtensionConfiguration.isPersistInterpretedDocument())
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                this.parentInfo,
                InvalidConfigurationInfo.Severity.ERROR,
                MessageFormat.format(Messages.getString("RendererExtensionValidator.noOutputSpecified"), value),
                nodeResolver.resolveElement(extensionConfigElement, null)));
        }

        // A destination is checked only when something is actually rendered, so a persist-only
        // configuration needs none.
        if (this.rendererExtensionConfiguration.isRenderSingleDocuments()
            || this.rendererExtensionConfiguration.isRenderCollectFile()
            || this.rendererExtensionConfiguration.isRenderDocumentGroup())
            validateDestination(extensionConfigElement);

        // The filename prefix is read only for collect files, so it is ignored when that flag is
        // false.
        if (this.rendererExtensionConfiguration.isRenderCollectFile())
        {
            value = extensionConfigElement.getAttribute(ATTR_OUTPUT_FILENAME_PREFIX);
            if (value != null && !value.equals(""))
                this.rendererExtensionConfiguration.setOutputFilenamePrefix(value);
        }

        // Rendering a document group requires both grpResourceName and a groupName that names a
        // group of this stack. Each missing or wrong value gets its own error, and parsing
        // continues.
        if (this.rendererExtensionConfiguration.isRenderDocumentGroup())
        {
            value = extensionConfigElement.getAttribute(ATTR_GRP_RESOURCE_NAME);
            if (value != null && value.length() > 0)
            {
                this.rendererExtensionConfiguration.setGrpResourceName(value);
            }
            else
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    this.parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("RendererExtensionValidator.grpResourceNameNotSet"), value),
                    nodeResolver.resolveElement(extensionConfigElement, ATTR_GRP_RESOURCE_NAME),
                    ATTR_GRP_RESOURCE_NAME, true));
            }
            value = extensionConfigElement.getAttribute(ATTR_GROUP_NAME);
            if (value != null && value.length() > 0)
            {
                // getGroupByName returning null means the stack defines no such group, which is
                // reported with the StackValidator message below.
                GroupingExtensionConfiguration group = stack.getGroupByName(value);
                if (group != null)
                {
                    this.rendererExtensionConfiguration.setGroupName(value);
                    // With parallel stacks, meaning more than one and parallel document
                    // collections, the group must be processed in one parallel stack. For example,
                    // maxParallelStacks 4, parallel processing on and isProcessInOnePstack false
                    // gives an error, but the group name is still stored.
                    if (stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel() && !group.isProcessInOnePstack())
                        invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                            this.parentInfo,
                            InvalidConfigurationInfo.Severity.ERROR,
                            MessageFormat.format(Messages.getString("RendererExtensionValidator.groupNotProcessedInOnePStack"), value),
                            nodeResolver.resolveElement(extensionConfigElement, ATTR_GROUP_NAME)));
                }
                else
                {
                    // The message is formatted with both the group name and the stack name.
                    invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                        this.parentInfo,
                        InvalidConfigurationInfo.Severity.ERROR,
                        MessageFormat.format(Messages.getString("StackValidator.groupChangeNotExists"), value,
                            stack.getName()), nodeResolver.resolveElement(extensionConfigElement, ATTR_GROUP_NAME)));
                }
            }
            else
            {
                invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                    this.parentInfo,
                    InvalidConfigurationInfo.Severity.ERROR,
                    MessageFormat.format(Messages.getString("RendererExtensionValidator.groupNameNotSet"), value),
                    nodeResolver.resolveElement(extensionConfigElement, ATTR_GROUP_NAME),
                    ATTR_GROUP_NAME, true));
            }
            // Read only inside the document-group branch, so without group rendering this setting
            // keeps its default.
            value = extensionConfigElement.getAttribute(ATTR_PERSIST_RENDERED_DOCUMENT_GROUP);
            if (value != null && !value.equals(""))
                this.rendererExtensionConfiguration.setPersistRenderedDocumentGroup(Boolean.parseBoolean(value));
        }

        value = extensionConfigElement.getAttribute(ATTR_OUTPUT_FILENAME_EXTENSION);
        if (value != null && !value.equals(""))
            this.rendererExtensionConfiguration.setOutputFilenameExtension(value);

        value = extensionConfigElement.getAttribute(ATTR_PERSIST_RENDERED_DOCUMENTS);
        if (value != null && !value.equals(""))
            this.rendererExtensionConfiguration.setPersistRenderedDocuments(Boolean.parseBoolean(value));

        // The four named RenderInput values select fixed resource names. Any other non-empty value
        // is itself taken as the MFD resource name. Every MFD choice turns off MCJ interpretation
        // and overrides persistInterpretedDocument to false, even if that attribute was set to
        // true above. An empty or missing value keeps the configuration's defaults.
        value = extensionConfigElement.getAttribute(ATTR_RENDER_INPUT);
        if (value != null && !value.equals(""))
        {
            if (value.equals(RendererExtensionConfiguration.RenderInput.INTERPRET_GENERATED_MCJ.toString()))
            {
                rendererExtensionConfiguration.setMcjResourceName("STACK_MCJ");
                this.rendererExtensionConfiguration.setDoInterpretMCJ(true);
            }
            else if (value.equals(RendererExtensionConfiguration.RenderInput.INTERPRET_EXISTING_MCJ.toString()))
            {
                rendererExtensionConfiguration.setMcjResourceName("PREV_OR_CURR_STACK_MCJ");
                this.rendererExtensionConfiguration.setDoInterpretMCJ(true);
            }
            else if (value.equals(RendererExtensionConfiguration.RenderInput.RENDER_GENERATED_MFD.toString()))
            {
                rendererExtensionConfiguration.setMfdResourceName("STACK_INTERPRETED_DOC");
                this.rendererExtensionConfiguration.setDoInterpretMCJ(false);
                this.rendererExtensionConfiguration.setPersistInterpretedDocument(false);
            }
            else if (value.equals(RendererExtensionConfiguration.RenderInput.RENDER_EXISTING_MFD.toString()))
            {
                rendererExtensionConfiguration.setMfdResourceName("PREV_OR_CURR_STACK_INTERPRETED_DOC");
                this.rendererExtensionConfiguration.setDoInterpretMCJ(false);
                this.rendererExtensionConfiguration.setPersistInterpretedDocument(false);
            }
            else
            {
                // A custom value, for example an MFD resource produced by an earlier extension, is
                // used verbatim as the requested resource name in
                // getResourceNamesOfRequestedResources.
                rendererExtensionConfiguration.setMfdResourceName(value);
                this.rendererExtensionConfiguration.setDoInterpretMCJ(false);
                this.rendererExtensionConfiguration.setPersistInterpretedDocument(false);
            }
        }

        value = extensionConfigElement.getAttribute(ATTR_PRN_RESOURCE_NAME);
        if (value != null && !value.equals(""))
            this.rendererExtensionConfiguration.setPrnResourceName(value);

        value = extensionConfigElement.getAttribute(ATTR_COLLECTFILE_PARAMETER_NAME_PREFIX);
        if (value != null && !value.equals(""))
            this.rendererExtensionConfiguration.setCollectFileParameterNamePrefix(value);

        // Runs after the flags are parsed and only adds warnings, never errors.
        validateCoverpageConfiguration(stack, extensionConfigElement);

        // getElementsByTagName searches all descendants, not only direct children, so a nested
        // KeyConfiguration also triggers key parsing.
        NodeList nodeList = extensionConfigElement.getElementsByTagName("KeyConfiguration");
        if (nodeList.getLength() > 0)
        {
            // The sub-validator reports its own problems into the same collection and may return
            // null, which the null check below handles.
            KeyConfiguration keyConfiguration = new KeyConfigurationValidator().validate(extensionConfigElement,
                extensionConfigElement, parameterValidator, invalidConfigurationInfos, parentInfo, nodeResolver, stack);
            this.rendererExtensionConfiguration.setKeyConfiguration(keyConfiguration);

            // report metadata key groups that are not processed in one parallel stack
            if (this.rendererExtensionConfiguration.getKeyConfiguration() != null)
            {
                // Applies the same one-parallel-stack rule as groupName to every group that has at
                // least one key parameter. Group names not found in the stack are skipped without
                // an error here.
                for (String groupName : this.rendererExtensionConfiguration.getKeyConfiguration().getGroupKeyParameters().keySet())
                {
                    List<KeyConfiguration.KeyParameter> groupKeys = this.rendererExtensionConfiguration.getKeyConfiguration()
                        .getGroupKeyParameters().get(groupName);
                    if (groupKeys != null && groupKeys.size() > 0)
                    {
                        GroupingExtensionConfiguration group = stack.getGroupByName(groupName);
                        if (group != null && stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel()
                            && !group.isProcessInOnePstack())
                            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                                this.parentInfo,
                                InvalidConfigurationInfo.Severity.ERROR,
                                MessageFormat.format(Messages.getString("RendererExtensionValidator.metadataKeyGroupNotProcessedInOnePStack"), groupName),
                                nodeResolver.resolveElement(extensionConfigElement, null)));
                    }
                }
            }
        }

        // A missing attribute yields an empty string, which parses to false, so singlePage is
        // always overwritten.
        value = extensionConfigElement.getAttribute("singlePage");
        if (value != null)
            this.rendererExtensionConfiguration.setSinglePage(Boolean.parseBoolean(value));

        // Only an explicit "false", in any letter case, changes the setting. Any other value,
        // including a missing one, leaves the configuration's default.
        value = extensionConfigElement.getAttribute("reserveResourceIdRangeAlways");
        if (value != null && value.equalsIgnoreCase("false"))
            this.rendererExtensionConfiguration.setReserveResourceIdRangeAlways(false);

        // This only ever switches parallel processing on. A second call on a shared configuration
        // never resets it to false.
        if (stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel())
            this.rendererExtensionConfiguration.setProcessDocumentCollectionsParallel(true);

        this.rendererExtensionConfiguration.setUseResourceScopes(ResourceScopeExtensionConfigurationValidator
            .isUseResourceScope(extensionConfigElement));

        // isBlank also ignores whitespace-only values, not just empty ones.
        value = extensionConfigElement.getAttribute(ATTR_FINISHING_PRESET);
        if (value != null && !value.isBlank())
        {
            this.rendererExtensionConfiguration.setFinishingPreset(value);
        }

        // the temporary collect root folder is only kept when document collections are processed in parallel
        RendererExtensionConfiguration.ParallelStackPrintFilesTargetLocation.of(extensionConfigElement
                .getAttribute(ATTR_PARALLEL_STACK_PRINT_FILES_TARGET_LOCATION))
            .map(parallelStackPrintFilesTargetLocation -> this.rendererExtensionConfiguration
                    .isProcessCollectionsParallel()
                    && parallelStackPrintFilesTargetLocation == RendererExtensionConfiguration.ParallelStackPrintFilesTargetLocation.TEMP_COLLECT_ROOT_FOLDER
                ? RendererExtensionConfiguration.ParallelStackPrintFilesTargetLocation.TEMP_COLLECT_ROOT_FOLDER
                : RendererExtensionConfiguration.ParallelStackPrintFilesTargetLocation.COLLECT_ROOT_FOLDER)
            .ifPresent(this.rendererExtensionConfiguration::setParallelStackPrintFilesTargetLocation);
    }

    /**
     * Adds warnings only, and only when all three conditions hold: a coverpage position other than
     * NONE, a stack that continues on document errors, and placeholders that use printfile
     * document or sheet counts. START_END with more than one parallel stack and parallel document
     * collections produces both warnings. END without parallel processing produces none.
     */
    private void validateCoverpageConfiguration(Stack stack, Element extensionConfigElement)
    {
        if (this.rendererExtensionConfiguration.getPosition() == PrintfileCoverpageConfiguration.Position.NONE)
            return;

        if (!stack.getContinueOnDocumentError())
            return;

        // in case printfile coverpage placeholders contain number of printfile documents or sheets, for a stack which
        // shall continue on errors in case of errors in documents, the validator shows a warning if a case can occur
        // that the number of printfile documents is unknown or a dynamic number

        if (!this.rendererExtensionConfiguration.doPlaceHolderParametersContainPrintfileDocumentOrSheetCount())
            return;

        // DOCUMENT COUNT UNKNOWN AT START/START_END EVEN OF NOT PROCESSED DOCUMENT COLLECTIONS PARALLEL
        if (this.rendererExtensionConfiguration.getPosition() == PrintfileCoverpageConfiguration.Position.START
            || this.rendererExtensionConfiguration.getPosition() == PrintfileCoverpageConfiguration.Position.START_END)
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                this.parentInfo,
                InvalidConfigurationInfo.Severity.WARNING,
                Messages.getString("RendererExtensionValidator.docCountUnknownAtStartCoverPage"),
                nodeResolver.resolveElement(extensionConfigElement, null)));
        }

        // DOCUMENT COUNT UNKNOWN AT END IN CASE PROCESS DOCUMENT COLLECTIONS PARALLEL
        if ((this.rendererExtensionConfiguration.getPosition() == PrintfileCoverpageConfiguration.Position.END
            || this.rendererExtensionConfiguration.getPosition() == PrintfileCoverpageConfiguration.Position.START_END) 
                && stack.getMaxParallelStacks() > 1 && stack.isProcessDocCollectionParallel())
        {
            invalidConfigurationInfos.add(new InvalidConfigurationInfo(
                this.parentInfo,
                InvalidConfigurationInfo.Severity.WARNING,
                Messages.getString("RendererExtensionValidator.docCountUnknownAtEndCoverPage"),
                nodeResolver.resolveElement(extensionConfigElement, null)));
        }
    }

    /**
     * Returns null until validateConfiguration has run.
     */
    public RendererExtensionConfiguration getRendererExtensionConfiguration()
    {
        return rendererExtensionConfiguration;
    }

    @Override
    public int[] getEventsToCall()
    {
        return rendererExtensionConfiguration.getEventsToCall();
    }

    /**
     * Events 0 and 4 report the same two names, split by parallel processing: parallel
     * configurations store them at event 0 and others at event 4, so each configuration uses
     * exactly one of the two. With prefix "cf" the names are "cfdestination" and
     * "cfindexesOfDocsNotRenderedToCollectFile". Events 1 and 5 report three pstack names when a
     * collect file is rendered. Every other case returns null rather than an empty list.
     */
    @Override
    public List<String> getParametersNamesOfStoredParameters(int eventId)
    {
        if (eventId == 0)
        {
            if (rendererExtensionConfiguration.isProcessCollectionsParallel())
            {
                return Arrays.asList(rendererExtensionConfiguration.getCollectFileParameterNamePrefix()
                        + PARAM_NAME_DESTINATION, rendererExtensionConfiguration
                        .getCollectFileParameterNamePrefix()
                    + "indexesOfDocsNotRenderedToCollectFile");
            }
        }
        else if (eventId == 4)
        {
            if (!rendererExtensionConfiguration.isProcessCollectionsParallel())
            {
                return Arrays.asList(rendererExtensionConfiguration.getCollectFileParameterNamePrefix()
                        + PARAM_NAME_DESTINATION, rendererExtensionConfiguration
                        .getCollectFileParameterNamePrefix()
                    + "indexesOfDocsNotRenderedToCollectFile");
            }
        }
        else if (eventId == 5 || eventId == 1)
        {
            if (rendererExtensionConfiguration.isRenderCollectFile())
            {
                return Arrays.asList(rendererExtensionConfiguration
                    .getCollectFileParameterNamePrefix()
                    + "pstackPrintFilesTargetLocation",
                    rendererExtensionConfiguration.getCollectFileParameterNamePrefix()
                        + "pstackcollect",
                    rendererExtensionConfiguration.getCollectFileParameterNamePrefix()
                        + "pstackCollectFileAbsPathAndName");
            }
        }
        return null;
    }

    /**
     * Complements getResourceNamesOfPersistentStoredResources: a rendered single document at event
     * 2, or a group at event 8, appears in this list only when it is not persisted. It always
     * returns a list, which is empty when nothing applies.
     */
    @Override
    public List<String> getResourceNamesOfTransientPutResources(int eventId)
    {
        List<String> putResources = new ArrayList<>();
        if (eventId == 2)
        {
            if (rendererExtensionConfiguration.isRenderSingleDocuments()
                && !rendererExtensionConfiguration.isPersistRenderedDocuments())
                putResources.add(rendererExtensionConfiguration.getPrnResourceName());
        }
        if (eventId == 8)
        {
            if (rendererExtensionConfiguration.isRenderDocumentGroup()
                && !rendererExtensionConfiguration.isPersistRenderedDocumentGroup())
                putResources.add(rendererExtensionConfiguration.getGrpResourceName());
        }
        return putResources;
    }

    /**
     * At event 2 the prn resource is listed when single documents are rendered and persisted, and
     * STACK_INTERPRETED_DOC is listed whenever the interpreted document is persisted, whatever the
     * render flags. At event 8 the group resource is listed when it is rendered and persisted.
     */
    @Override
    public List<String> getResourceNamesOfPersistentStoredResources(int eventId)
    {
        List<String> putResources = new ArrayList<>();

        if (eventId == 2)
        {
            if (rendererExtensionConfiguration.isRenderSingleDocuments()
                && rendererExtensionConfiguration.isPersistRenderedDocuments())
                putResources.add(rendererExtensionConfiguration.getPrnResourceName());

            if (rendererExtensionConfiguration.isPersistInterpretedDocument())
                putResources.add("STACK_INTERPRETED_DOC");
        }

        if (eventId == 8)
        {
            if (rendererExtensionConfiguration.isPersistRenderedDocumentGroup()
                && rendererExtensionConfiguration.isRenderDocumentGroup())
                putResources.add(rendererExtensionConfiguration.getGrpResourceName());
        }

        return putResources;
    }

    /**
     * Only event 2 requests resources, and other events return null. Interpreting an MCJ needs
     * ORIG_DOC plus the MCJ resource selected by renderInput. Otherwise only the MFD resource is
     * requested.
     */
    @Override
    public List<String> getResourceNamesOfRequestedResources(int eventId)
    {
        if (eventId != 2)
            return null;

        List<String> getResources = new ArrayList<>();

        if (rendererExtensionConfiguration.isDoInterpretMCJ())
        {
            getResources.add("ORIG_DOC");
            getResources.add(rendererExtensionConfiguration.getMcjResourceName());
        }
        else
            getResources.add(rendererExtensionConfiguration.getMfdResourceName());

        return getResources;
    }

    /**
     * Key runtime parameters are added only at event 2 and only when a KeyConfiguration was
     * parsed. Otherwise the superclass list is returned unchanged.
     */
    @Override
    public List<String> getParameterNamesOfRequestedParameters(int eventId)
    {
        List<String> parameterNames = super.getParameterNamesOfRequestedParameters(eventId);

        if (this.rendererExtensionConfiguration.getKeyConfiguration() == null
            || eventId != 2)
            return parameterNames;

        parameterNames.addAll(this.rendererExtensionConfiguration.getKeyConfiguration().getRuntimeParameterNames());

        return parameterNames;
    }

    /**
     * A null list from the superclass is replaced with a new one only when key parameter names
     * must be added. Without a key configuration, null is passed through.
     */
    @Override
    public List<String> getDocumentParametersToSelect()
    {
        List<String> parameterNames = super.getDocumentParametersToSelect();

        if (this.rendererExtensionConfiguration.getKeyConfiguration() == null)
            return parameterNames;

        if (parameterNames == null)
            parameterNames = new ArrayList<>();

        parameterNames.addAll(this.rendererExtensionConfiguration.getKeyConfiguration().getMomsParameterNames());

        return parameterNames;
    }

    /**
     * Writes only collect file, single documents, filename prefix, persist rendered documents,
     * filename extension, destination, persist interpreted document and prn resource name, plus
     * the coverpage attributes added by the inherited helper. Group, renderInput and key settings
     * are not written. Booleans are written with String.valueOf as "true" or "false", which
     * validateConfiguration reads back with Boolean.parseBoolean.
     */
    public static StackExtension createRendererExtensionConfiguration(RendererExtensionConfiguration outputPdfConfig)
    {
        AnyNode extensionConfiguration = new AnyNode(AnyNode.ELEMENT, "ExtensionConfiguration", null, null, null);
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, RendererExtensionValidator.ATTR_RENDER_COLLECTFILE,
            null, null, String.valueOf(outputPdfConfig.isRenderCollectFile())));
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, RendererExtensionValidator.ATTR_RENDER_SINGLE_DOCUMENTS,
            null, null, String.valueOf(outputPdfConfig.isRenderSingleDocuments())));
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, RendererExtensionValidator.ATTR_OUTPUT_FILENAME_PREFIX,
            null, null, outputPdfConfig.getOutputFilenamePrefix()));
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, RendererExtensionValidator.ATTR_PERSIST_RENDERED_DOCUMENTS,
            null, null, String.valueOf(outputPdfConfig.isPersistRenderedDocuments())));
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, RendererExtensionValidator.ATTR_OUTPUT_FILENAME_EXTENSION,
            null, null, outputPdfConfig.getOutputFilenameExtension()));
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, ATTR_OUTPUT_DESTINATION,
            null, null, outputPdfConfig.getDestination()));
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, RendererExtensionValidator.ATTR_PERSIST_INTERPRETED_DOC,
            null, null, String.valueOf(outputPdfConfig.isPersistInterpretedDocument())));
        extensionConfiguration.addAttribute(new AnyNode(AnyNode.ATTRIBUTE, RendererExtensionValidator.ATTR_PRN_RESOURCE_NAME,
            null, null, outputPdfConfig.getPrnResourceName()));

        addStackCoverpageConfigurationToAnyNode(extensionConfiguration, outputPdfConfig);

        StackExtension se = new StackExtension();
        se.setClassName(RendererExtensionValidator.EXTENSION_CLASS_NAME);
        se.setExtensionConfiguration(extensionConfiguration);
        return se;
    }

    /**
     * Always returns a one-element list, which holds null when no group name was stored.
     */
    @Override
    public List<String> getGroupNames()
    {
        return Arrays.asList(rendererExtensionConfiguration.getGroupName());
    }

    @Override
    public Map<ResourceScope, Set<String>> getScopesOfResources()
    {
        return rendererExtensionConfiguration.getScopesOfResources();
    }

    @Override
    public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
    {
        return rendererExtensionConfiguration.getScopesOfRuntimeParameters();
    }
}
