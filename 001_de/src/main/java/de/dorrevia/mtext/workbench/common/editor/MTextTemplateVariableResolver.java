package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.syntax.AtomStgSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.PushButtonFieldSyntax;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.TemplateContext;

/**
 * Some special variable resolver for templates.
 */
public class MTextTemplateVariableResolver
{
    /**
     * Variable resolver to insert button definitions. 
     */
    public static class Button extends SimpleTemplateVariableResolver
    {

        /**
         * The root syntax element. Only its direct children are searched for the model dialog.
         */
        private final ISyntaxElement mSyntaxRoot;

        /**
         * Constructor.
         * 
         * @param syntaxRoot The current syntax element of the modified source editor.
         */
        public Button(ISyntaxElement syntaxRoot)
        {
            // Templates refer to this variable by the name "button".
            super("button", Messages.getString("MTextTemplateVariableResolver.button_description")); //$NON-NLS-1$ //$NON-NLS-2$
            mSyntaxRoot = syntaxRoot;
        }

        /**
         * Finds the modeldialog syntax element.
         * 
         * @return The modeldialog syntax or <code>null</code> if not found.
         */
        private ModelDialogSyntax findModelDialog()
        {
            /* The model dialog is a direct child of the root. */
            final int cnt = mSyntaxRoot.getChildCount();
            // Only direct children are checked, and the first ModelDialogSyntax found wins.
            for (int i = 0; i < cnt; i++)
            {
                final ISyntaxElement e = mSyntaxRoot.getChild(i);
                if (e instanceof ModelDialogSyntax)
                {
                    return (ModelDialogSyntax)e;
                }
            }

            return null;
        }

        /**
         * Returns the keycode of the first pushbutton of the modeldialog, padded to two digits.
         * 
         * @return The keycode or <code>null</code> if there is no modeldialog or pushbutton.
         */
        @Override
        protected String resolve(TemplateContext context)
        {
            /* First find the modeldialog. It must be a direct child of the root. */
            final ModelDialogSyntax dialog = findModelDialog();
            if (dialog != null)
            {
                /* Now find the first button and return its keycode. */
                int cnt = dialog.getChildCount();
                // Only direct children of the dialog are checked, and the first push button wins.
                for (int i = 0; i < cnt; i++)
                {
                    final ISyntaxElement e = dialog.getChild(i);
                    if (e instanceof PushButtonFieldSyntax)
                    {
                        final PushButtonFieldSyntax pb = (PushButtonFieldSyntax)e;

                        final int code = pb.getKeyCode();
                        // Codes below 10 get a leading zero: 7 becomes "07", while 42 stays "42".
                        return code < 10 ? "0" + code : String.valueOf(code); //$NON-NLS-1$
                    }
                }
                // There is a dialog but it contains no push button.
                return null;
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Variable resolver to insert pf key definition. 
     */
    public static class PfKeyDefinition extends SimpleTemplateVariableResolver
    {

        private final ISyntaxElement mSyntaxRoot;

        private final String mLineDelimiter;

        /**
         * Constructor.
         * 
         * @param syntaxRoot The current syntax element of the modified source editor.
         * @param lineDelimiter The line delimiters, used in the source editor.
         */
        public PfKeyDefinition(ISyntaxElement syntaxRoot, String lineDelimiter)
        {
            // Templates refer to this variable by the name "setpfkey".
            super("setpfkey", Messages.getString("MTextTemplateVariableResolver.pfkey_description")); //$NON-NLS-1$ //$NON-NLS-2$
            mSyntaxRoot = syntaxRoot;
            mLineDelimiter = lineDelimiter;
        }

        /**
         * Inserts a setpfkey-command if needed.
         */
        @Override
        protected String resolve(TemplateContext context)
        {
            /* Look for an existing setpfkey-command. */
            final ISyntaxElement stg = findSetPfKey(mSyntaxRoot);

            if (stg == null)
            {
                // Inserted only when no *PFKEY assignment exists. It ends with the editor's line
                // delimiter so the inserted line matches the rest of the file.
                return ".STG *PFKEY,43,2,*92" + mLineDelimiter; //$NON-NLS-1$
            }
            else
            {
                // An assignment already exists, so the variable expands to nothing.
                return "";
            }
        }

        /**
         * Finds the set pfkey command and returns it or <code>null</code> if not found.
         * @param root The current root syntax element.
         * @return The set pfkey command or <code>null</code> if not found.
         */
        private ISyntaxElement findSetPfKey(ISyntaxElement root)
        {
            // A null root yields null instead of failing.
            if (root != null)
            {
                int cnt = root.getChildCount();
                // Candidates are matched by VariableName equality, not by comparing text.
                final VariableName keyVar = VariableName.newVariableName("*PFKEY", ""); //$NON-NLS-1$ //$NON-NLS-2$
                for (int i = 0; i < cnt; i++)
                {
                    final ISyntaxElement e = root.getChild(i);
                    // AtomStgSyntax elements are compared but never descended into. All other
                    // elements are searched recursively, depth first, and the first match is
                    // returned.
                    if (e instanceof AtomStgSyntax)
                    {
                        final AtomStgSyntax stg = (AtomStgSyntax)e;
                        if (keyVar.equals(stg.getVariableName()))
                        {
                            return e;
                        }
                    }
                    else
                    {
                        final ISyntaxElement result = findSetPfKey(e);
                        if (result != null)
                        {
                            return result;
                        }
                    }
                }
                return null;
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Variable resolver to insert the project-name into templates. 
     */
    public static class Project extends SimpleTemplateVariableResolver
    {
        /**
         * Constructor.
         * 
         * @param resource The resource whose project-name should be inserted.
         */
        public Project(IFile resource)
        {
            // Delegates to the project-based constructor.
            this(resource.getProject());
        }

        /**
         * Constructor.
         * 
         * @param project The project whose name should be inserted.
         */
        public Project(IProject project)
        {
            super("project", Messages.getString("MTextTemplateVariableResolver.project_description")); //$NON-NLS-1$ //$NON-NLS-2$
            // The name is fixed at construction, so a later project rename is not reflected.
            setEvaluationString(project.getName());
        }
    }

    /**
     * Variable resolver to insert the project relative path into templates. 
     */
    public static class Path extends SimpleTemplateVariableResolver
    {
        /**
         * Constructor.
         * 
         * @param resource The resource whose path should be inserted.
         */
        public Path(IFile resource)
        {
            super("path", Messages.getString("MTextTemplateVariableResolver.path_description")); //$NON-NLS-1$ //$NON-NLS-2$
            // Separators are turned into backslashes: "src/a/b.txt" becomes "src\a\b.txt".
            setEvaluationString(resource.getProjectRelativePath().toString().replace('/', '\\'));
        }
    }
}
