package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.client.ocl.model.TargetCmd;
import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.Set;

/**
 * <p>
 * Container contains information about real target, job parameters of this target, pages added to this
 * target.
 * </p>
 *
 */
public class TargetContainer extends TargetStatusContainer {

    private final String targetName;
    private final int copyFlag;
    private final int number;

    /**
     * Starts false. Nothing sets it back, and handleTargetCommand rejects status 1 for a closed
     * target.
     */
    private boolean closed;

    /**
     * Creates new target container.
     * 
     * @param targetCmd
     *            Command used to add new target container (target attributes).
     */
    public TargetContainer(TargetCmd targetCmd) {
        super(targetCmd.getAlias());

        this.targetName = targetCmd.getTarget();
        this.copyFlag = targetCmd.getCopyFlag();
        this.number = targetCmd.getNumber();
    }

    /**
     * Retrieves the name of the target.
     * 
     * @return Target name.
     */
    public String getTargetName() {
        return this.targetName;
    }

    /**
     * Retrieves the copy flag of the target.
     * 
     * @return Copy flag of the target.
     */
    public int getCopyFlag() {
        return this.copyFlag;
    }

    /**
     * Retrieves the output number of the target.
     * 
     * @return Output number of the target.
     */
    public int getNumber() {
        return this.number;
    }

    /**
     * Sets target container as closed. This target container could not be re-opened afterwards.
     */
    public void setClosed() {
        this.closed = true;
    }

    /**
     * Defines whether target container has been closed ({@link #setClosed()}) and cannot be reused.
     * 
     * @return <code>true</code> if target is already closed, <code>false</code> if target is open.
     */
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void setParameter(Set parameter, boolean overwriteAlreadySetParameters) {
        Set existingParameter = null;
        // Parameter names match case-insensitively. Only the first matching Set element is used,
        // even if later ones share the name.
        for (ControlElement controlElement : this.getTarget().getControlElements()) {
            if (controlElement instanceof Set) {
                Set matchingParameter = (Set) controlElement;
                if (matchingParameter.getParameter().equalsIgnoreCase(parameter.getParameter())) {
                    existingParameter = matchingParameter;
                    break;
                }
            }
        }

        // A new parameter goes to index 0, so it comes before the initial KW_MEDIUM, KW_TYPE_FLAG
        // and KW_TYPE_NUM elements. Setting A and then B gives the order B, A, KW_MEDIUM.
        if (existingParameter == null) {
            // prepend parameter to the beginning of the target
            this.getTarget().getControlElements().add(0, parameter);
        } else if (overwriteAlreadySetParameters == true) {
            // Without overwrite, the existing value stays and the passed Set is discarded.
            existingParameter.setValue(parameter.getValue());
        }
    }
}
