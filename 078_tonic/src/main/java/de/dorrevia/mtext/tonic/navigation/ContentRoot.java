/*
 * The application's root viewport, with id "contentRoot", holding one vertical container for all
 * content. Adding a component first removes any child with the same item id, so each item id
 * appears at most once. clearAll empties the container; clearMainContent removes only the second
 * child.
 */
package de.dorrevia.mtext.tonic.navigation;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.container.InsertResizeContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.Viewport;

public class ContentRoot extends Viewport {
	public static final String ID = "contentRoot";

	private final InsertResizeContainer mContainer;

	public ContentRoot() {
		setId(ID);
		mContainer = new VerticalLayoutContainer();
		add(mContainer);
	}

	private void removeOld(Component newComponent) {
		String newItemId = newComponent.getItemId();
		Widget oldWidget = mContainer.getItemByItemId(newItemId);
		if (oldWidget != null) {
			mContainer.remove(oldWidget);
		}
	}

	public void addComponent(Component component) {
		// Default layout: full width, and with -1 the component keeps its own height.
		addComponent(component, new VerticalLayoutContainer.VerticalLayoutData(1.0, -1.0));
	}

	public void addComponent(Component component, VerticalLayoutContainer.VerticalLayoutData layoutData) {
		removeOld(component);
		component.setLayoutData(layoutData);
		mContainer.add(component);
		mContainer.forceLayout();
	}

	public void clearAll() {
		int count = mContainer.getWidgetCount();
		while (count > 0) {
			mContainer.remove(0);
			count = mContainer.getWidgetCount();
		}
	}

	public void clearMainContent() {
		int count = mContainer.getWidgetCount();
		// Acts only when exactly two children exist; with one, or three or more, nothing is
		// removed.
		if (count == 2) {
			mContainer.remove(1);
		}
	}
}
