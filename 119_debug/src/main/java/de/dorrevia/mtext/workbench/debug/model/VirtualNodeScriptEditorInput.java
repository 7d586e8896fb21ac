package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * A virtual node script editor input which references via its node path back to the needed script.
 */
public class VirtualNodeScriptEditorInput extends FileEditorInput {

    /**
     * Equality is inherited from FileEditorInput and compares only the file, never this node path.
     */
    private String mNodePath;

    public String getNodePath() {
        return mNodePath;
    }

    public void setNodePath(String nodePath) {
        mNodePath = nodePath;
    }

    public VirtualNodeScriptEditorInput(IFile file, String path) {
        super(file);
        mNodePath = path;
    }
}
