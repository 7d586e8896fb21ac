/*
 * Base for rulers that create their SWT control lazily on the first show and keep it afterwards,
 * toggling visibility instead of recreating it. Region info passed to updateSize is cached, so the
 * no-argument updateSize can repeat the last layout with a redraw.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.editor.controller.AbstractRulerAdapter;
import de.dorrevia.mtext.tonic.swt.ViewportTracker;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

abstract class AbstractRuler implements AbstractRulerAdapter
  {
    protected static final double RULER_STEP = 7086.614173228346;

    private Control mControl;
    private final ViewportTracker mViewportTracker;
    private RegionInfo mRegionInfo;

    public AbstractRuler(ViewportTracker viewportTracker)
      {
        mViewportTracker = viewportTracker;
      }

    public ViewportTracker getViewportTracker()
      {
        return mViewportTracker;
      }

    public void show(Composite parent)
      {
        // The control is created once per ruler; later calls reuse it, and the parent is used only
        // on the first call.
        if (mControl == null)
          {
            mControl = createControl(parent);
          }
        mControl.setVisible(true);
      }

    protected abstract Control createControl(Composite parent);

    public void hide()
      {
        if (mControl != null)
          {
            mControl.setVisible(false);
          }
      }

    public boolean isVisible()
      {
        // Reports false until the ruler has been shown once.
        if (mControl != null && mControl.getVisible())
          {
            return true;
          }
        return false;
      }

    public void updateSize(RegionInfo info)
      {
        mRegionInfo = info;
        redraw();
      }

    @Override
    public void updateSize()
      {
        // Reuses the cached info, which is still null if updateSize(RegionInfo) was never called.
        updateSize(mRegionInfo);
      }

    @Override
    public RegionInfo getRegionInfo()
      {
        return mRegionInfo;
      }

    public Control getControl()
      {
        return mControl;
      }

    public void redraw()
      {
        // Does nothing before the first show.
        if (mControl != null)
          {
            mControl.redraw();
          }
      }
  }
