/*
 * Checks a data model resource during a project build and turns what it finds into problem
 * markers. The instance compile clears runtime error markers, loads the model through
 * loadDataModel (which subclasses override), walks the node tree with the static compile, and then
 * flags reference nodes whose reference is invalid. Every problem lands in one list, which is
 * written as syntax error markers in a finally block, but only once loading has succeeded. Scripts
 * on each node are parsed with the JavaScript tooling parser, and their problems point at the
 * node's script path. getAffectedResources asks the source indexer which files depend on the
 * changed one.
 */
package de.dorrevia.mtext.workbench.datamapping.compiler;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DateValueFormat;
import de.dorrevia.mtext.format.datamapping.IDataModelVisitor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.SourceIndexHandle;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;
import de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.ErrorMarkerInfo;
import de.dorrevia.mtext.workbench.common.util.MTextCompilerUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.util.DataModelErrorMarkerInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.JavaScriptCore;
import org.eclipse.wst.jsdt.core.compiler.CategorizedProblem;
import org.eclipse.wst.jsdt.internal.compiler.CompilationResult;
import org.eclipse.wst.jsdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.wst.jsdt.internal.compiler.problem.DefaultProblem;
import org.eclipse.wst.jsdt.internal.core.JavaModelManager;
import org.eclipse.wst.jsdt.internal.core.util.CodeSnippetParsingUtil;
import org.xml.sax.SAXException;

public class DataModelCompiler implements MTextCompiler {

    /**
     * Validates one node and then its whole subtree, appending to errors. The node's error flag is
     * reset first, so a node that was fixed loses its old flag; each failing check below sets it
     * again. The flag describes this node only, because children are handled by their own
     * recursive call.
     */
    public static void compile(IFile resource, DataModelNode node, ArrayList<ErrorMarkerInfo> errors) {
        node.setHasErrors(false);

        // Loops over every ScriptType value, so a script type added to the enum is checked with no
        // change here.
        for (DataModelNode.ScriptType scriptType : DataModelNode.ScriptType.values()) {
            compileScript(resource, node, errors, scriptType);
        }

        // check date time format
        if (DataModelNode.DataModelNodeDataType.DATETIME.equals(node.getDataType())) {
            // For DATETIME nodes the input and output formats must be DateValueFormat instances,
            // because both are cast without a check.
            DateValueFormat inputFormat = (DateValueFormat)node.getInputFormat();
            String dateFormat = inputFormat.getDateFormat();
            if (!DateValueFormat.isValidPattern(dateFormat)) {
                // Line, start and end are all 0, so the marker is tied to the node path and has no
                // source position.
                errors.add(new DataModelErrorMarkerInfo(node.getPath(), 0, 0, 0, Messages.format("DateValueFormat.InvalidDateTimeFormat", dateFormat), IMarker.SEVERITY_ERROR));
                node.setHasErrors(true);
            }
            DateValueFormat outputFormat = (DateValueFormat)node.getOutputFormat();
            dateFormat = outputFormat.getDateFormat();
            // A locale-based output format ignores its pattern, so that pattern is only checked
            // when locale settings are off; the input pattern is always checked.
            if (!outputFormat.isUseLocaleSettings() && !DateValueFormat.isValidPattern(dateFormat)) {
                errors.add(new DataModelErrorMarkerInfo(node.getPath(), 0, 0, 0, Messages.format("DateValueFormat.InvalidDateTimeFormat", dateFormat), IMarker.SEVERITY_ERROR));
                node.setHasErrors(true);
            }
        }
        
        // Under DATAMODEL_NODE validation, the referenced path must name an existing node in the
        // same model that is marked as multiple.
        if (DataModelNodeValidation.ValidationType.DATAMODEL_NODE.equals(node.getValidation().getValidationType())) {
            // check if reference path exists and is a multiple node
            String dataModelNodePath = node.getValidation().getDataModelNodePath();
            // document scope is not validated
            if (dataModelNodePath == null || !dataModelNodePath.toLowerCase().startsWith("$document")) {
                DataModelNode target = node.getRoot().findChildNode(dataModelNodePath);
                if (target == null) {
                    errors.add(new DataModelErrorMarkerInfo(node.getPath(), 0, 0, 0, Messages
                            .format(dataModelNodePath == null ? "DataModelCompiler.DATAMODELNODE_NOT_SPECIFIED"
                                    : "DataModelCompiler.MISSING_NODE_REFERENCE", dataModelNodePath), IMarker.SEVERITY_ERROR));
                    node.setHasErrors(true);
                } else if (!target.isMultiple()) {
                    errors.add(new DataModelErrorMarkerInfo(node.getPath(), 0, 0, 0, Messages.format("DataModelCompiler.DATAMODELNODE_NOT_MULTIPLE",
                            dataModelNodePath), IMarker.SEVERITY_ERROR));
                    node.setHasErrors(true);
                }
            }
        }

        // Children come after the node's own checks, so errors are listed in depth-first
        // pre-order.
        for (DataModelNode child : node.getChildren()) {
            compile(resource, child, errors);
        }
    }

