package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineFieldType;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleStyleObject;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStylesComposite;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStylesDesignerModificationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a default style object.
 */
public class DefaultStyleObject implements IStyleStyleObject {

	/**
	 * Every edit made through this object is forwarded to this handler. It is created once in the
	 * constructor and never replaced.
	 */
	private DefaultStylesDesignerModificationHandler mStyleModificationHadler;

	private Style mStyle;

	private DefaultStylesManager mManager;

	/**
	 * Kept in insertion order. Duplicates and nulls are accepted, because nothing checks an entry
	 * before adding it.
	 */
	protected List<IPropertyObject> mProperties = new ArrayList<IPropertyObject>();

	public DefaultStyleObject(Style style, DefaultStylesManager manager,
			DefaultStylesComposite.DefaultStylesDesignerInfoProvider infoProvider) {
		mStyle = style;
		mManager = manager;
		// The style is cast to AbstractStyle for the handler, so a Style that is not an
		// AbstractStyle fails here with a ClassCastException.
		mStyleModificationHadler = new DefaultStylesDesignerModificationHandler(
				(AbstractStyle) style, manager, infoProvider);
	}

	/**
	 * Adds the given property object.
	 * 
	 * @param propertyObject
	 */
	public void addPropertyObject(IPropertyObject propertyObject) {
		mProperties.add(propertyObject);
	}

	/**
	 * Returns the list of property objects of the current style object.
	 * 
	 */
	public List<IPropertyObject> getPropertyObjects() {
		// Returns the live list rather than a copy, so callers that modify it change this object's
		// properties directly.
		return mProperties;
	}

	/**
	 * Handles the change of a property.
	 * 
	 * @param property Property to change
	 * @param value New property value
	 * @param sourceObjectPath Path of the property to change
	 */
	public <T, X extends PropertyGroup> void changeProperty(
			Property<T, X> property, T value,
			List<Integer> sourceObjectPath) {
		// The property, value and path are passed through unchecked; any validation is left to the
		// handler.
		mStyleModificationHadler.changeProperty(property, value,
				sourceObjectPath);
	}

	/**
	 * Changes the parent style of the style object.
	 * 
	 * @param newStyle Parent style
	 */
	public void changeParentStyle(Style newStyle) {
		mStyleModificationHadler.changeParentStyle(newStyle);
	}

	/**
	 * Adds the given name as name of the parent style of the style object.
	 * 
	 * @param name Name of the parent style
	 */
	public void addParentStyleName(String name) {
		mStyleModificationHadler.addParentStyleName(name);
	}

	/**
	 * Changes the style name of the current style object.
	 * 
	 * @param name New name of the style
	 */
	public void changeStyleName(String name) {
		mStyleModificationHadler.changeStyleName(name);
	}

	/**
	 * Changes the title of the current style object.
	 * 
	 * @param title New title of the style
	 */
	public void changeStyleTitle(Localizable title) {
		mStyleModificationHadler.changeStyleTitle(title);
	}

	/**
	 * Changes the index property of the style object.
	 * 
	 * @param value New value of the index property
	 */
	public void changeIndexProperty(String value) {
		mStyleModificationHadler.changeIndexProperty(value);
	}

	/**
	 * Change the id property of the style object.
	 * 
	 * @param value New id
	 */
	public void changeIdProperty(String value) {
		mStyleModificationHadler.changeIdProperty(value);
	}

	/**
	 * Changes the hide in editor property of the style object.
	 * 
	 * @param value New hide in editor flag
	 */
	public void changeHideInEditorProperty(Boolean value) {
		mStyleModificationHadler.changeHideInEditorProperty(value);
	}

	/**
	 * Changes the numbering level property of the style object.
	 * 
	 * @param value New numbering level
	 */
	public void changeNumberingLevelProperty(Integer value) {
		mStyleModificationHadler.changeNumberingLevelProperty(value);
	}

	/**
	 * Inserts the given property.
	 */
	public <T, X extends PropertyGroup> void insertNewProperty(Property<T, X> property, T defaultValue) {
		mStyleModificationHadler.insertNewProperty(property, defaultValue);
	}

	/**
	 * Deletes the given property of the current style object.
	 * 
	 * @param property Property to delete
	 */
	public <T, X extends PropertyGroup> void deleteProperty(Property<T, X> property, T value) {
		mStyleModificationHadler.deleteProperty(property, value);
	}

	/**
	 * Adds the given child style.
	 */
	public void addChildStyle(Style newChildStyle) {
		mStyleModificationHadler.addChildStyle(newChildStyle);
	}

	/**
	 * Adds the given style variant.
	 */
	public <E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> void addStyleVariant(
			V styleVariant) {
		mStyleModificationHadler.addStyleVariant(styleVariant);
	}

	/**
	 * Deletion is done by the handler; this object still holds its style reference afterwards.
	 */
	public void deleteStyle() {
		mStyleModificationHadler.deleteStyle();
	}

	@Override
	public DefaultStylesManager getManager() {
		return mManager;
	}

	/**
	 * Returns the style given to the constructor, which is never reassigned.
	 */
	public Style getStyle() {
		return mStyle;
	}

	public boolean canBeEdited() {
		// The handler decides editability for the wrapped style, unlike the variant object, which
		// always reports true.
		return mStyleModificationHadler.canBeEdited();
	}

	public void changeFieldTypeProperty(InlineFieldType[] value) {
		mStyleModificationHadler.changeFieldTypeProperty(value);
	}

}
