package de.dorrevia.mtext.workbench.pclviewer.spi;

import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;

/**
 * context to get platform dependent information.
 */
public interface PlatformContext {

    boolean isStandalone();

    /**
     * Id of the perspective the viewer is shown in.
     */
    String getPerspectiveId();

    /**
     * May throw; callers must handle the case where no paint context can be built.
     */
    PCLPaintContext getPCLPaintContext() throws Exception;

    /**
     * log an error.
     * @param clazz class where log is invoked
     * @param message message text
     */
    void logError(final Class<?> clazz, final String message);

    /**
     * log an error.
     * @param clazz class where log is invoked
     * @param message message text
     * @param throwable exception
     */
    void logError(final Class<?> clazz, final String message, final Throwable throwable);
}