    /**
     * A null or blank script is skipped. Parser options come from the resource's JavaScript
     * project, including inherited workspace settings, or from the global JavaScriptCore defaults
     * when the file has no such project.
     */
    private static void compileScript(IFile resource, DataModelNode node, ArrayList<ErrorMarkerInfo> errors, DataModelNode.ScriptType scriptType) {
        String script = node.getScript(scriptType);
        if (script != null && !script.isBlank()) {
            CompilationResult compilationResult;
            CodeSnippetParsingUtil codeSnippetParsingUtil = new CodeSnippetParsingUtil();
            Map options;
            IJavaScriptProject javaProject = JavaModelManager.getJavaModelManager().getJavaModel().getJavaProject(resource);
            if (javaProject == null) {
                options = JavaScriptCore.getOptions();
            } else {
                // default project settings
                options = javaProject.getOptions(
                        true);
            }
            // Only parses the script as a standalone unit; its problems are then read from the
            // unit's compilation result.
            CompilationUnitDeclaration compilationUnitDeclaration = codeSnippetParsingUtil.parseCompilationUnit(script.toCharArray(), options, true);
            compilationResult = compilationUnitDeclaration.compilationResult;
            addError(node, errors, compilationResult, scriptType);
        }
    }

    /**
     * Add error for given compilation result to errors.
     * 
     * @param node
     *            the current data model node
     * @param errors
     *            the error list
     * @param compilationResult
     *            the compilation result (hopefully with errors)
     * @param scriptType
     *            the type of the compiled script
     */
    private static void addError(DataModelNode node, ArrayList<ErrorMarkerInfo> errors, CompilationResult compilationResult, DataModelNode.ScriptType scriptType) {
        int severity;
        // Having no result or no problems means nothing to report.
        if (compilationResult == null || compilationResult.problems == null) {
            return;
        }
        for (CategorizedProblem problem : compilationResult.problems) {
            // Only DefaultProblem instances are reported; other problem kinds are dropped.
            // Warnings become warning markers and all other problems become errors, but the node's
            // error flag is set in both cases.
            if (problem instanceof DefaultProblem defaultProblem) {
                severity = defaultProblem.isWarning() ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR;
                DataModelErrorMarkerInfo errorMarkerInfo = new DataModelErrorMarkerInfo(node.getScriptPath(scriptType), problem.getSourceLineNumber(), problem.getSourceStart(), problem.getSourceEnd(), problem.getMessage(), severity);
                errors.add(errorMarkerInfo);
                node.setHasErrors(true);
            }
        }
    }

    /**
     * Returns null when the file is not a data model, which makes compile stop without writing
     * markers.
     */
    protected DataModel loadDataModel(IFile file) throws CoreException, IOException, SAXException, ProviderException {
        return DataModelLoader.loadDataModel(file, CommonPlugin.getWorkbenchResourceProvider());
    }

