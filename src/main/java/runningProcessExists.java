/*
 * Answers whether any process is running from the given files and returns a Boolean. For platform
 * ids 453, 23, 173, 267, 610, 197 and 2 it runs fuser directly over the files that exist. It
 * returns true when the first output line holds at least one token. Every other platform hands the
 * files to getRunningProcess under its multiParamName key and maps the outcome: a thrown
 * RunningProcessException means true, an empty return means false, and any other query exception
 * is rethrown.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQuery;
import oracle.sysman.oii.oiil.OiilQueryException;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oii.oiix.OiixVectorOps;

/**
 * Usage: Vector inputs = new Vector();
 *        String[] filenames = new String[2];
 *        filenames[0] = new String(filepathone);
 *        filenames[1] = new String(filepathtwo);
 *        inputs.addElement(new OiilActionInputElement("fileNames", filenames));
 *        Boolean retVal = (Boolean) gp.performQuery(inputs);
 */
public class runningProcessExists implements OiilQuery {

  /**
   * This class never changes the path and adds no fuser options, unlike getRunningProcess.
   */
  public static String fusercmd = "/usr/sbin/fuser";

  /**
   * Returns true if at least one process is running from fileNames
   */
  public Object performQuery(Vector inputs) throws OiilQueryException {
    int platID = OiixPlatform.getCurrentPlatform();

    if(platID == 453 || platID == 23 || platID == 173 || platID == 267 || 
       platID == 610 || platID == 197 || platID == 2) {

             boolean  retVal = false;
             String[] files = (String[]) retItem(inputs, "fileNames");
             Process fusr = null;
             Vector fuserArgs = new Vector();
   
             // Null or empty input returns false without starting fuser.
             if(files == null)
               return new Boolean(retVal);
   
             if(files.length < 1)
               return new Boolean(retVal);
   
             // Files that do not exist are skipped. When none exist, fuser is started with no file
             // operands.
             for (int f = 0; f < files.length; f++) {
               File file = new File(files[f]);
               if (file.exists()) {
                 fuserArgs.addElement(files[f]);
               }
             }
   
             fuserArgs.insertElementAt(fusercmd, 0);
             try {
                 // Error output is discarded, so the line read below comes only from standard
                 // output.
                 fusr = new ProcessBuilder(fuserArgs).redirectError(new File("/dev/null")).start();
             }
             catch (IOException ioex) {
                 String ioName = "RuntimeException";
                 String ioString =  OiQueryFileRes.getString("RuntimeException_desc");
                 throw new OiilQueryException(ioName, ioString);
             }
           
             InputStreamReader fusrIs   = new InputStreamReader(fusr.getInputStream());
             BufferedReader    fusrBr   = new BufferedReader(fusrIs);
   
             try {
                    // Only the first line is inspected, split on spaces. "12 34" gives two tokens,
                    // while a missing line or a line of only spaces returns false.
                    String fline = fusrBr.readLine();
                    if (fline ==  null)
                          return new Boolean(retVal);
                    StringTokenizer pidstrtok = new StringTokenizer (fline, " ");
                    String[] runningPid = new String[pidstrtok.countTokens()];
                    int i = 0;

                    while (pidstrtok.hasMoreTokens()) {
              		runningPid[i] = pidstrtok.nextToken();
                        i++;
                    }
                    // The line is read before waitFor, so a full pipe cannot stall fuser.
                    try {
                      fusr.waitFor();
                    }
                    catch (InterruptedException itse) {
                        String ioName = "RuntimeException";
                        String ioString =  OiQueryFileRes.getString("RuntimeException_desc");
                        throw new OiilQueryException(ioName, ioString);
                    }
                  
                   // Any token at all counts as a process. The tokens are not checked to be
                   // numbers.
                   if (runningPid.length <= 0)
                        return new Boolean(retVal);
             }
             catch (IOException ioe) {
                 String ioName = "RuntimeException";
                 String ioString =  OiQueryFileRes.getString("RuntimeException_desc");
                 throw new OiilQueryException(ioName, ioString);
             }

       // A first output line with a token counts as a running process.
       return new Boolean(true);
    } else {
     // The key read here is fileNames, and it is re-wrapped under multiParamName for
     // getRunningProcess.
     String[] files = (String[]) retItem(inputs, "fileNames");
     getRunningProcess gp = new getRunningProcess();

     Vector gpInputs = new Vector();
     gpInputs.addElement(new OiilActionInputElement("multiParamName", files));
     String gpRet = null;
      try {
           // The cast holds because getRunningProcess only returns the empty string. Found
           // processes arrive as an exception instead.
           gpRet = (String) gp.performQuery(gpInputs);
      } catch (OiilQueryException q) {
               // a RunningProcessException means running processes were found
               String msg = q.getMessage();
               String ioString =  OiQueryFileRes.getString("RunningProcessException_desc");
               // Only the exception kind is recognised, by finding the RunningProcessException
               // text inside the message. A RuntimeException from getRunningProcess has a
               // different text and is rethrown unchanged.
               if( msg.indexOf(ioString) == -1 )
                     throw q;
               return new Boolean(true);
         }
      // For example a null file array makes getRunningProcess return "" and this branch return
      // false.
      if(gpRet.trim().equals("")) {
              return new Boolean(false);
      }
     return new Boolean(true);
   }
  }

  /**
   * Retrieves the parameter specified from this query
   */
  public Object retItem(Vector inputs, String param)
  {
    int pos = OiixVectorOps.vectIndexOf(inputs, param);
    if(pos == -1)
       return null;

    OiilActionInputElement aie = (OiilActionInputElement) inputs.elementAt(pos);
    return aie.getObject();
  }

  public static void main(String[] args) {
      runningProcessExists gp = new runningProcessExists();
      Vector inputs = new Vector();
      String[] filenames = new String[1];
      filenames[0] = "/home/user1/oraclehomes/oms91/bin/dbsnmp";

      int platID = OiixPlatform.getCurrentPlatform();
     
      if(platID == 453 || platID == 23 || platID == 173 || platID == 267 || 
         platID == 610 || platID == 197 || platID == 2) {

	     inputs.addElement(new OiilActionInputElement("fileNames", filenames));
       } else {
            // ssgetRunningProcessClassW32 loads its native libraries from the directory named by
            // this property.
            System.setProperty("oracle.installer.NatLibDir", "/project/qa/smp/pv1/install/libraries/queries/runningprocesses/");
            // On these platforms the command-line arguments are used as the file list, and the
            // sample path is ignored.
            inputs.addElement(new OiilActionInputElement("fileNames", args));
         }

      try  {
          Boolean retVal = (Boolean) gp.performQuery(inputs);
          System.out.println("Returned value : " + retVal);
      } catch(OiilQueryException q)  {
                   System.out.println(q.getMessage());
      }
      return;
  }
}
