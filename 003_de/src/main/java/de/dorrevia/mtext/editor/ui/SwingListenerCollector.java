/*
 * Adds Swing and AWT listeners to components and records each pair with a type tag, so they can
 * later be taken off by component or all together. Each setup method registers the listener and
 * appends an Entry; Entry.dispose uses the tag to cast the component and listener back to the
 * right types and calls the matching remove method. dispose removes every recorded listener and
 * then drops the list, so the collector cannot be used after it. disableItemListener and
 * enableItemListener only detach or reattach an item listener and leave the record in place.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.ItemSelectable;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuListener;

/**
 * The class SwingListenerCollector collects swing listeners and removes them when
 * no longer needed.
 *
 */
public class SwingListenerCollector {

	/**
	 * Type tags stored in each Entry; dispose switches on them to know which remove method to
	 * call.
	 */
	private static final int ITEM_LISTENER = 1;
	private static final int SPINNER_CHANGE_LISTENER = 2;
	private static final int ACTION_PROPERTY_CHANGE_LISTENER = 3;
	private static final int DOCUMENT_STRUCTURE_LISTENER = 4;
	private static final int POPUP_MENU_LISTENER = 5;
	private static final int COMPONENT_PROPERTY_CHANGE_LISTENER = 6;
	private static final int COMBOBOX_ACTION_LISTENER = 7;
	private static final int FOCUS_LISTENER = 8;
	private static final int COMPONENT_LISTENER = 9;
	private static final int WINDOW_LISTENER = 10;
	private static final int CONTAINER_LISTENER = 11;
    private static final int BOOKMARK_LIST_LISTENER = 12;

    SwingListenerCollector() {}
	
	/**
	 * Set to null by dispose, so any later setup or remove call throws NullPointerException.
	 */
	private ArrayList mList = new ArrayList();
	
	/**
	 * One recorded registration: the component, the listener added to it and the tag naming the
	 * kind of registration.
	 */
	private static class Entry {
		
		private final Object mComponent; 
		private final EventListener mListener;
		private final int mType;
		
		Entry(Object component, EventListener listener, int type) {
			mComponent = component;
			mListener = listener;
			mType = type;
		}
		
		public Object getComponent() {
			return mComponent;
		}
		
		void dispose() {
			// The tag separates registrations that share a listener type but not a component type,
			// such as property change listeners on an Action versus a Component.
			switch (mType) {
				case ITEM_LISTENER:
					((ItemSelectable) mComponent).removeItemListener((ItemListener) mListener);
					break;
				case SPINNER_CHANGE_LISTENER:
					((JSpinner) mComponent).removeChangeListener((ChangeListener) mListener);
					break;
				case ACTION_PROPERTY_CHANGE_LISTENER: {
					((Action) mComponent).removePropertyChangeListener((PropertyChangeListener) 
					mListener);
					break;
				}
				case COMPONENT_PROPERTY_CHANGE_LISTENER: {
					((Component) mComponent).removePropertyChangeListener((PropertyChangeListener) 
					mListener);
					break;
				}
				case DOCUMENT_STRUCTURE_LISTENER: {
					((SwingDocumentStructurePanel) mComponent).removeDocumentStructureViewListener
							((DocumentStructureViewListener) mListener);
					break;
				}
				case POPUP_MENU_LISTENER: {
					((JPopupMenu) mComponent).removePopupMenuListener
							((PopupMenuListener) mListener);
					break;
				}
				case FOCUS_LISTENER: {
					((Component) mComponent).removeFocusListener
							((FocusListener) mListener);
					break;
				}
				case COMPONENT_LISTENER: {
					((Component) mComponent).removeComponentListener
							((ComponentListener) mListener);
					break;
				}
				case CONTAINER_LISTENER: {
					((Container) mComponent).removeContainerListener
							((ContainerListener) mListener);
					break;
				}
				case WINDOW_LISTENER: {
					((Window) mComponent).removeWindowListener
							((WindowListener) mListener);
					break;
				}
				case COMBOBOX_ACTION_LISTENER: {
					((JComboBox) mComponent).removeActionListener
							((ActionListener) mListener);
					break;
				}
				case BOOKMARK_LIST_LISTENER: {
					((SwingBookmarkPanel) mComponent).removeChangeListener
							((BookmarkListViewListener) mListener);
					break;
				}
			} 
		}
	}
		
