/*
 * Downloads paper XML documents for a list of IDs on a background progress thread, either by
 * posting a request document to a servlet or, in local mode, by reading a database table directly.
 * initThread or initLocalThread must be called before run; each builds the request document, picks
 * the database name from the paper type and resets the result and error lists. run works through
 * the shared ID list and removes each ID once its paper is parsed or rejected, so getRemaining
 * afterwards returns the IDs that never succeeded. A failure skips to the next ID after a pause,
 * and a failure cap or a second pass ends the run.
 */
package org.vallavik.sleuth;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.vallavik.gui.View;
import org.vallavik.paper2.Experiment;
import org.vallavik.paper2.Locations;
import org.vallavik.paper2.Paper;
import org.vallavik.paperio.PaperRequestXML;
import org.vallavik.paperio.PaperXML;
import org.vallavik.paperio.ResultXML;
import org.vallavik.paperio.sql.DBConnection;
import org.vallavik.paperio.sql.SQLEngine;
import org.vallavik.util.ProgressThread;
import org.w3c.dom.Document;

/**
 * Downloads paper documents, either from a servlet or directly from a database.
 */
public class GetPaperThread
    extends ProgressThread
{

  /**
   * Parsed papers in the order they finished, which after retries can differ from the order of the
   * IDs.
   */
  private ArrayList<Document> documents;
  /**
   * The caller's own list: run removes entries from it, so the caller sees it shrink as papers
   * arrive.
   */
  private List<String> ids;
  private String url;
  /**
   * Error texts for the caller; most paths skip duplicates, so a repeated failure of one kind is
   * listed once.
   */
  private ArrayList<String> errors;

  private boolean debugResponse = false;

  private PaperRequestXML requestXML;
  private Document request;
  private ResultXML rejectXML;
  private PaperXML paperXML;

  public static String ERROR_USER_CANCEL = "Cancelled";

  /**
   * True selects the direct database path instead of the servlet.
   */
  private boolean tacc;
  /**
   * Paper type constant from Paper; it picks the database name and, in local mode, which
   * connection to open.
   */
  private int pt;

  public GetPaperThread()
  {
    setThreadName("GetPaperThread");
    setProgressString("Downloading Papers...");
  }

  public void initThread(View v, List<String> paperIDs, String url,
                         String userName, byte[] loginKey, int pt)
  {
    // Prints tacc before it is reset, so it shows whatever an earlier init left.
    System.err.println("GetPaperThread.initThread: tacc = " + tacc);
    this.pt = pt;
    tacc = false;
    System.err.println("GetPaperThread.initThread: tacc = " + tacc);

    setView(v);
    ids = paperIDs;
    this.url = url;

    requestXML = new PaperRequestXML(null);
    request = requestXML.newDocument();
    requestXML.setLogin(request, userName, loginKey);
    // Anatomical papers map to "VBM", functional ones to "Functional", and any other type to
    // "Resting".
    if (pt == Paper.PAPER_TYPE_ANAT)
    {
      requestXML.setDatabase(request, "VBM");
    }
    else if (pt == Paper.PAPER_TYPE_FUNC)
    {
      requestXML.setDatabase(request, "Functional");
    }
    else
    {
      requestXML.setDatabase(request, "Resting");
    }

    rejectXML = new ResultXML(null);

    documents = new ArrayList<>(ids.size());
    errors = new ArrayList<>(0);

    paperXML = new PaperXML();
  }

  /**
   * Local mode takes no URL or login; the request document only carries the ID and database name.
   */
  public void initLocalThread(View v, List<String> paperIDs, int pt)
  {
    this.pt = pt;
    tacc = true;
    System.err.println("GetPaperThread.initLocalThread: tacc = " + tacc);

    setView(v);
    ids = paperIDs;

    requestXML = new PaperRequestXML(null);
    request = requestXML.newDocument();
    if (pt == Paper.PAPER_TYPE_ANAT)
    {
      requestXML.setDatabase(request, "VBM");
    }
    else if (pt == Paper.PAPER_TYPE_FUNC)
    {
      requestXML.setDatabase(request, "Functional");
    }
    else
    {
      requestXML.setDatabase(request, "Resting");
    }

    rejectXML = new ResultXML(null);

    documents = new ArrayList<>(ids.size());
    errors = new ArrayList<>(0);

    paperXML = new PaperXML();
  }

  @Override
  public void stopPlease()
  {
    // Adds the cancel marker so a caller can tell a cancelled run from one that finished.
    super.stopPlease();
    errors.add(ERROR_USER_CANCEL);
  }

  public List<String> getRemaining()
  {
    return ids;
  }

  public ArrayList<Document> getDocuments()
  {
    return documents;
  }

  public ArrayList<String> getErrors()
  {
    return errors;
  }

  /**
   * Sleeps for the given milliseconds and reports on stderr if the sleep returned early, for
   * example after an interrupt.
   */
  private void waitPlease(long time)
  {
    long start = System.currentTimeMillis();

    long diff = System.currentTimeMillis() - start;
    if (diff >= time)
    {
      return;
    }

    try
    {
      sleep(time);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    diff = System.currentTimeMillis() - start;
    if (diff < time)
    {
      System.err.println("GetPaperThread: only delayed " + diff + " milliseconds, not " + time);
    }
  }

  @Override
  public void run()
  {
    // A run cancelled before it starts returns without calling setDone.
    if (stop)
    {
      return;
    }

    int nFailures = 0;
    // One failure count is shared by all IDs; once it reaches 15, the run ends.
    final int maxFailures = 15;

    int nCycles = 0;
    // Each wrap of index back to zero counts as a cycle; the second wrap ends the run, so each ID
    // is tried in at most two passes.
    final int maxCycles = 2;

    int index = 0;
    int tally = 0;
    int nPapers = ids.size();
    // Each paper takes three progress steps (request opened, response fetched, parsed). With 4
    // papers denom is 12, and after the first paper progress is 3/12 = 0.25.
    final float denom = 3 * nPapers;
    String id;
    URLConnection connection;
    OutputStream out;
    String xml;

    debug = false;

WHILE:
    while (!stop && ids.size() > 0)
    {
      if (debug)
      {
        System.err.println("GetPaperThread\nindex: " + index + " of " + ids.size() + ", tally: " + tally + " of " + nPapers);
      }

      // Index only reaches the end after failures have skipped entries, because success and
      // rejection remove the current entry instead of advancing.
      if (index == ids.size())
      {
        index = 0; // cycles back to beginning of what remains

        if (++nCycles >= maxCycles)
        {
          setDone();
          updateUI();
          return;
        }
      }

      int nRemaining = nPapers - tally;
      setProgressString("Downloading " + nRemaining + " more papers...");
      setProgress(tally * 3 / denom);
      updateUI();

      // This segment requests the next paper
      connection = null;
      out = null;
      if (!tacc)
      {
        try
        {
          // A new servlet connection is opened for every paper; on failure this ID is skipped for
          // now and tried again on the next pass.
          connection = SleuthLogin.getSlowServletConnection(url);
          out = connection.getOutputStream();
        }
        catch (IOException e)
        {
          e.printStackTrace();

          String reason = e.toString();
          if (!errors.contains(reason))
          {
            errors.add(reason);
          }

          if (debug)
          {
            System.err.println("GetPaperThread\n" + reason);
          }

          // The count rises inside this print and is then compared, as in the other failure
          // branches.
          System.err.println("GetPaperThread #fail " + (++nFailures)); // debug

          if ((nFailures < maxFailures) && (nCycles < maxCycles))
          {
            ++index; // skip the failure

            waitPlease(5000); // wait 5 seconds before retry

            continue WHILE;
          }
          else
          {
            setDone();
            updateUI();
            return;
          }
        }
      }

      setProgress((tally * 3 + 1) / denom);
      updateUI();

      id = ids.get(index);

      if (debug)
      {
        System.err.println("paper_id => " + id);
      }

      // id must be numeric. One that is not is dropped with its error, as a rejection is.
      try
      {
        requestXML.setID(request, Integer.parseInt(id)); // must do BEFORE toString()
      }
      catch (NumberFormatException e)
      {
        errors.add(e.toString());
        // Removing the entry instead of advancing leaves the next ID at the same index.
        ids.remove(index);  // does not re-download
        continue WHILE;
      }

      xml = "";
      if (!tacc)
      {
        try
        {
          // writeUTF sends a two-byte length followed by modified UTF-8, so a request whose
          // encoding exceeds 65535 bytes raises UTFDataFormatException.
          DataOutputStream dataOut = new DataOutputStream(out);
          dataOut.writeUTF(requestXML.toString(request));

          if (debug)
          {
            System.err.println(requestXML.toString(request));
          }

          dataOut.flush();
          // Closing the output stream completes the request before the response is read below.
          dataOut.close();
        }
        catch (UTFDataFormatException utf)
        {
          utf.printStackTrace();

          String reason = utf.toString();
          if (!errors.contains(reason))
          {
            errors.add(reason);
          }

          if (debug)
          {
            System.err.println("GetPaperThread " + reason);
          }

          if ((++nFailures < maxFailures) && (nCycles < maxCycles))
          {
            ++index; // skip the failure

            waitPlease(5000); // wait 5 seconds before retry

            continue WHILE;
          }
          else
          {
            setDone();
            updateUI();
            return;
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();

          String reason = e.toString();
          if (!errors.contains(reason))
          {
            errors.add(reason);
          }

          if (debug)
          {
            System.err.println("GetPaperThread " + reason);
          }

          if ((++nFailures < maxFailures) && (nCycles < maxCycles))
          {
            ++index; // skip the failure

            waitPlease(5000); // wait 5 seconds before retry

            continue WHILE;
          }
          else
          {
            setDone();
            updateUI();
            return;
          }
        }
      }
      else
      {
        // this segment is for accessing a database directly
        String sql = "select xml from paper_xml_tbl where paper_id = " + id;
        // A fresh connection is opened for each paper, to the schema that matches the paper type.
        DBConnection dbc = new DBConnection();
        if (pt == Paper.PAPER_TYPE_ANAT)
        {
          dbc.connectToTaccVbm();
        }
        else if (pt == Paper.PAPER_TYPE_FUNC)
        {
          dbc.connectToTaccBMap();
        }
        else
        {
          dbc.connectToTaccResting();
        }
        SQLEngine sqle = new SQLEngine(dbc.getConnection(), sql);
        sqle.doQuery();
        ResultSet rs = sqle.getResultSet();

        try
        {
          // If several rows match, the last xml wins. If none match, or the query failed, xml stays
          // empty and the parse step counts a failure.
          while (rs != null && rs.next())
          {
            xml = rs.getString("xml");
          }
        }
        catch (SQLException e)
        {
          String reason = e.getMessage();
          errors.add(reason);
        }

        // Query resources are released before parsing, whether or not a row was read.
        sqle.doClose();
      }

      setProgress((tally * 3 + 2) / denom);
      updateUI();

      if (debug)
      {
        System.err.println("GetPaperThread: XML");
      }
      BufferedInputStream bin = null;
      if (!tacc)
      {
        try
        {
          bin = new BufferedInputStream(connection.getInputStream());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        // The peeked start of the response only serves to find the DTD name; the full body is then
        // parsed from bin.
        String xmlPeek = SleuthLogin.debugStream(bin, 150);  // debug;

        if (debugResponse)
        {
          System.err.println("GetPaperThread: peek\n" + xmlPeek);
        }

        // the DTD name in the response tells a rejection from a paper
        String dtdTag = "vallavik.org/DTDs/";
        String dtd = xmlPeek;
        // A response containing "vallavik.org/DTDs/PaperRequest.dtd" gives dtd
        // "vallavik.org/DTDs/PaperRequest.dtd". Without the tag, dtd is null and the body is
        // parsed as a paper.
        if (dtd.indexOf(dtdTag) != -1)
        {
          dtd = dtd.substring(dtd.indexOf(dtdTag));
          if (dtd.indexOf("\"") != -1)
          {
            dtd = dtd.substring(0, dtd.indexOf("\""));
          }
        }
        else
        {
          dtd = null;
        }
        // A response naming the PaperRequest DTD is read as a request document, and its message is
        // recorded against the current ID.
        boolean reject = (dtd != null && dtd.indexOf("PaperRequest") != -1);
        if (reject)
        {
          Document reason = requestXML.parse(bin);
          String message = ids.get(index) + " " + requestXML.getMessage(reason);
          if (!errors.contains(message))
          {
            errors.add(message);
          }
          System.err.println("GetPaperThread: PaperRequest reject - " + message);

          ids.remove(index);  // does not re-download

          continue WHILE;
        }

        // A response naming a Result DTD is a rejection too; its message is recorded and the ID is
        // dropped.
        reject = dtd != null && dtd.indexOf("DTDs/Result") != -1;
        if (reject)
        {
          Document reason = rejectXML.parse(bin);
          String message = ids.get(index) + " " + rejectXML.getMessage(reason);
          if (!errors.contains(message))
          {
            errors.add(message);
          }
          System.err.println("GetPaperThread: Result reject - " + message);

          ids.remove(index);  // does not re-download

          continue WHILE;
        }
      }

      // this segment parses the response into a document
      try
      {
        if (debug)
        {
          System.err.println("GetPaperThread: XML download");
        }

        Document d = null;

        if (tacc)
        {
          // An empty xml, from no matching row or a failed query, leaves d null, which counts as a
          // failure.
          if (xml.length() > 0)
          {
            d = paperXML.parse(xml);
          }
        }
        else
        {
          d = paperXML.parse(bin);
        }

        if (d == null)
        {
          // Throwing here sends an unreadable paper to the same catch as a parse exception, so it
          // is retried like any other failure.
          throw new Exception("Unable to read data for paper #" + ids.get(index));
        }

        documents.add(d);

        if (debugResponse)
        {
          System.err.println("GetPaperThread result:\n" + d);
        }

        tally++;
        // Removing the finished ID keeps the next one at this index, so index does not move on
        // success.
        ids.remove(index);
      }
      catch (Exception e)
      {
        String reason = e.toString();
        if (!errors.contains(reason))
        {
          errors.add(reason);
        }

        if (debug)
        {
          System.err.println("GetPaperThread\n" + reason);
        }

        if ((++nFailures < maxFailures) && (nCycles < maxCycles))
        {
          ++index; // skip the failure

          // A parse failure waits 2 seconds, while a connection or send failure waits 5.
          waitPlease(2000);

          continue WHILE;
        }
        else
        {
          setDone();
          updateUI();
          return;
        }
      }
    } // while

    // Reached after every ID has been downloaded or rejected, or when the run is cancelled.
    setDone();
    updateUI();
  }

  /**
   * Reorders the experiments and their locations by their IDs.
   */
  private void sortPaper(Paper p)
  {

    if (p == null)
    {
      System.err.println("GetPaperThread.sortPaper(null)");
      return;
    }

    int nExp = 0;
    if (p.experiments != null)
    {
      nExp = p.experiments.length;
    }
    Experiment[] array = new Experiment[nExp];

    for (int j = 0; j < nExp; j++)
    {
      // Experiment_ID is taken as 1-based, so an experiment with ID 3 lands at array[2]; the IDs
      // must be exactly 1 to nExp with no duplicates, or the index goes out of range or leaves a
      // null slot.
      int indexE = p.experiments[j].Experiment_ID - 1;
      array[indexE] = p.experiments[j];

      int nLoc = 0;
      if (array[indexE].locations != null)
      {
        nLoc = array[indexE].locations.length;
      }
      Locations[] locs = new Locations[nLoc];

      for (int k = 0; k < nLoc; k++)
      {
        // Location_ID is used as a 0-based index, so the locations of an experiment need IDs 0 to
        // nLoc-1.
        int indexL = array[indexE].locations[k].Location_ID;
        locs[indexL] = array[indexE].locations[k];
      }
      for (int k = 0; k < nLoc; k++)
      {
        // The sorted locations are written back into the experiment's existing array instead of
        // replacing it.
        array[indexE].locations[k] = locs[k];
      }
    }
    for (int j = 0; j < nExp; j++)
    {
      // The experiments are copied back in ID order only after every experiment has been placed.
      p.experiments[j] = array[j];
    }
  }
}
