/*
 * Builds two focus traversal policies that never give focus to panels, labels, layered panes, root
 * panes, windows, viewports or scroll panes. Both skip combo boxes while searching backwards, by
 * setting a flag around getComponentBefore that accept consults. The container-order policy walks
 * the component tree itself, reading SwingLayeredPane children through getOriginalOrderComponent,
 * and limits radio buttons: a selected one is preferred over its unselected siblings. The walk
 * records in a shared MutableBoolean whether the reference component has been passed, so that a
 * search ending without a candidate wraps to the last or first component.
 */
package de.dorrevia.mtext.editor.device.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Creates FocusTraversalPolicys. Used to avoid that a SwingLayeredPane can gain focus.
 */
public class SwingTraversalPolicyFactory
{
	private SwingTraversalPolicyFactory()
	{
	}
	
	/**
	 * @return LayoutFocusTraversalPolicy
	 */
	public static LayoutFocusTraversalPolicy getLayoutOrderTraversalPolicy()
	{
		return new LayoutFocusTraversalPolicy()
		{
			private static final long serialVersionUID = -5119943495617015207L;
			// True only while getComponentBefore runs; the finally block clears it even when the
			// search throws.
			private boolean mDisableCombo;
			
			/** (non-Javadoc)
			 * @see javax.swing.SortingFocusTraversalPolicy#accept(java.awt.Component)
			 */
			@Override
			protected boolean accept(Component aComponent)
			{
				if (nonFocusClassComponent(aComponent))
					return false;
				if (mDisableCombo)
					if (aComponent instanceof JComboBox)
						return false;
				return super.accept(aComponent);
			}
			
			/**
			 * Combo boxes are skipped when traversing backwards.
			 * @see javax.swing.FocusTraversalPolicy#getComponentBefore(java.awt.Container, java.awt.Component)
			 */
			@Override
			public Component getComponentBefore(Container focusCycleRoot, Component aComponent)
			{
				// The flag must be set before the superclass search, because that search calls
				// accept for each candidate.
				mDisableCombo = true;
				try
				{
					return super.getComponentBefore(focusCycleRoot, aComponent);
				}
				finally
				{
					mDisableCombo = false;
				}
			}
		};
	}
	
	/**
	 * These checks run before the superclass accept, so such components are refused even when they
	 * are focusable.
	 */
	private static boolean nonFocusClassComponent(Component aComponent)
	{
		if (aComponent instanceof JLayeredPane)
			return true;
		if (aComponent instanceof JPanel)
			return true;
		if (aComponent instanceof JLabel)
			return true;
		if (aComponent instanceof JRootPane)
			return true;
		if (aComponent instanceof Window)
			return true;
		if (aComponent instanceof JViewport)
			return true;
		if (aComponent instanceof JScrollPane)
			return true;
		return false;
	}
	
	/**
	 * A mutable holder lets the recursive walks and their callers share one found flag through a
	 * captured object.
	 */
	private static class MutableBoolean
	{
		boolean value = false;
	}
	
