/*
 * Wraps a Swing AbstractButton as an IButton: initializeControls either adopts a passed JButton or
 * builds one with no margin and with left and right arrow keys moving focus, and every other
 * method then works on mButton. Text goes through MnemonicsParser, so an ampersand marker sets the
 * mnemonic. Click listeners are kept in a ClickListenerList fed by one ActionListener that exists
 * only while that list exists, and a shortcut binds a key stroke to one reusable action that calls
 * click().
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.Shortcut;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Button implementation for Swing.
 *
 */
public class SwingButton extends SwingControl implements IButton
{
  protected AbstractButton  mButton;

  private ActionListener    mClickListener  = null;
  private ClickListenerList mOnClickListeners   = null;
  
  private boolean           mIsMnemonicSet  = false;

  private Shortcut          mShortcut;
  
  private Action            mShortcutAction;

  /**
   * Shared by every button this class creates, since the actions hold only their direction and
   * take the component from the event.
   */
  private final static Action FOCUS_NEXT = new FocusTraversalAction("FOCUS_NEXT", true);
  private final static Action FOCUS_PREVIOUS = new FocusTraversalAction("FOCUS_PREVIOUS", false);

  private static class FocusTraversalAction extends AbstractAction
  {
    private final boolean mForward;
    
    FocusTraversalAction(String name, boolean forward) {
      super(name);
      mForward = forward;
    }
    
    @Override
    public void actionPerformed( ActionEvent e )
    {      
      // Asks the focus cycle root's traversal policy for the component after or before the source;
      // a null at any step leaves focus where it is.
      Component source = (Component) e.getSource();
      if( source != null )
      {
        Container owner = source.getFocusCycleRootAncestor();
        if( owner != null )
        {
          FocusTraversalPolicy policy = owner.getFocusTraversalPolicy();
          if( policy != null )
          {
            Component next = mForward ? policy.getComponentAfter(owner, source)
              : policy.getComponentBefore(owner, source);
            if( next != null ) {
              next.requestFocusInWindow();
            }
          }
        }
      }
    }
  }
  
  /**
   * Creates the button within the passed parent.
   *
   * @param parent
   */
  SwingButton( IComposite parent )
  {
    this( null, parent );
  }

  SwingButton( Object createForComponent, IComposite parent )
  {
    super(createForComponent, parent);
  }

  @Override
  void initializeControls( Object createForComponent )
  {
    if( createForComponent != null ) {
      mButton = (JButton) createForComponent;
    }
    else
    {
      mButton = new JButton();
      mButton.setMargin( new Insets(0, 0, 0, 0) );
      bindFocusAction("FOCUS_NEXT", KeyEvent.VK_RIGHT, FOCUS_NEXT);
      bindFocusAction("FOCUS_PREVIOUS", KeyEvent.VK_LEFT, FOCUS_PREVIOUS);
    }
    
    initialize( mButton );
  }
  
  private void bindFocusAction(String name, int keyCode, Action action)
  {
    mButton.getActionMap().put(name, action);
    // The stroke fires on key press, and the no-argument getInputMap is the WHEN_FOCUSED map, so
    // the arrows work only while this button holds focus.
    KeyStroke key = KeyStroke.getKeyStroke(keyCode, 0, false);
    mButton.getInputMap().put(key, name);
  }

  @Override
  Component getSwingComponent()
  {
    return mButton;
  }

  @Override
  public String getText()
  {
    return mButton.getText();
  }
  
  @Override
  public void setText( String value )
  {
    setText(value, false);
  }
  
  @Override
  public void setText( String value, boolean bypassValidation )
  {
    MnemonicsParser parse = new MnemonicsParser( value );
    mButton.setText( parse.getLabel() );
    
    // A label without a marker leaves any earlier mnemonic and mIsMnemonicSet as they were.
    if( parse.getMnemonicIndex() > -1 )
    {
      mButton.setMnemonic( parse.getMnemonicChar() );
      mButton.setDisplayedMnemonicIndex( parse.getMnemonicIndex() );
      mIsMnemonicSet = true;
    }
  }
  
