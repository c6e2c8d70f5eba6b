/*
 * Holds include flags for one paper, its experiments and each experiment's locations; every flag
 * is set to true when its array is first sized. setExperimentCount must run before
 * setLocationCount, because it allocates the outer locations array whose rows setLocationCount
 * fills one experiment at a time. A negative count leaves the state unchanged.
 */
package org.vallavik.sleuth;

import java.io.Serializable;

public class ActivePaper implements Serializable
{

    public boolean paper = false;
    public boolean [] experiments = null;
    public boolean [][] locations = null;
    public boolean expDefault = true;
    public boolean locDefault = true;
    public void setExperimentCount(int i)
    {
        if (i < 0) return;
        experiments = new boolean[i];
        locations = new boolean[i][];

        paper = true;

        setAllExperiments(true); // set everything 'in' by default
    }
    public void setLocationCount(int i, int j)
    {
        if (i < 0) return;
        if (j < 0) return;
        locations[i] = new boolean[j];

        setAllLocations(i, true); // set everything 'in' by default
    }

    /**
     * An index out of range, or arrays not yet sized, is ignored silently instead of throwing.
     */
    public void setExperiment(int i, boolean b)
    {
        if (experiments==null) return;
        if (i < 0 || experiments.length <= i) return;
        experiments[i] = b;
    }
    /**
     * The location row must have been sized by setLocationCount for the flag to be stored.
     */
    public void setLocation(int i, int j, boolean b)
    {
        if (experiments==null) return;
        if (i < 0 || experiments.length <= i) return;

        if (locations==null) return;
        if (locations[i]==null) return;
        if (j < 0 || locations[i].length <= j) return;
        locations[i][j] = b;
    }

    public void setAllExperiments(boolean b)
    {
        for (int i=0; i<experiments.length; i++)
        {
            experiments[i] = b;
        }
    }
    public void setAllLocations(int exp, boolean b)
    {
        for (int j=0; j<locations[exp].length; j++)
        {
            locations[exp][j] = b;
        }
    }
}
