/*
 * Looks up a model editing template for the document open in the content designer and builds a
 * parent tree from it. The document's workspace path is matched against each template's glob
 * targets. The first matching template is loaded as a root part, instantiated against its active
 * test case, and searched for a part reference of the requested class whose model editing target
 * matches. On save, a DOM visitor collects the current document's part references that carry a
 * model editing target and hands them to the handler. init must run before either of these,
 * because both use the handler it creates.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DocumentDataBindingImpl;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.exception.HandlerPriorityException;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplate;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ParentContext;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.xml.sax.SAXException;

/**
 * The ModelEditingTemplatesManager controls all operations with its main responsibility of providing proper parent trees for temporary partRefs if a
 * target is configured.
 *
 */
public class ModelEditingTemplatesManager {

    private ContentDesignerController mController;
    /**
     * Created by init from the current document name and null before that, so
     * getParentTreeFromEditingTemplates and handleModelEditingTemplatesPatternsOnSave both need
     * init to have run first.
     */
    private ModelEditingTemplatesHandler mModelEditingTemplatesHandler;
    /**
     * Created lazily by getModelEditingTemplateContext; while it is still null,
     * isInsideModelEditingTemplate answers false.
     */
    private ModelEditingTemplateContext mModelEditingTemplateContext;

    public ModelEditingTemplatesManager(ContentDesignerController controller) {
        mController = controller;
    }

    public void init() {
        mModelEditingTemplatesHandler = new ModelEditingTemplatesHandler(mController.getContentDesigner().getCurrentDocumentName());
    }

