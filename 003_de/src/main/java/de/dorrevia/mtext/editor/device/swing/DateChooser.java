package de.dorrevia.mtext.editor.device.swing;

import com.toedter.calendar.JCalendar;
import com.toedter.components.JSpinField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/*
 * <p>
 * Erweitert einen JDialog um eine Datumsauswahl auf Basis eines JCalendar.
 * Datum und Zeit werden hier getrennt eingegeben. Zudem wird ein
 * Textlabel eingebaut, welches den kompletten gewählten Zeitpunkt ausgibt.
 * </p>
 *
 * <p>
 * Hinweise:
 * </p>
 * <dl>
 * <dt>Sprachen</dt>
 * <dd>Die Texte stammen aus DateChooserRes zur übergebenen Locale.</dd>
 * </dl>
 *
 */
public class DateChooser
	extends JDialog
{
	/**
	 * Close codes for doClose. OK and NOW both count as confirmed, but only OK reads the controls;
	 * every other code gives the current time.
	 */
	private static final long serialVersionUID = 6159345126385620729L;

	protected static final int CLOSE_ACTION_CANCEL = 0;
	protected static final int CLOSE_ACTION_NOW = 1;
	protected static final int CLOSE_ACTION_OK = 2;

	private static final String CANCEL_ACTION_NAME = "acCancel";

	protected JPanel pnlButtons;
	protected JPanel pnlButtonsInner;
	protected JPanel pnlBottom;
	protected JPanel pnlTime;
	protected JPanel pnlHours;
	protected JPanel pnlMins;
	protected JPanel pnlSecs;
	protected JPanel pnlDate;

	protected JButton btnNow = null;
	protected JButton btnOK;
	protected JButton btnCancel;

	protected JLabel lblHours;
	protected JLabel lblMins;
	protected JLabel lblSecs;
	protected JLabel lblDate;

	protected JCalendar calPanel;
	protected JSpinField spinHours;
	protected JSpinField spinMins;
	protected JSpinField spinSecs;

	/**
	 * Shown controls define the result; this field is assigned nowhere in this class.
	 */
	protected Calendar mCalendar = null;
	protected Date mResult = null;
	protected DateFormat mFormat = null;
	protected boolean mIsConfirmed = false;

	protected ResourceBundle mResource;
	private boolean mShowSecs;

	/**
	 * Ctor.
	 *
	 * @param aOwner Eigentümer
	 */
	public DateChooser(final Frame aOwner, final Locale locale)
	{
		this(aOwner, false, locale);
	}

	/**
	 * Ctor.
	 *
	 * @param aOwner Eigentümer
	 */
	public DateChooser(final Dialog aOwner, final Locale locale)
	{
		this(aOwner, false, locale);
	}

	/**
	 * Ctor.
	 *
	 * @param aOwner Eigentümer
	 * @param aJustNowAllowed Erlauben, aktuelle Zeit auszuwählen?
	 */
	public DateChooser(final Frame aOwner, final boolean aJustNowAllowed, final Locale locale)
	{
		super(aOwner, true);
		init(aJustNowAllowed, locale);
	}

	/**
	 * Ctor.
	 *
	 * @param aOwner Eigentümer
	 * @param aJustNowAllowed Erlauben, aktuelle Zeit auszuwählen?
	 */
	public DateChooser(final Dialog aOwner, final boolean aJustNowAllowed, final Locale locale)
	{
		super(aOwner, true);
		init(aJustNowAllowed, locale);
	}

	/**
	 * Walks the whole component tree of c and attaches ml to every JButton found, at any depth.
	 * Those buttons are made non-default-capable, so Enter keeps going to btnOK.
	 */
	private void addMouseListener(final Container c, final MouseListener ml)
	{
		for (int i = 0; i < c.getComponentCount(); i++)
		{
			Component kid = c.getComponent(i);
			if (kid instanceof Container)
				addMouseListener((Container)kid, ml);
			if (kid instanceof JButton)
			{
				((JButton)kid).setDefaultCapable(false);
				kid.addMouseListener(ml);
			}
			}
		}

	/**
	 * Dialogerzeugung mit Komponenteninitialisierung.
	 *
	 * @param justNowAllowed Darf "aktuelle Zeit"-Button nutzbar sein anstelle der
	 *            kompletten Inhalte ...
	 */
	protected void init(final boolean justNowAllowed, final Locale locale)
	{
		/*
		 * Variablen und allg. Konstanten
		 */
		mResource = ResourceBundle.getBundle("de.dorrevia.mtext.editor.device.swing.DateChooserRes", locale);

		pnlButtons = new JPanel();
		pnlButtonsInner = new JPanel();
		pnlBottom = new JPanel();
		pnlTime = new JPanel();
		pnlHours = new JPanel();
		pnlMins = new JPanel();
		pnlSecs = new JPanel();
		pnlDate = new JPanel();

		btnOK = new JButton(mResource.getString(DateChooserRes.okButton_Label));
		btnCancel = new JButton(mResource.getString(DateChooserRes.cancelButton_Label));

		lblHours = new JLabel(mResource.getString(DateChooserRes.hours_Label));
		lblMins = new JLabel(mResource.getString(DateChooserRes.minutes_Label));
		lblSecs = new JLabel(mResource.getString(DateChooserRes.seconds_Label));
		lblDate = new JLabel();

		calPanel = new JCalendar();
		spinHours = new JSpinFieldArranged(2);
		spinMins = new JSpinFieldArranged(2);
		spinSecs = new JSpinFieldArranged(2);

		/*
		 * Spinfelder ausrichten
		 */
		spinHours.setMaximum(23);
		// Hours 0..23, minutes and seconds 0..59, matching the Calendar fields they are read from.
		spinHours.setMinimum(0);
		spinMins.setMaximum(59);
		spinMins.setMinimum(0);
		spinSecs.setMaximum(59);
		spinSecs.setMinimum(0);

		// Hour and minute spinners take the month chooser's preferred size, so the time row lines
		// up with the calendar.
		Dimension dimSpin = calPanel.getMonthChooser().getPreferredSize();
		spinHours.setPreferredSize(dimSpin);
		spinMins.setPreferredSize(dimSpin);

		/*
		 * Sachen für die Zeit
		 */
		String delimiter = mResource.getString(DateChooserRes.timeDelimiter);

		pnlHours.setLayout(new BorderLayout(6, 0));
		pnlHours.add(lblHours, BorderLayout.NORTH);
		pnlHours.add(spinHours, BorderLayout.CENTER);
		pnlHours.add(new JLabel(delimiter), BorderLayout.EAST);

		pnlMins.setLayout(new BorderLayout(6, 0));
		pnlMins.add(lblMins, BorderLayout.NORTH);
		pnlMins.add(spinMins, BorderLayout.CENTER);

		pnlSecs.setLayout(new BorderLayout(6, 0));
		pnlSecs.add(lblSecs, BorderLayout.NORTH);
		pnlSecs.add(spinSecs, BorderLayout.CENTER);

		// Three columns, but only hours and minutes are added here. checkShowFields adds the
		// seconds panel once a format containing "s" is set.
		pnlTime.setLayout(new GridLayout(1, 3, 6, 0)); // Sichtbarn. später geändert
		pnlTime.add(pnlHours);
		pnlTime.add(pnlMins);
		pnlTime.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				mResource.getString(DateChooserRes.timePanel_Title)),
			new EmptyBorder(0, 2, 2, 0)));

		/*
		 * Sachen für das Datum
		 */
		Calendar calendar = Calendar.getInstance();

		calPanel.setCalendar(calendar);
		calPanel.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				mResource.getString(DateChooserRes.datePanel_Title)),
			new EmptyBorder(2, 2, 2, 2)));

		/*
		 * Doppelklick für Ergebnis ist charmanter ...
		 */
		addMouseListener(calPanel, new MouseHandler());

		/*
		 * Buttons
		 */
		/*
		 * OK- + Cancel-Button (die hat jeder)
		 */
		Dimension dimButton = new Dimension(90, 28);
		ActionListener buttonsHandler = new ButtonsHandler();

		btnOK.setPreferredSize(dimButton);
		btnOK.addActionListener(buttonsHandler);

		btnCancel.setPreferredSize(dimButton);
		btnCancel.addActionListener(buttonsHandler);

		/*
		 * Now-Button nur wenn nötig
		 */
		if (justNowAllowed)
		{
			btnNow = new JButton(mResource.getString(DateChooserRes.nowButton_Label));
			btnNow.setPreferredSize(dimButton);
			btnNow.addActionListener(buttonsHandler);

			// Three columns when a Now button exists, otherwise two.
			pnlButtonsInner.setLayout(new GridLayout(1, 3));
			pnlButtonsInner.add(btnNow);
		}
		else
			pnlButtonsInner.setLayout(new GridLayout(1, 2));

		pnlButtonsInner.add(btnOK);
		pnlButtonsInner.add(btnCancel);

		pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.setBorder(new EmptyBorder(0, 1, 0, 1));
		pnlButtons.add(pnlButtonsInner);

		pnlDate.setLayout(new FlowLayout(FlowLayout.CENTER));
		pnlDate.setBorder(new CompoundBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
				mResource.getString(DateChooserRes.timeDatePanel_Title)),
			new EmptyBorder(0, 2, 0, 2)));
		pnlDate.add(lblDate);

		pnlBottom.setLayout(new BorderLayout());
		pnlBottom.add(pnlDate, BorderLayout.NORTH);
		pnlBottom.add(pnlButtons, BorderLayout.SOUTH);

		/*
		 * Container des Dialoges
		 */
		Container mainContainer = getContentPane();
		mainContainer.setLayout(new BorderLayout());

		mainContainer.add(pnlTime, BorderLayout.NORTH);
		mainContainer.add(calPanel, BorderLayout.CENTER);
		mainContainer.add(pnlBottom, BorderLayout.SOUTH);

		/*
		 * Änderungen der Eingabefelder aktualisieren die Anzeige
		 */
		PropertyChangeListener propertyHandler = new PropertyChangeHandler();

		spinHours.addPropertyChangeListener(propertyHandler);
		spinMins.addPropertyChangeListener(propertyHandler);
		spinSecs.addPropertyChangeListener(propertyHandler);
		// JCalendar reports "calendar" and the spinners report "value". Either one refreshes the
		// label.
		calPanel.addPropertyChangeListener(propertyHandler);

		/*
		 * Basiseigenschaften des Dialoges manipulieren
		 */
		pack();

		// getSize is only valid after pack(). The calendar keeps its packed height but is fixed to
		// 255 pixels wide.
		calPanel.setPreferredSize(new Dimension(255, (int)calPanel.getSize().getHeight()));
		setTitle(mResource.getString(DateChooserRes.window_Title));
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// mFormat is still null here, so the label shows Date.toString() until a format is set.
		refreshTimeDate();

		setLocationRelativeTo(null);

		/*
		 * Escape-Handling beim Dialog aktivieren. Tastaturkombination herstellen
		 * und Action anhängen.
		 */
		Action actionCancel = new AbstractAction(CANCEL_ACTION_NAME)
		{
			private static final long serialVersionUID = 1017788854957178857L;

			@Override
			public void actionPerformed(final ActionEvent e)
			{
				doClose(CLOSE_ACTION_CANCEL);
			}
		};
		JRootPane rp = getRootPane();
		ActionMap actionMap = rp.getActionMap();
		InputMap inputMap = rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Escape anywhere in the focused window cancels, the same as the Cancel button.
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		inputMap.put(escapeKey, CANCEL_ACTION_NAME);
		actionMap.put(CANCEL_ACTION_NAME, actionCancel);
	}

	/**
	 * Dialog öffnen mit ggf. individuellem Datum. Der Parameter "aDate" kann
	 * null sein. Dann wird kein Datum individuell vorgegeben und das
	 * Aktuelledatum angezeigt und letztendlich bearbeitet.
	 *
	 * @param aDate Vorgabedatum oder null
	 * @return true wenn Eingaben bestätigt wurden, false sonst
	 */
	public boolean showDialog(final Date aDate)
	{
		// With a null date, calPanel keeps its current calendar: the one from init, or from an
		// earlier call. The spinners are always reloaded from that calendar, including hidden
		// seconds.
		Calendar calendar = null;

		if (aDate != null)
		{
			calendar = new GregorianCalendar();
			calendar.setTime(aDate);
			calPanel.setCalendar(calendar);
		}
		else
			calendar = calPanel.getCalendar();

		spinHours.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		spinMins.setValue(calendar.get(Calendar.MINUTE));
		spinSecs.setValue(calendar.get(Calendar.SECOND));

		return showDialog();
	}

	/**
	 * Dialog bedingungslos öffnen. Hierbei wird der aktuelle Zustand der
	 * Bedienelemente nicht hinterfragt bzw. ggf. gesperrt.
	 *
	 * @return true wenn Eingaben bestätigt wurden, false sonst
	 */
	public boolean showDialog()
	{
		// Modal: setVisible blocks until doClose hides the dialog. Result and flag are reset
		// first, so closing with the window's X (DISPOSE_ON_CLOSE, no doClose) returns false and
		// leaves the result null.
		pack();

		JRootPane rp = getRootPane();

		rp.setDefaultButton(btnOK);

		mResult = null;
		mIsConfirmed = false;

		setVisible(true);

		return mIsConfirmed;
	}

	public void setShowTime(final boolean aShowTime)
	{
		// Hidden spinners still feed hours and minutes into the OK result. Without time, the Now
		// button is labelled Today.
		pnlTime.setVisible(aShowTime);
		if (btnNow == null)
			return;
		if (aShowTime == true)
			btnNow.setText(mResource.getString(DateChooserRes.nowButton_Label));
		else
			btnNow.setText(mResource.getString(DateChooserRes.todayButton_Label));
	}

	/**
	 * Kalendarpanel (de)aktivieren.
	 *
	 * @param aShowDate Aktivieren / deaktivieren
	 */
	public void setShowDate(final boolean aShowDate)
	{
		// A hidden calendar still supplies year, month and day to the result.
		calPanel.setVisible(aShowDate);
		setTitle(aShowDate ? mResource.getString(DateChooserRes.window_Title)
			: mResource.getString(DateChooserRes.window_TitleTimeOnly));
	}

	/**
	 * Ergebnis des Auswahlprozesses.
	 *
	 * @return Ergebnis; null, solange der Dialog nicht über eine Aktion geschlossen wurde
	 */
	public Date getSelectedDate()
	{
		return mResult;
	}

	/**
	 * Schließt den Dialog und ermittelt die Selektion als {@link Date Datum}.
	 * Außer bei OK wird die aktuelle Zeit übernommen.
	 *
	 * @param aCloseAction "Bestätigungswert"
	 */
	protected void doClose(final int aCloseAction)
	{
		// Cancel also stores the current time in mResult, so after Cancel getSelectedDate is
		// non-null while showDialog returned false.
		mIsConfirmed = aCloseAction == CLOSE_ACTION_OK || aCloseAction == CLOSE_ACTION_NOW;

		if (aCloseAction == CLOSE_ACTION_OK)
			mResult = getSelectedDateInternal();
		else
			mResult = new GregorianCalendar().getTime();

		setVisible(false);
		dispose();
	}

	/**
	 * Datum aus Direkteingaben intern "zusammenbauen".
	 *
	 * @return Selektion innerhalb des Dialoges
	 */
	protected Date getSelectedDateInternal()
	{
		// Seconds count only while the seconds field is shown. Example: spinners 14 and 5 with
		// seconds hidden give 14:05:00.
		int secs = 0;
		if (mShowSecs)
			secs = spinSecs.getValue();
		// The month chooser's value goes straight to GregorianCalendar, whose months count from 0.
		return new GregorianCalendar(calPanel.getYearChooser().getYear(), calPanel.getMonthChooser().getMonth(),
			calPanel.getDayChooser().getDay(), spinHours.getValue(), spinMins.getValue(), secs).getTime();
	}

	/**
	 * Formatmuster angeben, in dem das Datum / die Zeit ausgegeben werden soll. Enthält das Muster
	 * kein "s", wird das Sekundenfeld ausgeblendet und die Sekunden werden nicht berücksichtigt.
	 *
	 * @param aFormatDesc Formatmuster
	 */
	public void setDateFormat(final String aFormatDesc)
	{
		// The pattern must be valid for SimpleDateFormat, otherwise the constructor throws before
		// any field changes.
		mFormat = new SimpleDateFormat(aFormatDesc);
		checkShowFields(aFormatDesc);
		refreshTimeDate();
	}

	private void checkShowFields(String formatDesc)
		{

		// Any lowercase s counts, including one inside quoted literal text. "HH:mm:ss" shows
		// seconds; "dd.MM.yyyy HH:mm" hides them, and so does "S" (milliseconds).
		final boolean showSecs = formatDesc.contains("s"); //$NON-NLS-1$

		pnlSecs.setVisible(showSecs);

		// The layout is changed only on a real toggle, so pnlSecs is never added twice.
		if (showSecs != mShowSecs)
			{
			mShowSecs = showSecs;
			if (showSecs)
				{
				pnlTime.setLayout(new GridLayout(1, 3, 6, 0));
				pnlTime.add(pnlSecs);
				}
			else
				{
				pnlTime.setLayout(new GridLayout(1, 2, 6, 0));
				pnlTime.remove(pnlSecs);
				}
			pnlTime.doLayout();
			doLayout();
			}
		}

	public void setDateFormat(final SimpleDateFormat aFormat)
	{
		mFormat = aFormat;
		// aFormat must not be null; toPattern is called on it.
		checkShowFields(aFormat.toPattern());
		refreshTimeDate();
	}

	protected void refreshTimeDate()
	{
		if (mFormat == null)
			lblDate.setText(getSelectedDateInternal().toString());
		else
			lblDate.setText(mFormat.format(getSelectedDateInternal()));
	}

	/**
	 * Handling von Doppelklicks auf die Buttons des Kalenders. Diese
	 * schließen den Dialog mit Bestätigung.
	 *
	 */
	private class MouseHandler
		extends MouseAdapter
	{
		@Override
		public void mouseClicked(final MouseEvent aEvent)
		{
			// A double-click on any calendar button confirms with the values currently shown.
			if (aEvent.getClickCount() == 2)
				doClose(CLOSE_ACTION_OK);
		}
	}

	/**
	 * Handling der Buttons. Je nach Button wird der Dialog mit der
	 * zugehörigen Aktion geschlossen.
	 *
	 */
	protected class ButtonsHandler
		implements ActionListener
	{
		public void actionPerformed(final ActionEvent aEvent)
		{
			/*
			 * Button ermitteln und Aktion zuweisen
			 */
			Object source = aEvent.getSource();

			if (btnOK.equals(source) == true)
			{
				doClose(CLOSE_ACTION_OK);
				return;
			}
			// btnNow exists only when the constructor allowed "now".
			if (btnNow != null && btnNow.equals(source) == true)
			{
				doClose(CLOSE_ACTION_NOW);
				return;
			}
			if (btnCancel.equals(source) == true)
			{
				doClose(CLOSE_ACTION_CANCEL);
				return;
			}
		}
	}

	/**
	 * Aktivierung des Handlings von {@link PropertyChangeListener}-Aufrufen
	 * von Komponenten innerhalb des Dialoges.
	 *
	 */
	protected class PropertyChangeHandler
		implements PropertyChangeListener
	{
		public void propertyChange(final PropertyChangeEvent aEvent)
		{
			String propName = aEvent.getPropertyName();

			// Other property changes from these components are ignored.
			if (("calendar".equals(propName) == true) || ("value".equals(propName) == true))
				refreshTimeDate();
		}
	}
}
