/*
 * Formats the document DOM into a document view, one page view at a time. Visitor callbacks for
 * the document, document part instances, sections and attachment sections each open a page
 * formatter, push it onto the formatter stack, and remember it as the last page formatter. Output
 * settings are turned into per-page target, parameter and staple metadata. The sources are layered
 * as section instance, then enclosing document part instances, then the root default. Marker scope
 * contexts are kept on stacks and fields that the end callbacks unwind in reverse order. Each new
 * section start resets the repeated and optional container registries and builds a fresh page
 * layout provider.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.ResolvedUriProviderContext;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.additional.ImageDetails;
import de.dorrevia.mtext.tonic.dom.additional.Pages;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetAllreadyExistsException;
import de.dorrevia.mtext.tonic.dom.oms.TargetInstance;
import de.dorrevia.mtext.tonic.dom.oms.TargetParam;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.OutputSettingsInstancesHolder;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.action.DelayedAction;
import de.dorrevia.mtext.tonic.format.action.PropertyAwareDelayedAction;
import de.dorrevia.mtext.tonic.format.container.ContainersRegister;
import de.dorrevia.mtext.tonic.format.container.OptionalContainerRegisteringVisitor;
import de.dorrevia.mtext.tonic.format.container.RepeatedContainerRegisteringVisitor;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.FormattingDetails;
import de.dorrevia.mtext.tonic.format.helper.PageLayoutProvider;
import de.dorrevia.mtext.tonic.format.helper.ResponsiveContentSizeProvider;
import de.dorrevia.mtext.tonic.format.marker.ScopeInstanceId;
import de.dorrevia.mtext.tonic.format.partial.ReformatManager;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.PageViewOptionalContainerInfo;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.propgroup.DocumentViewProperties;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.propgroup.MetadataProperties;
import de.dorrevia.mtext.tonic.view.propgroup.OutputControlProperties;
import de.dorrevia.mtext.tonic.view.propgroup.PageViewProperties;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;
import de.dorrevia.mtext.tonic.view.proptypes.Param;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadata;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadataKey;
import de.dorrevia.mtext.tonic.view.proptypes.Targets;
import de.dorrevia.mtext.tonic.view.proptypes.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Root of the partial formatter stack, whose view is the DocumentView. It implements
 * ContainersRegister so the registering visitors it starts can report the static and optional
 * containers of the current section back into its lists.
 */
