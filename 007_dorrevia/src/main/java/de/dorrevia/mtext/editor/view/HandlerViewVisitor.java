package de.dorrevia.mtext.editor.view;

import java.util.EnumMap;
import java.util.Map;

/**
 * This class can be used to register a handler for each view type. The registered handler is called
 * for the start and end events of all views of its type.
 */
public class HandlerViewVisitor extends GenericViewVisitor
{
  /**
   * This interface must be implemented by the handler used to deal with a specific view type (which is set using
   * the registerHandler() method).
   */
  public interface ViewTypeHandler
  {
    public void handleViewStart(FormattedView view, boolean renderBackground,
        int renderLayer) throws ViewVisitorException;
    public void handleViewEnd(FormattedView view, boolean renderBackground,
        int renderLayer) throws ViewVisitorException;
    public boolean hasContent(FormattedView view, boolean renderBackground,
        int renderLayer);
  }

  /**
   * Only one handler is kept per view type. Registering again replaces the earlier one.
   */
  private final Map<ViewType, ViewTypeHandler> mHandlers =
      new EnumMap<ViewType, ViewTypeHandler>(ViewType.class);
  /**
   * Both render settings are handed to handlers unchanged on every call. They are read at call
   * time, so set them before the visit starts.
   */
  private boolean mRenderBackground;
  private int mRenderLayer;

  /**
   * Registers the specified handler for the specified view type.
   *
   * @param viewType the view type
   * @param handler  the handler (used to deal with instances of the specified view type)
   */
  public void registerHandler(ViewType viewType, ViewTypeHandler handler)
  {
    mHandlers.put(viewType, handler);
  }

  public boolean isRenderBackground()
  {
    return mRenderBackground;
  }

  public void setRenderBackground(boolean renderBackground)
  {
    mRenderBackground = renderBackground;
  }

  public int getRenderLayer()
  {
    return mRenderLayer;
  }

  public void setRenderLayer(int renderLayer)
  {
    mRenderLayer = renderLayer;
  }

  /**
   * This method is called for each view start call.
   *
   * @param view     the view instance
   * @param viewType the view type
   * @return the result to be used to continue/stop the visitor
   */
  @Override
  public ViewVisitorResult handleViewStart(FormattedView view, ViewType viewType)
      throws ViewVisitorException
  {
    // Views whose type has no handler are passed over silently. An exception from a handler
    // propagates and ends the visit.
    ViewTypeHandler handler = mHandlers.get(viewType);
    if (handler != null)
      handler.handleViewStart(view, mRenderBackground, mRenderLayer);

    // The result comes from GenericViewVisitor, which returns CONTINUE. Handlers cannot stop the
    // traversal.
    return super.handleViewStart(view, viewType);
  }

  /**
   * This method queries <code>ViewTypeHandler.hasContent()</code> for the specified view and
   * returns the result. Returns <code>false</code> if no handler is registered for the view type.
   * May be overwritten by subclasses.
   *
   * @param view     the view to be checked
   * @param viewType the view type
   * @return <code>true</code>: view has content to render
   */
  public boolean hasContent(FormattedView view, ViewType viewType)
  {
    ViewTypeHandler handler = mHandlers.get(viewType);
    if (handler != null)
      return handler.hasContent(view, mRenderBackground, mRenderLayer);
    // Without a handler a view counts as having nothing to render.
    return false;
  }


  /**
   * This method is called for each view end call.
   *
   * @param view     the view instance
   * @param viewType the view type
   * @return the result to be used to continue/stop the visitor
   */
  @Override
  public ViewVisitorResult handleViewEnd(FormattedView view, ViewType viewType)
      throws ViewVisitorException
  {
    ViewTypeHandler handler = mHandlers.get(viewType);
    if (handler != null)
      handler.handleViewEnd(view, mRenderBackground, mRenderLayer);

    // The end event also always yields the superclass result, CONTINUE.
    return super.handleViewEnd(view, viewType);
  }

}
