/*
 * Defines the common node of the metadata tree: a parent link fixed at construction, an ordered
 * child list, and a map of attributes kept in the order they were set. The same node acts as an
 * Eclipse property source, so the properties view shows a Type row followed by one row for each
 * attribute that was set. Subclasses set their attributes in their constructors and override the
 * type names, the outline text and the icon.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;
import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.MetadataPropertyDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.views.descriptors.MetadataValuePropertyDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * A node representing a AFP element.
 */
public abstract class AbstractAFPElement implements IPropertySource {

	private final AbstractAFPElement mParent;
	/**
	 * LinkedHashMap keeps attributes in the order they were first set, and that order fixes the
	 * row order in the properties view and in toString.
	 */
	private final Map<Attribute, String> mAttributes = new LinkedHashMap<Attribute, String>();
	protected final List<AbstractAFPElement> mChildNodes = new ArrayList<AbstractAFPElement>();

	/**
	 * Attribute keys. Each constant carries a localized display name that is looked up once, when
	 * the enum is initialized.
	 */
	public enum Attribute {
		TYPE(Messages.getString("AFPViewer.Metadata.Attributes.Type")), //$NON-NLS-1$
		NAME(Messages.getString("AFPViewer.Metadata.Attributes.Name")), //$NON-NLS-1$
		FILE_NAME(Messages.getString("AFPViewer.Metadata.Attributes.Filename")), //$NON-NLS-1$
		VALUE(Messages.getString("AFPViewer.Metadata.Attributes.Value")), //$NON-NLS-1$
		PAGE_NUMBER(Messages.getString("AFPViewer.Metadata.Attributes.PageNumber")), //$NON-NLS-1$
		PAGE_DUPLEX(Messages.getString("AFPViewer.Metadata.Attributes.DuplexMode")), //$NON-NLS-1$
		SHEET_SIDE(Messages.getString("AFPViewer.Metadata.Attributes.SheetSide")); //$NON-NLS-1$

		private final String mDisplayName;

		private Attribute(String displayName) {
			mDisplayName = displayName;
		}

		/**
		 * Returns the display name, which property rows and toString use as the label.
		 */
		@Override
		public String toString() {
			return mDisplayName;
		}
	}

	public AbstractAFPElement(AbstractAFPElement parent) {
		mParent = parent;
	}

	/**
	 * Does not set the child's parent, which the child receives through its own constructor, so
	 * callers must pass the same node in both places.
	 */
	public void appendChild(AbstractAFPElement node) {
		mChildNodes.add(node);
	}

	public boolean hasChildren() {
		return !mChildNodes.isEmpty();
	}

	/**
	 * Returns the live list, so any change a caller makes to it alters the tree.
	 */
	public List<AbstractAFPElement> getChildren() {
		return mChildNodes;
	}

	public AbstractAFPElement getParent() {
		return mParent;
	}

	/**
	 * By default the type is the class's simple name, for example "TLE". Every subclass in this
	 * package except AbstractAFPPagingElement replaces it with localized text.
	 */
	public String getShortElementType() {
		return getClass().getSimpleName();
	}

	public String getLongElementType() {
		return getShortElementType();
	}

	/**
	 * The outline label is the short type followed by the name attribute, which is null when no
	 * name was stored.
	 */
	public StyledString getOutlineStyledString(StyleHelper helper) {
		final StyledString styledString = new StyledString();
		helper.appenNameAndValue(styledString, getShortElementType(), getAttribute(Attribute.NAME));
		return styledString;
	}

	/* Attributes */

	public boolean hasAttribute(Attribute attribute) {
		return mAttributes.containsKey(attribute);
	}

	/**
	 * Returns null for an attribute that was never stored.
	 */
	public String getAttribute(Attribute attribute) {
		return mAttributes.containsKey(attribute) ? mAttributes.get(attribute) : null;
	}

	/**
	 * Null or empty values are dropped, so such an attribute does not exist at all and gets no
	 * property row. Setting a key again replaces its value but keeps its first position.
	 */
	protected void setAttribute(Attribute attribute, String value) {
		if (value != null && !value.isEmpty()) {
			mAttributes.put(attribute, value);
		}
	}

	public Map<Attribute, String> getAttributes() {
		return mAttributes;
	}

	public boolean hasAttributes() {
		return !mAttributes.isEmpty();
	}

	/* Properties */

	@Override
	public Object getEditableValue() {
		return this;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		final ArrayList<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();

		// The Type row always comes first and is not stored in the map. getPropertyValue answers
		// it from getLongElementType.
		descriptors.add(new MetadataPropertyDescriptor(Attribute.TYPE, Attribute.TYPE.toString(), null));

		if (hasAttributes()) {
			for (Map.Entry<Attribute, String> entry : getAttributes().entrySet()) {
				final Attribute attribute = entry.getKey();
				switch (attribute) {
				// The VALUE attribute uses its own descriptor class, and every other attribute
				// uses the plain one.
				case VALUE:
					descriptors.add(new MetadataValuePropertyDescriptor(attribute, attribute.toString(), null));
					break;
				default:
					descriptors.add(new MetadataPropertyDescriptor(attribute, attribute.toString(), null));
				}
			}
		}

		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	@Override
	public Object getPropertyValue(Object id) {
		// Type is checked first because it has no map entry. Any other id is cast to Attribute, so
		// an id of another type throws a ClassCastException here.
		if (id.equals(Attribute.TYPE)) {
			return getLongElementType();
		}
		return getAttribute((Attribute) id);
	}

	@Override
	public boolean isPropertySet(Object id) {
		// Type is never in the map, so it always reports as not set.
		return id instanceof Attribute && hasAttribute((Attribute) id);
	}

	/**
	 * This method and setPropertyValue are empty, so the properties view cannot change the tree.
	 */
	@Override
	public void resetPropertyValue(Object id) {
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
	}

	/* Misc */

	public String getOutlineIcon() {
		return null;
	}

	/**
	 * Prints the short type, then, if there are any attributes, each one as "label"="value" inside
	 * brackets. A node without attributes prints its type alone.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append(getShortElementType());

		if (hasAttributes()) {
			sb.append("["); //$NON-NLS-1$

			final Iterator<Map.Entry<Attribute, String>> it = mAttributes.entrySet().iterator();
			while (it.hasNext()) {
				final Map.Entry<Attribute, String> prop = it.next();

				sb.append("\""); //$NON-NLS-1$
				sb.append(prop.getKey());
				sb.append("\"=\""); //$NON-NLS-1$
				sb.append(prop.getValue());

				// The separator comes only before a following entry, so the last entry closes its
				// quote with no trailing comma.
				sb.append(it.hasNext() ? "\", " : "\""); //$NON-NLS-1$ //$NON-NLS-2$
			}

			sb.append("]"); //$NON-NLS-1$
		}

		return sb.toString();
	}
}
