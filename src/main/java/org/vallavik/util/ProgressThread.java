package org.vallavik.util;

import javax.swing.SwingUtilities;

import org.vallavik.gui.View;

/** a thread that reports its progress to a View */
public class ProgressThread extends Thread
{
  protected volatile boolean stop = false;
  protected boolean debug = false;

  private View view;
  private String progressString = "";
  private float progress = 0;
  private boolean done = false;

  public void setThreadName(String name) { setName(name); }
  public void setView(View v) { view = v; }
  public void setProgressString(String s) { progressString = s; }
  /** @param p from 0 to 1 */
  public void setProgress(float p) { progress = p; }
  public void setDone() { done = true; }

  /** tells the view, on Swing's thread */
  public void updateUI()
  {
    if(view==null)
      return;
    final View v = view;
    final String s = progressString;
    final float p = progress;
    final boolean d = done;
    SwingUtilities.invokeLater(() -> v.updateProgress(s,p,d));
  }

  public void stopPlease()
  {
    stop = true;
  }
}
