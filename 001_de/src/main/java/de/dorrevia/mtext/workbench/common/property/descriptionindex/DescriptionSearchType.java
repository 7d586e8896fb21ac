package de.dorrevia.mtext.workbench.common.property.descriptionindex;

/** Loại search description: theo text hoặc theo khóa. */
public enum DescriptionSearchType
{
    /**
     * Which field a description search matches; findDescription takes a set, so both can be
     * requested at once.
     */
    description, dsckey
}
