/*
 * Holds one location's ID number, its only field.
 */
package org.vallavik.paper2;

public class Locations
{
  public int Location_ID;
}
