/*
 * Scales the splash screen when the native zoom differs from the device zoom. The native zoom is
 * the value CommonPlugin.autoScaleUpUsingNativeDPI returns for 100. setMessageRect and
 * setProgressRect record the unscaled rectangles. The first scaled call to
 * getBundleProgressMonitor then enlarges the splash shell by the zoom ratio and builds one cached
 * monitor part. That part has no layout, its indicator and label sit at the recorded rectangles
 * scaled by the same ratio, and it paints a scaled copy of the shell's background image. The
 * monitor's UI updates are forwarded to the display thread through updateUI.
 */
package de.dorrevia.mtext.workbench.product;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.StartupThreading;
import org.eclipse.ui.internal.splash.EclipseSplashHandler;

/**
 * EN: Splash handler that scales the splash screen when the native zoom differs from the device zoom.
 * The progress monitor is then placed with absolute, scaled positions on a separate Composite
 * with a scaled background image.
 * <p>
 * DE: Splash-Handler, der den Splash-Bildschirm skaliert, wenn der native Zoom vom Geräte-Zoom abweicht.
 * Der Fortschrittsmonitor wird dann mit absoluten, skalierten Positionen auf einem eigenen Composite
 * mit skaliertem Hintergrundbild platziert.
 */
@SuppressWarnings("restriction")
public class WorkbenchSplashHandler extends EclipseSplashHandler {

   /**
    * EN: The key for the css id.
    * 
    * <p>
    * DE: Der Schlüssel für die CSS-Id.
    */
   public static final String       CSS_ID_KEY                    = "org.eclipse.e4.ui.css.id";

   /**
    * EN: The css id.
    * <p>
    * DE: Die CSS-Id.
    */
   private static final String      SPLASH_PROGRESS_PART_ID       = "org-eclipse-ui-splash-progressPart";


   /**
    * EN: The css id.
    * <p>
    * DE: Die CSS-Id.
    */
   private static final String      SPLASH_PROGRESS_INDICATOR_ID  = "org-eclipse-ui-splash-progressIndicator";


   /**
    * EN: The css id.
    * <p>
    * DE: Die CSS-Id.
    */
   private static final String      SPLASH_PROGRESS_TEXT_ID       = "org-eclipse-ui-splash-progressText";

   /**
    * A progress monitor part that keeps the absolute bounds set by getBundleProgressMonitor and
    * tags itself and its children with the splash CSS ids. Every override that touches widgets
    * goes through updateUI and checks for disposal again inside the runnable, because the runnable
    * may execute later.
    */
   @SuppressWarnings("restriction")
   class AbsolutePositionProgressMonitorPart extends ProgressMonitorPart {

      /**
       * @see org.eclipse.jface.wizard.ProgressMonitorPart#ProgressMonitorPart(Composite, Layout)
       */
      public AbsolutePositionProgressMonitorPart(Composite parent) {
         super(parent, null);
         // Clears any layout left by the superclass constructor, so that the bounds set on the
         // indicator and label are not recomputed by a layout.
         setLayout(null);
         setCSSData();
      }

      /**
       * Stores each id under CSS_ID_KEY, so style rules written for these ids apply to this part,
       * the indicator and the label.
       */
      private void setCSSData() {
         setData(CSS_ID_KEY, SPLASH_PROGRESS_PART_ID);
         fProgressIndicator.setData(CSS_ID_KEY, SPLASH_PROGRESS_INDICATOR_ID);
         fLabel.setData(CSS_ID_KEY, SPLASH_PROGRESS_TEXT_ID);
      }

      /**
       * EN: Returns the progress indicator.
       * <p>
       * DE: Liefert den Fortschrittsindikator.
       * 
       * EN:
       * @return
       *          progress indicator
       */
      public ProgressIndicator getProgressIndicator() {
         return fProgressIndicator;
      }

      /**
       * EN: Returns the label of the progress text.
       * <p>
       * DE: Liefert das Label des Fortschrittstextes.
       * 
       * EN:
       * @return
       *          progress text
       */
      public Label getProgressText() {
         return fLabel;
      }

      @Override
      public void beginTask(String name, int totalWork) {
         // The runnable may run asynchronously after the splash has closed, hence the isDisposed
         // check inside it rather than before the call.
         updateUI(() -> {
            if (isDisposed()) {
               return;
            }
            super.beginTask(name, totalWork);
         });
      }

      @Override
      public void done() {
         updateUI(() -> {
            if (isDisposed()) {
               return;
            }
            super.done();
         });
      }

      @Override
      public void internalWorked(double work) {
         updateUI(() -> {
            if (isDisposed()) {
               return;
            }
            super.internalWorked(work);
         });
      }

      @Override
      public void setFont(Font font) {
         updateUI(() -> {
            if (isDisposed()) {
               return;
            }
            super.setFont(font);
         });
      }

      @Override
      protected void updateLabel() {
         updateUI(() -> {
            if (isDisposed()) {
               return;
            }
            super.updateLabel();
         });
      }

      /**
       * Does nothing once the splash shell is null or disposed. On the display thread it runs the
       * runnable immediately. On any other thread it queues the runnable with asyncExec and
       * returns before the widgets change.
       */
      private void updateUI(Runnable r) {
         Shell splashShell = getSplash();
         if (splashShell == null || splashShell.isDisposed()) {
            return;
         }
         Display display = splashShell.getDisplay();
         if (Thread.currentThread() == display.getThread()) {
            r.run();
            return;
         }
         StartupThreading.StartupRunnable startupRunnable = new StartupThreading.StartupRunnable() {
            public void runWithException() throws Throwable {
               r.run();
            }
         };
         display.asyncExec(startupRunnable);
      }

   }

