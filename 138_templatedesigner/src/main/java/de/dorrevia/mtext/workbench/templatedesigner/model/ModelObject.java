package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscDpySyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomFieldDescriptionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomMaxSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomModelCallSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelParameters;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Designer object for a model call. The parameter values are stored in the syntax element. The
 * parameter count, parameter names, dialog flag and description come from the called model file,
 * and they keep their defaults until loadModelSyntax has run.
 */
public class ModelObject extends AbstractDesignerObject {

    /**
     * Delimiter between the model parameters
     */
    private static final char PARAM_DELIMITER = ';';

    /**
     * Number of parameters used if the model defines no maximum
     */
    private static final int DEFAULT_PARAMETER_COUNT = 20;

    /**
     * Stays at 20 until a loaded model declares a maximum. The maximum then replaces it, even when
     * it is below the number of values already stored.
     */
    private int mParameterCount = DEFAULT_PARAMETER_COUNT;

    private MTextDocumentSyntax mSyntaxModel;

    private IProject mCurrentProject;

    private boolean mCanOpenDialog;

    private String mDescription;

    /**
     * Parameter descriptions of the model, keyed by parameter number
     */
    private Map<Integer, String> mParameterNames = new HashMap<>();

    /**
     * Creates an object on the specified syntax element.
     *
     * @param element the model call syntax element used by this object
     */
    public ModelObject(AtomModelCallSyntax element) {
        super(element);
    }

    /**
     * Generates the description which is shown as the view element in the graphical representation of
     * the syntax element.
     *
     * @return the description
     */
    @Override
    public String generateDescription() {
        // Without a model name the result starts directly with the parameter part, so parameters
        // "a" give " (a)" with a leading space.
        String result = "";

        AtomModelCallSyntax atomModelCallSyntax = (AtomModelCallSyntax) getElement();
        ModelParameters parameters = atomModelCallSyntax.getParameters();
        DocumentName modelName = atomModelCallSyntax.getModelName();

        if (modelName != null) {
            IPath path = PathUtil.fromDocumentName(modelName, ResourceType.MODEL);
            result = PathUtil.toMTextPath(path, true);
        }

        String paramStr = parameters.toString(false);

        if (paramStr.length() > 0) {
            // Only one leading delimiter is dropped, and only for display; the stored parameters
            // are not changed.
            if (paramStr.startsWith(";")) {
                paramStr = paramStr.substring(1);
            }

            result += " (" + paramStr + ")";
        }

        return result;
    }

    /**
     * Returns the full name of the called model
     *
     * @return The model name, or an empty string if none is set
     */
    public String getModelFile() {
        DocumentName modelName = ((AtomModelCallSyntax) getElement()).getModelName();
        return modelName == null ? "" : modelName.getFullName();
    }

    /**
     * Sets the called model
     *
     * @param value The model name
     */
    public void setModelFile(DocumentName value) {
        ((AtomModelCallSyntax) getElement()).setModelName(value);
    }

    /**
     * Returns the number of parameters of the model
     *
     * @return The requested value
     */
    public int getParameterCount() {
        return mParameterCount;
    }

    /**
     * Returns the parameters of the model call, named by their description or their number
     *
     * @return a List of ModelParameter objects
     */
    public List<ModelParameter> getModelParameters() {
        List<ModelParameter> result = new ArrayList<>();

        ModelParameters parameters = ((AtomModelCallSyntax) getElement()).getParameters();

        // Always yields exactly mParameterCount entries. Missing values are padded with "", and
        // stored values beyond the count are left out.
        for (int i = 0; i < mParameterCount; i++) {
            String value = i < parameters.size() ? parameters.get(i) : "";
            // Unnamed parameters get their 1-based number with two digits, so index 0 gives "01"
            // and index 11 gives "12".
            String name = String.format("%02d", i + 1);

            // Names are keyed 1-based, the same way traverseTree stores the numeric names from the
            // model's field descriptions.
            if (mParameterNames.containsKey(i + 1)) {
                name = mParameterNames.get(i + 1);
            }

            result.add(new ModelParameter(name, value));
        }

        return result;
    }

    /**
     * Sets the parameters given by a list of ModelParameter objects in the syntax tree of the data
     * model.
     *
     * @param parameters The parameters to set
     */
    public void setModelParameters(List<ModelParameter> parameters) {
        String value = "";

        // Every value gets a delimiter after it, so empty values keep their position: "a", "", "c"
        // becomes "a;;c;".
        for (int i = 0; i < parameters.size(); i++) {
            value += parameters.get(i).getValue() + ";";
        }

        int i;

        // strip trailing delimiters
        for (i = value.length() - 1; i >= 0 && value.charAt(i) == PARAM_DELIMITER; i--) {
            ;
        }

        value = value.substring(0, i + 1);

        ModelParameters oldParameters = ((AtomModelCallSyntax) getElement()).getParameters();

        // The description of this object's current parameters is appended after the values, so
        // editing the values keeps it.
        if (oldParameters != null && oldParameters.getDescription() != null) {
            value += ";" + oldParameters.getDescriptionWithPrefix();
        }

        setModelParameters(value);
    }

