package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptCache;
import de.dorrevia.mtext.format.dataprovider.script.DataModelScriptManager;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class DataModelNode implements IDataModelNodeHolder, NodeDef {
	/**
	 * The three markers are appended to the node path by getScriptPath to tell the kinds of
	 * scripts apart.
	 */
	public static final String OUTPUT_FORMAT_SCRIPT_MARKER = "@";
	public static final String INPUT_FORMAT_SCRIPT_MARKER = "§";
	public static final String VALIDATION_SCRIPT_MARKER = "#";
	
	public static enum DataModelNodeDataType {
		TEXT,
		NUMBER,
		DATETIME,
		BOOLEAN;
	}

	// gueltige Optionen fuer getProperty
	public static int OPTION_PROPERTY_INPUT_FORMAT = 1, OPTION_PROPERTY_OUTPUT_FORMAT = 2, OPTION_PROPERTY_DESCRIPTION = 4;

	/**
	 * Trennzeichen, das fuer den Schluesselpfad innerhalb eines DataModellNodes
	 * verwendet wird.
	 */
	public static final char NODE_PATH_SEPARATOR = '/';

	/**
	 * Keeps the validation exactly as given, even null, and does not flag it as default. A null
	 * validation makes validate accept every value.
	 */
	public DataModelNode(String name, boolean multiple, boolean searchable, DataModelNodeDataType dataType,
			DataModelNodeValidation validation, String description, Hierarchical hierarchical) {
		this.mName = name;
		this.mMultiple = multiple;
		this.mSearchable = searchable;
		this.mDataType = dataType;
		this.mValidation = validation;
		this.mDescription = description;
		this.mHasErrors = false;
		this.mHidden = false;
		this.mOutputFormat = null;
		this.mHierarchical = hierarchical;
	}

	public static final String NODE_PATH_SEPARATOR_STRING = Character.toString(NODE_PATH_SEPARATOR);

	/**
	 * Trennzeichen, das fuer den Schluesselpfad im Datenmodell verwendet wird
	 * ("." statt "/").
	 */
	public static final char MODEL_PATH_SEPARATOR = '.';

	/**
	 * Prefix fuer den Metadatenschluessel, das kennzeichnet, dass es sich um ein
	 * Feld des Vorgangs handelt.
	 */
	public static final String DOCUMENT_PREFIX = "$document";

	/**
	 * Elternknoten
	 */
	protected DataModelNode mParentNode;

	/**
	 * Tochterknotentabelle
	 */
	private List<DataModelNode> mChildren = new ArrayList<DataModelNode>();
	/**
	 * Read-only view backed by mChildren, so it always reflects the current children. It must be
	 * replaced whenever mChildren is replaced.
	 */
	private List<DataModelNode> mChildrenPublic = Collections.unmodifiableList(mChildren);

	/**
	 * Bezeichnung des Datenbankfeldes
	 */
	private String mName;
	/**
	 * Angabe, ob mehrere Werte mit diesem Namen moeglich sind.
	 */
	private boolean mMultiple;
	/**
	 * Angabe, ob der Inhalt dieses Knotens in Suchen verwendet werden kann.
	 */
	private boolean mSearchable;
	/**
	 * Bei hierarchiefaehigen Knoten. Per default ist der Typ 'flach' also nicht
	 * hierarchisch.
	 */
	private Hierarchical mHierarchical = Hierarchical.FLAT;
	/**
	 * Datentyp des Datenknotens
	 */
	private DataModelNodeDataType mDataType = DataModelNodeDataType.TEXT;
	/**
	 * Validierungsobjekt
	 */
	private DataModelNodeValidation mValidation;
	/**
	 * kurze Hilfe (als kurzer Tooltip anzuzeigen)
	 */
	private String mDescription;
	/**
	 * Formatangabe fuer die Eingabe. null: kein spezielles Format.
	 */
	private AbstractValueFormat mInputFormat;
	/**
	 * Formatangabe fuer die Ausgabe. null: kein spezielles Format.
	 */
	private AbstractValueFormat mOutputFormat;
	/**
	 * Optionales Eingabeformat für mati
	 */
	private AbstractValueFormat mEditFormat;
	/**
	 * optionale Berechnungsvorschrift. Falls gesetzt, wird der Knoten immer von der
	 * Berechnungsvorschrift gefuellt und ist damit im Editor nicht veraenderbar.
	 */
	private String mScript;
	/**
	 * Mati: Soll im Editor nicht angezeigt werden
	 */
	private boolean mHidden;
	/**
	 * Gibt an, ob auf dem Datenknoten Fehler vorliegen
	 */
	private boolean mHasErrors;
	/**
	 * Gibt an, ob unterhalb dieses Knotens berechnete Knoten liegen.
	 */
	private boolean mHasComputedChildren;
	/**
	 * Gibt an, ob das Plugin dieses Knotens ein JVM benötigt
	 */
	private boolean mRequiresJVM;

	private String mDeprecation;
	
    private DataNodeSubtype mSubtype;
    
    private boolean mHasDefaultValidation = false;

    /**
     * Gibt an, ob das Element ausgeblendet werden soll.
     * @return Element ausblenden
     */
	public boolean isHidden() {
		return this.mHidden;
	}

	public void setHiddenInternal(boolean hidden) {
		this.mHidden = hidden;
	}

	/**
	 * Hides or shows the whole subtree except reference children and what lies below them.
	 * setHiddenInternal changes only this node.
	 */
	public void setHidden(boolean hidden) {
		mHidden = hidden;

		for (DataModelNode child : mChildren) {
			if (!child.isReference()) {
				child.setHidden(hidden);
			}
		}
	}

    /**
     * Gibt an, ob dieses Element Fehler aufweist.
     * @return Element enthält Fehler
     */
	public boolean hasErrors() {
		return this.mHasErrors;
	}

    /**
     * Setzt, ob dieses Element Fehler enthält. Das Flag "hasErrors" muss vom Client gesetzt und gelöscht werden.
     * @param hasErrors   Element enthält Fehler
     */
	public void setHasErrors(boolean hasErrors) {
		this.mHasErrors = hasErrors;
	}

	public DataModelNode() {
		this(null);
	}

	/**
	 * Starts with a default validation that is marked as such until validationLoaded or
	 * setValidation replaces it.
	 */
	public DataModelNode(String name) {
		this.mName = name;
		this.mValidation = new DataModelNodeValidation();
		this.mHasDefaultValidation = true;
		this.mInputFormat = null;
		this.mOutputFormat = null;
		this.mEditFormat = null;
		this.mHidden = false;
	}

	/**
	 * Gibt die Liste von abhängigen Elementknoten zurück.
	 * @return Die Liste als nicht veraenderbare Sicht
	 */
	public List<DataModelNode> getChildren() {
		return this.mChildrenPublic;
	}

	/**
	 * Fügt dem Knoten ein neues Kindelement hinzu. (ACHTUNG: Kann nicht an Referenzknoten durchgeführt werden!)
	 * @param insertedNode neuer Kindknoten
	 * @return true
	 * @throws UnsupportedOperationException
	 * 		Sollte am Referenzelement (Schablonenelement in Verwendung) versucht
	 * 		werden.
	 */
	public boolean appendChild(DataModelNode insertedNode) {
		if (this.isReference())
			throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
		return this._appendChild(insertedNode);
	}
	
	public DataNodeSubtype getSubtype() {
		return mSubtype;
	}
	
	public void setSubtype(DataNodeSubtype subtype) {
		this.mSubtype = subtype;
	}

	// Innerer Helfer fuer das Anhaengen von neuen Kinderelementen
	// Bei Referenzknoten ist dies der einzige Weg ueber den Kinderknoten verknuepft
	// werden koennen
	protected boolean _appendChild(DataModelNode insertedNode) {
		// Erst von altem Eltern loesen
		DataModelNode parent = insertedNode.getParentNode();
		// Detaching first keeps a node in at most one child list. Appending a node that is already
		// a child of this node therefore moves it to the end.
		if (parent != null) {
			parent._removeChild(insertedNode);
		}

		this.mChildren.add(insertedNode);
		insertedNode.setParentNode(this);
		return true;
	}

	// Innerer Helfer zum Einfuegen an vorbestimmte Position
	private boolean insertBefore(DataModelNode insertedNode, int index) {
		DataModelNode parent = insertedNode.getParentNode();
		if (parent != null)
			parent.removeChild(insertedNode);

		int childLength = this.getChildLength();
		if (index < 0 && index >= childLength) {
			this.mChildren.add(insertedNode);
		} else {
			this.mChildren.add(index, insertedNode);
		}

		insertedNode.setParentNode(this);
		return true;

	}

	/**
	 * Fuegt zu einem DataModelNode einen neuen Knoten hinzu.
	 * @param insertedNode   neuer Knoten
	 * @param nextNode   nachfolgender Knoten
	 * @return   Erfolg
	 */
	public boolean insertBefore(DataModelNode insertedNode, DataModelNode nextNode) {
		if (!this.mChildren.contains(nextNode))
			return false;
		DataModelNode parent = insertedNode.getParentNode();
		// Uses the public removeChild, so this throws UnsupportedOperationException when the old
		// parent is a reference node.
		if (parent != null)
			parent.removeChild(insertedNode);
		// The index is looked up only after insertedNode has left its old parent, so a move within
		// this same list already accounts for the shift. If nextNode is not a child, false is
		// returned before insertedNode leaves its former parent.
		int indexOf = this.mChildren.indexOf(nextNode);
		if (indexOf < 0)
			return false;
		return this.insertBefore(insertedNode, indexOf);
	}

	/**
	 * Ersetzt einen Knoten.
	 * @param insertedNode Neuer Knoten
	 * @param removedNode	So soll dieser Knoten ersetzt werden.
	 * @throws UnsupportedOperationException
	 * 		Sollte am Referenzelement (Schablonenelement in Verwendung) versucht
	 * 		werden.
	 */
	public void replace(DataModelNode insertedNode, DataModelNode removedNode) {
		if (this.isReference())
			throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
		boolean inserted = this.insertBefore(insertedNode, removedNode);
		if (inserted) {
			this.removeChild(removedNode);
		}
	}

	public void removeChild(DataModelNode childNode) {
		if (this.isReference())
			throw new UnsupportedOperationException("Operation not supported for reference data model nodes.");
		this._removeChild(childNode);
	}

	/**
	 * Interner Helfer fuer das Entfernen von Kindknoten.
	 * @param childNode  zu entfernender Kindknoten
	 */
	protected void _removeChild(DataModelNode childNode) {
		boolean removed = this.mChildren.remove(childNode);
		if (removed) {
			childNode.setParentNode(null);
		}
	}

	public int getChildLength() {
		return mChildren.size();
	}

	public DataModelNode getChild(int index) {
		return mChildren.get(index);
	}

	public DataModelNode[] childrenToArray() {
		DataModelNode[] result = mChildren.toArray(new DataModelNode[mChildren.size()]);
		return result;
	}

	public DataModelNode getParentNode() {
		return mParentNode;
	}

	/**
	 * Setzt den Eltern des Knotens.
	 * @param parent Neuer Eltern
	 */
	protected void setParentNode(DataModelNode parent) {
		this.mParentNode = parent;
	}

	/**
	 * Gibt den Namen des Knotens zurück
	 * @return Name des Knotens
	 */
	public String getName() {
		return this.mName;
	}

	/**
	 * Setzt den Namen
	 * @param name Neuer Name des Knotens
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Gibt an, ob im Knoten mehrere Werte eingetragen werden können
	 * @return Mehrwertig
	 */
	@Override
	public boolean isMultiple() {
		return this.mMultiple;
	}

	/**
	 * Setzt die Mehrwertigkeit des Knotens
	 * @param multiple Mehrwertig
	 */
	public void setMultiple(boolean multiple) {
		this.mMultiple = multiple;
	}

	/**
	 * Gibt eine textuelle Darstellung des Knotens zurück.
	 * @return	Darstellung als String
	 */
	@Override
	public String toString() {
		String pattern = "DataModelNode (name=\"{0}\", multiple={1})";
		String msg = MessageFormat.format(pattern, mName, java.lang.String.valueOf(mMultiple));
		return msg;
	}

	/**
	 * Liefert den nachfolgenden Knoten
	 * @return Null, wenn er nicht existiert.
	 */
	public DataModelNode getNextNode() {
		DataModelNode parentNode = this.getParentNode();
		if (parentNode == null)
			return null;
		int indexOf = parentNode.mChildren.indexOf(this);
		if (indexOf < 0)
			return null;
		int indexNext = indexOf + 1;
		int childLength = parentNode.getChildLength();
		if (indexNext >= childLength)
			return null;
		DataModelNode result = parentNode.getChild(indexNext);
		return result;
	}

	/**
	 * Liefert den vorhergehenden Knoten
	 * @return  Null, wenn er nicht existiert.
	 */
	public DataModelNode getPreviousNode() {
		DataModelNode parentNode = this.getParentNode();
		if (parentNode == null)
			return null;
		int indexOf = parentNode.mChildren.indexOf(this);
		if (indexOf < 0)
			return null;
		int indexPrevious = indexOf - 1;
		if (indexPrevious < 0)
			return null;
		DataModelNode result = parentNode.getChild(indexPrevious);
		return result;
	}

	/**
	 * Liefert den Index des aktuellen Knotens
	 * @return    -1, wenn kein Elternknoten existiert
	 */
	public int getIndex() {
		// Also returns -1 if the parent does not list this node.
		DataModelNode parentNode = this.getParentNode();
		if (parentNode == null)
			return -1;
		int indexOf = parentNode.mChildren.indexOf(this);
		return indexOf;
	}

	/**
	 * Liefert den Index des aktuellen Knotens unter den gleichnamigen
	 * Geschwisterknoten (Instanzindex).
	 * @return      -1, wenn kein Elternknoten existiert
	 */
	public int getInstanceIndex() {
		// Counts siblings with the same name up to and including this node. For children a, b,
		// a(this) the result is 1. Every sibling name must be non-null, because equals is called
		// on it.
		DataModelNode parentNode = this.getParentNode();
		if (parentNode == null)
			return -1;

		int idx = -1;
		for (int i = 0; i < parentNode.getChildLength(); i++) {
			DataModelNode child = parentNode.getChild(i);
			if (child.getName().equals(this.getName()))
				idx++;
			if (child == this)
				return idx;
		}
		return -1;
	}
	
	public static enum ScriptType {
		NODE,
		OUTPUT_FORMAT,
		INPUT_FORMAT,
		DATANODE_VALIDATION;
	}
	
	/**
	 * The marker is appended to the node path. For example "/root/amount" gives "/root/amount@"
	 * for the output format script.
	 */
	public String getScriptPath(ScriptType scriptType) {
		switch (scriptType) {
		case INPUT_FORMAT:
			return getPath() + INPUT_FORMAT_SCRIPT_MARKER;
		case OUTPUT_FORMAT:
			return getPath() + OUTPUT_FORMAT_SCRIPT_MARKER;
		case DATANODE_VALIDATION:
			return getPath() + VALIDATION_SCRIPT_MARKER;
		default:
			return getPath();
		}
	}

	/**
	 * Liefert den Schlüsselpfad des Knotens.
	 * Formel: /rootnode name/tochterknotenname/... /Knotenname
	 * @return      Pfad des Knotens
	 */
	public String getPath() {
		StringBuffer sb = new StringBuffer();
		path(sb, null/* Root */);
		return sb.toString();
	}
	
	public String getMetadataKey() {
		StringBuffer sb = new StringBuffer();
		path(sb, null/* Root */);
		// The leading "/" is dropped and separators become dots. For example "/root/customer/name"
		// becomes "root.customer.name".
		return sb.substring(1) // Ausschneiden des ersten "/"
				.replace(NODE_PATH_SEPARATOR, MODEL_PATH_SEPARATOR);
	}

	/**
	 * Liefert den Pfad des Knotens
	 * @param pathRoot Bei diesem Knoten wird die Pfadentstehung abgebrochen
	 * @return      Pfad des Knotens
	 */
	public String getPath(DataModelNode pathRoot) {
		StringBuffer sb = new StringBuffer();
		this.path(sb, pathRoot);
		return sb.toString();
	}

	/**
	 * Builds the path from the top down by recursing to the parent before appending this name.
	 * Recursion stops at pathRoot, and a node directly below pathRoot gets no leading separator.
	 * For root/a/b/c, getPath(a) on c gives "b/c" and getPath() gives "/root/a/b/c". If pathRoot
	 * is not an ancestor, the full absolute path results; if this node equals pathRoot, the result
	 * is empty.
	 */
	private void path(StringBuffer sb, DataModelNode pathRoot) {
		if (equals(pathRoot)) {
			return;
		}

		DataModelNode parent = this.getParentNode();

		if (parent != null && (pathRoot != null && !pathRoot.equals(parent) || pathRoot == null)) {
			parent.path(sb, pathRoot);
		}

		if (pathRoot == null || !pathRoot.equals(parent)) {
			sb.append(DataModelNode.NODE_PATH_SEPARATOR);
		}
		sb.append(this.mName);

	}

	/**
	 * Liefert den Pfad auf das Referenzschablonendokument, wenn der Knoten eine
	 * Auspraegung oder Referenz auf so eine darstellt.
	 * @return      Absoluter Schluesselpfad des Schablonendokumentes oder Leerstring,
	 *         wenn der Knoten keine Referenz darstellt.
	 */
	public String getRefFile() {
		return "";
	}

	/**
	 * Führt die Besuchsfolge für den Visitor über das Datenmodell aus.
	 * @param visitor Besucher
	 */
	public void acceptVisit(IDataModelVisitor visitor) {
		// endVisit is always called, even when startVisit returns false and the children are
		// skipped.
		boolean result = visitor.startVisit(this);
		if (result) {
			// Tochterelementknoten vom Datenelement aufsuchen
			for (DataModelNode child : getChildren()) {
				child.acceptVisit(visitor);
			}
		}
		visitor.endVisit(this);
	}

	/**
	 * Prüft, ob der Knoten eine Referenz auf eine Vorlage darstellt.
	 * 
	 * @return Der Knoten stellt eine Referenz dar
	 */
	public boolean isReference() {
		return false;
	}

	/**
	 * Prüft, ob die Referenz auf ein Element verweist, welches existiert. Nur
	 * relevant, wenn isReference() true liefert.
	 * 
	 * @return Die Referenz ist valide
	 */
	public boolean isReferenceValid() {
		return true;
	}

	/**
	 * True only when neither this node nor any ancestor is a reference.
	 */
	public boolean isOwnedRootTree() {
		if (this.isReference())
			return false;

		DataModelNode parentNode = getParentNode();
		if (parentNode != null)
			return parentNode.isOwnedRootTree();

		return true;
	}

	/**
	 * Prüft, ob der Elementknoten direkt oder indirekt von einer Referenz abstammt.
	 * @return   Der Knoten selbst oder ein Vorfahre ist eine Referenz.
	 */
	public boolean isFromReference() {
		DataModelNode node = this;
		while (node != null) {
			if (node.isReference())
				return true;
			node = node.getParentNode();
		}
		return false;
	}

	public void assignNode(DataModelNode source) {
		copyValues(source);
		// The child list object itself is shared with source, not copied. The children keep source
		// as their parent, and later changes through either node show up in both.
		mChildren = source.mChildren;
		// The read-only view must be taken over together with the list; otherwise getChildren
		// would still show the old list.
		mChildrenPublic = source.mChildrenPublic;
	}

	public void copyValues(DataModelNode source) {
		this.mName = source.mName;
		this.mMultiple = source.mMultiple;
		this.mSearchable = source.mSearchable;
		this.mDataType = source.mDataType;
		this.mInputFormat = source.mInputFormat;
		this.mEditFormat = source.mEditFormat;
		// The validation is cloned so that changes to it do not reach the source. The formats,
		// subtype and script are shared as they are. Parent and children are not touched.
		this.mValidation = source.mValidation == null ? null : source.mValidation.clone();
		this.mOutputFormat = source.mOutputFormat;
		this.mScript = source.mScript;
		this.mDescription = source.mDescription;
		this.mHasComputedChildren = source.mHasComputedChildren;
		this.mHidden = source.mHidden;
		this.mHierarchical = source.mHierarchical;
		this.mDeprecation = source.mDeprecation;
		this.mSubtype = source.mSubtype;
		this.mHasDefaultValidation = source.mHasDefaultValidation;
		this.mRequiresJVM = source.mRequiresJVM;
	}

	protected DataModelNode createInstance() {
		return new DataModelNode();
	}

	public DataModelNode createChildInstance() {
		return this.createInstance();
	}

	/**
	 * Erstellt eine Kopie des Knotens, optional mit vollständigen Nachfolgern.
	 * 
	 * @param deep
	 *            Es sollen vollständig aufgebaute Kopien erzeugt werden
	 * @return Kopie des Knotens
	 */
	public DataModelNode copy(boolean deep) {
		return this.copy(deep, null);
	}

	public DataModelNode getChildByName(String name) {
		return getChildByName(name, false);
	}

	/**
	 * Sucht nur nach direkten Kindern (keine Nachkommen!!)
	 * 
	 * @param name Name des Kindknotens
	 * @return null if not found
	 */
	public DataModelNode getChildByName(String name, boolean caseInsensitive) {
		// With duplicate names, the first matching child wins. Null entries are skipped.
		if (name == null)
			return null;
		List<DataModelNode> children = getChildren();
		int sizei = children.size();
		for (int i = 0; i < sizei; i++) {
			DataModelNode dataModelNode = children.get(i);
			if (dataModelNode != null && nameEquals(name, dataModelNode, caseInsensitive)) {
				return dataModelNode;
			}
		}
		return null;
	}

	private boolean nameEquals(String name, DataModelNode dataModelNode, boolean caseInsensitive) {
		if (caseInsensitive)
			return name.equalsIgnoreCase(dataModelNode.getName());
		else
			return name.equals(dataModelNode.getName());
	}

	/**
	 * Clears recursively, but the removed children keep their parent pointers.
	 */
	public void clearChildern() {
		for (DataModelNode child : mChildren) {
			child.clearChildern();
		}
		mChildren.clear();
	}

	public DataModelNodeDataType getDataType() {
		// A node with children always reports TEXT, whatever type was set.
		return this.getChildLength() == 0 ? this.mDataType : DataModelNodeDataType.TEXT;
	}

	public void setDataType(DataModelNodeDataType dataType) {
		// Setting the same type is a no-op and keeps the formats. A real change resets the input,
		// edit and output formats and the subtype, and adjusts the validation to the new type. A
		// null dataType throws.
		if (!dataType.equals(mDataType)) {
			this.mDataType = dataType;
			if (mValidation == null) {
				this.mValidation = new DataModelNodeValidation();
				this.mHasDefaultValidation = true;
			}

			this.mValidation.updateByType(dataType);
			this.mInputFormat = null;
			this.mEditFormat = null;
			this.mOutputFormat = null;
			this.mSubtype = null;
		}
	}

	/**
	 * Liefert die Menge an Validierungsfehlern
	 * 
	 * @param serializedValue
	 * @param dataModelNodeInstanceProvider
	 * @param locale
	 * @param resourceProvider
	 * @param dataProviderManager
	 * @return Null wenn kein Fehler gefunden. Ansonsten Liste der Fehlermeldungen.
	 */
	public String validateSerializedValue(String serializedValue, IDataModelNodeInstanceProvider dataModelNodeInstanceProvider, Locale locale, IResourceProvider resourceProvider, DataProviderManager dataProviderManager) {
		// An empty serialized value is validated as "" without deserializing.
		Object value = StringUtilities.isEmpty(serializedValue) ? "" : DataModelNodeValueSerializer.deserializeValue(serializedValue, this.mDataType);
		return this.validate(value, dataModelNodeInstanceProvider, locale, resourceProvider, dataProviderManager);
	}

	/**
	 * Liefert die Menge an Validierungsfehlern
	 * @param value die Daten die geprüft werden müssen
	 * @return Null, wenn sauber. Ansonsten Liste der Fehlermeldungen.
	 */
	public String validate(Object value, IDataModelNodeInstanceProvider dataModelNodeInstanceProvider, Locale locale, IResourceProvider resourceProvider, DataProviderManager dataProviderManager) {
		// Without a validation object, every value passes.
		return this.mValidation == null ? null : this.mValidation.validate(value, mName, mDataType, dataModelNodeInstanceProvider, this,
				locale, resourceProvider, dataProviderManager);
	}

	@Override
	public boolean isSearchable() {
		// For nodes inside a hierarchy the own flag is ignored. The hierarchy root is always
		// searchable, and nodes below it are searchable only if the root type is BOTH.
		if (isHierarchyPart()) {
			if (isHierarchyRoot()) {
				return true;
			} else {
				return Hierarchical.BOTH.equals(getHierarchyRootType());
			}
		}
		return mSearchable;
	}

	public void setSearchable(boolean searchable) {
		this.mSearchable = searchable;
	}

	public Hierarchical getHierarchical() {
		return this.mHierarchical;
	}

	public boolean isHierarchyPart() {
		if (isHierarchyRoot()) {
			return true;
		} else {
			if (getParentNode() == null) {
				return false;
			} else {
				return getParentNode().isHierarchyPart();
			}
		}
	}

	@Override
	public boolean isHierarchyRoot() {
		return Hierarchical.HIERARCHICAL.equals(mHierarchical) || Hierarchical.BOTH.equals(mHierarchical);
	}

	/**
	 * Gibt an, ob an diesem Knoten ein Wert hängen darf. Blätter sowie Knoten,
	 * die Teil einer Hierarchie sind, dürfen Werte besitzen.
	 * 
	 * @return {@code true} wenn der Knoten einen Wert haben kann, sonst
	 *         {@code false}
	 */
	public boolean canHaveValue() {
		// A node without a parent is never a leaf, so a root can hold a value only as part of a
		// hierarchy.
		return isLeaf() || isHierarchyPart();
	}

	/**
	 * Liefert den Typen der Hierarchie in dem der Datenknoten liegt.
	 * 
	 * @return HIERARCHICAL, BOTH oder null, wenn der Knoten in keiner Hierarchie liegt
	 */
	public Hierarchical getHierarchyRootType() {
		if (isHierarchyRoot()) {
			return mHierarchical;
		}
		DataModelNode parent = this.getParentNode();
		return parent == null ? null : parent.getHierarchyRootType();
	}

	/**
	 * Liefert den Hierarchie-Root in dem der Datenknoten liegt. Dies ist
	 * entweder der Knoten selbst oder ein Vorfahre; null, wenn keiner existiert.
	 * 
	 */
	public DataModelNode getHierarchyRoot() {
		DataModelNode root = this;
		while (root != null) {
			if (root.isHierarchyRoot()) {
				return root;
			}
			root = root.getParentNode();
		}
		return null;
	}

	public void setHierarchical(Hierarchical hierarchical) {
		if (hierarchical == null) {
			hierarchical = Hierarchical.FLAT;
		}
		this.mHierarchical = hierarchical;
	}

	public DataModelNodeValidation getValidation() {
		// The subtype's validation applies only while this node has no validation of its own or
		// only the default one. An explicitly set validation wins.
		if (mValidation == null || mHasDefaultValidation) {
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				DataModelNodeValidation validation = subtype.getValidation();
				if (validation != null) {
					return validation;
				}
			}
		}
		
		return mValidation;
	}
	
	public DataModelNodeValidation getValidationValue() {
		return this.mValidation;
	}

	public String getDescription() {
		return this.mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * Testet, ob der Knoten einen Elternknoten, aber keine Kinder besitzt.
	 * 
	 * @return {@code true}, wenn der Knoten ein Blatt ist, sonst
	 *         {@code false}
	 */
	public boolean isLeaf() {
		return getParentNode() != null && this.getChildLength() == 0;
	}

	/**
	 * Resolves one token per level and takes the first child whose name matches. With no tokens
	 * left, the current node is the result. A missing segment gives null.
	 */
	private DataModelNode findChildNode(DataModelNode rootNode, StringTokenizer tokenizer, boolean caseSensitive) {
		if (!tokenizer.hasMoreTokens())
			return rootNode;

		String child = tokenizer.nextToken();

		int cnt = rootNode.getChildLength();

		DataModelNode result = null;

		for (int i = 0; i < cnt; i++) {
			DataModelNode next = rootNode.getChild(i);
			boolean equalsName = caseSensitive ? child.equals(next.getName()) : child.equalsIgnoreCase(next.getName());
			if (equalsName) {
				result = next;
				break;
			}
		}

		if (result != null) {
			return findChildNode(result, tokenizer, caseSensitive);
		}

		return result;
	}

	
	/**
	 * Liefert einen Knoten, der sich unter diesem befindet
	 * @param path Pfad des Knotens
	 * @param delim Trennzeichen im Pfad
	 * @param includesSelf Schliesst der Schlüsselpfad den Knoten selbst ein? oder geht das direkt los mit den Kindern darunter
	 * @return Wenn nicht gefunden dann null
	 */
	public DataModelNode findChildNode(String path, String delim, boolean includesSelf) {
		return findChildNode(path, delim, includesSelf, false);
	}

	
	/**
	 * Liefert einen Knoten, der sich unter diesem befindet
	 * @param path Pfad des Knotens
	 * @param delim Trennzeichen im Pfad
	 * @param includesSelf Schliesst der Schlüsselpfad den Knoten selbst ein? oder geht das direkt los mit den Kindern darunter
	 * @param caseSensitive Gross-/Kleinschreibung beachten
	 * @return Wenn nicht gefunden dann null
	 */
	public DataModelNode findChildNode(String path, String delim, boolean includesSelf, boolean caseSensitive) {
		if (path == null)
			return null;
		// StringTokenizer skips empty tokens, so "a//b" and "/a/b" resolve like "a/b".
		StringTokenizer tokenizer = new StringTokenizer(path, delim);
		// When includesSelf is set, the first token must be this node's own name. A path with no
		// tokens then returns this node.
		if (includesSelf) {
			if (tokenizer.hasMoreTokens()) {
				String subRootName = tokenizer.nextToken();
				boolean matches = caseSensitive ? getName().equals(subRootName) : getName().equalsIgnoreCase(subRootName);
				if (!matches) {
					return null;
				}
			}
		}
		return findChildNode(this, tokenizer, caseSensitive);
	}
	
	/**
	 * Example: "customer.name" looks up child "customer" and then its child "name". Matching
	 * ignores case.
	 */
	public DataModelNode findChildNode(String modelPath) {
		return findChildNode(modelPath, Character.toString(MODEL_PATH_SEPARATOR), false, false);
	}

	public AbstractValueFormat getInputFormat() {
		if (mInputFormat == null) {
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				AbstractValueFormat inputFormat = subtype.getInputFormat();
				if (inputFormat != null) {
					return inputFormat;
				}
			}
			
			// The fallback input format is built with Locale.US and does not depend on the user
			// locale. A new object is created on each call.
			return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mDataType, false, Locale.US);
		}
		return mInputFormat;
	}

	public AbstractValueFormat getInputFormatValue() {
		return this.mInputFormat;
	}

	public void setInputFormat(AbstractValueFormat inputFormat) {
		this.mInputFormat = inputFormat;
	}

	public AbstractValueFormat getEditFormat() {
		if (mEditFormat == null) {
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				AbstractValueFormat editFormat = subtype.getEditFormat();
				if (editFormat != null) {
					return editFormat;
				}
			}
		}
		// Unlike input and output formats there is no type default here, so this may return null.
		// createDefaultEditFormat supplies one on request.
		return mEditFormat;
	}

	public AbstractValueFormat getEditFormatValue() {
		return this.mEditFormat;
	}

	public void setEditFormat(AbstractValueFormat editFormat) {
		this.mEditFormat = editFormat;
	}

	public AbstractValueFormat createDefaultEditFormat() {
		return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mDataType, false, Locale.US);
	}

	public AbstractValueFormat getOutputFormat() {
		if (mOutputFormat == null) {
			DataNodeSubtype subtype = getSubtype();
			if (subtype != null) {
				AbstractValueFormat outputFormat = subtype.getOutputFormat();
				if (outputFormat != null) {
					return outputFormat;
				}
			}
			
			// The fallback output format uses the JVM default locale, unlike the input format.
			return DataModelNodeFormatFactory.getInstance().createDefaultDataModelNodeFormat(mDataType, true, Locale.getDefault());
		}
		return mOutputFormat;
	}

	public AbstractValueFormat getOutputFormatValue() {
		return this.mOutputFormat;
	}

	public void setOutputFormat(AbstractValueFormat outputFormat) {
		this.mOutputFormat = outputFormat;
	}

	public String getScript() {
		return this.mScript;
	}
	
	public String getScript(ScriptType scriptType) {
		switch (scriptType) {
		case INPUT_FORMAT:
			{
				AbstractValueFormat inputFormat = getInputFormat();
				return inputFormat == null ? null : inputFormat.getScript();
			}
		case OUTPUT_FORMAT:
			{
				AbstractValueFormat outputFormat = getOutputFormat();
				return outputFormat == null ? null : outputFormat.getScript();
			}
		case DATANODE_VALIDATION:
			{
				DataModelNodeValidation validation = getValidation();
				return validation == null ? null : validation.getScript();
			}
		default:
			return mScript;
		}
	}

	/**
	 * Every ancestor up to the top is updated, not just the direct parent.
	 */
	public void setScript(String script) {
		this.mScript = script;
		boolean computed = this.isComputed();
		this.updateParentHasComputedChildren(computed);
	}

	/**
	 * Reference children are skipped. A node with neither parent nor children is not a leaf and
	 * yields true.
	 */
	public boolean hasAllChildrenHidden() {
		if (this.isLeaf()) {
			return mHidden;
		}

		for (DataModelNode child : mChildren) {
			if (!child.isReference() && !child.isHidden())
				return false;
		}

		return true;
	}

	/**
	 * Reference children and their subtrees are not searched.
	 */
	public boolean hasHiddenChild() {
		if (this.isLeaf()) {
			return mHidden;
		}

		for (DataModelNode child : mChildren) {
			if (!child.isReference() && child.hasHiddenChild()) {
				return true;
			}
		}
		return false;
	}

	protected void updateParentHasComputedChildren(boolean childComputed) {
		DataModelNode parent = this.mParentNode;
		while (parent != null) {
			// The flag is ORed with the existing value, so it is only ever set here, never
			// cleared. Removing a script leaves ancestors marked as having computed children.
			parent.setHasComputedChildren(parent.hasComputedChildren() || childComputed);
			parent = parent.mParentNode;
		}
	}

	@Override
	public DataModelNode getNode() {
		return this;
	}

	/**
	 * Ersetzt einen Knoten gegen einen anderen.
	 * @param currentChild bisheriger Kindknoten
	 * @param newChild neuer Kindknoten
	 * @return true, wenn der Knoten vorhanden war
	 */
	public boolean replaceChild(DataModelNode currentChild, DataModelNode newChild) {
		// Swaps in place at the same index. newChild is not detached from any previous parent, the
		// replaced child keeps its parent pointer, and no reference check is made.
		int indexOf = mChildren.indexOf(currentChild);
		if (indexOf >= 0) {
			mChildren.remove(indexOf);
			mChildren.add(indexOf, newChild);
			newChild.setParentNode(this);
			return true;
		}
		return false;
	}

	/**
	 * Analysiert, ob die Datentypen und Validierungen zweier Knoten gleichgesetzt werden koennen.
	 * @param node der zu vergleichende Knoten
	 * @return gleiche Werte
	 */
	public boolean isSameType(DataModelNode node) {
		// Compares only validation, data type, searchable and multiple. The name and the formats
		// are ignored.
		return node.mValidation.equals(this.mValidation) && node.mDataType.equals(this.mDataType) && node.mSearchable == this.mSearchable
				&& node.mMultiple == this.mMultiple;
	}

	/**
	 * Nach Moeglichkeit das Datenmodell des Knotens liefern
	 * @return Das Datenmodell oder null
	 */
	public DataModel getDataModel() {
		if (mParentNode != null)
			return mParentNode.getDataModel();
		return null;
	}

	/**
	 * Stellt fest, ob dieser Knoten ueber ein Berechnungsscript verfuegt. Dieses
	 * ist dann in der Methode 'getScript' abrufbar.
	 * 
	 * @return {@code true} wenn der Knoten ueber ein Berechnungsscript verfuegt,
	 *         sonst {@code false}
	 */
	public boolean isComputed() {
		// Looks only at the node's own calculation script, not at format or validation scripts.
		return !StringUtilities.isEmpty(getScript());
	}

	/**
	 * Liefert ueber den Root-Knoten den Cache fuer Skript-Code.
	 * 
	 * @return Cache des Root-Knotens
	 */
	public ScriptCache getScriptCache() {
		DataModelNode root = this.getRoot();
		return root.storedScriptCache();
	}

	/**
	 * Hilfsfunktion fuer die Root-Nodes, wenn kein uebergeordnetes Objekt existiert
	 */
	protected ScriptCache storedScriptCache() {
		return mParentNode != null || this instanceof DataModel ? getScriptCache() : null;
	}

	/**
	 * Liefert den Wurzelknoten. Ist ein Elternknoten eine Referenz, wird dieser
	 * als Wurzel geliefert.
	 * 
	 * @return Wurzelknoten
	 */
	public DataModelNode getRoot() {
		// The walk upwards stops at the first reference parent, which counts as the root. Code
		// that needs the real top uses getParentNode in a loop instead.
		if (mParentNode == null) {
			return this;
		}
		if (mParentNode.isReference()) {
			return mParentNode;
		}
		return mParentNode.getRoot();
	}

	public DataModelScriptManager.ErrorHandler getErrorHandler() {
		DataModelNode node = this;

		// Root herausfinden und prüfen ob es sich um ein Datenmodell handelt
		while (node.getParentNode() != null)
			node = node.getParentNode();

		// Only a DataModel at the very top provides an error handler; any other top node gives
		// null.
		if (node instanceof DataModel) {
			return node.getErrorHandler();
		}

		return null;
	}

	public String getResourceName() {
		DataModelNode node = mParentNode;

		// The search starts at the parent, not at this node. The result is "" when no DataModel is
		// found above.
		while (!(node instanceof DataModel) && node != null) {
			node = node.mParentNode;
		}

		return node == null ? "" : node.getResourceName();
	}

	public boolean hasComputedChildren() {
		return this.mHasComputedChildren;
	}

	protected void setHasComputedChildren(boolean hasComputedChildren) {
		this.mHasComputedChildren = hasComputedChildren;
	}
	
	/**
	 * Generiert einen vollqualifizierten Pfad mit Referenzverweis, sodass
	 * dieser im Data Editor angezeigt werden kann
	 * @return Pfad des Knotens
	 */
	public String getRelativePath() {
		StringBuffer sb = new StringBuffer();
		DataModelNode root = getRoot();
		// For a node under a reference, the result is "/", the reference file name without its
		// last extension, "/", and then the path below the reference. The file name must contain a
		// '.', or substring throws. The cast requires the reference root to be a DataModelNodeRef.
		if (root.isReference()) {
			sb.append('/');
			String refFileName = DocumentName.fromPath(((DataModelNodeRef) root).getRefFile()).getName();
			sb.append(refFileName.substring(0, refFileName.lastIndexOf('.')));
			sb.append('/');
		} else {
			// Without a reference root, the path is the plain absolute path.
			root = null;
		}
		path(sb, root);
		return sb.toString();
	}
	
	/**
	 * Liefert das Element, welches eine Referenz darstellt. Beginnt im aktuellen Knoten
	 * und prueft dann dessen Wurzel.
	 * @return Referenzelement, null wenn keine Referenz existiert.
	 */
	public DataModelNode getReferenceParent() {
		if (isReference())
			return this;
		DataModelNode root = getRoot();
		if (root.isReference()) {
			return root;
		}
		return null;
	}

	public DataModelNode copy(boolean deep, DataModelNode parent) {
		return copy(this.createInstance(), deep, parent);
	}

	/**
	 * With a parent, the copy is attached through _appendChild, which also works below reference
	 * nodes. A deep copy makes each child copy itself through its own createInstance, so
	 * subclasses keep their type.
	 */
	public DataModelNode copy(DataModelNode result, boolean deep, DataModelNode parent) {
		result.copyValues(this);

		if (parent != null) {
			parent._appendChild(result);
		}

		if (deep) {
			for (DataModelNode child : mChildren) {
				child.copy(true, result);
			}
		}
		return result;
	}

	/**
	 * Climbs from reference to enclosing reference until none is left above, giving the outermost
	 * reference.
	 */
	public DataModelNode getReferenceTopParent() {
		DataModelNode referenceParent = getReferenceParent();
		while (referenceParent != null) {
			if (referenceParent instanceof DataModelNodeRef) {
				if (referenceParent.getParentNode() != null && referenceParent.getParentNode().getReferenceParent() != null) {
					referenceParent = referenceParent.getParentNode().getReferenceParent();
				} else
					break;
			} else {
				referenceParent = referenceParent.getReferenceParent();
			}
		}
		return referenceParent;
	}

	/**
	 * Aktuelle Strukturen:
	 * 
	 * <ul>
	 * <li>FLAT: Der Knoten ist nicht hierarchiefähig.
	 * <li>HIERARCHICAL: Der Knoten ist Root zu einem hierarchischen Baum.
	 * <li>BOTH: Wie HIERARCHICAL, zusätzlich sind die Knoten unterhalb durchsuchbar.
	 * </ul>
	 * 
	 */
	public static enum Hierarchical {
		FLAT, HIERARCHICAL, BOTH
	}
	
	public static enum FormatType {
		OUTPUT_FORMAT, INPUT_FORMAT, EDIT_FORMAT;
		
		public boolean isOutput() {
			return this == OUTPUT_FORMAT;
		}
		
		public boolean isInput() {
			return this == INPUT_FORMAT;
		}
		
		public boolean isEdit() {
			return this == EDIT_FORMAT;
		}
		
		/**
		 * EDIT_FORMAT has no script type and yields null.
		 */
		public ScriptType getScriptType() {
			if (isOutput()) {
				return ScriptType.OUTPUT_FORMAT;
			} else if (isInput()) {
				return ScriptType.INPUT_FORMAT;
			}
			
			return null;
		}
	}
	
	private void checkChildrenValidity() throws DataModelProviderException {
		List<DataModelNode> children = getChildren();
		for (DataModelNode dataModelNode : children) {
			dataModelNode.checkValidity();
		}
	}

	protected void checkNodeValidity() throws DataModelProviderException {
	}

	/**
	 * Checks this node first and then descends into the children depth first. The first exception
	 * stops the check.
	 */
	public void checkValidity() throws DataModelProviderException {
		checkNodeValidity();
		checkChildrenValidity();
	}

	/**
	 * Counts all descendants but not this node. A root with two children that each have one child
	 * gives 4.
	 */
	public int calcSubNodeCount() {
		int result = 0;
		for (DataModelNode child : getChildren()) {
			result++;
			result += child.calcSubNodeCount();
		}
		return result;
	}

	/**
	 * Meldet, ob das Plugin dieses Knotens ein JVM benötigt
	 */
	public boolean isRequiresJVM() {
		return this.mRequiresJVM;
	}

	/**
	 * Setzt, ob das Plugin dieses Knotens ein JVM benötigt
	 */
	public void setRequiresJVM(boolean value) {
		this.mRequiresJVM = value;
	}
	
	public final String getDeprecation() {
		return mDeprecation;
	}
	
	/**
	 * Meldung, ob dieses Element und ggf. der Pfad nach außenliegenden Bereichen ebenfalls veraltet ist.
	 * @param checkInheritedDeprecation bei true: prüft zusätzlich die Veraltung bis in außenliegende Bereiche
	 * @return die Meldung zum Verfall oder null wenn nicht veraltet
	 */
	public String getDeprecation(boolean checkInheritedDeprecation) {
		// An empty deprecation text counts as not deprecated. With the flag set, the first
		// non-empty text found on the way up is returned.
		if(mDeprecation != null && mDeprecation.length() > 0){
			return mDeprecation;
		}
		if (checkInheritedDeprecation && mParentNode != null) {
			return mParentNode.getDeprecation(checkInheritedDeprecation);
		}
		return null;
	}
	
	public void setDeprecation(String deprecation) {
		// The text is trimmed, so text made only of whitespace ends up empty and does not mark the
		// node deprecated.
		this.mDeprecation = deprecation == null ? deprecation : deprecation.trim();
	}
	
	/**
	 * Meldung, ob dieses Element und ggf. der Pfad nach außenliegenden Bereichen ebenfalls veraltet ist.
	 * @param checkInheritedDeprecation bei true: prüft zusätzlich die Veraltung bis in außenliegende Bereiche
	 * @return true wenn das Element veraltet ist
	 */
	public boolean isDeprecated(boolean checkInheritedDeprecation) {
		if (mDeprecation != null && mDeprecation.length() > 0) {
			return true;
		}
		if (checkInheritedDeprecation && mParentNode != null) {
			return mParentNode.isDeprecated(checkInheritedDeprecation);
		}
		return false;
	}

	public void setValidation(DataModelNodeValidation validation) {
		// Null is replaced by a fresh default validation and flagged as default, so a subtype
		// validation can take its place.
		this.mValidation = validation == null ? new DataModelNodeValidation() : validation;
		this.mHasDefaultValidation = (validation == null);	// keine validation vorhanden: Standardvalidierung
	}
	
	@Override
	public boolean hasSearchableChild() {
		if (isSearchable()) {
			return true;
		}
		for (DataModelNode child : mChildren) {
			if (child.hasSearchableChild()) {
				return true;
			}
		}
		return false;
	}

	public int getChildCount() {
		return getChildLength();
	}

	public boolean hasDefaultValidation() {
		return this.mHasDefaultValidation;
	}

	public void validationLoaded() {
		this.mHasDefaultValidation = false;
	}

}
