/*
 * Finds which processes have any of the given files open and reports their command names.
 * performQuery runs fuser over the files that exist and parses the pids from its output in a form
 * chosen by platform id. It sorts the pids and drops duplicates with sortUnique, then runs a ps
 * command and keeps the command column of each line whose first column is one of those pids. A
 * non-empty result is never returned: it is thrown as a RunningProcessException whose message ends
 * with the sorted, deduplicated names. The empty string is returned when no file, pid or matching
 * line is found, and other failures become a RuntimeException query exception.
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
 *        inputs.addElement(new OiilActionInputElement("multiParamName", filenames));
 *        new getRunningProcess().performQuery(inputs);
 */
public class getRunningProcess implements OiilQuery {

  /**
   * Used for every platform id except 46, 211 and 110. For those ids performQuery overwrites it
   * with linuxCommand plus the pid list, and since it is static that value stays in place for
   * later calls in the same JVM.
   */
  public static String command = "/bin/ps -ef -o pid -o comm";
  public static String fusercmd = "/usr/sbin/fuser";
  public static String suseFile = "/etc/SuSE-release";
  public static String redhatFile = "/etc/redhat-release";
  public static String linuxCommand = "ps -o pid,comm -p ";
  /**
   * String.matches needs the whole token to match, so "1234" passes while "1234c" does not.
   */
  public static String onlyNumbers = "\\d+";

