package org.vallavik.paper2;

/** a paper of one of the databases, with its experiments */
public class Paper
{
  public static final int PAPER_TYPE_FUNC = 0;
  public static final int PAPER_TYPE_ANAT = 1; // VBM
  public static final int PAPER_TYPE_REST = 2;

  public Experiment[] experiments;
}
