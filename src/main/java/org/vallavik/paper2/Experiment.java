/*
 * Holds one experiment's ID number and its array of locations.
 */
package org.vallavik.paper2;

public class Experiment
{
  public int Experiment_ID;
  public Locations[] locations;
}
