/*
 * Builds one form page inside a ScrolledPageBook for an XML node declaration: the page holds
 * titled sections, each with a four-column grid, and fills them with one node editor per setting
 * that has an editor. The constructor does all the building in one pass. It creates the default
 * section first, lets createNodeEditors create or group the editors and place each in its section,
 * then removes or hides empty sections and lays the page out. Editors whose settings name master
 * nodes are linked to those masters' value providers, so a master's change is passed on to its
 * dependents. That forwarding runs on the SWT display thread and is queued while a bulk update or
 * a value modification is in progress, then run in one batch with redraw off.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.util.ObjectUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.CompositeValueChangeListener;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPage;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorPageSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorsCompositeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;
import de.dorrevia.tools.xml.config.ui.nodeeditor.extension.ExtensionNodeEditor;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.eclipse.ui.forms.widgets.Section;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeEditorPage implements INodeEditorPage {
	/**
	 * Column count of every section client grid; it is also passed to each editor's createContent
	 * and decides how many filler labels the constructor adds.
	 */
	private static final int VALUE_SECTION_COLUMNS = 4;
	private final static String DEFAULT_VALUES_SECTION_NAME = XMLEditorMessages.DesignPage_DEFAULT_VALUES_SECTION_NAME;
	private INodeDeclaration mNodeDeclaration;
	private FormToolkit mFormToolkit;
	private INodeEditorPageSettings mNodeEditorPageSettings;
	private List<INodeEditor> mNodeEditorList = new ArrayList<>();
	/**
	 * Section name to the client composite of that section, in the order sections are first
	 * requested; a section is created only when its name is first asked for.
	 */
	private Map<String, Composite> mValueSectionClientMap = new HashMap<>();
	private INodeEditorsCompositeValueProvider mValueProvider;
	private Composite mMainComposite;
	private boolean mContainsExtension = false;
	private boolean mExpandableGeneralSection;
	/**
	 * Counts editors placed in the default section; if it is still zero after building, the
	 * default section is disposed.
	 */
	private int mNodeEditorCountInDefaultSection = 0;
	private INodeEditorDynamicDataProvider mNodeEditorDynamicDataProvider;
	/**
	 * First editor added to the page, unless an editor lands in the default section; then the
	 * first default-section editor wins.
	 */
	private INodeEditor mFirstNodeEditor = null;
	private ListenerList mControlListeners;
	private ScrolledPageBook mParentScrolledPageBook;
	/**
	 * While true, master-to-dependent updates are collected in mLazyNodeValueChanges instead of
	 * being posted to the display one by one.
	 */
	private boolean mIsLazyNodeValueChanges = false;
	/**
	 * Guarded by its own monitor, because listeners may add to it while
	 * finishLazyNodeValueChangeListener takes a copy.
	 */
	private List<Runnable> mLazyNodeValueChanges = new ArrayList<>();
	private boolean mDisableCached = false;
	private static final String NODE_EDITOR_PARAM_MASTER_NODE_NAME = "master-node-name";

	public FormToolkit getFormToolkit() {
		return mFormToolkit;
	}

	public NodeEditorPage(FormToolkit aFormToolkit, ScrolledPageBook parent, int style, Element element, INodeDeclaration nodeDeclaration,
			INodeEditorPageSettings nodeEditorPageSettings, Object layoutData, INodeEditorDynamicDataProvider nodeEditorDynamicDataProvider,
			boolean expandableGeneralSection) {
		mParentScrolledPageBook = parent;
		mNodeDeclaration = nodeDeclaration;
		mNodeEditorDynamicDataProvider = nodeEditorDynamicDataProvider;
		mFormToolkit = aFormToolkit;
		mExpandableGeneralSection = expandableGeneralSection;
		mNodeEditorPageSettings = nodeEditorPageSettings;
		mControlListeners = new ListenerList();
		try {
			mMainComposite = mParentScrolledPageBook.createPage(mNodeDeclaration);
			String name = mNodeDeclaration.getName();
			mMainComposite.setData(name);
		} catch (SWTError e) {
			throw e;
		}
		try {
			if (aFormToolkit != null) {
				aFormToolkit.adapt(mMainComposite);
			}
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			mMainComposite.setLayout(gridLayout);
			mMainComposite.setLayoutData(layoutData);
			// Asking for a null id creates the default section before any editor, so the removal
			// below always finds it in the map.
			getValueComposite(null);
			createNodeEditors(element);
			// Removing the entry also keeps the default section out of the hide loop and out of
			// the section count used for filler labels.
			if (mNodeEditorCountInDefaultSection == 0) {
				// default section is empty -> remove
				Composite defaultValueComposite = mValueSectionClientMap.remove(DEFAULT_VALUES_SECTION_NAME);
				Composite defaultSectionControl = defaultValueComposite.getParent();
				if (defaultSectionControl instanceof Section) {
					defaultSectionControl.dispose();
				}
			}
			// SETZE IN ALLE LEEREN SECTIONS BzW SPALTEN UNSICHTBAR
			Iterator iterator = mValueSectionClientMap.values().iterator();
			while (iterator.hasNext()) {
				Composite composite = (Composite) iterator.next();
				Control[] children = composite.getChildren();
				if (children.length == 0) {
					Section section = (Section) composite.getParent();
					section.setVisible(false);
					GridData sectionLayoutData = (GridData) section.getLayoutData();
					sectionLayoutData.exclude = true;
				}
			}

			// GENERIERE EVENTUELL ZUSÄTZLICHE ZELLEN
			int sectionCount = mValueSectionClientMap.size();
			if (sectionCount >= 2) {
				new Label(mMainComposite, SWT.NONE);
				sectionCount -= 2;
				for (int i = sectionCount; i >= VALUE_SECTION_COLUMNS; i -= VALUE_SECTION_COLUMNS) {
					new Label(mMainComposite, SWT.NONE);
				}
			}
			if (mFormToolkit != null) {
				mFormToolkit.adapt(mMainComposite);
				for (Composite composite : mValueSectionClientMap.values()) {
					mFormToolkit.paintBordersFor(composite);
				}
			}
			mMainComposite.layout();
			// Created last, so getValueProvider returns null only while construction is still
			// running.
			mValueProvider = new NodeEditorsCompositeProvider();
		} catch (RuntimeException e) {
			// If building fails, the half-built page is taken out of the page book before the
			// exception is passed on, so the book keeps no broken page for this declaration.
			if (mParentScrolledPageBook != null && !mParentScrolledPageBook.isDisposed()) {
				mParentScrolledPageBook.removePage(mNodeDeclaration);
			}
			throw e;
		}
	}

	/**
	 * Runs in two passes. The first creates editors in sorted settings order and records each
	 * editor's node name and master node names. The second, once all editors exist, registers
	 * listeners on the masters' value providers.
	 */
	private void createNodeEditors(Element element) {
		List<INodeEditorSettings> nodeEditorSettings = mNodeEditorPageSettings.getNodeEditorSettings();
		// Sorts the list returned by the page settings in place, by the natural order of
		// INodeEditorSettings; this order decides section creation order and editor order on the
		// page.
		Collections.sort(nodeEditorSettings);
		// DEFAULT SECTION IST EINDEUTIG BEKANNT
		String defaultSection = mNodeDeclaration.getGuiInfo().getDefaultSectionNameForValues(element);

		Map<String, INodeEditor> nodeEditorKeyNodeNameMap = new HashMap<>(nodeEditorSettings.size());
		Map<INodeEditor, List<String>> nodeEditorKeyMasterNodeNameMap = new HashMap<>(nodeEditorSettings.size());

		Map<String, INodeEditor> groupNodeEditorMap = new HashMap<String, INodeEditor>(nodeEditorSettings.size());
		for (INodeEditorSettings nodeEditorSetting : nodeEditorSettings) {
			boolean hasEditor = nodeEditorSetting.hasEditor();
			if (!hasEditor) {
				// KNOTEN WIRD NICHT DARGESTELLT
				continue;
			}
			// FINDE DAS NODEDEKLARATION
			INodeDeclaration nodeDeclaration = nodeEditorSetting.getNodeDeclaration();
			String groupId = nodeDeclaration.getGuiInfo().getProperty("editor-group-id");
			INodeEditor nodeEditor = null;
			// Settings with the same editor-group-id share one editor. The first one creates the
			// object without UI, and later ones hand their settings to it. The UI is created only
			// when the editor reports itself complete, in the section of the setting that
			// completed it.
			if (groupId != null) {
				INodeEditor groupNodeEditor = groupNodeEditorMap.get(groupId);
				if (groupNodeEditor != null) {
					// FÜGE AN BESTEHENDEN EDITOR AN
					nodeEditor = groupNodeEditor;
					nodeEditor.setSettings(nodeEditorSetting);
				} else {
					// FÜGE NEUEN EDITOR BEI NÄCHSTEM VORKOMMEN INS UI HINZU
					nodeEditor = getNodeEditor(nodeEditorSetting);
					groupNodeEditorMap.put(groupId, nodeEditor);
				}
				if (nodeEditor != null && nodeEditor.isComplete()) {
					// BEI VOLLSTÄNDIGER GRUPPE WIRD GRUPPE INTEGRIERT
					initNodeEditor(nodeEditor, nodeEditorSetting, defaultSection);
				}
			} else {
				nodeEditor = getNodeEditorAndInit(nodeEditorSetting, defaultSection);
			}

			if (nodeEditor == null) {
				// KNOTEN WIRD NICHT DARGESTELLT
				break;
			}
			// Each editor is bound to the value provider that the page settings map holds for its
			// own node declaration. For a grouped editor the last member's provider is the one
			// kept.
			NodeValueProvider nodeValueProvider = mNodeEditorPageSettings.getNodeValueProviderMap().get(nodeDeclaration);
			nodeEditor.setValueProvider(nodeValueProvider);
			// MERKE SCHLÜSSEL IN MASTERNODENAMES
			String name = nodeDeclaration.getName();
			// Keyed by node name, so a master reference resolves to the editor of that name; a
			// later setting with the same name replaces the earlier entry.
			nodeEditorKeyNodeNameMap.put(name, nodeEditor);
			// BESTIMME MASTERNODES
			String masterNodeNames = nodeEditorSetting.getEditorParamValue(NODE_EDITOR_PARAM_MASTER_NODE_NAME);
			if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(masterNodeNames)) {
				// The master-node-name parameter may name several masters separated by ";", for
				// example "a;b" links the editor to both a and b.
				List<String> tokenizeStrings = StringUtilities.tokenizeStrings(masterNodeNames, ";");
				nodeEditorKeyMasterNodeNameMap.put(nodeEditor, tokenizeStrings);
			}
		}

		// BINDE MASTERNODES
		Map<INodeValueProvider, CompositeValueChangeListener> listenerMap = new HashMap<>();
		Set<Map.Entry<INodeEditor, List<String>>> nodeEditorKeyMasterNodeNameEntrySet = nodeEditorKeyMasterNodeNameMap.entrySet();
		for (Map.Entry<INodeEditor, List<String>> entry : nodeEditorKeyMasterNodeNameEntrySet) {
			final INodeEditor nodeEditor = entry.getKey();
			List<String> masterNodeNames = entry.getValue();
			for (String masterNodeName : masterNodeNames) {
				// LEGE LISTENER FÜR MASTER NODE
				final INodeEditor parameterValueNodeEditor = nodeEditor;
				final INodeEditor parameterTypeNodeEditor = nodeEditorKeyNodeNameMap.get(masterNodeName);
				// Master names that have no editor on this page are skipped.
				if (parameterTypeNodeEditor == null) {
					continue;
				}
				INodeValueProvider parameterTypeValueProvider = parameterTypeNodeEditor.getValueProvider();
				final INodeEditorSettings parameterTypeNodeEditorSettings = parameterTypeNodeEditor.getSettings();
				IValueChangeListener valueChangeListener = new ValueChangeListenerAdapter() {
					@Override
					public void setNode(PropertyChangeEvent aEvent) {
						// setNode forwards even when old and new values are equal; valueChange
						// forwards only when ObjectUtils.equals reports a difference.
						valueChange(aEvent, true);
					}

					@Override
					public void valueChange(PropertyChangeEvent aEvent) {
						valueChange(aEvent, false);
					}

					private void valueChange(final PropertyChangeEvent aEvent, boolean force) {
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// Checked again when the runnable runs, because it may run later,
								// after the dependent editor has been disposed.
								if (parameterValueNodeEditor != null && !parameterValueNodeEditor.isDisposed() && (force || !ObjectUtils
										.equals(aEvent.getOldValue(), aEvent.getNewValue(), true))) {
									parameterValueNodeEditor.changeAnotherEditor(parameterTypeNodeEditorSettings, aEvent);
								}
							}
						};
						if (mIsLazyNodeValueChanges) {
							// NOCH IM NODE-BAUMODUS - FÜGE RUNNABLE ERST AM
							// ENDE DES BAUS AUSZUFÜHREN
							synchronized (mLazyNodeValueChanges) {
								mLazyNodeValueChanges.add(runnable);
							}
						} else {
							// FÜHRE AKTUALISIERUNG ASYNC AUS
							final Composite composite = getComposite();
							if (composite != null && !composite.isDisposed()) {
								final Display display = composite.getDisplay();
								display.asyncExec(new Runnable() {
									@Override
									public void run() {
										boolean redrawReset = false;
										if (!composite.isDisposed()) {
											redrawReset = true;
											composite.setRedraw(false);
										}
										try {
											display.syncExec(runnable);
										} finally {
											if (redrawReset) {
												composite.setRedraw(true);
											}
										}
									}
								});
							}
						}
					}
				};
				// One composite listener per master value provider, even when several dependents
				// or several names point to the same provider; each dependent's listener is added
				// to that single composite.
				CompositeValueChangeListener compositeValueChangeListener = listenerMap.get(parameterTypeValueProvider);
				if (compositeValueChangeListener == null) {
					compositeValueChangeListener = new NodeEditorPageCompositeValueChangeListener();
					listenerMap.put(parameterTypeValueProvider, compositeValueChangeListener);
					parameterTypeValueProvider.addValueChangeListener(compositeValueChangeListener);
				}
				compositeValueChangeListener.addListener(valueChangeListener);
			}
		}
	}

	/**
	 * Client grid of a section. Its GridLayout is what createNodeEditorContent and
	 * createSeparatorLine read and cast, so it has to stay a GridLayout.
	 */
	private Composite createSectionComposite(Composite parent) {
		Composite composite;
		FormToolkit formToolkit = getFormToolkit();
		if (formToolkit != null) {
			composite = formToolkit.createComposite(parent, SWT.NONE);
		} else {
			composite = new Composite(parent, SWT.NONE);
		}
		GridLayout gridLayout = new GridLayout(VALUE_SECTION_COLUMNS, false);
		gridLayout.horizontalSpacing = 8;
		GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
		composite.setLayout(gridLayout);
		composite.setLayoutData(gridData);
		return composite;
	}

	private Section createElementValuesSection(Composite parent, String aLabel, boolean expandable) {
		Section section;
		FormToolkit formToolkit = getFormToolkit();
		// Only non-default sections, or the default section when mExpandableGeneralSection is set,
		// get a twistie; every section starts expanded.
		int style = Section.TITLE_BAR | (expandable ? Section.TWISTIE : 0);
		if (formToolkit != null) {
			section = formToolkit.createSection(parent, style);
		} else {
			section = new Section(parent, style);
		}
		GridLayout gridLayout = new GridLayout(1, false);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		section.setLayout(gridLayout);
		section.setLayoutData(gridData);
		section.setText(aLabel);
		Composite sectionClientComposite = createSectionComposite(section);
		section.setClient(sectionClientComposite);
		section.setExpanded(true);
		// Resizes of either the section or its client are passed on to this page's control
		// listeners with a null event, so those listeners must cope with a null argument.
		section.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				fireResized();
			}
		});
		sectionClientComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				fireResized();
			}
		});
		return section;
	}

	/**
	 * Empty or null ids map to the default section. A new section is appended to the main
	 * composite, and its name is stored as data under the key "section-" plus the id.
	 */
	public Composite getValueComposite(String id) {
		if (StringUtilities.isEmpty(id)) {
			id = DEFAULT_VALUES_SECTION_NAME;
		}
		Composite composite = mValueSectionClientMap.get(id);
		if (composite == null) {
			boolean expandable = DEFAULT_VALUES_SECTION_NAME.equals(id) ? mExpandableGeneralSection : true;
			Section section = createElementValuesSection(mMainComposite, id, expandable);
			Control client = section.getClient();
			composite = (Composite) client;
			mValueSectionClientMap.put(id, composite);
			String sectionName = "section-" + id;
			mMainComposite.setData(sectionName, id);
		}
		return composite;
	}

	/**
	 * Section choice: a null section name falls back to the GUI info's default for the element,
	 * and an empty result falls back to the default section constant. For example, a setting
	 * without a section name whose GUI default is empty goes into the default section and is
	 * counted there.
	 */
	private INodeEditor getNodeEditorAndInit(INodeEditorSettings nodeEditorSettings, String defaultSectionName) {
		String sectionName = nodeEditorSettings.getSectionName();
		if (sectionName == null) {
			sectionName = defaultSectionName;
		}
		if (StringUtilities.isEmpty(sectionName)) {
			sectionName = DEFAULT_VALUES_SECTION_NAME;
		}
		Composite valueComposite = getValueComposite(sectionName);
		INodeEditor nodeEditor = NodeEditorPage.createNodeEditor(nodeEditorSettings, valueComposite, mFormToolkit, mNodeEditorDynamicDataProvider);
		if (mFirstNodeEditor == null) {
			mFirstNodeEditor = nodeEditor;
		}
		mNodeEditorList.add(nodeEditor);
		if (DEFAULT_VALUES_SECTION_NAME.equals(sectionName)) {
			if (mNodeEditorCountInDefaultSection == 0) {
				mFirstNodeEditor = nodeEditor;
			}
			mNodeEditorCountInDefaultSection++;
		}
		if (isExtensionNodeEditor(nodeEditor)) {
			mContainsExtension = true;
		}
		return nodeEditor;
	}

	/**
	 * Creates only the editor object; no controls exist until initNodeEditor is called for it.
	 */
	private INodeEditor getNodeEditor(INodeEditorSettings nodeEditorSettings) {
		INodeEditor nodeEditor = NodeEditorPage.createNodeEditorObject(nodeEditorSettings, mNodeEditorDynamicDataProvider);
		return nodeEditor;
	}

	/**
	 * Same section choice and bookkeeping as getNodeEditorAndInit, but for an editor object that
	 * already exists, such as a completed group editor.
	 */
	private void initNodeEditor(INodeEditor nodeEditor, INodeEditorSettings nodeEditorSettings, String defaultSectionName) {
		String sectionName = nodeEditorSettings.getSectionName();
		if (sectionName == null) {
			sectionName = defaultSectionName;
		}
		if (StringUtilities.isEmpty(sectionName)) {
			sectionName = DEFAULT_VALUES_SECTION_NAME;
		}
		Composite valueComposite = getValueComposite(sectionName);
		NodeEditorPage.createNodeEditorContent(nodeEditor, nodeEditorSettings, valueComposite, mFormToolkit, mNodeEditorDynamicDataProvider);
		if (mFirstNodeEditor == null) {
			mFirstNodeEditor = nodeEditor;
		}
		mNodeEditorList.add(nodeEditor);
		if (DEFAULT_VALUES_SECTION_NAME.equals(sectionName)) {
			if (mNodeEditorCountInDefaultSection == 0) {
				mFirstNodeEditor = nodeEditor;
			}
			mNodeEditorCountInDefaultSection++;
		}
		if (isExtensionNodeEditor(nodeEditor)) {
			mContainsExtension = true;
		}
	}

	/**
	 * Static so that callers outside a page can build an editor into any composite with a
	 * GridLayout.
	 */
	public static INodeEditor createNodeEditor(INodeEditorSettings nodeEditorSettings, Composite valueComposite, FormToolkit aFormToolkit,
			INodeEditorDynamicDataProvider aNodeEditorDynamicDataProvider) {
		INodeEditor nodeEditor = NodeEditorPage.createNodeEditorObject(nodeEditorSettings, aNodeEditorDynamicDataProvider);
		NodeEditorPage.createNodeEditorContent(nodeEditor, nodeEditorSettings, valueComposite, aFormToolkit, aNodeEditorDynamicDataProvider);
		return nodeEditor;
	}

	/**
	 * The factory's specific editor is preferred; when it returns null, the factory's default
	 * editor for the settings is used instead.
	 */
	private static INodeEditor createNodeEditorObject(INodeEditorSettings nodeEditorSettings, INodeEditorDynamicDataProvider aNodeEditorDynamicDataProvider) {
		INodeEditor nodeEditor = NodeEditorFactory.getNodeEditor(nodeEditorSettings, aNodeEditorDynamicDataProvider);
		if (nodeEditor == null) {
			nodeEditor = NodeEditorFactory.getDefaultNodeEditor(nodeEditorSettings, aNodeEditorDynamicDataProvider);
		}
		return nodeEditor;
	}

	public static void createNodeEditorContent(INodeEditor nodeEditor, INodeEditorSettings nodeEditorSettings, Composite valueComposite, FormToolkit aFormToolkit,
			INodeEditorDynamicDataProvider aNodeEditorDynamicDataProvider) {
		// The composite must use a GridLayout, or this cast throws; its column count tells the
		// editor how wide a row is.
		GridLayout layout = (GridLayout) valueComposite.getLayout();
		INodeGuiInfo guiInfo = nodeEditorSettings.getNodeDeclaration().getGuiInfo();
		String separatorLine = guiInfo.getSeparatorLine();
		// The GUI info's separator value "before" or "after" adds a full-width separator above or
		// below the editor's controls; any other value adds none.
		if ("before".equals(separatorLine)) {
			// IN NEUER ZEILE
			NodeEditorPage.createSeparatorLine(valueComposite);
		}
		nodeEditor.createContent(valueComposite, aFormToolkit, layout.numColumns);
		if ("after".equals(separatorLine)) {
			// IN NEUER ZEILE
			NodeEditorPage.createSeparatorLine(valueComposite);
		}
	}

	/**
	 * Returns null and creates nothing when the parent does not use a GridLayout. Otherwise the
	 * separator spans every column, so it fills a row by itself.
	 */
	public static Label createSeparatorLine(Composite parent) {
		Label result = null;
		Layout parentLayout = parent.getLayout();
		if (parentLayout instanceof GridLayout) {
			GridLayout layout = (GridLayout) parentLayout;
			// IN NEUER ZEILE
			Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, layout.numColumns, 1));
			result = separator;
		}
		return result;
	}

	/**
	 * @return the valueProvider
	 */
	@Override
	public INodeEditorsCompositeValueProvider getValueProvider() {
		return mValueProvider;
	}

	/**
	 * Rebinds the page to another element, reusing the existing editors instead of rebuilding the
	 * page.
	 */
	private class NodeEditorsCompositeProvider implements INodeEditorsCompositeValueProvider {

		@Override
		public void updateNodeEditors(Element aElement) {
			Map<INodeDeclaration, NodeValueProvider> nodeValueProviderMap = getSettings().getNodeValueProviderMap();
			IXMLSchemaQuery schemaQuery = XMLSchemaQueryUtil.getXMLSchemaQuery(aElement);
			// Master-to-dependent updates fired while providers are switched to the new nodes are
			// queued. The finally block ensures the queue is released even if the update throws.
			// Because the batch is posted asynchronously, refreshValue below runs before the
			// queued updates.
			startLazyNodeValueChangeListener();
			try {
				schemaQuery.updateNodeValueProviderNodes(aElement, nodeValueProviderMap);
			} finally {
				finishLazyNodeValueChangeListener();
			}
			for (INodeEditor nodeEditor : mNodeEditorList) {
				nodeEditor.refreshValue();
			}
		}
	}

	@Override
	public Layout getLayout() {
		return mMainComposite.getLayout();
	}

	private void startLazyNodeValueChangeListener() {
		mIsLazyNodeValueChanges = true;
	}

	/**
	 * Clears the flag before draining, so changes fired from here on take the direct async path.
	 * If the page composite is already disposed, the queue is left untouched and nothing runs.
	 */
	private void finishLazyNodeValueChangeListener() {
		mIsLazyNodeValueChanges = false;
		final Composite composite = getComposite();
		if (composite != null && !composite.isDisposed()) {
			final List<Runnable> lazyNodeValueChanges = new ArrayList<>();
			// Copies and clears under the lock, then runs the copy outside it, so listeners adding
			// new entries cannot change the list being run.
			synchronized (mLazyNodeValueChanges) {
				// FÜHRE ALLE AKTUALISIERUNGEN IN EINEM DURCHGANG AUS
				if (mLazyNodeValueChanges != null && !mLazyNodeValueChanges.isEmpty()) {
					lazyNodeValueChanges.addAll(mLazyNodeValueChanges);
					mLazyNodeValueChanges.clear();
				}
			}
			if (!lazyNodeValueChanges.isEmpty()) {
				final Display display = composite.getDisplay();
				// All queued updates run in one display-thread pass with redraw off, and the
				// finally block turns redraw back on.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						composite.setRedraw(false);
						try {
							for (Runnable runnable : lazyNodeValueChanges) {
								display.syncExec(runnable);
							}
						} finally {
							composite.setRedraw(true);
						}
					}
				});
			}
		}
	}

	@Override
	public void setLayout(Layout layout) {
		mMainComposite.setLayout(layout);
	}

	@Override
	public void dispose() {
		disposeNodeValueProvides();
		if (mParentScrolledPageBook != null && !mParentScrolledPageBook.isDisposed()) {
			mParentScrolledPageBook.removePage(mNodeDeclaration);
		}
	}

	@Override
	public Object getLayoutData() {
		return mMainComposite.getLayoutData();
	}

	@Override
	public void setLayoutData(Object layoutData) {
		mMainComposite.setLayoutData(layoutData);
	}

	@Override
	public Composite getComposite() {
		return mMainComposite;
	}

	@Override
	public INodeEditorPageSettings getSettings() {
		return mNodeEditorPageSettings;
	}

	@Override
	public boolean containsExtension() {
		return mContainsExtension;
	}

	/**
	 * @return the disableCached
	 */
	public boolean isDisableCached() {
		return mDisableCached;
	}

	/**
	 * Only sets the flag; this page itself never reads it, and isDisableCached is how callers see
	 * it.
	 */
	public void disableCached() {
		mDisableCached = true;
	}

	@Override
	public void addExtensionValueProviderChangeListener(IValueChangeListener listener) {
		// Only editors that are ExtensionNodeEditor instances and have a value provider get the
		// listener.
		for (INodeEditor nodeEditor : mNodeEditorList) {
			if (isExtensionNodeEditor(nodeEditor)) {
				INodeValueProvider nodeValueProvider = nodeEditor.getValueProvider();
				if (nodeValueProvider != null) {
					nodeValueProvider.addValueChangeListener(listener);
				}
			}
		}
	}

	@Override
	public void addValueProviderChangeListener(IValueChangeListener listener) {
		for (INodeEditor nodeEditor : mNodeEditorList) {
			INodeValueProvider nodeValueProvider = nodeEditor.getValueProvider();
			if (nodeValueProvider != null) {
				nodeValueProvider.addValueChangeListener(listener);
			}
		}
	}

	private boolean isExtensionNodeEditor(INodeEditor nodeEditor) {
		boolean result = nodeEditor instanceof ExtensionNodeEditor;
		return result;
	}

	@Override
	public String toString() {
		// Output is the default identity string, the extension flag, then each editor on its own
		// line.
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append("\n");
		result.append(mContainsExtension);
		for (INodeEditor editor : mNodeEditorList) {
			result.append("\n");
			result.append(editor);
		}
		return result.toString();
	}

	public INodeEditor getFirstNodeEditor() {
		return mFirstNodeEditor;
	}

	@Override
	public INodeEditor getNodeEditor(Node node) {
		for (INodeEditor nodeEditor : mNodeEditorList) {
			INodeValueProvider valueProvider = nodeEditor.getValueProvider();
			if (valueProvider != null && valueProvider.equalNode(node)) {
				return nodeEditor;
			}
		}
		return null;
	}

	public void disconnectNodes() {
		// Calls disposeNode on every provider in the settings map and leaves the providers
		// themselves alive, unlike disposeNodeValueProvides.
		Collection<NodeValueProvider> values = getSettings().getNodeValueProviderMap().values();
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			NodeValueProvider nodeValueProvider = (NodeValueProvider) iterator.next();
			nodeValueProvider.disposeNode();
		}
	}

	public void disposeNodeValueProvides() {
		Collection<NodeValueProvider> values = getSettings().getNodeValueProviderMap().values();
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			NodeValueProvider nodeValueProvider = (NodeValueProvider) iterator.next();
			nodeValueProvider.dispose();
		}
	}

	public List<INodeEditor> getNodeEditors() {
		// Read-only view over the live list, so it also shows editors added after the call.
		return Collections.unmodifiableList(mNodeEditorList);
	}

	public INodeDeclaration getNodeDeclaration() {
		return mNodeDeclaration;
	}

	/**
	 * Sits on a master's value provider and dispatches each event to the dependents' listeners.
	 * Redraw of the page is suspended around that dispatch.
	 */
	private class NodeEditorPageCompositeValueChangeListener extends CompositeValueChangeListener {
		/**
		 * Marks that this listener opened the lazy batch, so only this listener closes it in
		 * finishModifyValue.
		 */
		boolean mLazyModifingValue = false;

		@Override
		public void setNode(PropertyChangeEvent aEvent) {
			boolean redraw = false;
			try {
				// Redraw is turned back on only if this call turned it off, and so never on a
				// disposed composite.
				if (mMainComposite != null && !mMainComposite.isDisposed()) {
					mMainComposite.setRedraw(false);
					redraw = true;
				}
				super.setNode(aEvent);
			} finally {
				if (redraw) {
					mMainComposite.setRedraw(true);
				}
			}
		}

		@Override
		public void valueChange(PropertyChangeEvent aEvent) {
			boolean redraw = false;
			try {
				if (mMainComposite != null && !mMainComposite.isDisposed()) {
					mMainComposite.setRedraw(false);
					redraw = true;
				}
				super.valueChange(aEvent);
			} finally {
				if (redraw) {
					mMainComposite.setRedraw(true);
				}
			}
		}

		/*
		 * Methoden zum Sammeln der Änderungen, die erst am Ende der Wertänderung gemeinsam ausgeführt werden
		 */
		@Override
		public void startModifyValue(PropertyChangeEvent aEvent) {
			// If a batch is already open, for example from updateNodeEditors, it is left to its
			// owner; this prevents closing that batch early.
			if (!mIsLazyNodeValueChanges) {
				startLazyNodeValueChangeListener();
				mLazyModifingValue = true;
			}
		}

		@Override
		public void finishModifyValue(PropertyChangeEvent aEvent) {
			if (mLazyModifingValue) {
				mLazyModifingValue = false;
				finishLazyNodeValueChangeListener();
			}
		}
	}

	private void fireResized() {
		// getListeners returns an array, so listeners added or removed during the loop do not
		// affect this pass.
		Object[] listeners = mControlListeners.getListeners();
		int listenerCount = listeners.length;
		for (int i = 0; i < listenerCount; i++) {
			ControlListener controlListener = (ControlListener) listeners[i];
			controlListener.controlResized(null);
		}
	}

	public void addControlListener(ControlListener controlListener) {
		mControlListeners.add(controlListener);
	}

	public void removeControlListener(ControlListener controlListener) {
		mControlListeners.remove(controlListener);
	}

	/**
	 * Returns the first editor whose current settings carry a declaration with this name. nodeName
	 * must not be null. For a grouped editor only the settings it last received are compared.
	 */
	public INodeEditor getNodeEditor(String nodeName) {
		int editorCount = mNodeEditorList.size();
		for (int i = 0; i < editorCount; i++) {
			INodeEditor nodeEditor = mNodeEditorList.get(i);
			INodeDeclaration nodeDeclaration = nodeEditor.getSettings().getNodeDeclaration();
			String name = nodeDeclaration.getName();
			if (nodeName.equals(name)) {
				return nodeEditor;
			}
		}
		return null;
	}

	/**
	 * Returns null when no editor has this name or when the editor has no value provider;
	 * otherwise it returns the provider's calculated value.
	 */
	public String getNodeEditorValue(String nodeName) {
		INodeEditor nodeEditor = getNodeEditor(nodeName);
		if (nodeEditor == null) {
			return null;
		}
		INodeValueProvider valueProvider = nodeEditor.getValueProvider();
		if (valueProvider == null) {
			return null;
		}
		String value = valueProvider.getCalculatedValue();
		return value;
	}

}