	/**
	 * Container order policy with special handling of radio buttons; combo boxes are skipped
	 * when traversing backwards.
	 */
	public static ContainerOrderFocusTraversalPolicy getContainerOrderTraversalPolicy()
	{
		// Shared flag whether the reference component has been found
		MutableBoolean mFound = new MutableBoolean();
		
		return new ContainerOrderFocusTraversalPolicy()
		{
			private static final long serialVersionUID = 2363073819237451356L;
			private boolean mDisableCombo;
			
			/**
			 * (non-Javadoc)
			 * @see javax.swing.SortingFocusTraversalPolicy#accept(java.awt.Component)
			 */
			@Override
			protected boolean accept(Component aComponent)
			{
				if (nonFocusClassComponent(aComponent))
					return false;
				if (mDisableCombo)
					if (aComponent instanceof JComboBox)
						return false;
				return super.accept(aComponent);
			}
			
			/**
			 * RadioButton special handling.
			 */
			private boolean accept(Component component, Component previous)
			{
				if (component instanceof JRadioButton)
				{
					// When the reference and the candidate are radio buttons with the same parent,
					// the candidate is refused, so traversal leaves the group instead of stepping
					// inside it.
					if (previous instanceof JRadioButton)
					{
						// Two radio buttons in a row.
						if (component.getParent() == previous.getParent())
							return false;
					}
					JRadioButton button = (JRadioButton)component;
					if (button.isSelected())
						return true;
					
					// Scans the siblings for a selected radio button; if one exists, this
					// unselected button is refused so focus goes to the selected one.
					boolean selected = false;
					Container parent = button.getParent();
					int componentCount = parent.getComponentCount();
					for (int i = 0;i < componentCount;i++)
					{
						Component next = parent.getComponent(i);
						if (next instanceof JRadioButton)
							if (((JRadioButton)next).isSelected())
							{
								selected = true;
								break;
							}
					}
					if (selected)
						return false;
					// No button selected: only the first radio button gets the focus.
					if (parent.getComponent(0) instanceof JRadioButton)
					{
						if (component == parent.getComponent(0))
							return true;
						return false;
					}
				}
				// Non-radio components, and radio buttons whose parent's first child is not a
				// radio button, fall through to the general class and combo checks.
				return accept(component);
			}
			
			/**
			 * Combo boxes are skipped when traversing backwards.
			 * @see javax.swing.FocusTraversalPolicy#getComponentBefore(java.awt.Container, java.awt.Component)
			 */
			@Override
			public Component getComponentBefore(Container focusCycleRoot, Component aComponent)
			{
				mDisableCombo = true;
				try
				{
					// The argument checks sit inside try, so mDisableCombo is still cleared when
					// they throw.
					if (focusCycleRoot == null || aComponent == null)
						throw new IllegalArgumentException("focusCycleRoot and aComponent cannot be null");
					if (aComponent.isFocusCycleRoot(focusCycleRoot)==false)
						throw new IllegalArgumentException("focusCycleRoot is not a focus cyle root of aComponent");
					
					// The tree lock keeps the hierarchy from changing while the walk runs.
					synchronized (focusCycleRoot.getTreeLock())
					{
						// The holder is shared by every call on this policy, so it must be reset
						// at the start of each search.
						mFound.value = false;
						Component retval = getComponentBefore(focusCycleRoot,aComponent,mFound);
						if (retval != null)
							return retval;
						// If the reference was passed but nothing before it was accepted,
						// traversal wraps to the last component; if the reference was never found,
						// the result is null.
						if (mFound.value) 
							return getLastComponent(focusCycleRoot);
					}
				}
				finally
				{
					mDisableCombo = false;
				}
				return null;
			}
			
			/**
			 * Get the Component Before the given Component.
			 * @param aContainer Container
			 * @param aComponent aComponent
			 * @param found set to true once aComponent has been passed
			 * @return Component
			 */
			private Component getComponentBefore(Container aContainer,Component aComponent,MutableBoolean found)
			{
				// Hidden or undisplayable subtrees are skipped whole, including a reference
				// component inside them.
				if (!(aContainer.isVisible() && aContainer.isDisplayable()))
					return null;
				
				int componentCount = aContainer.getComponentCount();
				boolean swingLayeredPane = (aContainer instanceof SwingLayeredPane);
				// Children are walked from last to first, and the container itself is checked
				// after them, which mirrors the forward walk. For a container holding A, B and C
				// with C as the reference, C sets found and B is returned if accepted.
				for (int i = componentCount -1;i >= 0;i--)
				{
					Component comp = (swingLayeredPane)
								? ((SwingLayeredPane)aContainer).getOriginalOrderComponent(i)
								:aContainer.getComponent(i);
					
					if (comp == aComponent)
					{
						found.value = true;
					}
					else if ((comp instanceof Container)&&(!((Container)comp).isFocusCycleRoot()))
					{
						// Containers that are not focus cycle roots are searched recursively;
						// nested focus cycle roots are treated like single components.
						Component retval = getComponentBefore((Container)comp,aComponent,found);
						if (retval != null)
							return retval;
					}
					else if (found.value)
					{
						if (accept(comp,aComponent)) 
							return comp;
					}
				}

				// When the container itself is the reference, marking found here makes its earlier
				// siblings the candidates in the caller's loop.
				if (found.value)
				{
					if (accept(aContainer,aComponent))
						return aContainer;
				}
				else if (aContainer == aComponent)
				{
					found.value = true;
				}
				return null;
			}
			
			/**
			 * Returns the Component be focused after aComponent in
			 * the specified focus cycle root 
			 * @param focusCycleRoot Container
			 * @param aComponent Component
			 * @return Component
			 */
			public Component getComponentAfter(Container focusCycleRoot, Component aComponent)
			{
				if ((focusCycleRoot == null)||(aComponent == null))
					throw new IllegalArgumentException("focusCycleRoot and aComponent cannot be null");
				
				if (aComponent.isFocusCycleRoot(focusCycleRoot)==false)
					throw new IllegalArgumentException("focusCycleRoot is not a focus cyle root of aComponent");
				
				synchronized(focusCycleRoot.getTreeLock())
				{
					 mFound.value = false;
					 Component retval = getComponentAfter(focusCycleRoot,aComponent,mFound);
					 if (retval != null)
					 	return retval;
					 // If the reference was passed but nothing after it was accepted, traversal
					 // wraps to the first component.
					 if (mFound.value)
					 	return getFirstComponent(focusCycleRoot);
				}
				return null;
			}
			
			/**
			 * Get the Component After the given Component.
			 * @param aContainer Container
			 * @param aComponent Component, the method try to find the following focus component
			 * @param found set to true once aComponent has been passed
			 * @return Component
			 */
			private Component getComponentAfter(Container aContainer,Component aComponent,MutableBoolean found)
			{
				if (!(aContainer.isVisible() && aContainer.isDisplayable()))
					return null;

				// The forward walk checks the container before its children, so a container
				// reached after the reference can be returned before any of its contents.
				if (found.value)
				{
					if (accept(aContainer,aComponent))
						return aContainer;
				}
				else if (aContainer == aComponent)
				{
					found.value = true;
				}
				
				int componentCount = aContainer.getComponentCount();
				boolean swingLayeredPane = (aContainer instanceof SwingLayeredPane);
				for (int i = 0;i < componentCount;i++)
				{
					Component comp = (swingLayeredPane)
								? ((SwingLayeredPane)aContainer).getOriginalOrderComponent(i)
								:aContainer.getComponent(i);
					
					// For a container that is not a cycle root, the comp == aComponent branch
					// below is not reached; the recursive call marks found through its own
					// aContainer == aComponent check instead.
					if ((comp instanceof Container)&&(!((Container)comp).isFocusCycleRoot()))
					{
						Component retval = getComponentAfter((Container)comp,aComponent,found);
						if (retval != null)
							return retval;
					}
					else if (found.value)
					{
						if (accept(comp,aComponent)) 
							return comp;
					}
					else if (comp == aComponent)
					{
						found.value = true;
					}
					
					// Once past the reference, a nested focus cycle root hands over its own
					// default component; this happens even if accept refused the root itself.
					if ((found.value) && getImplicitDownCycleTraversal() && comp instanceof Container && ((Container)comp).isFocusCycleRoot()) 
					{	
						Container cont = (Container)comp;
						Component retval = cont.getFocusTraversalPolicy().getDefaultComponent(cont);
						if (retval != null)
							return retval;
					}
				}
				return null;
			}
		};
	}
}
