/*
 * Base manager that ties the style composites to one scrolled AbstractStylesComposite, passing
 * layout and reflow to it and handing out one cached mouse wheel scroller. It stores the style and
 * the variant that new properties target. Constant support is off unless a subclass overrides the
 * hooks. setStylesViewComposite must be called before layoutAll, reflow or getMouseWheelScroller,
 * because all three use that composite.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public abstract class AbstractStyleManager<T extends AbstractStylesComposite> {
	protected T mStylesComposite;
	private MouseWheelListener mMouseWheelScroller;
	protected AbstractStyle mStyleForNewProperty;
	protected AbstractStyleVariant mVariantForNewProperty;

	public AbstractStyleManager() {
	}

	public void reflow(boolean flushCache) {
		mStylesComposite.reflow(flushCache);
	}

	public void layoutAll() {
		mStylesComposite.layout(true, true);
	}

	/**
	 * The listener is created on first use and then reused, so code that adds and later removes it
	 * always works with the same instance.
	 */
	public MouseWheelListener getMouseWheelScroller() {
		if (mMouseWheelScroller == null) {
			mMouseWheelScroller = mStylesComposite.createMouseWheelScroller();
		}
		return mMouseWheelScroller;
	}

	public void setStylesViewComposite(T composite) {
		mStylesComposite = composite;
	}

	public void setStyleForNewProperty(AbstractStyle style) {
		mStyleForNewProperty = style;
	}

	public void setVariantForNewProperty(AbstractStyleVariant variant) {
		mVariantForNewProperty = variant;
	}

	public T getStylesViewComposite() {
		return mStylesComposite;
	}

	public abstract void executeOperation(Operation operation);

	public abstract PredefinedColors getPredefinedColors();

	public abstract void scrollToItem(Tree stylesTree, TreeItem paramTreeItem);

	public abstract IProject getCurrentProject();

	/**
	 * By default there are no constants: the lists are null and areConstantsEnabled is false,
	 * which keeps constant creation out of the context menu.
	 */
	public Constants getConstants() {
		return null;
	}

	public List<Constants> getRefConstants() {
		return null;
	}

	public boolean areConstantsEnabled() {
		return false;
	}

	public int getColumnMinWidth(IStyleObject styleObject) {
		return -1;
	}

	public abstract Constants.StyleConstantsContext createConstantsContext();
}
