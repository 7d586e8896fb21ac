/*
 * Lets the user pick locales from the installed spelling dictionaries into a multi-value list.
 * getValues supplies the dictionary locales sorted by display name. The label provider shows each
 * locale's display name with a flag image from the editor resources. The add button opens a
 * multi-select dialog whose choices are added to the input values. Stored strings are turned back
 * into locales by LanguagesUtils.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.LanguagesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ListDialog;

public class LanguagesListNodeEditor extends MultiValueListNodeEditor {

	/**
	 * Returns available languages
	 */
	@Override
	public Set getValues() {
		try {
			// The TreeSet orders by getValuesComparator, so two locales with equal display names
			// in the default locale count as one entry.
			TreeSet<Locale> set = new TreeSet<Locale>(getValuesComparator());
			set.addAll(CommonPlugin.getInstance().getSpellDictionaryProvider(true, true)
					.getInstalledDictionaries());

			return set;
		} catch (MSpellException e) {
			e.printStackTrace();
			return new HashSet<Locale>();
		}
	}

	/**
	 * Returns labelsProvider for locales
	 */
	@Override
	public ILabelProvider getLabelProvider() {
		return new ColumnLabelProvider() {

			// Caches one image per resource name for the lifetime of this label provider, so each
			// flag file is read only once.
			private ImageRegistry mImageRegistry = new ImageRegistry();

			@Override
			public String getText(Object element) {
				if (element instanceof Locale) {
					return ((Locale) element).getDisplayName();
				}

				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				if (element instanceof Locale) {
					// Flag files are named by the locale string without its variant; see
					// cutLocaleVariant.
					String localeShort = cutLocaleVariant(element.toString());

					String resourceName = "/de/dorrevia/mtext/editor/ui/resource/flag_" + localeShort
							+ ".gif";

					Image image = mImageRegistry.get(resourceName);
					if (image == null) {
						// A missing flag resource gives null here, and the element falls back to
						// the default image of ColumnLabelProvider.
						InputStream is = Editor.class.getResourceAsStream(resourceName);
						if (is != null) {
							try {
								image = new Image(Display.getDefault(), is);
								mImageRegistry.put(resourceName, image);
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									// ignore
								}
							}
						}
					}

					if (image != null) {
						return image;
					}
				}

				return super.getImage(element);
			}
		};
	}

	/**
	 * Returns comparator for sorting of added languages
	 */
	@Override
	protected Comparator<? super Object> getValuesComparator() {
		final Locale locale = Locale.getDefault();
		final Collator collator = Collator.getInstance(locale);

		return new Comparator() {

			public int compare(Object o1, Object o2) {
				Locale l1 = (Locale) o1;
				Locale l2 = (Locale) o2;

				// Both names are rendered in the default locale and compared by that locale's
				// collator.
				return collator.compare(l1.getDisplayName(locale), l2.getDisplayName(locale));
			}
		};
	}

	/**
	 * Returns Locale, parsed from String
	 */
	@Override
	protected Object getValueFromString(String str) {
		return LanguagesUtils.getLocaleFromString(str);
	}

	/**
	 * Creating of buttons' action listener
	 */
	@Override
	protected SelectionListener createButtonAddSelectionListener(final Composite parent) {
		// The input set is fetched once, when the listener is created; each confirmed dialog adds
		// to that set and passes it to setInputValues.
		final Set<Object> inputValues = getInputValues();
		return new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				ListDialog dialog = new ListDialog(parent.getShell()) {
					protected int getTableStyle() {
						return SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI;
					}
				};
				dialog.setTitle(Messages.getString("LanguagesListNodeEditor.ADD_BUTTON_DIALOG_TITLE"));
				dialog.setMessage(Messages.getString("LanguagesListNodeEditor.ADD_BUTTON_DIALOG_MESSAGE") + ":");
				dialog.setContentProvider(getContentProvider());
				dialog.setLabelProvider(getLabelProvider());
				// Locales already in the list are offered again; adding them to the Set does not
				// duplicate them.
				dialog.setInput(getValues());

				if (dialog.open() == Window.OK) {
					for (Object obj : dialog.getResult()) {
						inputValues.add(obj);
					}
					setInputValues(inputValues);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}
		};
	}

	private String cutLocaleVariant(String locale) {
		int lastDivider = locale.lastIndexOf("_");

		// Cuts only when there are at least two underscores: "de_DE_POSIX" becomes "de_DE", while
		// "de_DE" and "de" stay unchanged because the first and last underscore coincide or are
		// missing.
		if (lastDivider > locale.indexOf("_")) {
			return locale.substring(0, lastDivider);
		}

		return locale;
	}
}
