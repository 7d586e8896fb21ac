/*
 * Maps editor classes to single-page contributors. A factory lists the classes it serves and
 * creates a contributor for any one of them.
 */
package de.dorrevia.mtext.workbench.common.editor;

public abstract class SinglePageActionBarContributorFactory {
    abstract public Class[] getContributedEditorClasses();

    public abstract SinglePageActionBarContributor createContributor(Class contributedClass);
}