   /**
    * Created lazily on the first call that needs scaling and returned on every later call. It
    * stays null while the zoom ratio is 1.
    */
   private AbsolutePositionProgressMonitorPart   mMonitor;
   /**
    * Both rectangles hold the unscaled values passed to the setters. They stay null if a setter
    * was never called, which hides the matching widget.
    */
   private Rectangle                             mMessageRect;
   private Rectangle                             mProgressRect;

   @Override
   public IProgressMonitor getBundleProgressMonitor() {
      int systemZoom = CommonPlugin.autoScaleUpUsingNativeDPI(100);
      // For example, a native zoom of 150 and a device zoom of 100 give 1.5. The comparison with 1
      // is exact, so only an identical ratio uses the default handler.
      float zoom = systemZoom / (float) DPIUtil.getDeviceZoom();
      if (zoom == 1) {
         return super.getBundleProgressMonitor();
      }

      if (mMonitor == null) {
         Composite parent = new Composite(getSplash(), Window.getDefaultOrientation());
         // With zoom 1.5, a 450x300 splash becomes 675x450. The composite covers that whole area
         // so the scaled background fills it.
         Point size = new Point(Math.round(getSplash().getSize().x * zoom),
                 Math.round(getSplash().getSize().y * zoom));
         getSplash().setSize(size);
         parent.setBounds(new Rectangle(0, 0, size.x, size.y));

         mMonitor = new AbsolutePositionProgressMonitorPart(parent);
         mMonitor.setSize(size);
         if (mProgressRect != null) {
            // With zoom 1.5, a progress rectangle of (5, 280, 445, 15) becomes (8, 420, 668, 23),
            // since Math.round rounds the halves up.
            mMonitor.getProgressIndicator()
                    .setBounds(new Rectangle(Math.round(mProgressRect.x * zoom), Math.round(mProgressRect.y * zoom),
                            Math.round(mProgressRect.width * zoom), Math.round(mProgressRect.height * zoom)));
         } else {
            mMonitor.getProgressIndicator().setVisible(false);
         }
         if (mMessageRect != null) {
            mMonitor.getProgressText()
                    .setBounds(new Rectangle(Math.round(mMessageRect.x * zoom), Math.round(mMessageRect.y * zoom),
                            Math.round(mMessageRect.width * zoom), Math.round(mMessageRect.height * zoom)));
         } else {
            mMonitor.getProgressText().setVisible(false);
         }
         if (getForeground() != null) {
            mMonitor.getProgressText().setForeground(getForeground());
         }

         // Forces the children to inherit the background, so the label and indicator draw over the
         // scaled image.
         mMonitor.setBackgroundMode(SWT.INHERIT_FORCE);
         Image newImage = scaleImage(getSplash().getShell().getBackgroundImage(), zoom);
         mMonitor.setBackgroundImage(newImage);
         // The scaled image is owned by the monitor and released when it is disposed.
         mMonitor.addDisposeListener(e -> newImage.dispose());
      }
      return mMonitor;
   }

   /**
    * Reads the source pixels at the device zoom and allocates a 24-bit direct-palette image of the
    * scaled size with its own alpha array. It draws the source into that image with antialiasing
    * and returns the result. The source image is disposed at the end, so callers must not use it
    * afterwards.
    */
   private Image scaleImage(Image image, float zoom) {
      ImageData imageData = image.getImageData(DPIUtil.getDeviceZoom());
      int width = imageData.width;
      int height = imageData.height;
      int scaledWidth = Math.round(width * zoom);
      int scaledHeight = Math.round(height * zoom);
      ImageData resultData = new ImageData(scaledWidth, scaledHeight, 24,
              new PaletteData(0xff, 0xff00, 0xff0000));
      resultData.alphaData = new byte[scaledWidth * scaledHeight];
      // The provider returns the same prepared data for whatever zoom SWT asks for.
      Image resultImage = new Image(mMonitor.getDisplay(), (ImageDataProvider) scale -> resultData);
      GC gc = new GC(resultImage);
      gc.setAntialias(SWT.ON);
      // The GC works in points, so the pixel sizes of the source and target areas are converted
      // with the device zoom before drawing.
      gc.drawImage(image, 0, 0, DPIUtil.pixelToPoint(width, DPIUtil.getDeviceZoom()), DPIUtil.pixelToPoint(height, DPIUtil.getDeviceZoom()), 0, 0,
              Math.round(DPIUtil.pixelToPoint(width * zoom, DPIUtil.getDeviceZoom())), Math.round(DPIUtil.pixelToPoint(height * zoom, DPIUtil.getDeviceZoom())));
      gc.dispose();
      image.dispose();
      return resultImage;
   }

   /**
    * @see org.eclipse.ui.splash.BasicSplashHandler#setMessageRect(Rectangle)
    */
   protected void setMessageRect(Rectangle messageRect) {
      // The superclass still receives the rectangle for the unscaled path, and a copy is kept here
      // for scaling later.
      super.setMessageRect(messageRect);
      this.mMessageRect = messageRect;
   }

   /**
    * @see org.eclipse.ui.splash.BasicSplashHandler#setProgressRect(Rectangle)
    */
   protected void setProgressRect(Rectangle progressRect) {
      // Recorded like the message rectangle, and scaled only when getBundleProgressMonitor takes
      // the zoomed path.
      super.setProgressRect(progressRect);
      this.mProgressRect = progressRect;
   }
}