  /**
   * Reports the processes running from the given files in the message of a
   * RunningProcessException; returns an empty string if none are found.
   */
  public Object performQuery(Vector inputs) throws OiilQueryException {
    int platID = OiixPlatform.getCurrentPlatform();

    Vector allProcesses = new Vector();
    String retVal = "";
    // A missing key gives null, and null or an empty array returns the empty string before fuser
    // is started.
    String[] files = (String[]) retItem(inputs, "multiParamName");
    Process fusr = null;
    Vector fuserArgs = new Vector();
    String pidList = "";

    if(files == null || files.length < 1)
      return retVal;

    // For ids 46, 211 and 110, fuser is taken from /bin when the SuSE release file exists.
    // Otherwise /sbin/fuser is used whether or not the Red Hat release file exists.
    if( platID == 46 || platID == 211 || platID == 110 ) {
            File sFile = new File(suseFile);
            if( sFile.exists() ) 
 	      fusercmd = "/bin/fuser";
            else  {
              File rFile = new File(redhatFile);
              if( rFile.exists() )
	        fusercmd = "/sbin/fuser"; 
              else 
                fusercmd = "/sbin/fuser";  
            }
     }

    // fusercmd is static, so the paths set here persist for later calls in the same JVM; the 610
    // options go to this call only.
    if(platID == 610) { 
          fuserArgs.addElement("-f");
          fuserArgs.addElement("-x");
    }
    if (platID == 30) {
      fusercmd = "/bin/fuser";
    }
    // Only existing files are passed on, each as one argument. For example, {"/a", "/gone"}
    // with only /a present gives the command "fuser /a".
    for (int f = 0; f < files.length; f++) {
      File file = new File(files[f]);
      if (file.exists()) {
        fuserArgs.addElement(files[f]);
      }
    }

    // ProcessBuilder reads the first element as the program, so the path goes in at index 0 after
    // the loop. This gives [fuser, options..., files...].
    fuserArgs.insertElementAt(fusercmd, 0);
    try {
        // Error output is discarded, so only standard output is parsed below.
        fusr = new ProcessBuilder(fuserArgs).redirectError(new File("/dev/null")).start();
    }
    catch (IOException ioex) {
        String ioName = "RuntimeException";
        // The message text is looked up by key, and the cause is not passed on.
        String ioString =  OiQueryFileRes.getString("RuntimeException_desc");
        throw new OiilQueryException(ioName, ioString);
    }

    // The process output is read before waitFor, so a full pipe cannot stall fuser.
    InputStreamReader fusrIs   = new InputStreamReader(fusr.getInputStream());
    BufferedReader    fusrBr   = new BufferedReader(fusrIs);

    try {
      String runningPid[];
      if(( (platID == 46) || (platID == 211) ||
                     ( platID == 110) )) {
            Vector store = new Vector();
            String fline = "";
            // Every output line is read. A leading token counts only if it is all digits, and each
            // later token that is not all digits loses its last character. For example "12 34e"
            // stores "12" and "34".
            while ( (fline = fusrBr.readLine()) != null) {
                StringTokenizer pidstrtok = new StringTokenizer (fline, " ");
                String firstToken = pidstrtok.nextToken();
                if(firstToken.matches(onlyNumbers)) {
                       store.addElement(firstToken);
                       // Builds a space-separated list, e.g. "12 34 ", that is later appended to
                       // linuxCommand.
                       pidList = pidList + firstToken + " ";
                }
                while(pidstrtok.hasMoreTokens()) {
                        String tempStore = pidstrtok.nextToken().trim();
                        boolean endsWithAlphabet = false;
                        if(!(tempStore.matches(onlyNumbers))) {
                             endsWithAlphabet = true;
                        }
                        // strip the trailing access-type letter from the pid
                        if(endsWithAlphabet) {
                              tempStore = tempStore.substring(0, tempStore.length()-1);
                        }
                        store.addElement(tempStore);
                        pidList = pidList + tempStore + " ";
               }
            }
            runningPid  = new String[store.size()];
            for(int i = 0; i < runningPid.length; i ++) {
                   runningPid[i] = (String)store.elementAt(i);
            }
      } else {
           // On other platforms only the first output line is read, and all of its tokens are
           // taken as pids. No output at all returns the empty string.
           String fline = fusrBr.readLine();
           if (fline ==  null)
                 return retVal;
           StringTokenizer pidstrtok = null;
           if( platID == 87 ) { 
                 pidstrtok = new StringTokenizer(fline, "\t");
           } else {
                 pidstrtok = new StringTokenizer(fline, " ");
            }

           runningPid = new String[pidstrtok.countTokens()];
           int i = 0;
	   while (pidstrtok.hasMoreTokens()) {
	  	 runningPid[i] = pidstrtok.nextToken().trim();
                 i++;
           }
       }
      try {
        // The exit status is not checked. An interrupt becomes a RuntimeException query exception.
        fusr.waitFor();
      }
      catch (InterruptedException itse) {
          String ioName = "RuntimeException";
          String ioString =  OiQueryFileRes.getString("RuntimeException_desc");
          throw new OiilQueryException(ioName, ioString);
      }

      // This check also keeps sortUnique from being called with an empty array.
      if (runningPid.length <= 0)
           return retVal;

      Vector sortedRunningPid = (Vector) sortUnique(runningPid);
      int sortlistsize = sortedRunningPid.size();

      RunLocalUnixCommand commandObject = null;
      // Ids 2 and 197 run the ps command with UNIX95=1 as the whole environment and keep each
      // matching line whole. The other ids pass an empty environment and later drop the pid
      // column.
      if(((platID == 2) || (platID == 197))) {
        String[] envp = {"UNIX95=1"}; 
        commandObject = new RunLocalUnixCommand(command, envp);
      } else {
          if ( (platID == 46) || (platID == 211) ||
                     ( platID == 110) )  {
               // For example pids 12 and 34 give "ps -o pid,comm -p 12 34 ", so only those
               // processes are listed.
               command = linuxCommand + pidList;
          }
          String[] envp = {};
          commandObject = new RunLocalUnixCommand(command, envp);
      }
      // The outStore array of the command object is treated as one ps output line per element.
      String[] lines = commandObject.outStore;
      for(int k = 0; k < lines.length; k++) {
       	   allProcesses.addElement(lines[k]);
      }

      Vector runProcesses = new Vector();
      String prostr = "";
      String expstr = "";

      // Appending a space to both sides keeps pid 12 from matching a line that starts with 123.
      for (int j = 0; j < sortlistsize; j++) {
         for (int all = 0; all < allProcesses.size(); all++) {
             prostr  = (String) allProcesses.elementAt(all);
             prostr = prostr.trim();
             // A pid matches the first line whose leading column is that pid; a pid with no line,
             // such as one that has ended, is left out.
             if (!(prostr + " ").startsWith(sortedRunningPid.elementAt(j) + " ")) {
                  continue;
             } else {

                  if(( (platID == 2) || (platID == 197) )) {
                       runProcesses.addElement(prostr.trim());
                  }
                  else {
                         // The text up to the first space is cut away, so "1234 xclock" becomes
                         // "xclock".
                         runProcesses.addElement(prostr.substring(prostr.indexOf(" ")).trim());
                  }

                 break;
             }
         }
      }
      if (runProcesses.size() <= 0)
           return retVal;
      String[] runNames = new String[runProcesses.size()];
      runProcesses.copyInto(runNames);
      // Two pids with the same command collapse into one name here.
      Vector sortRunProcesses = (Vector) sortUnique(runNames);
      for(int j = 0; j < sortRunProcesses.size(); j ++) {
           // Each name is prefixed with a space, so {"a","b"} gives " a b".
           expstr += " " + sortRunProcesses.elementAt(j);
      }

      String ioName = "RunningProcessException";
      String ioString =  OiQueryFileRes.getString("RunningProcessException_desc") + "\n" + expstr;
      // The result travels in the exception message: the RunningProcessException text, a newline,
      // then the names.
      throw new OiilQueryException(ioName, ioString);
    }
    catch (IOException ioe) {
        String ioName = "RuntimeException";
        String ioString =  OiQueryFileRes.getString("RuntimeException_desc");
        throw new OiilQueryException(ioName, ioString);
    }
  }

