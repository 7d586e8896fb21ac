/*
 * Holds one target: an id, archive text, metadata, a list of control elements and a list of page
 * group metadata. The default constructor starts both lists empty, while the copy constructor
 * makes a shallow copy whose control element list a caller can reorder without touching the
 * source.
 */
package de.dorrevia.moms.controljob.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Target implements ControlElementsContainer, Serializable {

    private static final long serialVersionUID = 1L;

    private String targetId = null;
    
    private String archiveInformation = null;
    
    private List<ControlElement> controlElements = null;
    
    private Metadata metadata = null;
    
    private List<PageGroupMetadata> pageGroupMetadatas;

    public Target() {
        controlElements = new ArrayList<ControlElement>();
        pageGroupMetadatas = new ArrayList<PageGroupMetadata>();
    }

    /**
     * Calls this() first so both lists exist before the id is set.
     */
    public Target(String targetId) {
        this();
        this.targetId = targetId;
    }

    /**
     * Metadata and the page group metadata list are shared with the source, not copied, so changes
     * to that list's contents show in both targets; only the control element list is new, and if
     * the source's list is null this copy's list stays null too.
     */
    public Target(Target target) {
        this.archiveInformation = target.archiveInformation;
        this.metadata = target.metadata;
        this.pageGroupMetadatas = target.pageGroupMetadatas;
        this.targetId = target.targetId;
        
        // new list, same control element instances
        if (target.controlElements != null) {
            this.controlElements = new ArrayList<ControlElement>(target.controlElements.size());
            for (ControlElement controlElement : target.getControlElements()) {
              this.controlElements.add(controlElement);
            }
        }
    }
    
    public String getTargetId() {
        return targetId;
    }
    
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
    
    public String getArchiveInformation() {
        return archiveInformation;
    }
    
    public void setArchiveInformation(String archiveInformation) {
        this.archiveInformation = archiveInformation;
    }
    
    public Metadata getMetadata() {
        return metadata;
    }
    
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
    
    @Override
    public List<ControlElement> getControlElements() {
        return controlElements;
    }
    
    public void setControlElements(List<ControlElement> controlElements) {
        this.controlElements = controlElements;
    }
    
    public List<PageGroupMetadata> getPageGroupMetadatas() {
        return pageGroupMetadatas;
    }

    public void setPageGroupMetadatas(List<PageGroupMetadata> pageGroupMetadatas) {
        this.pageGroupMetadatas = pageGroupMetadatas;
    }

    @Override
    public String toString() {
        // Prints only the count of control elements, or "null" when the list was set to null; for
        // example three elements and id X give "Target id=X controlElements=3".
        return "Target id=" + targetId + " controlElements=" + (controlElements == null ? "null" : String.valueOf(controlElements.size()));
    }

}
