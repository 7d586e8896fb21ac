package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IDataModelResolver;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Repräsentiert eine Sammlung von <code>uses</code>-Instruktionen innerhalb eines
 * MText-Dokuments. Kann nach einer kompletten Neu-Auswertung aller <code>uses</code>-Instruktionen
 * aus einem MText-Dokument (die dann komplett {@link #clear() gelöscht} werden), dazu benutzt werden
 * um die notwendigen <code>uses</code>-Instruktionen für bestimme Variable zu finden.
 */
public class UsesDataState {

    /** Liste der aktuell im Dokument enthaltenen uses-Instruktionen */
    private List<UsesData> mCurrentUses = new ArrayList<UsesData>();

    /**
     * Fügt eine uses-Instruktion in die Liste der aktuellen uses-Instruktionen hinzu.
     *
     * @param uses uses-Instruktion, die hinzugefügt werden soll
     * @return <code>true</code>, wenn sich die aktuelle Liste der uses-Instruktionen geändert hat
     */
    public boolean add(UsesData uses) {
        // Duplicates are accepted. Adding the same entry twice keeps both, and findDataProvider
        // tries entries in the order they were added.
        return mCurrentUses.add(uses);
    }

    /**
     * Liefert einen {@link Iterator} über alle aktuell enthaltenen uses-Instruktionen.
     *
     * @return Iterator über alle die uses-Instruktionen
     */
    public Iterator<UsesData> iterator() {
        return mCurrentUses.iterator();
    }

    /**
     * Entfernt die angegebene uses-Instruktion wieder aus der Liste.
     *
     * @param uses uses-Instruktion, die aus der Liste entfernt werden soll
     * @return <code>true</code>, wenn die Liste sich dadurch geändert hat
     */
    public boolean remove(UsesData uses) {
        // Only the first equal entry is removed, so an entry added twice still remains once.
        return mCurrentUses.remove(uses);
    }

    /**
     * Erfragt, ob für den angegebenen Datenprovider in den uses-Instruktionen der Gruppe bereits
     * Instruktionen defniert sind.
     *
     * @param provider zu prüfender Datenprovider
     * @return <code>true</code>, wenn der Provider in den enthaltenen uses-Instruktionen enthalten ist
     */
    public boolean isProviderDefined(VariableName provider) {
        // provider must not be null because equals is called on it. Entries whose provider is null
        // never match.
        for (UsesData uses : mCurrentUses) {
            VariableName usesProvider = uses.getProvider();

            if (provider.equals(usesProvider)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Liefert für die angegebene Variable den Datenprovider und Modellpfad, unter dessen
     * Gruppe des eigentliche Modell abgelegt ist. Besitzt die angegebene Variable einen
     * Provider mit zugeordnetem Modellpfad, so wird die <code>uses</code>-Instruktion der
     * Gruppe gesucht, der entweder der den Provider enthält, oder von der aus auf den
     * Provider zugegriffen werden kann. Kann keine uses-Instruktion gefunden werden und
     * ist die Variable eine uses-Instruktion mit Modell-Root, so wird überprüft, ob der
     * Provider aus der Variable im eigenen Projekt zur Verfügung steht.
     *
     * @param project zu verwendendes Projekt
     * @param dataModel Variable, für die der Datenprovider mit Modell-Root gesucht wird
     * @return UsesData, innerhalb der das eigentliche Modell zur angegebenen Variable gefunden
     * werden kann bzw. <code>null</code>, wenn unter den definierten uses-Instruktion der Gruppe
     * kein Modell zu finden ist
     */
    public UsesData findDataModelRoot(IProject project, VariableName dataModel) {

        // The first character of the variable name is dropped, and the rest is compared
        // case-insensitively with each root node.
        final String providerString = dataModel.toString().substring(1).toUpperCase();
        UsesData result = null;
        int resultLen = 0;

        // The longest root node that matches whole path segments wins. Example: for A.BC.D with
        // roots A and A.BC, A.BC wins (length 4 over 1). A root A.B does not match, because the
        // next character is C, not a dot.
        for (UsesData uses : mCurrentUses) {
            String rootNode = uses.getRootNode();
            int length = rootNode.length();

            if (providerString.startsWith(rootNode.toUpperCase()) &&
                (providerString.length() == length || providerString.charAt(length) == '.') &&
                length > resultLen) {

                result = uses;
                resultLen = length;
            }
        }

        if (result != null) {
            return result;
        }

        else {
            // Built-in providers are consulted only when no uses entry covers the name. The full
            // name is passed on, and its first character is skipped again there.
            IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
            return findBuildInDataProvider(project, resolver, dataModel.toString());
        }
    }

    /**
     * Liefert die uses-Instruktion, die den angegebenen Datenprovider nutzt. Unterstützt ein
     * Datenprovider einen Zugriff auf einen Model-Knoten aus diesem Datenprovider, so wird
     * die uses-Instruktion für diesen Teilknoten gesucht und ermittelt, ob der angefragte
     * Datenprovider existiert.
     *
     * @param project zu verwendendes Projekt
     * @param provider Name des Datenproviders, für den die uses-Instruktion benötigt wird
     * @return UsesData-Objekt, das Informationen zur auszuwertenden UsesInstruction enthält oder
     * <code>null</code>, wenn der Datenprovider nicht gefunden werden wurde
     */
    public UsesData findDataProvider(IProject project, VariableName provider) {
        IDataModelResolver resolver = CommonPlugin.getInstance().getDataModelResolver();
        String providerString = provider.toOriginalMTextString();

        // Entries are tried in list order. The first exact or prefix match decides, and later
        // entries are not consulted.
        for (UsesData uses : mCurrentUses) {
            VariableName usesProvider = uses.getProvider();

            if (usesProvider.equals(provider)) {
                return uses;
            }

            else { // Unterscheidet sich der Provider?
                // The trailing dot keeps a provider P from matching PX. Only names of the form
                // P.something count as access below P.
                String usesProviderPrefix = usesProvider.toOriginalMTextString() + ".";

                if (providerString.toUpperCase().startsWith(usesProviderPrefix.toUpperCase())) {
                    String modelPath = uses.getModelPath();
                    // Example: an entry with provider P and model path a, asked for P.b.c, yields
                    // suffix b.c and model path a.b.c. With a null model path, the result is just
                    // b.c.
                    String suffix = providerString.substring(usesProviderPrefix.length());

                    if (modelPath == null) {
                        modelPath = suffix;
                    }
                    else {
                        modelPath = modelPath + "." + suffix;
                    }

                    String deprecated = null;

                    // Without a resolver, the derived path is returned unchecked and without
                    // deprecation information.
                    if (resolver != null) {
                        DataModelNode node = resolver.getDataModelNode(project, uses.getModelResource(),
                            modelPath);

                        if (node != null) {
                            deprecated = node.getDeprecation(true);
                        }
                        else {
                            // A missing node ends the search with null. Later entries and built-in
                            // providers are not tried.
                            return null;
                        }
                    }

                    return new UsesData(uses.getModelResource(), modelPath, uses.getProvider(), uses.getKind(),
                        deprecated);
                }
            }
        }

        return findBuildInDataProvider(project, resolver, providerString);
    }

    /**
     * Versucht, einen Datenprovider mit den in {@link MetadataBuilder} vorgegebenen Datenprovider
     * zu identifizieren.
     *
     * @param project zu verwendendes Projekt
     * @param resolver für Projekt activer Datenmodell-Resolver
     * @param providerString Name des gesuchten Datenproviders
     * @return UsesData mit Referenz auf eingebauten Datenprovider oder <code>null</code>, wenn
     * für den angefragten Datenprovider kein eingebauter Datenprovider gefunden wurde
     */
    private UsesData findBuildInDataProvider(IProject project, IDataModelResolver resolver,
        String providerString) {

        // Without a resolver no built-in provider can be found, so the result is null.
        if (resolver != null) {
            final String root;
            final String modelPath;
            // The name is split at the first dot only, after skipping its first character.
            // Example: Xabc.d.e gives root abc and model path d.e. Xabc gives root abc and an
            // empty model path.
            int idx = providerString.indexOf('.');

            if (idx > -1) {
                root = providerString.substring(1, idx);
                modelPath = providerString.substring(idx + 1);
            }
            else {
                root = providerString.substring(1);
                modelPath = "";
            }

            if (resolver.isDataModelNodeDefined(project, root, modelPath, true)) {
                return new UsesData(root, modelPath, VariableName.newDataProviderName(root),
                    UsesInstance.REQUIRED, null);
            }
        }

        return null;
    }

    /**
     * Löscht alle enthaltenen uses-Instruktionen.
     */
    public void clear() {
        mCurrentUses.clear();
    }

    /**
     * Fügt der Liste der aktuellen uses-Instruktionen einen uses-Eintrag für Metadaten hinzu.
     *
     * @param testDocumentProject Projekt, für das die Metadaten-Instruktion projektweise
     * hinzugefügt werden soll
     * @return hinzugefügte uses-Instruktion als UsesData-Objekt
     */
    public UsesData createAndAddMetadataUses(IFile testDocumentProject) {
        // The file's MText path is the model resource, the model path stays null, and the provider
        // is named after MetadataBuilder.METADATA_ROOT. Each call adds a new entry, even if one
        // already exists.
        UsesData providerData = new UsesData(PathUtil.toMTextPath(testDocumentProject.getFullPath(), true), null,
            VariableName.newDataProviderName(MetadataBuilder.METADATA_ROOT), UsesInstance.REQUIRED, null);

        mCurrentUses.add(providerData);
        return providerData;
    }
}
