package org.vallavik.gui;

/** a window that shows the progress of a ProgressThread */
public interface View
{
  /** called on Swing's thread each time the thread updates its UI */
  public void updateProgress(String message, float progress, boolean done);
}
