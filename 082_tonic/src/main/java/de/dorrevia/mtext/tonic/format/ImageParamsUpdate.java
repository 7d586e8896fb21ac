/*
 * Resolves an image's inline parameters for one part instance and stores the resulting map on the
 * image view. Page count and page number contexts are built from the view's page. They are pushed
 * into the shared context registry, so the resolution runs while they are available, and are
 * popped again afterwards.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;

import java.util.Map;

public class ImageParamsUpdate {
    private final AbstractImage mImage;
    private final ImageView mImageView;
    private final AbstractPartInstance mCurrentInstance;

    public ImageParamsUpdate(AbstractImage image, ImageView imageView,
                             AbstractPartInstance currentInstance) {
        mImage = image;
        mImageView = imageView;
        mCurrentInstance = currentInstance;
    }

    public void update() {
        // The page is looked up from the image view, and both pushed contexts wrap that same page
        // view.
        PageView pageView = SystemScriptablePageNumberContext.getPageView(mImageView);
        ContextRegistry.getInstance().push(SystemScriptable.ISystemScriptablePageCountContext.class,
                new SystemScriptablePageCountContext(pageView));
        ContextRegistry.getInstance().push(SystemScriptable.ISystemScriptablePageNumberContext.class,
                new SystemScriptablePageNumberContext(pageView));
        try {
            InlineImageParams imageParams = mImage.getInlineImageParams();
            Map<String, String> paramMap = imageParams.getResolvedParams(mCurrentInstance, mImage);
            ViewPropertiesHandler.setInlineImageParams(mImageView, paramMap);
        } finally {
            ContextRegistry.getInstance().pop(SystemScriptable.ISystemScriptablePageCountContext.class);
            ContextRegistry.getInstance().pop(SystemScriptable.ISystemScriptablePageNumberContext.class);
        }
    }
}
