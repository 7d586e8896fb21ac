package de.dorrevia.mtext.workbench.datamapping.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.content.IContentDescriber;

/**
 * Diese Klasse ist ein IContentDescriber zum Erkennen einer eigenständigen
 * DataBinding-Datei, d.h. einer Datei ohne referenziertes Template.
 * 
 */
public class StandaloneDataBindingContentDescriber
        extends AbstractDataBindingContentDescriber {

    /*
     * (non-Javadoc)
     * 
     * @see AbstractDataBindingContentDescriber#checkTemplate(org.eclipse.core.resources.IFile)
     */
    protected int checkTemplate(IFile template) {
        // VALID only when no template is referenced. Any file that has one is left to other
        // describers.
        return template == null ? IContentDescriber.VALID : IContentDescriber.INVALID;
    }
}
