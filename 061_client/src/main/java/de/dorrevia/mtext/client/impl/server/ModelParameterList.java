/*
 * Holds a fixed-size table of parameter descriptions, one per slot. setLocalVariableCount creates
 * them with defaults (20 by default), and server results fill them in later.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.ModelParameterInformation;
import de.dorrevia.mtext.clientserver.TaskResultModelVarInfo;

import java.util.ArrayList;

public class ModelParameterList {
    protected int mCount;
    protected ArrayList mLocalVariableInfos = new ArrayList();

    ModelParameterList() {
        this.init();
    }

    protected void init() {
        this.setLocalVariableCount(20);
    }

    int getCount() {
        return this.mCount;
    }

    /**
     * Replaces all entries with fresh defaults numbered 1 to count, so any information filled in
     * earlier is lost.
     */
    void setLocalVariableCount(int count) {
        this.mCount = count;
        this.mLocalVariableInfos.clear();

        for(int i = 0; i < count; ++i) {
            this.mLocalVariableInfos.add(new ModelParameterInformationImpl(i + 1));
        }

    }

    ModelParameterInformation getInfo(int index) throws IndexOutOfBoundsException {
        // The bound is mCount, which equals the list size after setLocalVariableCount.
        if (index >= 0 && index < this.mCount) {
            return (ModelParameterInformation)this.mLocalVariableInfos.get(index);
        } else {
            throw new IndexOutOfBoundsException("Invalid variable index.");
        }
    }

    void setLocalVariableInfo(TaskResultModelVarInfo result) {
        // Result names are one-based, so name 3 fills slot 2; names outside 1..size are silently
        // ignored.
        int index = result.getName() - 1;
        if (index >= 0 && index < this.mLocalVariableInfos.size()) {
            ModelParameterInformationImpl varInfo = (ModelParameterInformationImpl) this.mLocalVariableInfos.get(index);
            varInfo.fillFromTaskResult(result);
        }
    }

    ModelParameterInformation[] toArray() {
        return (ModelParameterInformation[]) this.mLocalVariableInfos.toArray(new ModelParameterInformation[this.mLocalVariableInfos.size()]);
    }
}
