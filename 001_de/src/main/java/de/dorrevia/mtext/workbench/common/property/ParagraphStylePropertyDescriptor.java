/*
 * Fills an editable combo box with style or layout names collected from two syntax trees, the
 * model root and a test document, then merged and sorted. Typed or selected text becomes the
 * property value, with an empty string meaning unset.
 */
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

/**
 * Descriptor for selecting a paragraph style.
 *
 */
public class ParagraphStylePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    public ParagraphStylePropertyDescriptor(Object id, String displayName, IProject project, ISyntaxElement modelRoot, MTextDocumentSyntax testDocument, boolean layoutNames) {
        super(id, displayName, getValues(project, modelRoot, testDocument, layoutNames));
        // Editable so that names the analysis did not find can still be entered.
        setReadOnly(false);
    }

    private static String[] getValues(IProject project, ISyntaxElement modelRoot, MTextDocumentSyntax testDocument, boolean layoutNames) {
    	// Without a test document the list is empty, and the model root is not scanned either.
    	if ( testDocument == null ) {
    		return new String[0];
    	}
        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
        // A set keeps names that appear in both trees only once before sorting.
        Set<String> styles = new HashSet<String>();
        if (layoutNames) {
            // layoutNames chooses between gathering layout names and style names; both calls add
            // into the same set.
            helper.getLayoutsNames(project, modelRoot, null, styles);
            helper.getLayoutsNames(project, testDocument, null, styles);
        } else {
            helper.getStyleNames(project, modelRoot, null, styles);
            helper.getStyleNames(project, testDocument, null, styles);
        }
        String[] result = styles.toArray(new String[styles.size()]);
        Arrays.sort(result, UI.getInstance().getLexicalComparator());
        return result;
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        // toString requires a non-null value; empty text is stored as null.
        return value.toString().length() == 0 ? null : value;
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        return value == null ? "" : value;
    }

}
