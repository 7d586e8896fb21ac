package de.dorrevia.mtext.workbench.datamapping.editors;

/**
 * {@link org.eclipse.swt.dnd.Transfer} für {@link SourceModelNode}s.
 * 
 */
public class SourceModelNodeTransfer extends SimpleTreeItemTransfer {
    /** Instanz dieses Transferobjekts */
    private static final SourceModelNodeTransfer INSTANCE =
        new SourceModelNodeTransfer();

    /** Name des von diesem Transfer unterstützten Datentyps */
    private static final String TYPE_NAME =
        "SourceModelNodeTransfer"
        + System.currentTimeMillis()
        + ":"
        + INSTANCE.hashCode(); //$NON-NLS-1$

    /** Typ-Id für den von diesem Transfer unterstützten Datentyp */
    private static final int TYPE_ID = registerType(TYPE_NAME);

    /**
     * Liefert die Instanz dieses Transferobjekts.
     * 
     * @return {@link SourceModelNodeTransfer}
     */
    public static SourceModelNodeTransfer getInstance() {
        return INSTANCE;
    }

    /**
     * Liefert die Typ-Id für den von diesem Transfer unterstützten Datentyp.
     * 
     * @return Typ-Id für den von diesem Transfer unterstützten Datentyp.
     */
    protected int getTypeId() {
        return TYPE_ID;
    }

    /**
     * Liefert den Namen des von diesem Transfer unterstützten Datentyp.
     * 
     * @return Name des von diesem Transfer unterstützten Datentyp.
     */
    protected String getTypeName() {
        return TYPE_NAME;
    }
}
