/*
 * Adapts objects for FreeMarker templates: builder tags and data nodes get their own template
 * models, existing models pass through, and all else uses default wrapping.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.render.html.HTMLBuilder;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.Version;

public class TonicObjectWrapper extends DefaultObjectWrapper {
    public TonicObjectWrapper(Version incompatibleImprovements) {
        super(incompatibleImprovements);
    }

    /**
     * Converts {@link HTMLBuilder.Tag} objects to {@link TagModel} objects.
     */
    @Override
    public TemplateModel wrap(Object obj) throws TemplateModelException {
        // Checked first so an already wrapped value is returned unchanged, not wrapped again.
        if (obj instanceof TemplateModel) {
            return (TemplateModel) obj;
        } else if (obj instanceof HTMLBuilder.Tag) {
            return TagModel.wrap((HTMLBuilder.Tag) obj);
        } else if (obj instanceof DataNode) {
            return DataNodeModel.wrap((DataNode) obj);
        } else {
            // Other values get DefaultObjectWrapper's standard handling, governed by the version
            // given to the constructor.
            return super.wrap(obj);
        }
    }
}
