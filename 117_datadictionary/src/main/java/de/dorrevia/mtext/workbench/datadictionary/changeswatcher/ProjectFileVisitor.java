/*
 * Callback for walking a project's files: accept is called for each file found, then terminate is
 * called once for the project.
 */
package de.dorrevia.mtext.workbench.datadictionary.changeswatcher;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

interface ProjectFileVisitor
{
    void accept(IProject project, IFile file);
    
    void terminate(IProject project);
}