    @Override
    public void compile(IFile resource, IProgressMonitor monitor, ChangeType change) throws CoreException {
        ArrayList<ErrorMarkerInfo> errors = new ArrayList<>();

        // check for too long name in datamodel comp. path
        ErrorMarkerInfo longName = MTextProjectBuilder.checkNameTooLongError(resource);
        if(longName != null) {
            errors.add(longName);
        }

        DataModel dataModel;
        try {
            // first clear all error markers
            resource.deleteMarkers("de.dorrevia.mtext.workbench.common.MTextRuntimeError", true, IResource.DEPTH_INFINITE);
            dataModel = loadDataModel(resource);
            if (dataModel == null) {
                // not an DataModel
                return;
            }
            compile(resource, dataModel, errors);
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), "Unable to load metadata from " + resource, e);
            return;
        } catch (SAXException e) {
            CommonPlugin.logError(getClass(), "Unable to load metadata from " + resource, e);
            return;
        } catch (ProviderException e) {
            CommonPlugin.logError(getClass(), "Unable to load metadata from " + resource, e);
            return;
        }
        // validate references
        try {
            // A second pass over the loaded model, after the per-node checks, to find nodes that
            // point to other files.
            DataModelReferenceVisitor visitor = new DataModelReferenceVisitor();
            dataModel.acceptVisit(visitor);
            List<DataModelNode> referenceNodeList = visitor.getResult();
            for (DataModelNode dataModelNode : referenceNodeList) {
                // Reports a reference whose target is not valid, naming the referenced file;
                // unlike the node checks, it does not set the node's error flag.
                if (!dataModelNode.isReferenceValid()) {
                    String reference = dataModelNode.getRefFile();
                    String msg = Messages.format("DataModelCompiler.INVALID_REFERENCE", reference);
                    errors.add(new DataModelErrorMarkerInfo(dataModelNode.getPath(), 0, 0, 0, msg, MTextCompilerUtils.SEVERITY_ERROR));
                }
            }
        } finally {
            // In finally, so the collected errors are written as syntax error markers even if
            // visiting the model throws.
            MTextCompilerUtils.updateErrorMarkers(resource, errors, "de.dorrevia.mtext.workbench.datamapping.DatamodelSyntaxError");
        }
    }

    /**
     * Collects reference nodes in visit order; startVisit answers false for a reference node and
     * true for every other node.
     */
    private static class DataModelReferenceVisitor implements IDataModelVisitor {

        /**
         * getResult hands out this list itself, not a copy.
         */
        private List<DataModelNode> mReferenceNodeList = new ArrayList<>();

        @Override
        public boolean startVisit(DataModelNode node) {
            if (node.isReference()) {
                mReferenceNodeList.add(node);
                return false;
            }
            return true;
        }

        @Override
        public void endVisit(DataModelNode node) {
        }

        /**
         * Returns list of found reference nodes.
         * 
         * @return reference nodes
         */
        public List<DataModelNode> getResult() {
            return mReferenceNodeList;
        }
    }

    /**
     * Returns the resources depending on the given resource.
     */
    @Override
    public IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile resource, IProgressMonitor monitor, ChangeType changeType)
            throws CoreException {
        // With no handle, no indexer or no resource there are no dependents, so an empty array is
        // returned.
        IModelSourceIndexer indexer = searchHandle != null ? searchHandle.getIndexer() : null;
        if (indexer != null && resource != null) {
            if (ChangeType.ADDED == changeType) {
                // A newly added file is looked up by its project-relative path with a leading
                // slash, so "data/model.xml" becomes "/data/model.xml"; other changes are looked
                // up by the file itself.
                String relativePath = "/" + resource.getProjectRelativePath().toString();
                List<IFile> references = indexer.getModelDependents(searchHandle, relativePath, true);
                return references.toArray(new IFile[references.size()]);
            } else {
                List<IFile> references = indexer.getModelDependents(searchHandle, resource);
                return references.toArray(new IFile[references.size()]);
            }
        }
        return new IFile[0];
    }

    /**
     * Empty implementation.
     */
    @Override
    public void finish() {
    }
}
