/*
 * Stand-in for the name updating interface of JSDT's refactoring support (org.eclipse.wst.jsdt.ui,
 * which no registry serves): a refactoring processor that gives an element a new name.
 */
package org.eclipse.wst.jsdt.internal.corext.refactoring.tagging;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

public interface INameUpdating
{
    void setNewElementName(String newName);

    String getNewElementName();

    String getCurrentElementName();

    RefactoringStatus checkNewElementName(String newName) throws CoreException;

    Object getNewElement() throws CoreException;
}
