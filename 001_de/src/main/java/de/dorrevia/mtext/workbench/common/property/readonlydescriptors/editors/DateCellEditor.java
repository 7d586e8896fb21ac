/*
 * Edits a java.util.Date inside a JFace cell using one or two SWT DateTime widgets, chosen from
 * the SWT.DATE and SWT.TIME style bits. createControl builds the widgets and wires their
 * selection, key, focus and DEL handlers. Each selection rebuilds mDate from the widget fields and
 * runs editOccured, which validates the value and notifies listeners. doSetValue pushes a value
 * into the widgets, and doGetValue hands mDate back. With both bits set, the widgets sit side by
 * side in a private composite and focus loss is detected through a display-wide filter; with one
 * bit, the single widget is the control and is hidden on deactivate.
 */
package de.dorrevia.mtext.workbench.common.property.readonlydescriptors.editors;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class DateCellEditor extends CellEditor {
  /**
   * Value last built from the widgets or set through doSetValue; it is null after DEL or a null
   * value, even while the widgets still show a date.
   */
  private Date mDate;
  /**
   * Date widget, or null when the style lacks SWT.DATE; the time widget's listener reads it to
   * combine both parts into one Date.
   */
  DateTime mCalendarDate;
  DateTime mCalendarTime;
  private Composite mContent;
  private Composite mParent;
  /**
   * Widget that gets focus in doSetFocus: the date widget whenever SWT.DATE is set, otherwise the
   * time widget.
   */
  private DateTime mCalendar;
  /**
   * When true, a focus loss on a single widget applies the value, and a null value does not hide
   * the widgets.
   */
  private final boolean mIsAlwaysVisible;
  /**
   * Display FocusIn filter used only in the combined layout; the flag below keeps it from being
   * added twice while focus moves between the two child widgets.
   */
  private Listener mDisplayFocusListener;
  private boolean mDisplayFocusListenerActive;

  public DateCellEditor(final Composite parent, final int style) {
    this(parent, style, false);
  }

  public DateCellEditor(final Composite parent, final int style, final boolean isAlwaysVisible) {
    // CellEditor's constructor calls createControl, so the widgets already exist after this call,
    // and mIsAlwaysVisible still reads false while they are built.
    super(parent, style);
    mParent = parent;
    mIsAlwaysVisible = isAlwaysVisible;
  }

  public DateCellEditor(final Composite parent) {
    // Style SWT.DATE alone gives a date-only editor.
    this(parent, SWT.DATE);
  }

  protected void editOccured() {
    final boolean oldValidState = isValueValid();
    // isCorrect runs the validator set on this editor; with no validator it accepts any value,
    // null included.
    final boolean newValidState = isCorrect(mDate);
    if (!newValidState) {
      // try to insert the current value into the error message.
      setErrorMessage(MessageFormat.format(getErrorMessage(), mDate));
    }
    // Passing both states lets listeners react to a change in validity as well as to the new
    // value.
    valueChanged(oldValidState, newValidState);
  }

  /**
   * Called on Enter through widgetDefaultSelected and after DEL; the event is not read, so DEL
   * passes null.
   */
  protected void handleDefaultSelection(SelectionEvent event) {
    // Do not care about event here.
    // We just need to make sure, that the edited value gets applied and the editor gets deactivated.
    fireApplyEditorValue();
    deactivate();
  }

  @Override
  protected Control createControl(final Composite parentControl) {
    mParent = parentControl;
    final int style = getStyle();
    final boolean isDate = (style & SWT.DATE) != 0;
    final boolean isTime = (style & SWT.TIME) != 0;

    if (isDate && isTime) {
      mContent = new Composite(parentControl, SWT.NONE);
      mContent.setLayoutData(getLayoutData());
      // Two columns place the date and time widgets side by side, with no margins around them.
      final GridLayout layout = new GridLayout(2, false);
      layout.horizontalSpacing = 10;
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      mContent.setLayout(layout);
    } else {
      // With one widget there is no wrapper composite, and the widget is created directly in the
      // parent.
      mContent = parentControl;
    }

    if (isDate) {
      mCalendarDate = new DateTime(mContent, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
      mCalendarDate.setLayoutData(new GridData(GridData.FILL_BOTH));
      mCalendarDate.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent e) {
          final Calendar cal = Calendar.getInstance();
          // Hour, minute and second come from the time widget when it exists, else they are zero;
          // e.g. picking a day in a date-only editor yields that day at midnight.
          cal.set(
              mCalendarDate.getYear(),
              mCalendarDate.getMonth(),
              mCalendarDate.getDay(),
              mCalendarTime != null ? mCalendarTime.getHours() : 0,
              mCalendarTime != null ? mCalendarTime.getMinutes() : 0,
              mCalendarTime != null ? mCalendarTime.getSeconds() : 0);

          mDate = cal.getTime();
          editOccured();
        }

        @Override
        public void widgetDefaultSelected(final SelectionEvent event) {
          // Enter first stores the shown value, then applies it and closes the editor.
          widgetSelected(event);
          DateCellEditor.this.handleDefaultSelection(event);
        }
      });
      connectKeyListeners(mCalendarDate);
    }

    if (isTime) {
      mCalendarTime = new DateTime(mContent, SWT.TIME);
      mCalendarTime.setLayoutData(new GridData(GridData.FILL_BOTH));
      mCalendarTime.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent e) {
          final Calendar cal = Calendar.getInstance();
          if (mCalendarDate != null) {
            cal.set(
                mCalendarDate.getYear(),
                mCalendarDate.getMonth(),
                mCalendarDate.getDay(),
                mCalendarTime.getHours(),
                mCalendarTime.getMinutes(),
                mCalendarTime.getSeconds());
          } else {
            // Without a date widget, only the time fields carry entered values; year, month and
            // day are set to zero and left for the lenient Calendar to normalise.
            cal.set(
                0,
                0,
                0,
                mCalendarTime.getHours(),
                mCalendarTime.getMinutes(),
                mCalendarTime.getSeconds());
          }
          mDate = cal.getTime();
          editOccured();
        }

        @Override
        public void widgetDefaultSelected(final SelectionEvent event) {
          widgetSelected(event);
          DateCellEditor.this.handleDefaultSelection(event);
        }
      });
      connectKeyListeners(mCalendarTime);
    }

    Control result = null;
    if (isDate && isTime) {
      result = mContent;
      mCalendar = mCalendarDate;
      // Focus is tracked over the whole composite, so moving from the date widget to the time
      // widget does not end editing.
      connectCompositeFocusListeners(mContent);
      addDeleteSupport(mCalendarDate);
      addDeleteSupport(mCalendarTime);
    } else if (isDate) {
      result = mCalendarDate;
      mCalendar = mCalendarDate;
      connectFocusListeners(mCalendarDate);
      addDeleteSupport(mCalendarDate);
    } else {
      result = mCalendarTime;
      mCalendar = mCalendarTime;
      connectFocusListeners(mCalendarTime);
      addDeleteSupport(mCalendarTime);
    }

    return result != null ? result : mCalendar;
  }

  private void connectCompositeFocusListeners(final Composite compositeCellEditor) {
    final Display display = compositeCellEditor.getDisplay();
    // A FocusIn on any control outside the composite ends editing: the filter removes itself,
    // clears the flag and calls focusLost.
    mDisplayFocusListener = new Listener() {
      @Override
      public void handleEvent(Event event) {
        Widget widget = event.widget;
        // Focus events from widgets that are not Controls are ignored.
        if (!(widget instanceof Control control)) {
          return;
        }

        boolean childOf = SWTUtils.isChildOf(control, compositeCellEditor);
        if (childOf) {
          return;
        }

        display.removeFilter(SWT.FocusIn, mDisplayFocusListener);
        mDisplayFocusListenerActive = false;
        focusLost();
      }
    };

    Control[] children = compositeCellEditor.getChildren();
    // The filter is installed on the first focus inside the composite and stays until focus leaves
    // it.
    for (Control control : children) {
      control.addFocusListener(
          new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
              if (!mDisplayFocusListenerActive) {
                display.addFilter(SWT.FocusIn, mDisplayFocusListener);
                mDisplayFocusListenerActive = true;
              }
            }
          });
    }
  }

  private void connectFocusListeners(final Control dateTime) {
    dateTime.addFocusListener(
        new FocusAdapter() {
          @Override
          public void focusLost(FocusEvent e) {
            // If we make focus lost visible by not hiding the components, fire the apply
            // event.
            if (mIsAlwaysVisible && isActivated()) {
              fireApplyEditorValue();
            }
          }
        });
  }

  private void connectKeyListeners(final Control dateTime) {
    dateTime.addKeyListener(
        new KeyAdapter() {
          @Override
          public void keyPressed(KeyEvent e) {
            if (e.character == '\u001b') { // Escape character
              // Cancels without applying; mDate keeps whatever the last selection set.
              fireCancelEditor();
            }
          }
        });

    dateTime.addTraverseListener(
        new TraverseListener() {
          @Override
          public void keyTraversed(TraverseEvent e) {
            // Clearing doit stops Escape and Return from acting as traversal keys, so they reach
            // the widget as key and default-selection events instead.
            if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
              e.doit = false;
            }
          }
        });
  }

  @Override
  protected Object doGetValue() {
    // Returns the field itself, which is null after a cleared or null value.
    return mDate;
  }

  @Override
  protected void doSetFocus() {
    // The parent gets focus first and the primary widget second, so the widget ends up holding
    // focus.
    if (mParent != null) {
      mParent.setFocus();
    }
    if (mCalendar != null) {
      mCalendar.setFocus();
    }
  }

  @Override
  public void activate() {
    // ensure editor is visible, because if the renderer uses the same control as the editor,
    // the visibility has been changed to false.
    if (mCalendarTime != null) {
      mCalendarTime.setVisible(true);
    }
    if (mCalendarDate != null) {
      mCalendarDate.setVisible(true);
    }
    super.activate();
  }

  @Override
  public void deactivate() {
    if (mCalendarTime != null && mCalendarDate != null) {
      // Both components are displayed within a composite.
      // no need to hide the components
    } else {
      // One of the components is visible directly - hide that
      // one
      if (mCalendarTime != null && !mCalendarTime.isDisposed()) {
        mCalendarTime.setVisible(false);
      }
      if (mCalendarDate != null && !mCalendarDate.isDisposed()) {
        mCalendarDate.setVisible(false);
      }
    }
    super.deactivate();
  }

  @Override
  protected void doSetValue(final Object value) {
    // A value that is neither a Date nor null is ignored here: mDate and the widgets stay
    // unchanged, and the hiding below does not run.
    if (value instanceof Date || value == null) {
      final Calendar cal = Calendar.getInstance();

      // A null value or a Date at epoch zero leaves the calendar at the current moment; e.g. new
      // Date(0) shows today and makes mDate the current time.
      if (value != null && ((Date) value).getTime() != 0) {
        cal.setTime((Date) value);
      }

      // A date-only editor drops hour, minute and second, so mDate is the start of the chosen day.
      if (mCalendarTime == null) {
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
      }
      // A time-only editor drops year, month and day, leaving only the time of day meaningful.
      if (mCalendarDate == null) {
        cal.clear(Calendar.DATE);
        cal.clear(Calendar.MONTH);
        cal.clear(Calendar.YEAR);
      }

      // Null stays null; any other value becomes the trimmed calendar time.
      mDate = value == null ? null : cal.getTime();
      if (mCalendarDate != null) {
        // Calendar.MONTH is zero-based, as DateTime.setDate expects.
        mCalendarDate.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      }
      if (mCalendarTime != null) {
        mCalendarTime.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
      }
    }

    if (value == null && !mIsAlwaysVisible) {
      if (mCalendarTime != null && !mCalendarTime.isDisposed()) {
        mCalendarTime.setVisible(false);
      }
      if (mCalendarDate != null && !mCalendarDate.isDisposed()) {
        mCalendarDate.setVisible(false);
      }
      // We do not care about the fact, that mCalendar itself is shown, cause nothing can be done
      // about it
    }
  }

  private void addDeleteSupport(final Composite control) {
    // Any exception while adding the listener is logged, and the editor then works without DEL
    // support.
    try {
      // Pressing DEL clears the value and applies it
      if (control != null) {
        control.addKeyListener(
            new KeyListener() {
              @Override
              public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.DEL) {
                  // asyncExec runs the clear on the UI thread once the current key event has been
                  // handled.
                  Display.getDefault()
                      .asyncExec(
                          new Runnable() {
                            @Override
                            public void run() {
                              doSetValue(null);
                              // The null value is applied and the editor is deactivated; the null
                              // event is fine because handleDefaultSelection ignores its argument.
                              handleDefaultSelection(null);
                            }
                          });
                }
              }

              @Override
              public void keyReleased(KeyEvent e) {
              }
            });
      }
    } catch (final Exception e) {
      CommonPlugin.logError(getClass(), Messages.getString("DeletableDialogCellEditor.Deleting_not_supported"));
    }
  }
}
