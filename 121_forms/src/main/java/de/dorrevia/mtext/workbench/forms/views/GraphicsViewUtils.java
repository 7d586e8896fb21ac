/*
 * Static helpers for the forms graphics view that keep three structures in step when a designer
 * object moves: the syntax tree, the source lines behind it and the designer model. isAllowedChild
 * decides which syntax elements count as positioned children, and the sibling search, the
 * last-child search and the choice of anchor line all depend on it. moveDesignerObject first
 * reorders the syntax children, then calls fullUpdate, then moves the element's source lines next
 * to an anchor line, and last moves the model object. The other helpers turn a JFace selection
 * into syntax elements and check whether those elements share a parent.
 */
package de.dorrevia.mtext.workbench.forms.views;

import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.LeafSyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractFormFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomFormFieldEndSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomGrfMGrafSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BarcodeSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BitmapImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComplexMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldContainerSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfObjectSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextChunkSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class GraphicsViewUtils {

    /**
     * Classes whose instances, including instances of subclasses, are allowed; matching uses
     * isAssignableFrom.
     */
    private static final List<Class> ALLOWED_SYNTAX_ELEMENTS;
    /**
     * This list is checked after the allowed list, and a match here overrides an allowed match.
     */
    private static final List<Class> EXCLUDED_SYNTAX_ELEMENTS;

    static {
        ALLOWED_SYNTAX_ELEMENTS = new ArrayList<Class>();
        ALLOWED_SYNTAX_ELEMENTS.add(BarcodeSyntax.class);
        ALLOWED_SYNTAX_ELEMENTS.add(TextFrameSyntax.class);
        ALLOWED_SYNTAX_ELEMENTS.add(GrfObjectSyntax.class);
        ALLOWED_SYNTAX_ELEMENTS.add(GrfVectorGraphicSyntax.class);
        ALLOWED_SYNTAX_ELEMENTS.add(AbstractFormFieldSyntax.class);
        ALLOWED_SYNTAX_ELEMENTS.add(FormFieldContainerSyntax.class);
        ALLOWED_SYNTAX_ELEMENTS.add(BitmapImageSyntax.class);
        ALLOWED_SYNTAX_ELEMENTS.add(GrfBitmapSyntax.class);
        EXCLUDED_SYNTAX_ELEMENTS = new ArrayList<Class>();
        EXCLUDED_SYNTAX_ELEMENTS.add(GrfTextChunkSyntax.class);
    }

    public static boolean isAllowedChild(ISyntaxElement child) {
        boolean result = false;
        // Only ComplexMTextSyntax elements can qualify, so a null child or any other element type
        // yields false.
        if (child instanceof ComplexMTextSyntax) {
            for (Iterator iterator = ALLOWED_SYNTAX_ELEMENTS.iterator(); iterator.hasNext();) {
                Class c = (Class) iterator.next();
                if (c.isAssignableFrom(child.getClass())) {
                    result = true;
                    break;
                }
            }
        }
        // Exclusion wins: an element assignable to GrfTextChunkSyntax is rejected even if it also
        // matched an allowed class.
        if (result) {
            for (Iterator iterator = EXCLUDED_SYNTAX_ELEMENTS.iterator(); iterator.hasNext();) {
                Class c = (Class) iterator.next();
                if (c.isAssignableFrom(child.getClass())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public static List<ISyntaxElement> getSelectedElements(ISelection selection) {
        List<ISyntaxElement> list = new ArrayList<ISyntaxElement>();
        // A selection that is not structured yields an empty list. From a structured selection,
        // entries that are not syntax elements are dropped, and the rest keep their selection
        // order.
        if (selection instanceof IStructuredSelection) {
            Object[] sel = ((IStructuredSelection)selection).toArray();
            for (int i = 0; i < sel.length; i++) {
                if (sel[i] instanceof ISyntaxElement) {
                    list.add((ISyntaxElement)sel[i]);
                }
            }
        } else {
            return list;
        }
        return list;
    }

    public static boolean hasSameParent(List<ISyntaxElement> selectedElements) {
        // Each parent is compared by equals with the first non-null parent seen. An empty list, or
        // one whose elements all have null parents, counts as sharing a parent.
        ISyntaxElement parent = null;
        for (ISyntaxElement element : selectedElements) {
            if (parent == null) {
                parent = element.getParent();
            } else if (!parent.equals(element.getParent())){
                return false;
            }
        }
        return true;
    }

    public static void moveDesignerObject(DesignerObject object, DesignerObject successor, ISyntaxElement parentSyntax,
            ContainerObject parent) {
        ISyntaxElement element = object.getElement();
        ISyntaxElement successorElement = (successor == null) ? null : successor.getElement();
        // Without an element or a target parent syntax nothing happens, and the model is not
        // touched either.
        if (element == null || parentSyntax == null) {
            return;
        }
        element.setParent(parentSyntax);
        int from = parentSyntax.indexOf(element);
        int to = -1;
        if (successor != null) {
            to = parentSyntax.indexOf(successorElement);
        }
        // A successor that is absent or not a child of parentSyntax means the element is appended.
        // The target becomes one past the last allowed child other than the element, or 0 if there
        // is none. Example: with A(0), B(1), C(2), moving B gives to 3.
        if (successor == null || to == -1) {
            successorElement = null;
            to = getLastChildIndex(parentSyntax, element);
            if (to == -1) {
                to = 0;
            } else {
                to++;
            }
        }
        // Without a successor, the syntax move is skipped when to <= from, that is, when the
        // element already sits after every other allowed child. Example: moving C in A, B, C gives
        // to 2 and from 2, so nothing is moved, but the updates below still run.
        if (successorElement != null || to > from) {
            // The element already sits directly before its successor, so the method returns before
            // fullUpdate, the source-line move and the model move.
            if (successorElement != null && from == to - 1) {
                return;
            }
            // Removing the element from an earlier index shifts later indices down. Example:
            // A, B, C, D, moving A (0) before C (2) gives to 1, so the result is B, A, C, D.
            // Without a successor, to > from always holds here.
            if (to > from) {
                to--;
            }
            parentSyntax.moveChild(from, to);
        }
        parentSyntax.fullUpdate();
        // Source lines are placed using the reordered syntax children. The model then moves with
        // the original successor object, even when successorElement was cleared above.
        updateSourceLinesPosition(element, successorElement);
        parent.moveChild(object, successor);
    }

    /**
     * Scans from the end and returns the index of the last allowed child of parent other than me,
     * or -1 when there is none.
     */
    private static int getLastChildIndex(ISyntaxElement parent, ISyntaxElement me) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            ISyntaxElement child = parent.getChild(i);
            if (isAllowedChild(child) && !me.equals(child)) {
                return parent.indexOf(child);
            }
        }
        return -1;
    }

    /**
     * Chooses an anchor line and puts the element's lines next to it. With a successor the lines
     * go before the successor's first line. Otherwise they go after the last line of the last
     * other allowed child, or, when the parent has no such child, before the first of the parent's
     * strict lines.
     */
    private static void updateSourceLinesPosition(ISyntaxElement element, ISyntaxElement successor) {
        ISourceCode sourceCode = element.getSourceCode();
        ISourceCodeLine[] elementLines = getElementSourceLines(element);
        boolean moveBefore;
        ISourceCodeLine[] siblingLines;
        if (successor == null) {
            ISyntaxElement parent = element.getParent();
            int lastChildIndex = getLastChildIndex(parent, element);
            if (lastChildIndex != -1) {
                moveBefore = false;
                ISyntaxElement child = parent.getChild(lastChildIndex);
                siblingLines = getElementSourceLines(child);
            } else {
                moveBefore = true;
                // For a vector graphic or form field container parent, the strict lines are its
                // graf command or end syntax lines, so the element lands just before those lines.
                siblingLines = getElementSourceLinesStrict(parent);
            }
        } else {
            moveBefore = true;
            siblingLines = getElementSourceLines(successor);
        }
        // Nothing moves if either side has no lines, or if both arrays hold equal lines in the
        // same order.
        if (elementLines.length == 0 || siblingLines.length == 0) {
            return;
        }
        if (Arrays.equals(elementLines, siblingLines)) {
            return;
        }
        if (moveBefore) {
            moveSourceLinesBefore(elementLines, sourceCode, siblingLines[0]);
        } else {
            moveSourceLinesAfter(elementLines, sourceCode, siblingLines[siblingLines.length - 1]);
        }
    }

    private static ISourceCodeLine[] getElementSourceLines(ISyntaxElement element) {
        List<ISourceCodeLine> list = new ArrayList<ISourceCodeLine>();
        addElementSourceLines(list, element);
        return list.toArray(new ISourceCodeLine[list.size()]);
    }

    /**
     * Collects lines depth-first in child order. Each leaf adds at most one line, the snippet line
     * stored under its tag, and leaves without a snippet or a matching line add nothing.
     */
    private static void addElementSourceLines(List<ISourceCodeLine> list, ISyntaxElement element) {
        if (element instanceof LeafSyntaxElement) {
            ISourceSnippet snippet = element.getSnippet();
            if (snippet != null) {
                ISourceCodeLine line = snippet.get(((LeafSyntaxElement)element).getTag());
                if (line != null) {
                    list.add(line);
                }
            }
            return;
        }
        for (int i = 0; i < element.getChildCount(); i++) {
            ISyntaxElement child = element.getChild(i);
            addElementSourceLines(list, child);
        }
    }

    private static ISourceCodeLine[] getElementSourceLinesStrict(ISyntaxElement element) {
        List<ISourceCodeLine> list = new ArrayList<ISourceCodeLine>();
        addElementSourceLinesStrict(list, element);
        return list.toArray(new ISourceCodeLine[list.size()]);
    }

    /**
     * A vector graphic contributes only its graf command's lines and a form field container only
     * its end syntax's lines; any other element contributes all of its leaf lines.
     */
    private static void addElementSourceLinesStrict(List<ISourceCodeLine> list, ISyntaxElement element) {
        if (element instanceof GrfVectorGraphicSyntax) {
            AtomGrfMGrafSyntax grafCommand = ((GrfVectorGraphicSyntax)element).getGrafCommand();
            addElementSourceLines(list, grafCommand);
        } else if (element instanceof FormFieldContainerSyntax) {
            AtomFormFieldEndSyntax endSyntax = ((FormFieldContainerSyntax)element).getEndSyntax();
            addElementSourceLines(list, endSyntax);
        } else {
            addElementSourceLines(list, element);
        }
    }

    private static void moveSourceLinesAfter(ISourceCodeLine[] lines, ISourceCode sourceCode, ISourceCodeLine line) {
        if (sourceCode == null || lines.length <= 0) {
            return;
        }
        // All lines are removed first, so the anchor index is read afterwards and is not shifted
        // by the element's old positions.
        for (ISourceCodeLine sourceLine : lines) {
            sourceCode.remove(sourceLine);
        }
        int lineIndex = sourceCode.indexOf(line);
        if (lineIndex != -1) {
            for (int i = 0; i < lines.length; i++) {
                // Lines go in order after the anchor: with the anchor at 4, two lines are inserted
                // at 5 and 6.
                sourceCode.insert(lineIndex + i + 1, lines[i]);
            }
        }
    }

    private static void moveSourceLinesBefore(ISourceCodeLine[] lines, ISourceCode sourceCode, ISourceCodeLine line) {
        if (sourceCode == null || lines.length <= 0) {
            return;
        }
        for (ISourceCodeLine sourceLine : lines) {
            sourceCode.remove(sourceLine);
        }
        int lineIndex = sourceCode.indexOf(line);
        if (lineIndex != -1) {
            for (int i = 0; i < lines.length; i++) {
                // Lines take the anchor's index in order and push the anchor down: with the anchor
                // at 4, two lines go to 4 and 5 and the anchor moves to 6.
                sourceCode.insert(lineIndex + i, lines[i]);
            }
        }
    }
}