public class PartialFormatterRoot extends
        AbstractPartialFormatter<AbstractPartialFormatter, DocumentView>
        implements ContainersRegister {

    /**
     * Value returned by getName.
     */
    private final static String NAME = "PFRoot";

    /**
     * Static containers that repeat on the pages of the current section. Filled through
     * registerRepeatedContainer while a section is visited, and cleared in initNewSectionStart.
     */
    private final List<RepeatedContainerInfo> mRepeatedContainers;

    /**
     * Optional containers of the current section. Filled through registerOptionalContainer,
     * cleared at each new section start, and read by appendPage to advertise their regions on each
     * page.
     */
    private final List<OptionalContainerInfo> mOptionalContainers;

    /**
     * True only while breakContainer runs for a real section break, and reset in its finally
     * block. While set, visitSectionStart builds a continuation page: no new section start, no
     * output settings and no targets.
     */
    private boolean mIsSectionBreakProcess;

    /**
     * One-shot flag set by setFirstPageReformat and consumed by the next breakContainer. When set,
     * that break is treated as a fresh section start instead of a continuation.
     */
    private boolean mFirstPageReformat;

    /**
     * Page side, duplex and layout state of the current section. Replaced in initNewSectionStart
     * and shared with the responsive manager.
     */
    private PageLayoutProvider mLayoutProvider;

    /**
     * Formatter progress counter taken when the last page was begun. validateBreakActions compares
     * against it to detect a page break that placed no content.
     */
    private int mPageProgress;

    private OptionalContainersManager mOptionalContainersManager;

    /**
     * The DOM document, returned by getElement.
     */
    private Document mDocument;
    /**
     * The last created page formatter.
     */
    private PartialFormatterPage mLastPageFormatter;

    /**
     * First page view created in the document. Used once at document end for the resource usage
     * statistics, then cleared.
     */
    private PageView mFirstPage;

    /**
     * Renderer metadata keys gathered from every page formatter. They are resolved again at
     * document end, once all pages exist, if reformatting is disabled.
     */
    private List<PartialFormatterPage.MetadataKeyRecalc> mRendererMetadataRecalc
            = new ArrayList<>();

    /**
     * Created lazily on the first addContainerWithoutRegion, keyed by container with all
     * registrations per container. Reset to null at each new section start.
     */
    private Map<AbstractContainer, List<RegisteredContainerInfo<?>>> mContainersWithoutRegion;

    /**
     * Set on the first registered optional container and never cleared in this class, so it
     * reports whether any section had one.
     */
    private boolean mOptionalContainersFound;

    /**
     * Page side requested by the break options of the current breakContainer, or null.
     * visitSectionStart compares it with the expected side to decide on a filler page.
     */
    private PageSide mForcePageSide;

    /**
     * Position of the current for-each document part instance within its part's instance list.
     * nextInstanceIndex uses it so each for-each iteration gets its own target index.
     */
    private int mDocumentPartForEachIndex = 0;

    /**
     * Saved outer for-each positions, pushed and popped only for parts with a for-each script.
     */
    private Stack<Integer> mDocumentPartForEachIndexStack = new Stack<>();

    /**
     * Document part instances currently open, innermost on top. getOutputSettingInstance reads the
     * top to find the section's output settings list.
     */
    private Stack<DocumentPartInstance> mVisitedDocumentPartInstanceStack = new Stack<>();

    /**
     * Index into the open document part instance's output settings instances, or -1 outside a part
     * with output settings. It is set to 0 (the part's own instance) on entry and incremented
     * before each section with output settings reads it. So the sections use entries 1, 2 and so
     * on.
     */
    private int mDocumentPartSectionIndex = -1;

    /**
     * Saved outer section indices, pushed at every document part instance start and popped at its
     * end, whatever the part type.
     */
    private Stack<Integer> mDocumentPartSectionIndexStack = new Stack<>();

    /**
     * Counts new section starts, attachment sections included. Starting at -1 gives the first
     * section index 0, which is written as FIRST_SECTION_PAGE_INDEX.
     */
    private int mSectionIndex = -1;

    /**
     * First output settings instance of the root part instance. It gives the document-wide staple
     * and the default targets added to every page.
     */
    OutputSettingsInstance mDefaultOutputSettingsInstance = null;

    /**
     * Output settings instances of the enclosing document part instances, outermost at the bottom.
     * Their targets and parameters are merged into each section's targets.
     */
    Stack<OutputSettingsInstance> mDocumentPartOutputSettingsInstances = new Stack<OutputSettingsInstance>();

    /**
     * Staple values in effect, innermost on top. Null staple values are never pushed.
     */
    Stack<Boolean> mStapleStates = new Stack<Boolean>();

    /**
     * Whether the top staple value has already been written to a page. Only the first page after a
     * push or pop receives it.
     */
    boolean mTopStapleUsed;

    /**
     * Set when a section with an explicit staple finishes. The next page whose staple is not
     * otherwise decided is then written with staple false, once.
     */
    boolean mForceStapleOff;

    /**
     * Next unused entry of the root part instance's output settings instances. It becomes 1 when
     * entry 0 is taken as the default.
     */
    private int mRootPartOutputSettingsIndex = 0;

    /**
     * Last number handed out for unnamed target instance ids. It starts at -1 so the first id is
     * "index:0".
     */
    private int mLastTargetInstanceIndex = -1;

    /**
     * For-each position that mLastTargetInstanceIndex was last taken for. -1 means none yet.
     */
    private int mLastDocumentPartEachIndex = -1;

    /**
     * Instance id of the logical document marker scope. It is the root's own id outside any
     * logical document part.
     */
    private String mMarkerLogicalDocumentContext;

    /**
     * Instance id of the section marker scope while a section is open, null otherwise. It decides
     * whether SECTION appears in the scope lists.
     */
    private String mMarkerSectionContext;

    /**
     * Copies parameters, staple and user data of a DOM output settings instance into the view
     * property type. That property type is what the page and document metadata store.
     */
    private de.dorrevia.mtext.tonic.view.proptypes.OutputSettings convertOutputSettings(OutputSettingsInstance outputSettingsInstance) {
        List<Param> parameters = convertParams(outputSettingsInstance.getParameters());
        List<UserData> userData = convertUserData(outputSettingsInstance.getUserData());
        de.dorrevia.mtext.tonic.view.proptypes.OutputSettings result = new de.dorrevia.mtext.tonic.view.proptypes.OutputSettings(parameters, outputSettingsInstance.getStaple(), userData);
        return result;
    }

    /**
     * Maps each DOM target parameter to a view Param with the same name and value, keeping order.
     */
    private List<Param> convertParams(List<TargetParam> params) {
        List<Param> parameters = new ArrayList<>();
        for (TargetParam param : params) {
            parameters.add(new Param(param.getName(), param.getValue()));
        }
        return parameters;
    }

    /**
     * Maps DOM user data entries to view UserData, carrying the name and its expression.
     */
    private List<UserData> convertUserData(List<de.dorrevia.mtext.tonic.dom.oms.UserData> params) {
        List<UserData> userData = new ArrayList<>();
        for (de.dorrevia.mtext.tonic.dom.oms.UserData param : params) {
            userData.add(new UserData(param.getName(), param.getExpression()));
        }
        return userData;
    }

    /**
     * The document view comes from the formatter's view factory. The logical document context
     * starts as the root id, so markers outside any logical document resolve against the whole
     * document.
     */
    public PartialFormatterRoot(TonicFormatter formatter, Document document) {
        super(formatter, null, formatter.getViewFactory().createDocument(),
                null);
        mRepeatedContainers = new ArrayList<>();
        mOptionalContainers = new ArrayList<>();
        mOptionalContainersManager = new OptionalContainersManager();
        mDocument = document;
        mMarkerLogicalDocumentContext = getId();
    }

    /**
     * Writes the document-level metadata and takes the root default output settings. That default
     * is entry 0 of the root part instance, and it only applies when the root part's document
     * declares output settings.
     */
    @Override
    public DOMVisitorResult visitDocumentStart(Document element, Map map)
            throws DOMVisitorException {
        DocumentView view = getView();
        view.setProperty(MetadataProperties.IDENTIFIER, element.getId());
        view.setProperty(MetadataProperties.BASE, BaseContext.checkBase(element.getBase()));
        view.setProperty(HyphenationSpellcheckingProperties.LANGUAGE, LanguageContext.get());
        if (getFormatter().isResponsivePageFormat()) {
            view.setProperty(DocumentViewProperties.RESPONSIVE, Boolean.TRUE);
        }

        RootPartInstance rootPartInstance = element.getRoot().getRootPartInstance();
        RootPart rootPart = element.getRoot().getRootPart();

        if (rootPart != null && rootPart.getDocument() != null) {
            Document document = rootPart.getDocument();
            OutputSettings outputSettings = document.getOutputSettings();
            if (outputSettings != null) {
                if (rootPartInstance != null && rootPartInstance.getOutputSettingsInstances() != null
                        && rootPartInstance.getOutputSettingsInstances().size() > 0) {
                    mDefaultOutputSettingsInstance = rootPartInstance.getOutputSettingsInstances().get(0);
                    // The default staple sits at the bottom of the staple stack for the whole
                    // document and is popped in visitDocumentEnd.
                    pushStapleState(mDefaultOutputSettingsInstance.getStaple());
                    view.setProperty(MetadataProperties.OUTPUT_SETTINGS,
                            convertOutputSettings(mDefaultOutputSettingsInstance));
                    // Entry 0 is now the document default, so root-level sections draw their
                    // instances from entry 1 onward.
                    mRootPartOutputSettingsIndex = 1;
                }
            }
        }

        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Opens a document part instance. Each push here is undone by visitDocumentPartInstanceEnd
     * under the same conditions, so the stacks stay balanced across nesting.
     */
    @Override
    public DOMVisitorResult visitDocumentPartInstanceStart(
            DocumentPartInstance element, Map map)
            throws DOMVisitorException {

        // A logical document opens its own marker scope
        String logicalDocumentId = getLogicalDocumentId(element);
        if (logicalDocumentId != null) {
            mMarkerLogicalDocumentContext = logicalDocumentId;
            getFormatter().getFormattingDetails().startLogicalDocument(logicalDocumentId);
        }

        // Saved for every part so the end callback can restore it without knowing which branch
        // ran.
        mDocumentPartSectionIndexStack.push(mDocumentPartSectionIndex);
        AbstractPart part = element.getPart();
        if (hasForEach(part)) {
            List<AbstractPartInstance> partInstanceList = element
                    .getPartInstanceIndex().getPartInstanceList(part);
            mDocumentPartForEachIndexStack.push(mDocumentPartForEachIndex);
            // For example, the third iteration of a for-each part gets 2. A changed value makes
            // nextInstanceIndex hand out a new target index.
            mDocumentPartForEachIndex = partInstanceList.indexOf(element);
        }
        if (part instanceof DocumentPart) {
            mVisitedDocumentPartInstanceStack.push(element);
            // Output settings are pushed only when the instance actually carries instances. The
            // section index still switches to 0 so that sections of this part look up their
            // instances in it.
            if (((DocumentPart) part).getOutputSettings() != null) {
                if (element.getOutputSettingsInstances() != null && !element.getOutputSettingsInstances().isEmpty()) {
                    OutputSettingsInstance outputSettingsInstance = element.getOutputSettingsInstances().get(0);
                    mDocumentPartOutputSettingsInstances.push(outputSettingsInstance);
                    pushStapleState(outputSettingsInstance.getStaple());
                }
                mDocumentPartSectionIndex = 0;
            } else {
                // -1 marks a document part without output settings.
                mDocumentPartSectionIndex = -1;
            }
        }
        return super.visitDocumentPartInstanceStart(element, map);
    }

    /**
     * Resolves a PartRef to its target part. It returns an id only for logical document parts,
     * built from the instance hash code, so the start and end callbacks compute the same id for
     * the same instance.
     */
    private String getLogicalDocumentId(DocumentPartInstance element) {
        AbstractPart part = element.getPart();
        if (part == null) {
            return null;
        }
        if (part instanceof PartRef) {
            part = ((PartRef) part).getPart();
            if (part == null) {
                return null;
            }
        }
        if (part instanceof DocumentPart && ((DocumentPart) part).isLogicalDocument()) {
            return "LogicalDocument." + element.hashCode();
        }
        return null;
    }

    /**
     * Closes a document part instance in the reverse order of the start callback. For a logical
     * document it restores the outer marker context and flushes that scope's static containers on
     * the last page.
     */
    @Override
    public DOMVisitorResult visitDocumentPartInstanceEnd(
            DocumentPartInstance element, DOMVisitorResult currentResult)
            throws DOMVisitorException {

        String logicalDocumentId = getLogicalDocumentId(element);
        if (logicalDocumentId != null) {
            mMarkerLogicalDocumentContext = getFormatter().getFormattingDetails().endLogicalDocument();
            // With no outer logical document left, markers fall back to the whole-document scope.
            if (mMarkerLogicalDocumentContext == null) {
                mMarkerLogicalDocumentContext = getId();
            }
            if (mLastPageFormatter != null) {
                // The last page formatter is made current only for the flush, and the finally
                // block pops it even if producing the containers fails.
                pushPartialFormatter(mLastPageFormatter);
                try {
                    mLastPageFormatter.produceStaticContainers(getFormatter()
                            .isResponsivePageFormat(), true, PageNumberScope.LOGICALDOCUMENT);
                } finally {
                    mLastPageFormatter.popPartialFormatter();
                }
            }
        }

        mDocumentPartSectionIndex = mDocumentPartSectionIndexStack.pop();
        AbstractPart part = element.getPart();
        if (hasForEach(part)) {
            mDocumentPartForEachIndex = mDocumentPartForEachIndexStack.pop();
        }
        if (part instanceof DocumentPart) {
            mVisitedDocumentPartInstanceStack.pop();
            OutputSettings outputSettings = ((DocumentPart) part).getOutputSettings();
           // Pops only when the top belongs to this part's output settings, because the start
           // callback pushed only when the instance had entries.
           if (!mDocumentPartOutputSettingsInstances.empty() && outputSettings != null && outputSettings == mDocumentPartOutputSettingsInstances.peek().getOutputSettings()) {
                mDocumentPartOutputSettingsInstances.pop();
            }
            if (element.getOutputSettingsInstances() != null && !element.getOutputSettingsInstances().isEmpty()) {
                // Staple pop matches the push done at start; popStapleState also checks that the
                // part's output settings define a staple.
                popStapleState((DocumentPart) part);
            }
        }
        return super.visitDocumentPartInstanceEnd(element, currentResult);
    }

    /**
     * A for-each counts only when it has a non-empty script; parts with an empty script are
     * treated as single instances.
     */
    private boolean hasForEach(AbstractPart abstractPart) {
        ForEach forEach = abstractPart.getForEach();
        if (forEach != null && !Utils.isEmpty(forEach.getScript())) {
            return true;
        }
        return false;
    }

    /**
     * Builds a page's targets in three layers: the section instance's own targets, then the
     * document part targets, then the root defaults. Media hidden at a higher layer are skipped in
     * the lower ones. Consecutive instances of the same Target without explicit ids share one
     * index with a suffix. For example, three expansions numbered 4 become "index:4", "index:4_1"
     * and "index:4_2".
     */
    private Targets buildTargets(AbstractSection<? extends Element, ?, ?> element,
                                 PageView pageView, OutputSettingsInstance outputSettingsInstance) {
        Set<String> invisibleTargetMedia = new HashSet<>();
        Targets.Builder builder = new Targets.Builder();
        Target prevTarget = null;

        if (outputSettingsInstance != null) {
            int targetForEachIndex = 0;
            for (TargetInstance targetInstance : outputSettingsInstance.getTargets()) {
                // A new Target restarts the per-target counter, so only repeated instances of one
                // Target get suffixes.
                if (targetInstance.getTarget() != prevTarget) targetForEachIndex = 0;
                prevTarget = targetInstance.getTarget();
                if (targetInstance.isVisible()) {
                    String explicitInstanceId = targetInstance.getInstanceId();
                    String instanceId = getInstanceId(targetForEachIndex, explicitInstanceId);
                    de.dorrevia.mtext.tonic.view.proptypes.Target target = builder.getTarget(targetInstance.getMedium(), instanceId, targetInstance.getCopies(), targetInstance.getReplacements());
                    // The builder already holds a target with this medium and id. For the first
                    // instance of a Target that is reported as a duplicate through the global
                    // handler, while later expansions count as extra internal copies.
                    if (target != null && instanceId.equals(target.getInstanceId())) {

                        if (targetForEachIndex == 0) {
                            TargetAllreadyExistsException.globalHandler(new TargetAllreadyExistsException(element,
                                    FormatterMessagesService.Instance.get()
                                            .targetAlreadyExists(targetInstance.getMedium(), instanceId)));
                        } else {
                            target.incInternalCopies();
                        }
                    } else {
                        de.dorrevia.mtext.tonic.view.proptypes.Target buildTarget = buildTarget(targetInstance.getMedium(),
                                instanceId, targetInstance.getParameters(), targetInstance.getReplacements(),
                                targetInstance.getCopies(), targetInstance.getOutputPaging());
                        builder.addTarget(buildTarget);
                    }
                    targetForEachIndex++;
                } else {
                    // Recorded so the document part and default layers do not add a target for
                    // this medium.
                    invisibleTargetMedia.add(targetInstance.getMedium());
                }
            }
        }
        // The output settings are written here, before the lower target layers are merged, and are
        // independent of whether any target is built.
        buildOutputSettings(pageView, outputSettingsInstance);
        buildDefaultDocumentPartTargets(element, builder, invisibleTargetMedia);
        buildDefaultTargets(element, builder, invisibleTargetMedia);
        return builder.build();
    }

    /**
     * Decides the page's staple value, first match wins. An unused top of the staple stack is
     * applied and marked used. Once used, later pages get an explicit null. With an empty stack, a
     * pending forced off writes false once. The property is written only when an instance exists
     * or one of these branches set the staple.
     */
    private void buildOutputSettings(PageView pageView, OutputSettingsInstance outputSettingsInstance) {
        de.dorrevia.mtext.tonic.view.proptypes.OutputSettings outputSettings = outputSettingsInstance != null ? convertOutputSettings(outputSettingsInstance) : new de.dorrevia.mtext.tonic.view.proptypes.OutputSettings(new ArrayList<Param>(), null, null);
        boolean setOutputSetting = outputSettingsInstance != null;
        if (!mStapleStates.empty() && !mTopStapleUsed) {
            outputSettings.setStaple(mStapleStates.peek());
            mTopStapleUsed = true;
            setOutputSetting = true;
        } else if (mTopStapleUsed) {
            outputSettings.setStaple(null);
            setOutputSetting = true;
        } else if (mForceStapleOff) {
            outputSettings.setStaple(false);
            setOutputSetting = true;
            mForceStapleOff = false;
        }
        addDefaultOutpuSettingsParams(outputSettings);
        if (setOutputSetting) {
            pageView.setProperty(MetadataProperties.OUTPUT_SETTINGS, outputSettings);
        }
    }

    /**
     * Merges the innermost document part's parameters under the page's own parameters. Later puts
     * win, so for part a=1, b=2 and page b=3 the result holds a=1 and b=3. The result order
     * follows the HashMap, not the input.
     */
    private void addDefaultOutpuSettingsParams(de.dorrevia.mtext.tonic.view.proptypes.OutputSettings outputSettings) {
        Map<String, Param> params = new HashMap<>();
        if (!mDocumentPartOutputSettingsInstances.empty()) {
            for (TargetParam param : mDocumentPartOutputSettingsInstances.peek().getParameters()) {
                params.put(param.getName(), new Param(param.getName(), param.getValue()));
            }
        }
        for (Param param : outputSettings.getParameters()) {
            params.put(param.getName(), param);
        }
        outputSettings.getParameters().clear();
        outputSettings.getParameters().addAll(params.values());
    }

    /**
     * Returns null for sections without output settings. A section directly under a part, or under
     * an extension definition inside one, takes entry mDocumentPartSectionIndex of the innermost
     * open part instance. Any other section takes the next root part entry and advances that
     * index. The stack must not be empty in the part case, since Stack.lastElement throws on an
     * empty stack.
     */
    private OutputSettingsInstance getOutputSettingInstance(AbstractSection abstractSection) {
        if (abstractSection.getOutputSettings() == null) {
            return null;
        }
        Element parent = abstractSection.getParent();
        if (parent instanceof AbstractPart || (parent instanceof ExtensionDef && parent.getParent() instanceof AbstractPart)) {
            DocumentPartInstance dpi = mVisitedDocumentPartInstanceStack.lastElement();
            if(dpi.getPart() == parent || (parent instanceof DocumentExtensionDef && parent.getParent() == dpi.getPart())) {
                if (dpi instanceof OutputSettingsInstancesHolder) {
                    OutputSettingsInstancesHolder outputSettinsHolder = (OutputSettingsInstancesHolder) dpi;
                    List<OutputSettingsInstance> outputSettingsInstances = outputSettinsHolder.getOutputSettingsInstances();
                        if (outputSettingsInstances != null) {
                           return outputSettingsInstances.get(mDocumentPartSectionIndex);
                    }
                }
            }
        }else{
            List<OutputSettingsInstance> outputSettings = abstractSection.getRoot().getRootPartInstance().getOutputSettingsInstances();
            if(outputSettings != null) {
                return outputSettings.get(mRootPartOutputSettingsIndex++);
            }
        }
        return null;

    }

    /**
     * Collects targets from every open document part instance, outermost first, because a Stack
     * iterates from its bottom element. Returns an empty list when none are open.
     */
    private List<TargetInstance> getDocumentPartsTargetInstances() {
        List<TargetInstance> result = new ArrayList<>();
        if (!mDocumentPartOutputSettingsInstances.empty()) {
            for (OutputSettingsInstance osInstance : mDocumentPartOutputSettingsInstances) {
                for (TargetInstance targetInstance : osInstance.getTargets()) {
                    result.add(targetInstance);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Adds the document part targets not hidden by the section layer. Where a target with the same
     * medium and id exists, only parameters missing from it are added. Its copies are raised only
     * when that target was built within this call. At the end the part-level hidden media are
     * added to the caller's set so the root defaults skip them too.
     */
    private void buildDefaultDocumentPartTargets(AbstractSection<? extends Element, ?, ?> element,
                                                 Targets.Builder builder, Set<String> sectionInvisibleTargetMedia) {
        List<TargetInstance> targetInstances = getDocumentPartsTargetInstances();
        Map<String, de.dorrevia.mtext.tonic.view.proptypes.Target> sameLevelTarget = new HashMap<>();
        int targetForEachIndex = 0;
        Set<String> documentPartInvisibleTargetMedia = new HashSet<>();
        for (TargetInstance target : targetInstances) {
            String medium = target.getMedium();
            // Hidden entries are collected separately and only merged into the shared set after
            // the loop, so they do not suppress other part targets in this loop.
            if(!target.isVisible()) {
                documentPartInvisibleTargetMedia.add(medium);
                continue;
            }

            /** do not build overridden invisible document part targets at section level */
            if (!sectionInvisibleTargetMedia.contains(medium) && target.isVisible()) {
                String explicitInstanceId = target.getInstanceId();
                String instanceId = getInstanceId(targetForEachIndex, explicitInstanceId);

                /** Iterate over params if target exists. Only allow same medium and instanceId in targets and set attribute copies with + 1. */
                de.dorrevia.mtext.tonic.view.proptypes.Target targetProp = builder.getTarget(medium, instanceId, target.getCopies(), target.getReplacements());
                if (targetProp != null && (targetProp.getInstanceId().equals(instanceId))) {
                    if (sameLevelTarget.get(instanceId) != null) {
                        targetProp.incInternalCopies();
                    }
                    for (TargetParam param : target.getParameters()) {
                        if (!targetProp.hasParam(param.getName())) {
                            targetProp.getParameters().add(new Param(param.getName(), param.getValue()));
                        }
                    }
                } else {
                    de.dorrevia.mtext.tonic.view.proptypes.Target buildTarget = buildTarget(medium, instanceId, target.getParameters(),
                            target.getReplacements(), target.getCopies(), target.getOutputPaging());
                    builder.addTarget(buildTarget);
                    sameLevelTarget.put(instanceId, buildTarget);
                    // Unlike the section layer, the suffix counter advances only when a new target
                    // is built and is not reset per Target.
                    targetForEachIndex++;
                }
            }
        }
        sectionInvisibleTargetMedia.addAll(documentPartInvisibleTargetMedia);
    }

    /**
     * Adds the root default targets unless their medium is null or hidden by a higher layer.
     * Existing targets only receive missing parameters and, for ones built in this call, extra
     * copies.
     */
    private void buildDefaultTargets(AbstractSection<? extends Element, ?, ?> element,
                                     Targets.Builder builder, Set<String> invisibleTargetMedia) {
        if (mDefaultOutputSettingsInstance != null) {
            int targetForEachIndex = 0;
            Target prevTarget = null;
            Map<String, de.dorrevia.mtext.tonic.view.proptypes.Target> sameLevelTarget = new HashMap<>();
            for (TargetInstance target : mDefaultOutputSettingsInstance.getTargets()) {
                String medium = target.getMedium();
                if (medium == null || invisibleTargetMedia.contains(medium) || !target.isVisible()) {
                    // Skipped entries still advance the counter and remember their Target, so
                    // suffixes of the visible expansions keep their positions.
                    targetForEachIndex++;
                    prevTarget = target.getTarget();
                    continue;
                }
                if(prevTarget != target.getTarget()) targetForEachIndex = 0;

                String targetInstanceId = getInstanceId(targetForEachIndex, target.getInstanceId());
                de.dorrevia.mtext.tonic.view.proptypes.Target targetProp = builder.getTarget(medium, targetInstanceId, target.getCopies(), target.getReplacements());
                if (targetProp != null) {
                    if (sameLevelTarget.get(targetInstanceId) != null) {
                        targetProp.incInternalCopies();
                    }
                    for (TargetParam param : target.getParameters()) {
                        if (!targetProp.hasParam(param.getName())) {
                            targetProp.getParameters().add(new Param(param.getName(), param.getValue()));
                        }
                    }
                } else {
                    de.dorrevia.mtext.tonic.view.proptypes.Target buildTarget = buildTarget(medium, targetInstanceId, target.getParameters(), target.getReplacements(), target.getCopies(), target.getOutputPaging());
                    builder.addTarget(buildTarget);
                    sameLevelTarget.put(targetInstanceId, buildTarget);
                }
                targetForEachIndex++;
                prevTarget = target.getTarget();
            }
        }
    }

    /**
     * An explicit id becomes "id:" plus that id. Otherwise the id is "index:" plus the shared
     * index, with "_n" appended for the n-th repeat of one Target, for example "index:2_1" for the
     * second expansion.
     */
    private String getInstanceId(int targetForEachIndex, String explicitInstanceId) {
        String instanceId;
        if (!Utils.isEmpty(explicitInstanceId)) {
            instanceId = "id:" + explicitInstanceId;
        } else {
            int targetInstanceIndex = nextInstanceIndex();
            instanceId = "index:" + Integer.toString(targetInstanceIndex) + (targetForEachIndex == 0 ? "" : "_" + Integer.toString(targetForEachIndex));
        }
        return instanceId;
    }

    /**
     * Hands out a new number only when the document part for-each position differs from the last
     * one used. For example, positions 0, 0, 1, 0 yield 0, 0, 1, 2, so all targets of one
     * iteration share a number.
     */
    private int nextInstanceIndex() {
        if (mLastDocumentPartEachIndex < 0 || mLastDocumentPartEachIndex != mDocumentPartForEachIndex) {
            mLastTargetInstanceIndex++;
            mLastDocumentPartEachIndex = mDocumentPartForEachIndex;
        }
        return mLastTargetInstanceIndex;
    }

    /**
     * A null staple means no staple setting, so nothing is pushed. A push clears the used flag so
     * the next page receives the new value.
     */
    private void pushStapleState(Boolean state) {
        if (state != null) {
            mStapleStates.push(state);
            mTopStapleUsed = false;
        }
    }

    /**
     * Pops only when the holder's output settings define a staple. Callers must pair this with a
     * pushStapleState that pushed a value, or the stack gets out of step.
     */
    private void popStapleState(OutputSettingsHolder element) {
        if (element.getOutputSettings() != null && element.getOutputSettings().getStaple() != null) {
            mStapleStates.pop();
            mTopStapleUsed = false;
        }
    }

    /**
     * Builds the view target from the DOM values, copying each parameter and replacement. A null
     * copies or paging value is passed on as is.
     */
    private de.dorrevia.mtext.tonic.view.proptypes.Target buildTarget(String targeMedium, String targetInstanceId, Iterable<TargetParam> params, Iterable<Replace> replacements, Integer copies, OutputPaging outputPaging) {
        de.dorrevia.mtext.tonic.view.proptypes.Target.Builder builder = new de.dorrevia.mtext.tonic.view.proptypes.Target.Builder();
        builder.setMedium(targeMedium);
        builder.setInstanceId(targetInstanceId);
        for (TargetParam targetParam : params) {
            builder.addParameter(new Param(targetParam.getName(), targetParam.getValue()));
        }
        for (Replace replace : replacements) {
            builder.addReplace(new de.dorrevia.mtext.tonic.view.proptypes.Replace(replace.getFrom(), replace.getTo(), replace.getType(), replace.getScope(), replace.isReplaceToParameter()));
        }
        builder.setCopies(copies);
        builder.setOutputPaging(outputPaging);
        return builder.build();
    }

    /**
     * Ends the document. It flushes the last page's static containers for the logical document and
     * then the document scope, passing true where a section start passes false. It then pops the
     * formatter stack and resets the part indices. Last come the root staple, the metadata
     * recalculation and the resource statistics.
     */
    @Override
    public DOMVisitorResult visitDocumentEnd(Document element,
                                             DOMVisitorResult currentResult)
            throws DOMVisitorException {
        if (mLastPageFormatter != null) {
            boolean responsivePageFormat = getFormatter()
                    .isResponsivePageFormat();
            pushPartialFormatter(mLastPageFormatter);
            try {
                mLastPageFormatter.produceStaticContainers(
                        responsivePageFormat, true,
                        PageNumberScope.LOGICALDOCUMENT);
                mLastPageFormatter.produceStaticContainers(
                        responsivePageFormat, true, PageNumberScope.DOCUMENT);
            } finally {
                mLastPageFormatter.popPartialFormatter();
            }
            // Cleared so no later callback flushes this page again.
            mLastPageFormatter = null;
        }
        popPartialFormatter();

        mDocumentPartForEachIndex = 0;
        mDocumentPartSectionIndex = -1;

        RootPartInstance rootPartInstance = element.getRoot().getRootPartInstance();
        if (rootPartInstance != null && rootPartInstance.getOutputSettingsInstances() != null
                && rootPartInstance.getOutputSettingsInstances().size() > 0) {
            // Mirrors the push in visitDocumentStart, which also ran only when the root part
            // instance had output settings instances.
            popStapleState(element);
        }
        if(!getFormatter().isReformatEnabled()){
            recalcPagesRendererMetadataProperties();
        }
        if (mFirstPage != null) {
            PartialFormatterPage.generateResourcesUsageStatistics(mFirstPage);
            mFirstPage = null;
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Resolves every collected metadata key again and overwrites each entry of the view's renderer
     * metadata with the same key. Views without renderer metadata are left alone.
     */
    private void recalcPagesRendererMetadataProperties() {
        mRendererMetadataRecalc.forEach(k -> {
            List<RendererMetadataKey> recalculatedKeys = PartialFormatterPage.getResolvedRendererMetadataKeys
                    (k
                            .getKeysContainer(), k.getKey().getScope(), k.getContainer(), k.getInstanceElement(), k.getView(),
                            null);
            RendererMetadata metadata = k.getView().getProperty(MetadataProperties.RENDERER_METADATA);
            if (metadata != null) {
                List<RendererMetadataKey> rendererMetadataKeys = metadata.getRendererMetadataKeys();
                recalculatedKeys.forEach(r -> {
                    for (int i = 0; i < rendererMetadataKeys.size(); i++) {
                        if (rendererMetadataKeys.get(i).getKey().equals(r.getKey())) {
                            rendererMetadataKeys.set(i, r);
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts a page for a section, either a new section start or a continuation page during a
     * section break. The previous page's static containers are first flushed for the logical
     * document and document scopes. Then the page cleanup runs and the page is appended, with
     * targets and section properties only on a new start. The new page formatter is pushed and
     * becomes the last page formatter.
     */
    @Override
    public DOMVisitorResult visitSectionStart(Section element, Map userData)
            throws DOMVisitorException {
        if (mLastPageFormatter != null) {
            boolean responsivePageFormat = getFormatter()
                    .isResponsivePageFormat();
            mLastPageFormatter.produceStaticContainers(responsivePageFormat,
                    false, PageNumberScope.LOGICALDOCUMENT);
            mLastPageFormatter.produceStaticContainers(responsivePageFormat,
                    false, PageNumberScope.DOCUMENT);
        }

        String elementId = getElementIDOverride(userData);
        // An id override from the user data wins; otherwise the id comes from the element and the
        // current part instance.
        if (elementId == null) {
            elementId = ViewFactory
                    .makeViewId(element, getCurrentInstance());
        }
        newPageCleanup(elementId, !mIsSectionBreakProcess, element, userData);
        if (mIsSectionBreakProcess) {
            DuplexMode printerMode = mLayoutProvider.getDuplexMode();
            // On duplex output a forced side that differs from the expected side needs one filler
            // page. The filler is finished at once and the cleanup runs again before the real
            // page.
            if (printerMode != DuplexMode.SIMPLEX && mForcePageSide != null
                    && mForcePageSide != mLayoutProvider.getExpectedPageSide()) {
                // Insert an extra page so the next page lands on the forced page side

                PageView pageView = appendPage(element, elementId);
                PartialFormatterPage pageFormatter = new PartialFormatterPage.PartialFormatterSectionPage(
                        getFormatter(), this, element, pageView, null,
                        mLayoutProvider);
                pageFormatter.pageFormatEventStart();
                pushPartialFormatter(pageFormatter);

                setOutputControlProperties(element, pageView, !mIsSectionBreakProcess);
                pageFormatter.initViewProperties();

                collectMetadataKeysForRecalc(pageFormatter);
                pageFormatter.finishPage(false);

                getFormatter().getFormattingDetails()
                        .incrementSectionPageCounter();

                newPageCleanup(elementId, !mIsSectionBreakProcess, element, userData);
            }
        }

        PageView pageView = appendPage(element, elementId);
        OutputSettingsInstance outputSettingsInstance = null;
        // Continuation pages skip this block, so the section index, staple, section id and targets
        // are set only on a section's first page.
        if (!mIsSectionBreakProcess) {
            if (element.getOutputSettings() != null) {
                // Increments before addPageViewTargets reads the index, so the first section of a
                // part uses entry 1 of the part instance's list.
                mDocumentPartSectionIndex++;
                pushStapleState(element.getOutputSettings().getStaple());
            }

            mSectionIndex++;
            String sectionId = element.getId() != null ? element.getId() : "";
            pageView.setProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_ID, sectionId);
            if (getFormatter().isIncludeSectionIndex()) {
                pageView.setProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_INDEX, mSectionIndex);
            }
            outputSettingsInstance = addPageViewTargets(element, pageView);
        }
        PartialFormatterPage pageFormatter = new PartialFormatterPage.PartialFormatterSectionPage(
                getFormatter(), this, element, pageView, userData,
                mLayoutProvider);
        // Kept for the resource usage statistics at document end.
        if (mFirstPage == null) {
            mFirstPage = pageView;
        }
        pageFormatter.setOutputSettingsInstance(outputSettingsInstance);
        if (!mIsSectionBreakProcess) {
            // Continuation pages keep the context of the section's first page, so section markers
            // span the whole section.
            mMarkerSectionContext = "PFSection" + pageFormatter.getId();
        }
        pageFormatter.pageFormatEventStart();
        pushPartialFormatter(pageFormatter);

        setOutputControlProperties(element, pageView, !mIsSectionBreakProcess);
        pageFormatter.initViewProperties();

        collectMetadataKeysForRecalc(pageFormatter);

        // Snapshot for validateBreakActions to detect a following break with no progress.
        mPageProgress = getFormatter().getProgressCounter();
        mLastPageFormatter = pageFormatter;
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Appends a page view and tells the optional containers manager that a page began. Regions of
     * optional containers with a non-empty region reference are listed on the page. The property
     * is left unset when none qualify.
     */
    private PageView appendPage(Section element, String elementId) {
        PageView pageView = getViewFactory().appendPage(getView(), element,
                elementId);
        mOptionalContainersManager.sectionStart();
        if (!mOptionalContainers.isEmpty()) {
            List<PageViewOptionalContainerInfo> pageViewOptionalContainerInfos = new ArrayList<PageViewOptionalContainerInfo>();
            for (OptionalContainerInfo optionalContainerInfo : mOptionalContainers) {
                String regionRef = optionalContainerInfo.getContainer()
                        .getStyle().getRegionRef();
                if (Utils.isNotEmpty(regionRef)) {
                    pageViewOptionalContainerInfos
                            .add(new PageViewOptionalContainerInfo(regionRef));
                }
            }
            if (!pageViewOptionalContainerInfos.isEmpty()) {
                pageView.setProperty(
                        PageViewProperties.OPTIONAL_CONTAINER_REGIONS,
                        pageViewOptionalContainerInfos);
            }
        }
        return pageView;
    }

    /**
     * Keeps the page's renderer metadata keys for recalcPagesRendererMetadataProperties at
     * document end.
     */
    private void collectMetadataKeysForRecalc(PartialFormatterPage pageFormatter) {
        List<PartialFormatterPage.MetadataKeyRecalc> keys = pageFormatter.getRendererMetadataKeysForRecalc();
        mRendererMetadataRecalc.addAll(keys);
    }

    /**
     * Ends a section. When the section enforces a last back page, output is duplex and the next
     * page would be a back side, one extra page is appended and finished. The section's staple is
     * then popped and the section marker context cleared. A section with an explicit staple makes
     * the next undecided page staple off.
     */
    public void finishSection(AbstractSection element)
            throws DOMVisitorException {

        Style<?> style = element.getStyle();
        Boolean enforceLastBackpage = style
                .getProperty(SectionProperties.ENFORCE_LAST_BACK_PAGE);
        DuplexMode printerMode = mLayoutProvider.getDuplexMode();
        PageSide nextPageSide = mLayoutProvider.getExpectedPageSide();
        if (Boolean.TRUE.equals(enforceLastBackpage)
                && !DuplexMode.SIMPLEX.equals(printerMode)
                && PageSide.BACK.equals(nextPageSide)) {
            String elementId = ViewFactory
                    .makeViewId(element, getCurrentInstance());
            // Passing false means the extra page is not a new section start, so containers and
            // layout of the section stay in place.
            newPageCleanup(elementId, false, element, null);
            getFormatter().getFormattingDetails().incrementSectionPageCounter();
            PageView pageView = getViewFactory().appendPage(getView(), element, null);
            PartialFormatterPage pageFormatter;
            // Any section that is not a Section is handled as an AttachmentSection here.
            if (element instanceof Section) {
                pageFormatter = new PartialFormatterPage.PartialFormatterSectionPage(
                        getFormatter(), this, (Section) element, pageView,
                        null, mLayoutProvider);
            } else {
                pageFormatter = new PartialFormatterAttachmentPage(
                        getFormatter(), this, (AttachmentSection) element,
                        pageView, null, mLayoutProvider);
            }
            pushPartialFormatter(pageFormatter);
            pageFormatter.pageFormatEventStart();
            setOutputControlProperties(element, pageView, false);
            pageFormatter.initViewProperties();
            collectMetadataKeysForRecalc(pageFormatter);
            mPageProgress = getFormatter().getProgressCounter();
            mLastPageFormatter = pageFormatter;
            // This extra page is finished with true, unlike filler and attachment pages, which
            // pass false.
            pageFormatter.finishPage(true);
        }
        popStapleState(element);
        mMarkerSectionContext = null;

        if(element.getOutputSettings() != null && element.getOutputSettings().getStaple() != null){
            mForceStapleOff = true;
        }
    }

    /**
     * Resolves the section's output settings instance, builds the targets and writes them only if
     * any exist. The instance is returned for the page formatter.
     */
    private OutputSettingsInstance addPageViewTargets(AbstractSection<? extends Element, ?, ?> element, PageView pageView) {
        OutputSettingsInstance outputSettingsInstance = getOutputSettingInstance(element);
        Targets targets = buildTargets(element, pageView, outputSettingsInstance);
        if (!targets.getTargets().isEmpty()) {
            pageView.setProperty(MetadataProperties.TARGETS, targets);
        }
        return outputSettingsInstance;
    }

    /**
     * Writes the section's duplex mode on every page. The page side is written only at a new
     * section start on non-simplex output and when it is not NEXT. A null duplex mode counts as
     * non-simplex, because SIMPLEX.equals(null) is false.
     */
    private void setOutputControlProperties(AbstractSection element,
                                            PageView pageView, boolean isNewSectionStart) {
        Style<?> style = element.getStyle();
        DuplexMode duplexMode = style
                .getProperty(SectionProperties.DUPLEX_MODE);
        pageView.setProperty(OutputControlProperties.DUPLEX_MODE, duplexMode);
        if (isNewSectionStart && !DuplexMode.SIMPLEX.equals(duplexMode)) {
            PageSide pageSide = style
                    .getProperty(SectionProperties.PAGE_SIDE);
            if (!PageSide.NEXT.equals(pageSide)) {
                pageView.setProperty(
                        OutputControlProperties.PAGE_SIDE, pageSide);
            }
        }
    }

    /**
     * The visitor walks the section and calls registerRepeatedContainer back on this object with
     * each container and its part instance path.
     */
    private void registerRepeatedContainers(AbstractSection element, Map userData)
            throws DOMVisitorException {
        RepeatedContainerRegisteringVisitor visitor = new RepeatedContainerRegisteringVisitor(
                this, getFormatter().getCurrentInstancePath());
        element.accept(visitor, userData);
    }

    /**
     * Starts an attachment section and adds its first page. A pending load is reported and the
     * section gets no page. A failed load without a data URI is reported the same way. With a data
     * URI, OMIT skips the section silently, USE_ALTERNATIVE loads the alternative resource, and
     * any other mode is reported.
     */
    @Override
    public DOMVisitorResult visitAttachmentSectionStart(
            AttachmentSection element, Map userData)
            throws DOMVisitorException {

        mOptionalContainersManager.sectionStart();

        // The section index and staple advance even for an empty attachment, so entries of the
        // part instance's list stay aligned with the sections.
        if (element.getOutputSettings() != null) {
            mDocumentPartSectionIndex++;
            pushStapleState(element.getOutputSettings().getStaple());
        }
        if (!element.isEmpty()) {
            Pages attachmentPages = null;
            // Load the attachment pages
            AttachmentSection.AttachmentResourceKey key = null;
            try {
                key = element.createResourceKey(getCurrentInstance(), getDocumentLanguage());
                attachmentPages = getAttachments().loadResource(key);
            } catch (ResourceLoadPendingException e) {
                // Enqueued resource loads are a part of deferred document
                // processing. In this case, we abort this operation.
                ElementException.globalHandler(new ElementException(element,
                        e.getLocalizedMessage(), e));
                return DOMVisitorResult.CONTINUE;
            } catch (ResourceLoaderException e) {
                if (!DataUri.hasUriSet(element.getDataUri())) {
                    ElementException.globalHandler(new ElementException(element, e
                            .getLocalizedMessage(), e));
                    return DOMVisitorResult.CONTINUE;
                }
                if (IfNotExist.OMIT.equals(element.getDataUri()
                        .getIfNotExist())) {
                    //attachment section with datauri is completely omited in formatted
                    return DOMVisitorResult.CONTINUE;
                } else if (IfNotExist.USE_ALTERNATIVE.equals(element
                        .getDataUri().getIfNotExist())) {
                    key = element.createDataUriAlternativeResourceKey(getCurrentInstance(), getDocumentLanguage());
                    try {
                        attachmentPages = getAttachments()
                                .loadResource(key);
                    } catch (ResourceLoaderException e2) {
                        ElementException.globalHandler(new ElementException(element, e
                                .getLocalizedMessage(), e2));
                        return DOMVisitorResult.CONTINUE;
                    }
                } else {
                    ElementException.globalHandler(new ElementException(
                            element, e.getLocalizedMessage(), e));
                    return DOMVisitorResult.CONTINUE;
                }
            }
            // Reported when loading failed for a non-empty page range and produced no images. The
            // URL is used if set, otherwise the data URI.
            if (getAttachments().hasFailed(key) && element.getPageRange() != null && element.getPageRange().trim().length() > 0 && attachmentPages.getImages().size() == 0) {
                String uri = element.getURL();
                if (Utils.isEmpty(uri)) {
                    DataUri dataUri = element.getDataUri();
                    uri = dataUri == null ? null : dataUri.getUri();
                }
                ElementException.globalHandler(new ElementException(element, FormatterMessagesService.Instance.get().invalidPageRange(element.getPageRange(), uri)));
            }

            ResolvedUriProviderContext uriContext = ContextRegistry.getInstance().get(ResolvedUriProviderContext.class);
            // Records the resolved URI of the first page only when a resolved-URI context is
            // registered.
            if (uriContext != null && attachmentPages.getFirstPageDetails() != null) {
                uriContext.addResolvedName(attachmentPages.getFirstPageDetails().getDimensions().getAbsoluteURI(), element);
            }
            PartialFormatterAttachmentPage pageFormatter = addAttachmentPage(element,
                    attachmentPages.getFirstPageDetails(), true, userData);
            mMarkerSectionContext = "PFSEction" + pageFormatter.getId();
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Acts only when the top formatter is an attachment page. Unless that page is being
     * reformatted, the pages are loaded again and every image after the first gets its own page.
     * For three images this finishes page one, adds page two, finishes it and adds page three,
     * then ends the section on the last formatter. Load failures here throw instead of going to
     * the global handler.
     */
    @Override
    public DOMVisitorResult visitAttachmentSectionEnd(
            AttachmentSection element, DOMVisitorResult currentResult)
            throws DOMVisitorException {
        AbstractPartialFormatter peekFormatter = getFormatter()
                .peekPartialFormatter();
        if (peekFormatter instanceof PartialFormatterAttachmentPage) {
            PartialFormatterAttachmentPage pageFormatter = (PartialFormatterAttachmentPage) peekFormatter;
            if (!pageFormatter.isPageReformat()) {
                Pages attachmentPages;
                try {
                    attachmentPages = getAttachments().loadResource(
                            element, getCurrentInstance(), getDocumentLanguage());
                } catch (ResourceLoaderException e) {
                    // We encountered an error when loading the resource.
                    if (!DataUri.hasUriSet(element.getDataUri())) {
                        throw new DOMVisitorException(e);
                    } else {
                        if (IfNotExist.OMIT.equals(element.getDataUri()
                                .getIfNotExist())) {
                            //attachment section with datauri is completely omited in formatted
                            return DOMVisitorResult.CONTINUE;
                        } else if (IfNotExist.USE_ALTERNATIVE.equals(element
                                .getDataUri().getIfNotExist())) {
                            AttachmentSection.AttachmentResourceKey key = element.createDataUriAlternativeResourceKey(getCurrentInstance(), getDocumentLanguage());
                            try {
                                attachmentPages = getAttachments()
                                        .loadResource(key);
                            } catch (ResourceLoaderException e2) {
                                throw new DOMVisitorException(e2);
                            }
                        } else {
                            throw new DOMVisitorException(e);
                        }
                    }
                }
                if (attachmentPages != null && attachmentPages.hasMorePages()) {
                    ItemList<ImageDetails> pages = attachmentPages.getImages();
                    // Index 0 was already placed by visitAttachmentSectionStart.
                    for (int pageIndex = 1; pageIndex < pages.size(); ++pageIndex) {
                        // each further attachment page gets its own page
                        // formatter, without a section start
                        pageFormatter.finishPage(false);
                        pageFormatter.getSectionDetails()
                                .incrementSectionPageCounter();
                        pageFormatter = addAttachmentPage(element,
                                pages.get(pageIndex), false, null);
                    }
                }
            }
            return pageFormatter.sectionEnd(element);
        }
        return DOMVisitorResult.CONTINUE;
    }

    /**
     * Adds one attachment page, as the first page of the section or as a follow-on page. The
     * output settings, section index and first-page properties are set only for a new start. The
     * page size is evaluated before the view properties are initialised, and the image is then
     * added as the page's item.
     */
    private PartialFormatterAttachmentPage addAttachmentPage(
            AttachmentSection element, ImageDetails imageDetails,
            boolean isNewSectionStart, Map userData)
            throws DOMVisitorException {
        String elementId = getElementIDOverride(userData);
        if (elementId == null) {
            elementId = ViewFactory.makeViewId(element,
                    getCurrentInstance());
        }
        newPageCleanup(elementId, isNewSectionStart, element, userData);
        PageView pageView = getViewFactory().appendPage(getView(), element,
                elementId);
        ViewPropertiesHandler.setElementType(pageView,
                ElementType.ATTACHMENT);
        OutputSettingsInstance outputSettingsInstance = null;
        if (isNewSectionStart) {
            mSectionIndex++;
            outputSettingsInstance = addPageViewTargets(element, pageView);

            String sectionId = element.getId() != null ? element.getId() : "";
            pageView.setProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_ID, sectionId);
            if(getFormatter().isIncludeSectionIndex()) {
                pageView.setProperty(FormatterStyleProperties.FIRST_SECTION_PAGE_INDEX, mSectionIndex);
            }
        }
        PartialFormatterAttachmentPage pageFormatter = new PartialFormatterAttachmentPage(
                getFormatter(), this, element, pageView, null, mLayoutProvider);
        if (outputSettingsInstance != null) {
            pageFormatter.setOutputSettingsInstance(outputSettingsInstance);
        }
        pageFormatter.pageFormatEventStart();
        pushPartialFormatter(pageFormatter);

        setOutputControlProperties(element, pageView, isNewSectionStart);
        // Without image details the page is created with no attachment item.
        if (imageDetails == null) {
            pageFormatter.initViewProperties();
        } else {
            evaluateAttachmentOriginalPageSizeProperty(element, imageDetails);
            pageFormatter.initViewProperties();
            pageFormatter.addAttachmentItem(imageDetails);
        }
        collectMetadataKeysForRecalc(pageFormatter);
        mLastPageFormatter = pageFormatter;
        return pageFormatter;
    }

    /**
     * Only when the style asks for original page sizes, the current page layout is set to the
     * attachment's own dimensions. A serialization failure is wrapped in a DOMVisitorException.
     */
    private void evaluateAttachmentOriginalPageSizeProperty(
            AttachmentSection element, ImageDetails imageDetails)
            throws DOMVisitorException {
        if (element.getStyle().getOriginalPageSizes()) {
            PageLayout attachmentLayout;
            try {
                attachmentLayout = PageLayout
                        .createAttachmentPageLayout(imageDetails
                                .getDimensions());
            } catch (SerializationException e) {
                throw new DOMVisitorException(e);
            }
            getFormatter().getFormattingDetails().setCurrentPageLayout(
                    attachmentLayout);
        }
    }

    /**
     * Resets per-page state before a page is appended. The document page number is the current
     * page count plus one, so with four pages the next is number 5. A new section start also
     * clears the notes, resets the section state and re-registers the section's repeated and
     * optional containers.
     */
    private void newPageCleanup(String sectionId, boolean isNewSectionStart,
                                AbstractSection element, Map userData) throws DOMVisitorException {
        getSharedSize().clear();
        getNotesManager().resetFootnotesFormatter();

        getFormatter().getFormattingDetails().setDocumentPageNumber(
                getView().getChildCount() + 1);
        if (isNewSectionStart) {
            getNotesManager().cleanup();
            // Must run before the registering calls, because it clears the lists they fill.
            initNewSectionStart(sectionId, element.getStyle());

            registerRepeatedContainers(element, userData);
            registerOptionalContainers(element, userData);
        }
    }

    /**
     * Resets the container registries and builds the section's page layout provider from its
     * style. Without a section property group the defaults are page 1, front side and long-edge
     * duplex. The expected page side carries over from the previous section only when the duplex
     * mode is unchanged. Otherwise the section starts on a front page.
     */
    private void initNewSectionStart(String sectionId, Style<?> style) {
        mRepeatedContainers.clear();
        mOptionalContainers.clear();
        mContainersWithoutRegion = null;
        int firstPageNumber = 1;
        boolean pageNumberContinues = false;
        PageSide nextPageSide = PageSide.FRONT;
        DuplexMode duplex = DuplexMode.DUPLEX_LONG_EDGE;
        DuplexMode previousDuplex = DuplexMode.DUPLEX_LONG_EDGE;
        PageLayouts layouts = null;
        ResponsiveLayouts responsiveLayout = null;
        if (style.isPropertyGroupSupported("SectionPropertyGroup")) {
            Integer firstPage = style
                    .getProperty(SectionProperties.PAGE_NUMBER_START);
            if (firstPage != null) {
                firstPageNumber = firstPage;
                // For example, when the previous section ended on page 7, numbering continues at
                // 8.
                if (firstPageNumber == Integer.MIN_VALUE) {
                    // Start the numbering immediately after the current page
                    firstPageNumber = getFormatter().getFormattingDetails()
                            .getSectionPageNumber() + 1;
                    pageNumberContinues = true;
                }
            }
            duplex = style.getProperty(SectionProperties.DUPLEX_MODE);
            layouts = style.getProperty(SectionProperties.PAGE_LAYOUTS);
            if (getFormatter().isResponsivePageFormat()) {
                ResponsiveLayoutRef responsiveLayoutRef = style.getProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF);
                if (responsiveLayoutRef != null) {
                    responsiveLayout = responsiveLayoutRef.getReferencedResponsiveLayouts();
                }
            }
        }
        if (mLayoutProvider != null) {
            previousDuplex = mLayoutProvider.getDuplexMode();
        }
        if (mLayoutProvider != null && duplex.equals(previousDuplex)) {
            nextPageSide = mLayoutProvider.getExpectedPageSide();
        }
        FormattingDetails formattingDetails = getFormatter()
                .getFormattingDetails();
        formattingDetails.newSectionStart(firstPageNumber,
                pageNumberContinues, sectionId);
        PageLayoutProvider layoutProvider = new PageLayoutProvider(
                firstPageNumber, nextPageSide, style);
        if (PageSide.BACK.equals(nextPageSide) && layouts != null) {
            // Zwei Nachbarsections auf unterschiedliche Seitenlayouts für
            // dieselbe PageTye erfordern eine gerade erste Seite:
            PageLayout previous = formattingDetails.getCurrentPageLayout();
            // The old provider is used here; it is non-null because a BACK side only comes from
            // it.
            if (previous != null) {
                PageLayouts defaultPageLayouts = getFormatter().getDefaults()
                        .getPageLayouts();
                PageType type = layoutProvider.getPageType(1, layouts);
                PageLayout pageLayout = mLayoutProvider.getPageLayout(type,
                        layouts, defaultPageLayouts, formattingDetails,
                        getElement());
                // With different page sizes the section restarts on a front side, so its first
                // page is not printed on the back of the previous one.
                if (!previous.getPageSize().equals(pageLayout.getPageSize())) {
                    layoutProvider = new PageLayoutProvider(firstPageNumber,
                            PageSide.FRONT, style);
                }
            }
        }
        mLayoutProvider = layoutProvider;
        getFormatter().getResponsiveManager().setLayoutProvider(mLayoutProvider);

        // Responsive layout setup is skipped when the formatter only freezes the DOM.
        if (!getFormatter().isFreezingDomOnly()) {
            if (responsiveLayout != null) {
                ResponsiveContentSizeProvider sizeProvider = getFormatter()
                        .getResponsiveContentSizeProvider();
                mLayoutProvider.setContentSizeProvider(sizeProvider);
                mLayoutProvider.intResponsiveLayout(responsiveLayout);
                // Store the responsive region as the current region
                getFormatter()
                        .getFormattingDetails()
                        .setRegion("Responsive",
                                Point.valueOf((int) (sizeProvider
                                        .provideContentWidthMpt()),
                                        2146293096),
                                null);
            }
        }
    }

    /**
     * Replays delayed actions on a new page. It validates the break first, which may throw or
     * change the ignore-keep setting. It then decides whether this is a continuation or a fresh
     * first page and records the forced page side before the inherited break runs. The
     * section-break flag is always reset afterwards, even on failure.
     */
    @Override
    public DOMVisitorResult breakContainer(Stack<DelayedAction> actions,
                                           BreakContainerOptions options) throws DOMVisitorException {
        validateBreakActions(actions, options);
        DOMVisitorResult result;
        try {
            // A pending first-page reformat turns this break into a new section start, and the
            // flag is consumed here.
            mIsSectionBreakProcess = !mFirstPageReformat;
            mFirstPageReformat = false;
            if (!mIsSectionBreakProcess && mDocumentPartSectionIndex > -1
                    && !actions.isEmpty()) {
                // Innerhalb einer Section hatten wir als ersten action das
                // VisitStart
                // auf ein ggf. vorhandenes OutputSettigs haben wir mit einem
                // neuen Sectionindex gelabelt. Jetzt wo wir einen neuen Actions-
                // Stack ausführen, müssen wir als allererstes diesen Index
                // zurückdrehen.

                //keine Section nur Dokumentpart - keine Zielvorgaben zurückdrehen...
                DelayedAction delayedAction = actions.peek();
                Element e = delayedAction.getTargetElement();
                if (e instanceof Section) {
                    if (((Section) e).getOutputSettings() != null) {
                        // For example, an index of 1 after the section start drops back to 0, and
                        // replaying the section start raises it to 1 again.
                        mDocumentPartSectionIndex--;
                    }
                }

            }
            if (options.isForceFrontPage()) {
                mForcePageSide = PageSide.FRONT;
            } else if (options.isForceBackPage()) {
                mForcePageSide = PageSide.BACK;
            } else {
                mForcePageSide = null;
            }
            result = super.breakContainer(actions, options);
        } finally {
            mIsSectionBreakProcess = false;
        }
        return result;
    }

    /**
     * Checks whether the page made progress and whether the break is restricted;
     * the first failure retries with ignored keeps, the second one throws.
     */
    void validateBreakActions(Stack<DelayedAction> actions, BreakContainerOptions options) throws DOMVisitorException {
        TonicFormatter formatter = getFormatter();
        boolean previousIgnoreKeep = formatter.isIgnoreKeep();
        boolean nextIgnoreKeep = false;
        // No progress means the region was empty, the progress counter has not moved since the
        // page began, and the break was not forced.
        if (options.isEmptyRegion() && formatter.getProgressCounter() == mPageProgress && !options.isForcedPageBreak()) {

            ElementException e = produceContentTooBigException();
            if (previousIgnoreKeep) {
                // throw 2nd time
                throw e;
            } else {
                // retry with ignore keep
                nextIgnoreKeep = true;
            }
        }
        // Outside a section break only the progress check applies, and ignore-keep is reset to
        // false unless that check asked for a retry.
        if (!mIsSectionBreakProcess) {
            formatter.setIgnoreKeep(nextIgnoreKeep);
            return;
        }
        boolean hasBreakRestriction = false;
        // The loop stops at the first property-aware action without a break restriction. The flag
        // ends true only if at least one exists and all of them are restricted.
        for (DelayedAction action : actions) {
            if (!(action instanceof PropertyAwareDelayedAction)) {
                continue;
            }
            hasBreakRestriction = ((PropertyAwareDelayedAction) action)
                    .hasBreakRestriction();
            if (!hasBreakRestriction) {
                break;
            }
        }
        if (hasBreakRestriction) {
            ElementException e = produceContentTooBigException();
            if (previousIgnoreKeep) {
                // throw 2nd time
                throw e;
            } else {
                // retry with ignore keep
                nextIgnoreKeep = true;
            }
        }
        // Clears ignore-keep again when neither check fired, so a retry does not carry over into
        // later breaks.
        formatter.setIgnoreKeep(nextIgnoreKeep);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Called by the repeated container registering visitor for each static container found in the
     * section.
     */
    @Override
    public void registerRepeatedContainer(StaticContainer element,
                                          PartInstancePath currentInstancePath) {
        mRepeatedContainers.add(new RepeatedContainerInfo(element,
                currentInstancePath));
    }

    /**
     * Iterates the live list, which the next new section start clears.
     */
    @Override
    public Iterator<RepeatedContainerInfo> getRepeatedContainers() {
        return mRepeatedContainers.iterator();
    }

    /**
     * Called by the optional container registering visitor; it also sets the document-wide found
     * flag.
     */
    @Override
    public void registerOptionalContainer(OptionalContainer element,
                                          PartInstancePath currentInstancePath) {
        mOptionalContainersFound = true;
        mOptionalContainers.add(new OptionalContainerInfo(element,
                currentInstancePath));
    }

    @Override
    public Iterator<OptionalContainerInfo> getOptionalContainers() {
        return mOptionalContainers.iterator();
    }

    public boolean isOptionalContainersFound() {
        return mOptionalContainersFound;
    }

    /**
     * Innermost scope first: SECTION only while a section context is set, then LOGICALDOCUMENT and
     * DOCUMENT.
     */
    @Override
    protected Iterable<MarkerScope> getScopes() {
        List<MarkerScope> result = new ArrayList<>();
        if (mMarkerSectionContext != null) {
            result.add(MarkerScope.SECTION);
        }
        result.add(MarkerScope.LOGICALDOCUMENT);
        result.add(MarkerScope.DOCUMENT);
        return result;
    }

    /**
     * Same order as getScopes, pairing each scope with its current instance id. The document scope
     * uses the root id.
     */
    @Override
    protected Iterable<ScopeInstanceId> createScopeInstanceId() {
        List<ScopeInstanceId> result = new ArrayList<>();
        if (mMarkerSectionContext != null) {
            result.add(new ScopeInstanceId(MarkerScope.SECTION,
                    mMarkerSectionContext));
        }
        result.add(new ScopeInstanceId(MarkerScope.LOGICALDOCUMENT,
                mMarkerLogicalDocumentContext));
        result.add(new ScopeInstanceId(MarkerScope.DOCUMENT, getId()));
        return result;
    }

    /**
     * Returns null for SECTION outside an open section and for any scope not handled here.
     */
    @Override
    protected ScopeInstanceId createScopeInstanceIdFor(MarkerScope requestedScope) {
        switch (requestedScope) {
            case DOCUMENT:
                return new ScopeInstanceId(MarkerScope.DOCUMENT, getId());
            case SECTION:
                if (mMarkerSectionContext != null) {
                    return new ScopeInstanceId(MarkerScope.SECTION,
                            mMarkerSectionContext);
                }
                return null;
            case LOGICALDOCUMENT:
                return new ScopeInstanceId(MarkerScope.LOGICALDOCUMENT,
                        mMarkerLogicalDocumentContext);
            default:
                return null;
        }
    }


    /**
     * Consumed by the next breakContainer call.
     */
    void setFirstPageReformat(boolean firstPageReformat) {
        mFirstPageReformat = firstPageReformat;
    }

    /**
     * Skipped when reformatting is enabled but the reformat manager reports no optional
     * containers. Otherwise the visitor calls registerOptionalContainer for each one found.
     */
    private void registerOptionalContainers(AbstractSection element, Map userData)
            throws DOMVisitorException {
        ReformatManager reformatManager = getFormatter().getReformatManager();
        if (reformatManager.isEnabled() && !reformatManager.hasOptionalContainers()) {
            // disabled if not needed
            return;
        }
        OptionalContainerRegisteringVisitor visitor = new OptionalContainerRegisteringVisitor(
                this, getFormatter().getCurrentInstancePath());
        element.accept(visitor, userData);
    }

    public OptionalContainersManager getOptionalContainersManager() {
        return mOptionalContainersManager;
    }

    @Override
    AbstractElement getElement() {
        return mDocument;
    }

    /**
     * Groups registrations by container, creating the map and list on first use. A container
     * registered twice keeps both entries.
     */
    public void addContainerWithoutRegion(RegisteredContainerInfo info) {
        if (mContainersWithoutRegion == null) {
            mContainersWithoutRegion = new HashMap<>();
        }
        List<RegisteredContainerInfo<?>> list = mContainersWithoutRegion.get(info.getContainer());
        if (list == null) {
            list = new ArrayList<>();
            mContainersWithoutRegion.put(info.getContainer(), list);
        }
        list.add(info);
    }

    /**
     * Drops every registration of the container; nothing happens when no map exists yet.
     */
    public void removeContainerWithoutRegion(AbstractContainer container) {
        if (mContainersWithoutRegion != null) {
            mContainersWithoutRegion.remove(container);
        }
    }

    /**
     * Returns a new flat list of all registrations, or an empty set when nothing was registered
     * since the last section start.
     */
    public Iterable<RegisteredContainerInfo> getContainersWithoutRegion() {
        if (mContainersWithoutRegion != null) {
            List<RegisteredContainerInfo> result = new ArrayList<>();
            for (List<RegisteredContainerInfo<?>> list : mContainersWithoutRegion.values()) {
                result.addAll(list);
            }
            return result;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Matches by identity against the open document part instances, outermost first, then the root
     * default. Returns null when none belongs to the given output settings.
     */
    public OutputSettingsInstance getOutputSettingsInstance(OutputSettings outputSettings) {
        for (OutputSettingsInstance instance : mDocumentPartOutputSettingsInstances) {
            if (instance.getOutputSettings() == outputSettings) {
                return instance;
            }
        }
        if (mDefaultOutputSettingsInstance != null && mDefaultOutputSettingsInstance.getOutputSettings() == outputSettings) {
            return mDefaultOutputSettingsInstance;
        }
        return null;
    }
}
