/*
 * Main Swing window of the program. On start it restores the saved login, then lets the user sign
 * in or out through SleuthLogin, shows the database counts for the chosen paper type, and starts a
 * GetPaperThread for the IDs typed in. The thread reports back through updateProgress on Swing's
 * thread, and when it is done the window prints each document's XML, the IDs left and the errors.
 * With tacc the thread reads the papers locally, and Get stays enabled without a login.
 */
package org.vallavik.sleuth;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.vallavik.gui.View;
import org.vallavik.paper2.Paper;
import org.vallavik.paperio.PaperXML;
import org.w3c.dom.Document;

/** the main window, and the start of the program
  * -Dtacc=true reads the papers straight from the database instead of the server
  */
public class SleuthFrame extends JFrame implements View
{
  /** -DforceAngelasMac=true points sign-in, search and get at http://127.0.0.1:7101/sleuth4/ */
  public static boolean forceAngelasMac = Boolean.getBoolean("forceAngelasMac");

  /**
   * typeNames and types run in parallel: the combo box's selected index picks the paper-type
   * constant, so index 1, VBM, gives PAPER_TYPE_ANAT.
   */
  private static final String[] typeNames = {"Functional","VBM","Resting"};
  private static final int[] types = {Paper.PAPER_TYPE_FUNC,Paper.PAPER_TYPE_ANAT,Paper.PAPER_TYPE_REST};

  private boolean tacc = Boolean.getBoolean("tacc");
  private SleuthPrefs prefs = new SleuthPrefs();
  /**
   * login is given the same prefs object that the two checkboxes write to, so their settings apply
   * to what it saves.
   */
  private SleuthLogin login = new SleuthLogin(prefs);
  /**
   * Holds the latest download; Cancel and updateProgress both read it, so it must be set before
   * the thread starts.
   */
  private GetPaperThread thread;

  private JTextField name = new JTextField(12);
  private JPasswordField password = new JPasswordField(12);
  private JCheckBox saveLogin = new JCheckBox("save login",prefs.getSaveLogin());
  private JCheckBox savePassword = new JCheckBox("save password",prefs.getSavePassword());
  private JLabel status = new JLabel();
  private JComboBox<String> type = new JComboBox<>(typeNames);
  private JLabel stats = new JLabel();
  private JTextField ids = new JTextField(20);
  private JButton get = new JButton("Get Papers");
  private JProgressBar progress = new JProgressBar();
  private JTextArea output = new JTextArea(20,70);

  public SleuthFrame()
  {
    super("Sleuth");
    // The saved login is loaded before the name field is filled and before showLogin runs below,
    // so a restored session shows as logged in at once.
    login.loadLoginData();
    login.setSSLCertificate();
    // The name is filled in only when save login is on and a name was stored.
    if(prefs.getSaveLogin() && prefs.getLoginName()!=null)
      name.setText(prefs.getLoginName());

    JButton loginButton = new JButton("Log in");
    JButton logoutButton = new JButton("Log out");
    JButton cancel = new JButton("Cancel");
    saveLogin.addActionListener(e -> prefs.setSaveLogin(saveLogin.isSelected()));
    savePassword.addActionListener(e -> prefs.setSavePassword(savePassword.isSelected()));
    loginButton.addActionListener(e ->
    {
      login.negociateLogin(name.getText(),new String(password.getPassword()));
      // Shows either the user name or the server's error text, and enables or disables Get to
      // match.
      showLogin();
    });
    logoutButton.addActionListener(e ->
    {
      login.logout();
      showLogin();
    });
    type.addActionListener(e -> showStatistics());
    get.addActionListener(e -> getPapers());
    cancel.addActionListener(e ->
    {
      // Cancel before any download does nothing; stopPlease only sets a flag for the thread to
      // see.
      if(thread!=null)
        thread.stopPlease();
    });
    progress.setStringPainted(true);
    output.setEditable(false);

    JPanel top = new JPanel(new GridLayout(0,1));
    top.add(row(new JLabel("Name"),name,new JLabel("Password"),password,saveLogin,savePassword,
                loginButton,logoutButton));
    top.add(row(status));
    top.add(row(new JLabel("Papers"),type,stats));
    top.add(row(new JLabel("IDs"),ids,get,cancel,progress));
    add(top,BorderLayout.NORTH);
    add(new JScrollPane(output),BorderLayout.CENTER);

    showLogin();
    showStatistics();
    pack();
    setDefaultCloseOperation(EXIT_ON_CLOSE);
  }

  private static JPanel row(JComponent... components)
  {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for(JComponent c : components)
      p.add(c);
    return p;
  }

  private void showLogin()
  {
    if(login.isLoggedIn())
      status.setText("Logged in as "+login.getUserName());
    else if(login.getLoginError()!=null)
      status.setText(login.getLoginError());
    else
      status.setText("Not logged in");
    // Get needs a login unless the papers are read locally.
    get.setEnabled(tacc || login.isLoggedIn());
  }

  private void showStatistics()
  {
    // The counts come back in the order Papers, Paradigm Classes, Experiments, Locations,
    // Subjects, so a page listing 12, 3, 40, 500 and 600 shows them in that order.
    int[] s = login.getDatabaseStatistics(types[type.getSelectedIndex()]);
    stats.setText("Papers: "+s[0]+", Paradigm Classes: "+s[1]+", Experiments: "+s[2]
                  +", Locations: "+s[3]+", Subjects: "+s[4]);
  }

  private void getPapers()
  {
    // Splits on any run of spaces or commas, so " 3, 5  7" gives 3, 5 and 7; trim stops a leading
    // empty entry, but an empty field still gives one empty ID.
    List<String> list = new ArrayList<>(Arrays.asList(ids.getText().trim().split("[\\s,]+")));
    int pt = types[type.getSelectedIndex()];
    thread = new GetPaperThread();
    // The local path needs no URL, name or key.
    if(tacc)
      thread.initLocalThread(this,list,pt);
    else
      thread.initThread(this,list,login.getPapersURL(),login.getUserName(),login.getLoginKey(),pt);
    // Cleared before the start so results of an earlier download don't show while this one runs.
    output.setText("");
    thread.start();
  }

  /** shows the progress of the download, and what it got when it is done */
  public void updateProgress(String message, float p, boolean done)
  {
    // p runs from 0 to 1, so 0.375 shows as 38; done always shows 100 whatever p was last.
    progress.setValue(Math.round((done ? 1 : p)*100));
    progress.setString(done ? "Done" : message);
    // Progress-only updates stop here, before the thread's results are read.
    if(!done)
      return;
    PaperXML paperXML = new PaperXML();
    StringBuilder sb = new StringBuilder();
    // Each document is turned back into text, with a blank line between papers.
    for(Document d : thread.getDocuments())
      sb.append(paperXML.toString(d)).append("\n\n");
    sb.append("IDs left: ").append(thread.getRemaining()).append("\n");
    sb.append("Errors: ").append(thread.getErrors()).append("\n");
    output.setText(sb.toString());
    showLogin();
  }

  public static void main(String[] args)
  {
    // The window is built and shown on Swing's event thread.
    SwingUtilities.invokeLater(() -> new SleuthFrame().setVisible(true));
  }
}