    /**
     * Returns null in every non-match or failure case. These are: no templates resource, no
     * matching template, a model project the template project does not reference, a CoreException
     * or ResourceLoaderException, or no part reference of exactly the expected class.
     */
    public <T extends PartRef> ParentTreeResult<T> getParentTreeFromEditingTemplates(Root root, Class<T> expectedPartRefClass) {
        //loads the model editing templates resource for the currently opened document
        Resource loadModelEditingTemplatesResource = mModelEditingTemplatesHandler.loadModelEditingTemplatesResource();
        if (loadModelEditingTemplatesResource != null) {
            // The ParentContext is pushed on the shared registry before the try, so the pop in the
            // finally block below always pairs with it, including on each early return.
            ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(root));
            try {
                ModelEditingTemplates modelEditingTemplates = (ModelEditingTemplates) loadModelEditingTemplatesResource.getRepresentation(ModelEditingTemplates.MODEL_EDITING_TEMPLATES);
                // Only the first template in list order with at least one matching target is used;
                // the patterns kept are just the ones that matched.
                MatchedTemplate matchedTemplate = getMatchedDocument(modelEditingTemplates);
                if (matchedTemplate != null) {
                    String modelEditingTemplatePath = matchedTemplate.getModelEditingTemplate().getName();
                    // Taken from the shared context registry; it loads the template resource
                    // further down.
                    ResourceLoaderContext resourceLoader = (ResourceLoaderContext) ContextRegistry.getInstance().get(ResourceLoaderContext.class);

                    //load the modelEditingTemplate as RootPart sample from resources
                    IPath path = PathUtil.fromFolderName(modelEditingTemplatePath);
                    IFile modelEditingTemplateFile = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

                    DocumentName fileDocumentName = DocumentName.fromPath(modelEditingTemplatePath);
                    IProject templateFileProject = modelEditingTemplateFile.getProject();
                    // lets check if model file is visible from template location
                    DocumentName model = mController.getContentDesigner().getCurrentDocumentName();
                    IPath modelPath = PathUtil.fromFolderName(model.getFullName());
                    IFile modelFile = ResourcesPlugin.getWorkspace().getRoot().getFile(modelPath);

                    boolean isReferencedProject = false;
                    try {
                        // The model file must lie in a project that the template's project can
                        // see; otherwise the error goes to the global handler and the lookup
                        // yields null.
                        isReferencedProject = WorkspaceResourceUtils.containsReferencedProject(templateFileProject, modelFile.getProject());
                        if (!isReferencedProject) {
                            HandlerPriorityException.globalHandler(
                                    new ModelEditingTemplateException(Messages.format("ModelEditingTemplatesManager.ModelMustBeVisibleError", model.getName(), modelEditingTemplateFile.getName())));
                            return null;
                        }
                    } catch (CoreException e) {
                        return null;
                    }

                    // The template is loaded as a resource of the folder named after the template
                    // file's own project, not the current document's project.
                    Resource modelEditingTemplateResource = resourceLoader.loadResource(FolderName.fromProjectName(templateFileProject.getName()), fileDocumentName);
                    RootPart rootPart = (RootPart) modelEditingTemplateResource.getRepresentation(RootPart.ROOT_PART);

                    // lets instantiate the referenced sample component with
                    // test case

                    ContentDesigner contentDesigner = mController.getContentDesigner();

                    try {
                        // Marks the template file as current while its test cases and data binding
                        // are processed; the finally block clears it even when loading throws.
                        contentDesigner.pushCurrentTemplateFile(modelEditingTemplateFile);
                        // Test cases come from the test case file that belongs to the template
                        // file, and their active test case drives the instantiation below.
                        TestCases modelEditingTemplateTestCases = TonicWorkbenchCommonUtils.loadTestCases(TonicWorkbenchCommonUtils.getTestCaseFile(modelEditingTemplateFile));
                        DataBindingDefinition definition = TonicWorkbenchCommonUtils.loadDataBindingDefinition(modelEditingTemplateFile, rootPart);

                        try {
                            DocumentDataBindingImpl dataBinding = new DocumentDataBindingImpl(DocumentName.fromPath(definition.getTemplateName()), definition,
                                    CommonPlugin.getWorkbenchResourceProvider());

                            // Data binding fills the active test case. Its root part instance then
                            // replaces the one on the caller's root, which is instantiated with
                            // that data.
                            TestCase activeTestCase = modelEditingTemplateTestCases.getActiveTestCase();
                            contentDesigner.executeDataBinding(dataBinding, activeTestCase);

                            RootPartInstance testCaseInstance = activeTestCase.getRootPartInstance();
                            root.changeRootPartInstance(testCaseInstance);
                            contentDesigner.instantiate((Element) root);
                        } catch (SAXException ex) {
                            // nothing to do
                        }
                    } finally {
                        contentDesigner.clearCurrentTemplateFile();
                    }

                    List<String> targetPatterns = matchedTemplate.getTargetPatterns();
                    // load document and look if it contains a partRef with the
                    // modelEditingTarget and if the partREf types are equal
                    List<PartRef> modelEditingTargetPartRefs = ElementFinder.findPartRefWithModelEditingTarget(rootPart, targetPatterns);

                    if (Utils.isNotEmpty(modelEditingTargetPartRefs)) {
                        for (PartRef partRef : modelEditingTargetPartRefs) {
                            // Exact class equality is used, so a subclass of the expected class is
                            // not accepted; the first equal one wins.
                            if (partRef.getClass().equals(expectedPartRefClass)) {
                                // The cast holds because the runtime class was compared with the
                                // expected class just above.
                                return new ParentTreeResult<T>((T) partRef, modelEditingTemplatePath);
                            }
                        }
                    }
                }
            } catch (ResourceLoaderException ex) {
                return null;
            } finally {
                ContextRegistry.getInstance().pop(ParentContext.class);
            }

        }
        return null;
    }

    /**
     * Pairs a template with the subset of its targets that matched the current document path.
     */
    private class MatchedTemplate {
        private ModelEditingTemplate mModelEditingTemplate;
        private List<String> mTargetPatterns;

        private MatchedTemplate(ModelEditingTemplate modelEditingTemplate, List<String> targetPatterns) {
            mModelEditingTemplate = modelEditingTemplate;
            mTargetPatterns = targetPatterns;
        }

        public ModelEditingTemplate getModelEditingTemplate() {
            return mModelEditingTemplate;
        }

        public List<String> getTargetPatterns() {
            return mTargetPatterns;
        }

    }

    private MatchedTemplate getMatchedDocument(ModelEditingTemplates modelEditingTemplates) {
        if (modelEditingTemplates != null) {
            String currentFilePath = mController.getContentDesigner().getCurrentDocumentName().getFullName();
            FileSystem fileSystem = FileSystems.getDefault();
            String workspacePath = PathUtil.toWorkspacePath(currentFilePath);
            Path path = Paths.get(workspacePath);

            //  lets check which template has any target patterns matching the currently opened document
            for (ModelEditingTemplate modelEditingTemplate : modelEditingTemplates.getModelEditingTemplates()) {
                List<String> targets = modelEditingTemplate.getTargets();
                List<String> matchedTargets = new ArrayList<String>();
                if (Utils.isNotEmpty(targets)) {
                    for (String target : targets) {
                        // The glob prefix selects glob syntax of the default file system, where a
                        // single star stays inside one path segment and a double star crosses
                        // segments.
                        PathMatcher pathMatcher = fileSystem.getPathMatcher("glob:" + target);
                        if (pathMatcher.matches(path)) {
                            matchedTargets.add(target);
                        }
                    }
                    // A template without any matching target is passed over, and the loop moves on
                    // to the next template.
                    if (Utils.isNotEmpty(matchedTargets)) {
                        return matchedTemplate(modelEditingTemplate, matchedTargets);
                    }
                }
            }
        }
        return null;
    }

    private MatchedTemplate matchedTemplate(ModelEditingTemplate modelEditingTemplate, List<String> targetPatterns) {
        return new MatchedTemplate(modelEditingTemplate, targetPatterns);
    }

    /**
     * Holds the part reference found in the template and the template path it was found in.
     */
    protected class ParentTreeResult<T extends PartRef> {
        private T mPartRef;
        private String mDocumentPath;

        public ParentTreeResult(T partRef, String documentPath) {
            mPartRef = partRef;
            mDocumentPath = documentPath;
        }

        public T getPartRef() {
            return mPartRef;
        }

        public String getDocumentPath() {
            return mDocumentPath;
        }

    }

    /**
     * The context is created on first call and the same instance is returned afterwards.
     */
    public ModelEditingTemplateContext getModelEditingTemplateContext() {
        if (mModelEditingTemplateContext == null) {
            mModelEditingTemplateContext = new ModelEditingTemplateContext();
        }
        return mModelEditingTemplateContext;
    }

    /**
     * Yields true only when a context exists, is active, and reports the element as inside a
     * template.
     */
    public boolean isInsideModelEditingTemplate(Element element) {
        if (mModelEditingTemplateContext != null && mModelEditingTemplateContext.isActive()) {
            if (mModelEditingTemplateContext.isInsideModelEditingTemplate(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the current file exists and is not a model file, collects its part references having a model editing target
     * and passes them to the model editing templates handler.
     */
    public void handleModelEditingTemplatesPatternsOnSave() {
        ContentDesigner contentDesigner = mController.getContentDesigner();
        IFile currentFile = contentDesigner.getCurrentFile();
        try {
            // Model files are skipped. A CoreException from these checks is ignored, and nothing
            // reaches the handler in that case.
            if (currentFile.exists() && !ContentDesigner.isModelFile(currentFile)) {
                ModelEditingTargetVisitor modelEditingTargetVisitor = new ModelEditingTargetVisitor();
                // A fresh visitor is used for each save, so no part references carry over from an
                // earlier save.
                List<PartRef> findPartRefsWithModelEditingTarget = modelEditingTargetVisitor.findPartRefsWithModelEditingTarget();
                mModelEditingTemplatesHandler.handleModelEditingTemplates(findPartRefsWithModelEditingTarget);
            }
        } catch (CoreException e) {
            // ignored
        }

    }

    /**
     * A {@link ModelEditingTargetVisitor} is a {@link DOMVisitor} that looks for part references having a model editing target.
     *
     */
    private class ModelEditingTargetVisitor extends DOMVisitorAdapter {

        /**
         * Part references are collected in visit order, each added at most once.
         */
        private List<PartRef> mModelEditingTargetElements = new ArrayList<>();

        private final Logger mLogger = StaticLoggerFactory.getLogger(getClass());

        /**
         * Default constructor
         */
        public ModelEditingTargetVisitor() {
        }

        /**
         * Looks for part references of the current document having a model editing target.
         * <p>
         * If no elements are found, the result is an empty list.
         *
         */
        private List<PartRef> findPartRefsWithModelEditingTarget() {
            Root root = mController.getDocument().getRoot();
            try {
                // The visitor walks the controller's document root. A DOMVisitorException is
                // logged as a warning, and whatever was collected up to that point is still
                // returned.
                root.accept(this, null);
            } catch (DOMVisitorException e) {
                mLogger.warn(e.getMessage(), e);
            }
            return mModelEditingTargetElements;
        }

        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
            handleTargetPattern(element);
            // After collecting, the adapter's default result is returned so the traversal goes on
            // into the part reference as usual.
            return super.partRefStart(visitor, element, userData);
        };

        private void handleTargetPattern(PartRef partRef) {
            String modelEditingTarget = partRef.getModelEditingTarget();
            // only part references with a model editing target are collected
            if (!Utils.isNotEmpty(modelEditingTarget)) {
                return;
            }

            // The contains check keeps the list free of duplicates if the same part reference is
            // visited more than once.
            if (!mModelEditingTargetElements.contains(partRef)) {
                mModelEditingTargetElements.add(partRef);
            }
        }

    }

}
