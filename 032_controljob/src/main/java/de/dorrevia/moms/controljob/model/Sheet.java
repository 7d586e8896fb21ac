/*
 * Models a sheet that refers to up to two pages, a front and a back, each a PageReference that may
 * be null. The class adds only accessors, a deep copy and a text form to ControlElement.
 */
package de.dorrevia.moms.controljob.model;

public class Sheet extends ControlElement {

    private static final long serialVersionUID = 1L;

    private PageReference frontPageRef = null;
    
    private PageReference backPageRef = null;

    public Sheet() {
    }

    public Sheet(PageReference frontPageRef) {
        this.frontPageRef = frontPageRef;

    }

    public Sheet(PageReference frontPageRef, PageReference backPageRef) {
        this.frontPageRef = frontPageRef;
        this.backPageRef = backPageRef;

    }

    public PageReference getFrontPageRef() {
        return frontPageRef;
    }

    public void setFrontPageRef(PageReference frontPageRef) {
        this.frontPageRef = frontPageRef;
    }

    public PageReference getBackPageRef() {
        return backPageRef;
    }

    public void setBackPageRef(PageReference backPageRef) {
        this.backPageRef = backPageRef;
    }

    @Override
    public ControlElement cloneElement() {
        // Copies each side through its own cloneElement, so the copy shares no PageReference with
        // this sheet; a null side stays null, which lets a one-sided sheet clone without error.
        return new Sheet(
                frontPageRef != null ? (PageReference) frontPageRef.cloneElement() : null,
                backPageRef != null ? (PageReference) backPageRef.cloneElement() : null
        );
    }

    @Override
    public String toString() {
        return "Sheet frontPage=" + frontPageRef + " backPage=" + backPageRef;
    }

}
