package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Descriptor for the layouts of a section (SectionLayoutProperty): for each page occurrence, the
 * layout to use, chosen from the layouts of the model and its test document. The property
 * "emptyBackPageLayout" offers the occurrences of an empty back page.
 */
public class SectionLayoutPropertyDescriptor extends PropertyDescriptor
{
    private final IProject mProject;
    private final ISyntaxElement mModelRoot;
    private final MTextDocumentSyntax mTestDocument;

    public SectionLayoutPropertyDescriptor(Object id, String displayName, IProject project, ISyntaxElement modelRoot,
            MTextDocumentSyntax testDocument)
    {
        super(id, displayName);
        mProject = project;
        mModelRoot = modelRoot;
        mTestDocument = testDocument;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        // The property id is "<element>#<property>", see DefaultPropertySource.
        boolean emptyBackPage = String.valueOf(getId()).endsWith("#emptyBackPageLayout");
        return new SectionLayoutCellEditor(parent, getLayoutNames(), emptyBackPage);
    }

    private String[] getLayoutNames()
    {
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        Set<String> layouts = new HashSet<String>();
        helper.getLayoutsNames(mProject, mModelRoot, null, layouts);
        helper.getLayoutsNames(mProject, mTestDocument, null, layouts);
        String[] result = layouts.toArray(new String[layouts.size()]);
        Arrays.sort(result, UI.getInstance().getLexicalComparator());
        return result;
    }
}
