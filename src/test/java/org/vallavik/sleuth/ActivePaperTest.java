/*
 * Checks that ActivePaper's selection arrays stay unset until a positive count is given, then
 * start all true, and that selections before allocation, in rows not allocated, or past an array's
 * end are ignored rather than thrown.
 */
package org.vallavik.sleuth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ActivePaperTest
{
  @Test
  void selectsExperimentsAndLocations()
  {
    ActivePaper a = new ActivePaper();
    a.setExperiment(0, false);      // no arrays yet: ignored
    a.setExperimentCount(-1);       // negative count: ignored
    assertNull(a.experiments);
    assertFalse(a.paper);

    // A count of 2 also marks the paper itself as selected.
    a.setExperimentCount(2);
    assertTrue(a.paper);
    assertArrayEquals(new boolean[] {true, true}, a.experiments);
    a.setLocation(0, 0, false);     // row not allocated: ignored
    assertNull(a.locations[0]);

    a.setLocationCount(1, 3);
    assertArrayEquals(new boolean[] {true, true, true}, a.locations[1]);
    a.setLocation(1, 2, false);
    a.setLocation(1, 3, false);     // out of range: ignored
    a.setLocation(2, 0, false);
    a.setExperiment(1, false);
    a.setExperiment(2, false);
    assertArrayEquals(new boolean[] {true, false}, a.experiments);
    assertArrayEquals(new boolean[] {true, true, false}, a.locations[1]);
  }
}
