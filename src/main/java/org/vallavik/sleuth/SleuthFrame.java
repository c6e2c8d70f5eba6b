package org.vallavik.sleuth;

import javax.swing.JFrame;

/** the main window, and the start of the program */
public class SleuthFrame extends JFrame
{
  /** -DforceAngelasMac=true points sign-in, search and get at http://127.0.0.1:7101/sleuth4/ */
  public static boolean forceAngelasMac = Boolean.getBoolean("forceAngelasMac");
}
