/*
 * Gives callers the NestedEditorSite that an implementer holds.
 */
package de.dorrevia.mtext.workbench.common.editor;

public interface INestedEditorSiteHolder
{
    NestedEditorSite getSite();
}