  /**
   * Retrieves the parameter specified from this query
   */
  public Object retItem(Vector inputs, String param)
  {
    // Returns the payload of the element found for the key, or null when vectIndexOf gives -1.
    int pos = OiixVectorOps.vectIndexOf(inputs, param);
    if(pos == -1)
       return null;

    OiilActionInputElement aie = (OiilActionInputElement) inputs.elementAt(pos);
    return aie.getObject();
  }

  /**
   * Sorts the array in place with an exchange sort in String.compareTo order, then keeps each
   * element that differs from its successor, plus the last one. For example {"30","12","30"} sorts
   * to {"12","30","30"} and yields ["12","30"]. Order is lexicographic, so "100" comes before
   * "99". Callers pass a non-empty array, because the last element is read unconditionally.
   */
  public Object sortUnique(String[] sortarr) {
    Vector sorted = new Vector();
    for(int i = 0; i < sortarr.length - 1; i ++ )  {
      for(int j = i + 1; j < sortarr.length ; j ++ )  {
        if(sortarr[i].compareTo(sortarr[j]) > 0)  {
          String temp = sortarr[i];
          sortarr[i] =  sortarr[j];
          sortarr[j] =  temp;
        }
      }
    }
    for(int i = 0; i < sortarr.length - 1; i ++ )  {
      if (!((sortarr[i]).equals(sortarr[i + 1])))  {
        sorted.addElement(sortarr[i]);
      }
    }
    sorted.addElement(sortarr[sortarr.length - 1]);
    return sorted;
  }

  public static void main(String[] args) {
      getRunningProcess gp = new getRunningProcess();

      Vector inputs = new Vector();
      String[] filenames = new String[1];
      filenames[0] = "/usr/bin/xclock";

      inputs.addElement(new OiilActionInputElement("multiParamName", filenames));
      try  {
          // A found process arrives as the exception, whose message is printed.
          gp.performQuery(inputs);
      } catch(OiilQueryException q)  {
           System.out.println(q.getMessage());
      }
      return;
  }
}
