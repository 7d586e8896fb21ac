/*
 * Reads a "Folder" element into a GuideFolder. The common attributes and the VisibleIf script come
 * from GuideContributionDeserializer. This class collects ActionLink, ContentLink and nested
 * Folder children into one Items prop, so a folder holds a mixed list and can nest to any depth.
 * createDeserializedObject then passes the props to the GuideFolder constructor, whose parameter
 * order differs from Group's.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.ui;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class GuideFolderDeserializer extends GuideContributionDeserializer<GuideFolder>
{
    public static class Factory implements AbstractDeserializer.DeserializerFactory<GuideFolder>
    {
        @Override
        public GuideFolderDeserializer createDeserializer()
        {
            return new GuideFolderDeserializer();
        }
    }

    public GuideFolderDeserializer()
    {
        super("Folder");
    }

    @Override
    protected void initChildElementProcessors()
    {
        super.initChildElementProcessors();

        // All three processors append to the same Items prop, so the resulting list keeps the
        // different kinds together.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ActionLink>("ActionLink", ActionLink.class)
        {
            @Override
            public void processDeserializedChild(ActionLink object) throws SerializationException
            {
                addProp("Items", object);
            }
        });
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ContentLink>("ContentLink", ContentLink.class)
        {
            @Override
            public void processDeserializedChild(ContentLink object) throws SerializationException
            {
                addProp("Items", object);
            }
        });
        // The nested element name "Folder" is the name passed to super, so subfolders are read
        // through this same mapping.
        registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<GuideFolder>("Folder", GuideFolder.class)
        {
            @Override
            public void processDeserializedChild(GuideFolder object) throws SerializationException
            {
                addProp("Items", object);
            }
        });
    }

    @Override
    protected GuideFolder createDeserializedObject()
    {
        // The arguments follow the constructor order Id, Title, ParentId, Items, Hint,
        // VisibleIfScript. Title and Hint are both Localizable, so swapping them would still
        // compile and cast, and would silently exchange the two values.
        return new GuideFolder((String) getProp("Id"), (Localizable) getProp("Title"), (String) getProp("ParentId"),
                        (List) getProp("Items"), (Localizable) getProp("Hint"), (Script) getProp("VisibleIfScript"));
    }
}