  @Override
  public void setIcon( URL iconUrl )
  {
    // A null URL changes nothing; otherwise the button gets a 1-pixel margin and no filled content
    // area.
    if( iconUrl != null )
    {
      mButton.setMargin( new Insets(1, 1, 1, 1) );
      mButton.setIcon( new ImageIcon( iconUrl ) );
      mButton.setContentAreaFilled ( false );
    }
  }
  
  @Override
  String getNameText()
  {
    return mButton.getText();
  }

  @Override
  public int getMnemonic()
  {
    // Reports -1 until setText has seen a marker, rather than the Swing button's default mnemonic
    // value.
    if( mIsMnemonicSet ) {
      return mButton.getMnemonic();
    }
    else {
      return -1;
    }
  }
  
  @Override
  public boolean isMnemonicSet()
  {
    return mIsMnemonicSet;
  }
  
  @Override
  public void click() {
    mButton.doClick();
  }
  
  private void installClickListener()
  {
    mClickListener = new ActionListener() {
      @Override
      public void actionPerformed( ActionEvent e ) {
        clickPerformed();
      }
    };
        
    mButton.addActionListener( mClickListener );
  }
  
  /**
   * Protected hook run by the installed ActionListener; it hands this button to the listener list.
   */
  protected void clickPerformed()
  {
    if( mOnClickListeners != null ) {
      mOnClickListeners.clickPerformed(this);
    }
  }
  
  private void uninstallClickListener()
  {
    mButton.removeActionListener( mClickListener );
    mClickListener = null;
  }
  
  @Override
  public void addClickListener( IClickListener value )
  {    
    if( mOnClickListeners == null ) {
      mOnClickListeners = new ClickListenerList(); 
    }
    
    mOnClickListeners.add(value);
    
    // Only one ActionListener is installed, however many click listeners are added.
    if( mClickListener == null ) {
      installClickListener();
    }
  }

  @Override
  public void removeClickListener( IClickListener value )
  {
    if( mOnClickListeners != null )
    {
      mOnClickListeners.remove(value);
      // When the last listener goes, the ActionListener is removed and the list is dropped, so a
      // later add starts fresh and installs it again.
      if( mOnClickListeners.getCount() == 0 )
      {
        uninstallClickListener();
        mOnClickListeners = null;
      }
    }
  }
  
  @Override
  public void setShortcut( Shortcut shortcut )
  {
    if( mShortcut != null )
    {
      KeyStroke key = KeyStroke.getKeyStroke( mShortcut.getKeyCode(), mShortcut.getModifiers(), false );
      mButton.getActionMap().remove( key );
      // drop the old key binding so the previous shortcut no longer clicks
      for( int i = 0; i < 3; i++ ) {
        mButton.getInputMap(i).remove( key );
      }
    }
    
    // A null shortcut just clears the old binding.
    mShortcut = shortcut;
    if( shortcut == null )
      return;
    KeyStroke key = KeyStroke.getKeyStroke( mShortcut.getKeyCode(), mShortcut.getModifiers(), false );
    
    // The action is created and registered once under a name built from this object's hash code;
    // later shortcuts only rebind that name.
    if( mShortcutAction == null ) 
    {
      String actionName = "clickAction" + this.hashCode();
      mShortcutAction = new AbstractAction() {
        private static final long serialVersionUID = 4731096834185309646L;
        @Override
        public void actionPerformed( ActionEvent e ) {
          click();
        }
      };
      mShortcutAction.putValue(AbstractAction.NAME, actionName);
      mButton.getActionMap().put(actionName, mShortcutAction);
    }
    
    String actionName = (String) mShortcutAction.getValue(AbstractAction.NAME);
    // Indexes 0 to 2 are the WHEN_FOCUSED, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT and
    // WHEN_IN_FOCUSED_WINDOW maps, so the key clicks the button whenever its window has focus.
    for( int i = 0; i < 3; i++ ) {
      mButton.getInputMap(i).put( key, actionName );
    }
  }
  
  @Override
  public Shortcut getShortcut()
  {
    return mShortcut;
  }
  
  @Override
  void initialize( Component swingComponent )
  {
    super.initialize( swingComponent );
    mButton.addFocusListener( SwingControl.createNonTextFocusListener(this, mButton) );
  }
}
