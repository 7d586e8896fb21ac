/*
 * Defines a dialog as a container of actions identified by a dialog code, with window flags and an
 * optional action manager. Modal, resizable and closable are kept as properties rather than
 * fields, so an unset flag falls back to a default in its getter: modal and closable default to
 * true, resizable to false. The nested ErrorDialogParameter carries a message and, optionally,
 * stack-trace text lines for an error dialog.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Definition of a dialog - used for opening dialogs, defining the generic structure (title, buttons, etc) and containing the
 * dialog specific components
 * <p>
 * The generic type is the type of the dialog code
 */
public class DialogUI<C extends Enum> extends UIElementContainer<Action>
{
    private final C mCode;

    private ActionManager mActionManager;

    
	/**
	 * Sets no flags, so the getter defaults apply until a setter is called.
	 */
	public DialogUI(C code)
	{
		mCode =  code;
	}
	
    /**
     * Unlike the code-only constructor, this one always stores all three flags explicitly. The
     * dialog code is cast to C without a check, so a mismatched enum type is not detected here.
     */
    public DialogUI(List children, boolean optional, String name, Enum dialogCode, boolean modal, boolean resizable, boolean closable)
    {
        super(children, optional, name);
        mCode = (C) dialogCode;
        setModal(modal);
        setResizable(resizable);
        setClosable(closable);
    }

    @Attribute(name = "code")
    public Enum getDialogCode()
    {
        return mCode;
    }

    public C getCode()
    {
        return mCode;
    }

    @Override
    public List<Action> getChildren()
    {
        return _getChildren();
    }

    
    public boolean isModal()
    {
    	Boolean modal = getProperty(MODAL);
		return (modal == null) ? true : modal.booleanValue();
    }
    
    public void setModal(boolean modal)
    {
    	setProperty(MODAL, modal);
    }

    public boolean isResizable()
    {
    	Boolean resizable = getProperty(RESIZABLE);
    	return (resizable == null) ? false : resizable.booleanValue();
    }
        
    public void setResizable(boolean resizable)
    {
    	setProperty(RESIZABLE, resizable);
    }

    public boolean isClosable()
    {
    	Boolean closable = getProperty(CLOSABLE);
    	return (closable == null) ? true : closable.booleanValue();
    }
        
    public void setClosable(boolean closable)
    {
    	setProperty(CLOSABLE, closable);
    }
    
    
    public Action getAction(Enum code)
    {
        for (Iterator<Action> iterator = iterator(); iterator.hasNext();)
        {
            Action action = iterator.next();
            // Compares by identity, which is sufficient for enum constants. The first matching
            // child wins, and null means there was no match.
            if (action.getCode() == code)
                return action;
        }
        return null;
    }

    
    public static final UIElement.Property<String> MESSAGE = new UIElement.Property<>("MESSAGE");
    public static final UIElement.Property<String> ICON = new UIElement.Property<>("ICON");
    public static final UIElement.Property<Object> PARAMETER = new UIElement.Property<>("PARAMETER");
	public static final UIElement.Property<Boolean> MODAL = new UIElement.Property<>("MODAL");
    public static final UIElement.Property<Boolean> RESIZABLE = new UIElement.Property<>("RESIZABLE");
    public static final UIElement.Property<Boolean> CLOSABLE = new UIElement.Property<>("CLOSABLE");
    public static final UIElement.Property<String> STATUS = new UIElement.Property<>("STATUS");

    
    public static class ErrorDialogParameter
    {
    	private final String mMessage;

    	private final String[] mStackTrace;
    	
    	public ErrorDialogParameter(String message)
    	{
    		// The cast selects the Throwable constructor, because a bare null would be ambiguous
    		// with the Iterable overload.
    		this(message, (Throwable) null);
    	}

    	public ErrorDialogParameter(Throwable exception)
    	{
    		// The exception must not be null, because its message is read before delegating.
    		this(exception.getMessage(), exception);
    	}
    	
    	public ErrorDialogParameter(String message, Throwable exception)
    	{
    		mMessage = message;
    		
    		if (exception != null)
    		{
    			ArrayList<String> stackTrace = new ArrayList<>();
    			// Produces lines in the JVM's usual trace layout. For example, an IOException
    			// caused by an EOFException gives "class java.io.IOException: ...", then its "\tat
    			// ..." frame lines, then "Caused by: class java.io.EOFException: ..." and its
    			// frames.
    			buildStackTrace(exception, false, stackTrace);
    			mStackTrace = stackTrace.toArray(new String[stackTrace.size()]);
    		}
    		else
    			mStackTrace = null;
    	}
    	
    	public ErrorDialogParameter(String message, Iterable<String> details)
    	{
    		mMessage = message;
    		
    		if (details != null)
    		{
    			ArrayList<String> stackTrace = new ArrayList<>();
    			// Each detail string becomes one line, and the lines are copied into an array, so
    			// later changes to the source collection do not affect it.
    			for(String line : details)
    				stackTrace.add(line);
    			
    			mStackTrace = stackTrace.toArray(new String[stackTrace.size()]);
    		}
    		else
    			mStackTrace = null;
    	}
    	
    	public String getMessage()
    	{
			return mMessage;
    	}
    	
    	public String[] getStackTrace()
    	{
    		return mStackTrace;
    	}
    	
    	@Override
    	public String toString()
    	{
    		// Never returns null: a missing message yields an empty string.
    		return (mMessage == null) ? "" : mMessage;
    	}
    	
    	
    	private void buildStackTrace(Throwable error, boolean causeFlag, ArrayList<String> result)
    	{
    		if (error != null)
    		{
    			StringBuilder builder = new StringBuilder();
    			if (causeFlag)
    				builder.append("Caused by: ");
    			builder.append("class ").append(error.toString());
    			result.add(builder.toString());
    			
    			StackTraceElement [] elements = error.getStackTrace();
    			for(StackTraceElement element : elements)
    			{
    				// The builder is reused for each frame, so it is cleared before every line.
    				builder.setLength(0);
    				builder.append("\tat ").append(element.toString());
    				result.add(builder.toString());
    			}
    			
    			Throwable cause = error.getCause();
    			
    			// The recursion follows the cause chain and marks every nested throwable with the
    			// "Caused by:" prefix.
    			if (cause != null)
    				buildStackTrace(cause, true, result);
    		}
    	}
    	
    	
    	
    }

	/**
	 * Package-private, so only code in this package can attach the manager; getActionManager
	 * returns null until then.
	 */
	void setActionManager(ActionManager actionManager)
	{
		mActionManager = actionManager;
	}

	public ActionManager getActionManager()
	{
		return mActionManager;
	}
}
