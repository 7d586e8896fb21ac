/*
 * Configures a coverpage for a document group: its position (START or END), its page template and
 * how the template name is read, a page group name, and place holder parameters to fill in.
 * getDocumentParametersToSelect scans the place holders for document parameters to fetch.
 * getEventsToCall picks its events from calculateAdditionalSheetsOnly. The stack answers are
 * fixed: it may always run in parallel and never asks for a new pass.
 */
package de.dorrevia.moms.configuration.extension.stack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentGroupCoverpageConfiguration extends GroupingExtensionConfiguration implements PageTemplateNameTypeConfiguration, Serializable {
    private static final long serialVersionUID = 1L;

    public static enum Position {
        START, END;
    }

    private Position position;
    private String pageTemplateName;
    /**
     * Starts as URL; position, template name and page group name start null.
     */
    private PageTemplateNameType pageTemplateNameType = PageTemplateNameType.URL;
    /**
     * Grows through addPlaceHolderParameter, or through the list the getter returns, because that
     * getter hands out this list itself.
     */
    private List<PlaceHolderParameter> placeHolderParameters = new ArrayList<PlaceHolderParameter>();
    private boolean calculateAdditionalSheetsOnly;
    private String pageGroupName;

    @Override
    public String toString() {
        // Appends this class's fields to the parent's text; the place holders print through the
        // list's own toString.
        return super.toString() + ",  pageTemplateName: " + pageTemplateName + ", position: " + position
                + ", calculateAdditionalSheetsOnly: " + calculateAdditionalSheetsOnly + ", pageGroupName: " + pageGroupName
                + ", placeHolderParameters: " + placeHolderParameters;
    }

    /**
     * Adds a place holder parameter.
     */
    public void addPlaceHolderParameter(PlaceHolderParameter placeHolderParameter) {
        placeHolderParameters.add(placeHolderParameter);
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration#getPageTemplateName()
     */
    @Override
    public String getPageTemplateName() {
        return pageTemplateName;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration#setPageTemplateName(java.lang.String)
     */
    @Override
    public void setPageTemplateName(String pageTemplateName) {
        this.pageTemplateName = pageTemplateName;
    }

    public boolean isCalculateAdditionalSheetsOnly() {
        return calculateAdditionalSheetsOnly;
    }

    public void setCalculateAdditionalSheetsOnly(boolean calculateAdditionalSheetsOnly) {
        this.calculateAdditionalSheetsOnly = calculateAdditionalSheetsOnly;
    }

    /**
     * @return The configured place holder parameters.
     */
    public List<PlaceHolderParameter> getPlaceHolderParameters() {
        return placeHolderParameters;
    }

    /**
     * @return The names of the MOMS document parameters which should be selected and provided.
     */
    public List<String> getDocumentParametersToSelect() {
        // Builds a new list on each call, keeping place holder order. For example, three place
        // holders where the first and third are DOCUMENT_PARAMETER give a list of those two names,
        // first before third.
        List<String> documentParametersToSelect = new ArrayList<String>();

        for (PlaceHolderParameter placeHolderParameter : getPlaceHolderParameters()) {
            if (placeHolderParameter.getParameterType() == PlaceHolderParameter.Type.DOCUMENT_PARAMETER) {
                documentParametersToSelect.add(placeHolderParameter.getParameterNameOrValue());
            }
        }
        return documentParametersToSelect;
    }

    public int[] getEventsToCall() {
        // When only additional sheets are calculated, event 3 alone is called; otherwise events 3
        // and 2. super.getEventsToCall is not consulted in either case.
        if (isCalculateAdditionalSheetsOnly()) {
            int[] eventsToCall = {3};
            return eventsToCall;
        } else {
            int[] eventsToCall = {3, 2};
            return eventsToCall;
        }
    }

    /**
     * This and the two methods below return constants; no field or setter backs them.
     */
    public boolean canRunParallel() {
        return true;
    }

    public boolean executeInNewPass() {
        return false;
    }

    public boolean executeNextExtensionInNewPass() {
        return false;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration#getPageTemplateNameType()
     */
    @Override
    public PageTemplateNameType getPageTemplateNameType() {
        return pageTemplateNameType;
    }

    /**
     * @see de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration#setPageTemplateNameType(de.dorrevia.moms.configuration.extension.stack.PageTemplateNameTypeConfiguration.PageTemplateNameType)
     */
    @Override
    public void setPageTemplateNameType(PageTemplateNameType pageTemplateNameType) {
        this.pageTemplateNameType = pageTemplateNameType;
    }

    /**
     * Returns the same String field as getPageGroupName.
     */
    public String isPageGroupName() {
        return pageGroupName;
    }

    public void setPageGroupName(String pageGroupName) {
        this.pageGroupName = pageGroupName;
    }

    public String getPageGroupName() {
        return pageGroupName;
    }
}
