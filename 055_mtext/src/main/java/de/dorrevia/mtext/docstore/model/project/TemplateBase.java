/*
 * A project resource with an expression, plus an online-template flag that is set by the
 * constructor and can be changed later.
 */
package de.dorrevia.mtext.docstore.model.project;

public class TemplateBase
        extends ResourceBase
{
    protected boolean mOnlineTemplate;

    public TemplateBase(String projectName, String expression, boolean onlineTemplate)
    {
        super(projectName, expression);
        mOnlineTemplate = onlineTemplate;
    }


    public void setOnlineTemplate(boolean onlineTemplate)
    {
        mOnlineTemplate = onlineTemplate;
    }

    public boolean isOnlineTemplate()
    {
        return mOnlineTemplate;
    }
}
