/*
 * Property test that passes when the receiver, taken as a selection, yields at least one file
 * under findSelectedFiles' rules; the property and the arguments are ignored.
 */
package de.dorrevia.mtext.workbench.datadictionary.handler;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.jface.viewers.ISelection;

public class ReferenceSearchSelectionTester extends PropertyTester
{
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
    {
        return !OpenResourceHierarchyHandler.findSelectedFiles((ISelection)receiver).isEmpty();
    }
}