	/**
	 * Removes the listener but keeps its record, so dispose or remove still calls
	 * removeItemListener for it later.
	 */
	void disableItemListener(ItemSelectable component, ItemListener listener) {
		component.removeItemListener(listener);
	}

	/**
	 * Does not add a record; the listener is expected to have been set up earlier through
	 * setupItemListener.
	 */
	void enableItemListener(ItemSelectable component, ItemListener listener) {
		component.addItemListener(listener);
	}
	
	void setupItemListener(ItemSelectable component, ItemListener listener) {
		component.addItemListener(listener);
		mList.add(new Entry(component, listener, ITEM_LISTENER));
	}
	
	void setupSpinnerChangeListener(JSpinner component, ChangeListener listener) {
		component.addChangeListener(listener);
		mList.add(new Entry(component, listener, SPINNER_CHANGE_LISTENER));
	}

	/**
	 * Both overloads are chosen by the argument's static type and record a different tag so
	 * Entry.dispose calls the right removePropertyChangeListener.
	 */
	void setupPropertyChangeListener(Action component, PropertyChangeListener listener) {
		component.addPropertyChangeListener(listener);
		mList.add(new Entry(component, listener, ACTION_PROPERTY_CHANGE_LISTENER));
	}
	void setupPropertyChangeListener(Component component, PropertyChangeListener listener) {
		component.addPropertyChangeListener(listener);
		mList.add(new Entry(component, listener, COMPONENT_PROPERTY_CHANGE_LISTENER));
	}
	void setupDocumentStructureViewListener(SwingDocumentStructurePanel component, 
			DocumentStructureViewListener listener) {
		component.addDocumentStructureViewListener(listener);
		mList.add(new Entry(component, listener, DOCUMENT_STRUCTURE_LISTENER));
	}

    /**
     * The bookmark panel registers this listener type through addChangeListener, and Entry.dispose
     * undoes it with removeChangeListener.
     */
    void setupBookmarkListViewListener(SwingBookmarkPanel component, 
            BookmarkListViewListener listener) {
        component.addChangeListener(listener);
        mList.add(new Entry(component, listener, BOOKMARK_LIST_LISTENER));
    }
	
	void setupPopupMenuListener(JPopupMenu component, PopupMenuListener listener) {
		component.addPopupMenuListener(listener);
		mList.add(new Entry(component, listener, POPUP_MENU_LISTENER));	
	}

    void setupComboBoxActionListener(JComboBox component, ActionListener listener) {
        component.addActionListener(listener);
        mList.add(new Entry(component, listener, COMBOBOX_ACTION_LISTENER));       
    }
    
    void setupFocusListener(Component component, FocusListener listener) {
    	component.addFocusListener(listener);
        mList.add(new Entry(component, listener, FOCUS_LISTENER));       
    }
    
    void setupComponentListener(Component component, ComponentListener listener) {
    	component.addComponentListener(listener);
        mList.add(new Entry(component, listener, COMPONENT_LISTENER));       
    }
    
    void setupContainerListener(Container component, ContainerListener listener) {
    	component.addContainerListener(listener);
        mList.add(new Entry(component, listener, CONTAINER_LISTENER));       
    }
    
    void setupWindowListener(Window component, WindowListener listener) {
    	component.addWindowListener(listener);
        mList.add(new Entry(component, listener, WINDOW_LISTENER));       
    }    
    
    void dispose() {
		int count = mList.size();
		// Entries are undone in the order they were added.
		for (int i = 0; i < count; i++) {
			Entry entry = (Entry) mList.get(i);
			entry.dispose();
		}
		mList.clear();
		mList = null;
	}
    
    /**
     * The two overloads limit the argument to a Component or an Action; both remove every recorded
     * entry for that object, of any type.
     */
    void remove(Component component) {
    	internalRemove(component);
    }
    
    void remove(Action component) {
    	internalRemove(component);
    }
    
    private void internalRemove(Object component) {
    	int count = mList.size();
    	// Walks backwards so removing index i does not shift entries not yet visited.
    	for (int i = count - 1; i >= 0; i--) {
    		Entry entry = (Entry) mList.get(i);
    		// Matches by identity, not equals, so only entries recorded for this exact object are
    		// removed.
    		if (entry.getComponent() == component) {
    			entry.dispose();
    			mList.remove(i);
    		}
    	}
    }
}
