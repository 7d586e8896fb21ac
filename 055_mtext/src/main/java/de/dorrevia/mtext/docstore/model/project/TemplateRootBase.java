/*
 * Holds a project's template folders and templates in two lists and exposes them as one child
 * sequence, folders first and templates after. Both lists come from overridable factory methods
 * called in the constructor, so subclasses can supply other list types.
 */
package de.dorrevia.mtext.docstore.model.project;

import de.dorrevia.mtext.editor.common.IDocumentTemplate;
import de.dorrevia.mtext.editor.common.IDocumentTemplateRoot;

import java.util.ArrayList;
import java.util.Iterator;

public class TemplateRootBase
{
    private static final String TEMPLATE_ROOT_NAME = "Template root";

    protected String mProjectName;
    protected ArrayList mTemplateFolders;
    protected ArrayList mTemplates;

    public TemplateRootBase(String projectName)
    {
        mProjectName = projectName;
        mTemplateFolders = createTemplateFolderList();
        mTemplates = createTemplateList();
    }

    protected ArrayList<TemplateBase> createTemplateList()
    {
        return new ArrayList<TemplateBase>();
    }

    protected ArrayList<TemplateFolderBase> createTemplateFolderList()
    {
        return new ArrayList<TemplateFolderBase>();
    }

    public void addTemplate(TemplateBase template)
    {
        mTemplates.add(template);
    }

    public void addTemplateFolder(TemplateFolderBase templateFolder)
    {
        mTemplateFolders.add(templateFolder);
    }

    /**
     * An index outside the range gives null. With 2 folders and 3 templates, the valid indexes are
     * 0 to 4, and index 3 gives template 1.
     */
    public Object getChild(int index)
    {
        int tempfoldersLength = mTemplateFolders.size();
        int templatesLength = mTemplates.size();
        int maxIndex = tempfoldersLength + templatesLength - 1;

        if (index < 0 || index > maxIndex)
            return null;

        if (index < tempfoldersLength)
            return mTemplateFolders.get(index);
        else
            return mTemplates.get(index - tempfoldersLength);
    }

    /**
     * The child's interface type decides which list is searched. A template's index is offset by
     * the folder count to match getChild, and an object that is not in the matching list, or is of
     * neither type, gives -1.
     */
    public int getChildIndex(Object child)
    {
        if (child instanceof IDocumentTemplateRoot)
        {
            return mTemplateFolders.indexOf(child);
        }
        if (child instanceof IDocumentTemplate)
        {
            int templateIndex = mTemplates.indexOf(child);
            return templateIndex < 0 ? -1 : mTemplateFolders.size() + templateIndex;
        }
        return -1;
    }

    /**
     * Both lists are copied into a new list, so the iterator shows the contents as they were at
     * the time of the call.
     */
    public Iterator<Object> getChildren()
    {
        ArrayList<Object> result = new ArrayList<Object>();
        result.addAll(mTemplateFolders);
        result.addAll(mTemplates);
        return result.iterator();
    }

    public int getChildrenCount()
    {
        return mTemplateFolders.size() + mTemplates.size();
    }

    public String getProjectName()
    {
        return mProjectName;
    }

    public String toString()
    {
        return TEMPLATE_ROOT_NAME;
    }
}
