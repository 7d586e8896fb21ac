package de.dorrevia.mtext.workbench.afpviewer.swt.renders;

import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.swt.AFPRender;

import java.util.List;

/**
 * Caches page renders by page number and hands them out for painting at the current zoom and
 * rotation.
 */
public interface ImageRenderManager {

	void setZoom(int zoom);
	void setRotationSteps(int rotationSteps);
	int getZoom();
	int getRotationSteps();
	/**
	 * Remove the render of a page
	 * @param pageNumber
	 */
	void removeRender(int pageNumber);
	/**
	 * Frees the OS image of a page but keeps its render, so the image can be rebuilt from cached
	 * data.
	 */
	void disposeImage(int pageNumber);
	void clear();

	/**
	 *
	 * @param page
	 * @return Can fetch AFPRender without SWT resources (ImageData) or SWT resources (Image)
	 */
	AFPRender getRenderForPage(Page page);
	/**
	 * Sets the page list to render
	 * @param pages The pages to render and paint
	 */
	void setPages(List<Page> pages);
}