    /**
     * Sets the parameters of the model call
     *
     * @param value The parameters as a delimited string
     */
    public void setModelParameters(String value) {
        ((AtomModelCallSyntax) getElement()).setParameters(new ModelParameters(value));
    }

    /**
     * Returns whether this object can have child elements (always false for model call)
     */
    @Override
    public boolean canHaveChildren() {
        return false;
    }

    /**
     * Returns the first source line of the model call
     *
     * @return The source line, or null if there is no element
     */
    @Override
    public ISourceCodeLine getStartingSourceLine() {

        AtomModelCallSyntax modelSyntax = (AtomModelCallSyntax) getElement();
        if (modelSyntax != null) {
            ISourceSnippet snippet = modelSyntax.getSnippet();
            return snippet.get(modelSyntax.getTag());
        }
        return null;
    }

    /**
     * Reads the called model file and collects its parameter information
     */
    private void loadModelSyntaxTree() {
        // All collected state is reset first. An unresolvable, missing or unreadable file then
        // leaves defaults behind instead of data from a previously loaded model.
        mParameterNames.clear();
        mParameterCount = DEFAULT_PARAMETER_COUNT;
        mSyntaxModel = null;
        mCanOpenDialog = false;
        mDescription = null;

        DocumentName documentName = ((AtomModelCallSyntax) getElement()).getModelName();

        IPath path = PathUtil.fromDocumentName(documentName, ResourceType.MODEL);
        IFile file;

        try {
            file = WorkspaceResourceUtils.getResourceFile(mCurrentProject, path, ResourceType.MODEL);
        } catch (IOException e) {
            return;
        }

        // A missing file is not an error; the defaults remain.
        if (file.exists()) {
            SourceCode sourceCode = new SourceCode();
            InputStreamReader source;

            try {
                source = new InputStreamReader(file.getContents(), "UTF-8");

                // The reader is closed even when reading fails, and the exception still reaches
                // the handlers below.
                try {
                    sourceCode.read(source);
                } finally {
                    source.close();
                }

                MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
                mSyntaxModel = syntaxFactory.buildSyntaxTree(documentName, sourceCode);

                // Only runs after a successful read and parse, so failures leave the dialog flag,
                // names, count and description at their defaults.
                traverseTree(mSyntaxModel);

            } catch (IOException e) {
                CommonPlugin.logError(this.getClass(), "Unable to load model file");

            } catch (CoreException e) {
                CommonPlugin.logError(this.getClass(), "Unable to load model file");
            }
        }
    }

    /**
     * Returns the parameter descriptions of the model, keyed by parameter number
     *
     * @return The parameter names
     */
    public Map<Integer, String> getParameterNames() {
        // Returns the live map, which is cleared and refilled on every load.
        return mParameterNames;
    }

    /**
     * Loads the syntax of the called model from the given project
     *
     * @param project The project containing the model
     */
    public void loadModelSyntax(IProject project) {
        mCurrentProject = project;

        loadModelSyntaxTree();
    }

    /**
     * Walks the syntax tree and collects dialog, maximum, parameter description and description
     * information
     *
     * @param element The element to start with
     */
    private void traverseTree(ISyntaxElement element) {
        // Children are visited before the element itself. When a maximum or a .DSC description
        // appears more than once, the one visited last wins.
        for (int i = 0; i < element.getChildCount(); i++) {
            traverseTree(element.getChild(i));
        }

        if (element instanceof ModelDialogSyntax) {
            mCanOpenDialog = true;
        } else if (element instanceof AtomMaxSyntax) {
            VariableName maxVariable = ((AtomMaxSyntax) element).getMaxVariable();

            if (maxVariable != null) {
                mParameterCount = maxVariable.getNumericName();
            }
        } else if (element instanceof AtomFieldDescriptionSyntax) {
            VariableName variableName = ((AtomFieldDescriptionSyntax) element).getVariableName();
            String description = ((AtomFieldDescriptionSyntax) element).getDescription();

            // Empty descriptions are skipped so the parameter keeps its numeric label.
            if (variableName != null && description != null && description.length() > 0) {
                mParameterNames.put(variableName.getNumericName(), description);
            }
        } else if (element instanceof AtomDscDpySyntax) {
            mDescription = ((AtomDscDpySyntax) element).getDescription();
        }
    }

    /**
     * Returns whether the model contains a dialog
     *
     * @return The requested value
     */
    public boolean canOpenDialog() {
        return mCanOpenDialog;
    }

    /**
     * Returns the description of the model
     *
     * @return The requested value
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Copies the values of the given object into this one
     *
     * @param source The source of the model object
     */
    @Override
    public void copyFrom(AbstractDesignerObject source) {
        // Parameters are copied through getModelParameters, so the source's parameter count limits
        // what is copied. The description appended is this object's own, not the source's.
        if (source instanceof ModelObject) {
            setModelFile(DocumentName.fromPath(((ModelObject) source).getModelFile()));
            setModelParameters(((ModelObject) source).getModelParameters());
        }
    }
}
