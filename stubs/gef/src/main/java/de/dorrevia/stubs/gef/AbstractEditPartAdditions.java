package de.dorrevia.stubs.gef;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractEditPart;

/** Added to GEF's AbstractEditPart: the installed edit policies as an Iterable. */
public abstract class AbstractEditPartAdditions extends AbstractEditPart {

    /** The edit policies in the order the iterator of 3.2 hands them out (a snapshot). */
    protected Iterable<EditPolicy> getEditPolicyIterable() {
        List<EditPolicy> result = new ArrayList<EditPolicy>();
        EditPolicyIterator iterator = getEditPolicyIterator();
        while (iterator.hasNext()) {
            result.add(iterator.next());
        }
        return result;
    }
}
