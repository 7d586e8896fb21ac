package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields carry no element annotations, so with field access the child element names default to
 * the field names bzeContract and bzaContract, in propOrder sequence. There are no setters, so the
 * lists are filled only through the getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "bzeContract", "bzaContract" })
@XmlRootElement(name = "Contracts")
public class Contracts {

    protected List<BzeContract> bzeContract;
    protected List<BzaContract> bzaContract;

    /**
     * Gibt die restlichen Eigenschaften des Inhaltsmodells an. 
     * 
     * <p>Das Objekt, das Sie zurückerhalten, ist eine Live-Liste, keine Momentaufnahme.
     * Daher werden alle Änderungen, die Sie an der zurückgegebenen Liste vornehmen,
     * in der JAXB-Objektliste erscheinen.
     * <p>
     * Zum Hinzufügen eines neuen Elements verwenden Sie folgendes Beispiel: 
     * <p>
     * <pre>
     *    getBzeContract().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Im Folgenden sind die akzeptierten Elemente aufgeführt: 
     * 
     * {@link BzeContract }
     * 
     * 
     */
    public List<BzeContract> getBzeContract() {
        // Created on first access so a document without bzeContract elements still yields a usable
        // empty list. Additions to the returned list go straight into this object.
        if (bzeContract == null) {
            bzeContract = new ArrayList<BzeContract>();
        }
        return this.bzeContract;
    }

    /**
     * Gets the value of the bzaContract property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the bzaContract property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * </p>
     * <pre>
     *    getBzaContract().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BzaContract }
     * 
     * 
     */
    public List<BzaContract> getBzaContract() {
        // Same lazy creation and live-list rule as getBzeContract.
        if (bzaContract == null) {
            bzaContract = new ArrayList<BzaContract>();
        }
        return this.bzaContract;
    }

}
