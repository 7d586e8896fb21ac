/*
 * Backs one named style in the style view. It keeps the style, the manager and the property
 * objects that display it. Every modification request goes to a StyleViewStyleModificationHandler
 * created in the constructor for the same style, manager and info provider. It performs no edits
 * itself: renaming, reparenting, inserting, changing and deleting properties, child styles,
 * variants, deleting the style and the canBeEdited check all go through that handler.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleModificationHandler;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleStyleObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewStyleModificationHandler;

import java.util.ArrayList;
import java.util.List;

public class StyleObject implements IStyleStyleObject, IStyleModificationHandler {

	/**
	 * Protected, so subclasses can reach it directly. addPropertyObject appends in order, and
	 * getPropertyObjects returns this same list.
	 */
	protected List<IPropertyObject> mProperties = new ArrayList<IPropertyObject>();
	
	private StyleViewManager mManager = null;

	private Style mStyle; 
	
	/**
	 * Created once per StyleObject and never replaced, so all edits to this style share one
	 * handler.
	 */
	private StyleViewStyleModificationHandler mStyleModificationHandler = null;
	
	public StyleObject(Style style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		mManager = manager;
		mStyle = style;
		// The style is cast to AbstractStyle for the handler. A Style that is not an AbstractStyle
		// makes the constructor throw ClassCastException.
		mStyleModificationHandler = new StyleViewStyleModificationHandler((AbstractStyle) style, manager, infoProvider);
	}
	
	public void addPropertyObject(IPropertyObject propertyObject) {
		mProperties.add(propertyObject);
	}

	@Override
	public List<IPropertyObject> getPropertyObjects() {
		return mProperties;
	}

	@Override
	public Style getStyle() {
		return mStyle;
	}
	
	@Override
	public StyleViewManager getManager() {
		return mManager;
	}

	@Override
	public <T, X extends PropertyGroup> void changeProperty(Property<T, X> property, T value, List<Integer> sourceObjectPath) {
		mStyleModificationHandler.changeProperty(property, value, sourceObjectPath);
	}
	
	@Override
	public void changeParentStyle(Style newStyle) {
		mStyleModificationHandler.changeParentStyle(newStyle);
	}

	@Override
	public void addParentStyleName(String name) {
		mStyleModificationHandler.addParentStyleName(name);
	}
	
	@Override
	public void changeStyleName(String name) {
		mStyleModificationHandler.changeStyleName(name);
	}

	@Override
	public void changeStyleTitle(Localizable title) {
		mStyleModificationHandler.changeStyleTitle(title);
	}

	@Override
	public void changeIndexProperty(String value) {
		mStyleModificationHandler.changeIndexProperty(value);
	}

	@Override
	public void changeIdProperty(String value) {
		mStyleModificationHandler.changeIdProperty(value);
	}

	@Override
	public void changeHideInEditorProperty(Boolean value) {
		mStyleModificationHandler.changeHideInEditorProperty(value);
	}

	@Override
	public void changeNumberingLevelProperty(Integer value) {
		mStyleModificationHandler.changeNumberingLevelProperty(value);
	}

	@Override
	public <T, X extends PropertyGroup> void insertNewProperty(Property<T, X> property, T defaultValue) {
		mStyleModificationHandler.insertNewProperty(property, defaultValue);
	}

	@Override
	public <T, X extends PropertyGroup> void deleteProperty(Property<T, X> property, T value) {
		mStyleModificationHandler.deleteProperty(property, value);
	}

	@Override
	public void addChildStyle(Style newChildStyle) {
		mStyleModificationHandler.addChildStyle(newChildStyle);
	}
	
	@Override
	public void deleteStyle() {
		mStyleModificationHandler.deleteStyle();
	}
	
	/**
	 * The generic bounds require a variant whose element and style types fit each other, as
	 * AbstractStyleVariant<E, S> demands. The variant is then handed to the handler like the other
	 * edits.
	 */
	public <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void addStyleVariant(V styleVariant) {
		mStyleModificationHandler.addStyleVariant(styleVariant);
	}

	/**
	 * The handler gives the answer, so any rule about whether this style may be edited is kept
	 * there.
	 */
	public boolean canBeEdited() {
		return mStyleModificationHandler.canBeEdited();
	}
	
	@Override
	public void changeFieldTypeProperty(InlineFieldType[] value) {
		mStyleModificationHandler.changeFieldTypeProperty(value);
	}
	
}
