package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.WithAlias;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Liste aller Aliase in einem mText-Bereich. Diese Liste wird vor allem für die Anzeige im
 * Eclipse-Editor sinnvoll.
 */
public class WithAliases implements Iterable<WithAlias> {

    private List<WithAlias> mList;

    /**
     * Erzeugt ein neues WithAliases-Objekt.
     *
     * @param withAliases WithAlias-Objekte, die in der Liste verwaltet werden sollen
     */
    public WithAliases(List<WithAlias> withAliases) {
        // Each alias is cloned, so later changes to the caller's alias objects do not affect this
        // list. A null list gives an empty one, but a null entry fails on clone.
        mList = new ArrayList<WithAlias>();

        if (withAliases != null) {

            for (WithAlias alias : withAliases) {
                mList.add(alias.clone());
            }
        }
    }

    /**
     * Fügt der Liste der Aliase einen neuen Eintrag von einem Datenprovider-Variablennamen auf
     * einen Aliasnamen hinzu.
     *
     * @param provider Variablenname des Datenproviders
     * @param alias dem Datenprovider zugeordneter Name
     */
    public void add(VariableName provider, VariableName alias) {
        // This alias is created here rather than cloned. Duplicates are accepted.
        mList.add(new WithAlias(provider, alias));
    }

    /**
     * Liefert den MText-String der Liste der Aliases inkl. des eigentlichen with-Keywords. Wenn keine
     * WithAliases-Objekte in dieser Liste vorhanden sind, wird ein leerer String geliefert.
     *
     * @return MText-String der Liste mit mit eigentlichem Keyword {@code with}
     */
    public String toMTextString() {
        if (mList.size() > 0) {
            // Example: aliases a and b give "with=(a, b)". An empty list gives "" rather than
            // "with=()".
            return "with=(" + toString() + ")";
        }
        else {
            return "";
        }
    }

    /**
     * Liefert den MText-String der Liste der Aliases inkl. des eigentlichen with-Keywords - wobei
     * die enthaltenen Variablen in ihrem Originalwortlaut wiedergegeben werden. Wenn keine
     * WithAliases-Objekte in dieser Liste vorhanden sind, wird ein leerer String geliefert.
     *
     * @return MText-String der Liste mit mit eigentlichem Keyword {@code with}
     */
    public String toOriginalMTextString() {
        if (mList.size() > 0) {
            return "with=(" + toOriginalString() + ")";
        }
        else {
            return "";
        }
    }

    /**
     * Liefert den MText-String der Liste der Aliases ohne eigentliches with-Keywords. Wenn keine
     * WithAliases-Objekte in dieser Liste vorhanden sind, wird ein leerer String geliefert.
     * Es wird entweder ein leerer String oder ein komma-getrennter Liste von Komma-Ausdrücken
     * geliefert.
     *
     * @return MText-String der Liste ohne das eigentliche Keyword
     *
     * @see #toOriginalString()
     */
    @Override
    public String toString() {

        if (mList.size() > 0) {
            String result = "";

            // Entries are separated by a comma and a space, unlike the plain comma used in Values.
            for (int i = 0; i < mList.size(); i++) {

                if (i > 0) {
                    result += ", ";
                }

                result += mList.get(i).toString();
            }

            return result;
        }
        else {
            return "";
        }
    }

    /**
     * Liefert den MText-String der Liste der Aliases ohne eigentliches with-Keywords und bei
     * Variablen mit der verwendeten Namensgebung (statt eines kanonischen Namens). Wenn
     * keine WithAliases-Objekte in dieser Liste vorhanden sind, wird ein leerer String geliefert.
     * Es wird entweder ein leerer String oder ein komma-getrennter Liste von Komma-Ausdrücken
     * geliefert.
     *
     * @return MText-String der Liste in Originalschreibweise
     *
     * @see #toString()
     */
    private String toOriginalString() {

        if (mList.size() > 0) {
            String result = "";

            for (int i = 0; i < mList.size(); i++) {

                if (i > 0) {
                    result += ", ";
                }

                // Same layout as toString, but each alias is written in its original spelling
                // instead of the canonical name.
                result += mList.get(i).toOriginalString();
            }

            return result;
        }
        else {
            return "";
        }
    }

    /**
     * Löscht alle enthaltenen Aliase.
     */
    public void clear() {
        mList.clear();
    }

    /**
     * Liefert die Anzahl der in dieser Liste enthaltenen WithAliases-Objekte.
     *
     * @return Anzahl der in der Liste enthaltenen Aliase
     */
    public int size() {
        return mList.size();
    }

    /**
     * Liefert einen {@link Iterator} über alle enthaltenen WithAlias-Objekt dieser Liste.
     *
     * @return {@link Iterator} über alle enthaltenen WithAlias-Objekte
     */
    @Override
    public Iterator<WithAlias> iterator() {
        // The iterator works directly on the internal list, so its remove method changes this
        // object.
        return mList.iterator();
    }
}
