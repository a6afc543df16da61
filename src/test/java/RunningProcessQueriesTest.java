/*
 * Tests the running-process queries against real processes. Each test starts copies of /bin/sh
 * under chosen names in a temporary folder, so those copies are the files the processes run from
 * and their names show up in ps. Queries get their file paths from a Vector holding one named
 * input element. Some tests change the oii.platform property or the static
 * getRunningProcess.command and fusercmd fields, which all query instances share. stop puts these
 * back and kills every started process after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import oracle.sysman.oii.oiil.OiilActionInputElement;
import oracle.sysman.oii.oiil.OiilQueryException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunningProcessQueriesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Keeps every process that startCopy launches, so stop can destroy it even when a test fails
   * midway.
   */
  private Vector started = new Vector();

  /** Starts a copy of /bin/sh under the given name to run the script, and returns it. */
  private Process startCopy(String name, String script) throws Exception {
    File copy = new File(folder.getRoot(), name);
    // Files.copy without options fails when the target exists, so each name can be started only
    // once per test.
    Files.copy(new File("/bin/sh").toPath(), copy.toPath());
    copy.setExecutable(true);
    // sh -c runs the script in the copy itself, so the process's executable is the copy at this
    // path.
    Process p = new ProcessBuilder(copy.getPath(), "-c", script).start();
    started.addElement(p);
    return p;
  }

  /** Starts a copy of /bin/sh under the given name that waits, and returns its path. */
  private String startCopy(String name) throws Exception {
    // read n blocks on a stdin that is never written, so the process keeps running until stop
    // destroys it.
    startCopy(name, "read n");
    return new File(folder.getRoot(), name).getPath();
  }

  /**
   * The name must be the one the query looks up: here getRunningProcess gets multiParamName and
   * runningProcessExists gets fileNames.
   */
  private static Vector inputs(String name, String[] files) {
    Vector inputs = new Vector();
    inputs.addElement(new OiilActionInputElement(name, files));
    return inputs;
  }

  @After
  public void stop() {
    for (int i = 0; i < started.size(); i++)
      ((Process) started.elementAt(i)).destroy();
    // Restores the stub's default platform and the shared static fields, so values a test set do
    // not leak into the next test.
    System.clearProperty("oii.platform");
    getRunningProcess.fusercmd = "/usr/sbin/fuser";
    getRunningProcess.command = "/bin/ps -ef -o pid -o comm";
  }

  @Test
  public void getRunningProcessReportsSortedDistinctNames() throws Exception {
    // beta starts before alpha, so the expected "alpha beta" order comes from sorting, not from
    // start order.
    String beta = startCopy("beta");
    String alpha = startCopy("alpha");
    String idle = folder.newFile("idle").getPath();
    try {
      // alpha is listed twice and one path does not exist. The message must still name alpha once,
      // and the missing path adds nothing.
      new getRunningProcess().performQuery(inputs("multiParamName", new String[] {beta, alpha, alpha, "/no/such/file"}));
      fail("no RunningProcessException");
    } catch (OiilQueryException e) {
      // Found processes are reported by throwing: the description, a newline, then each name
      // preceded by a space.
      assertEquals(OiQueryFileRes.getString("RunningProcessException_desc") + "\n alpha beta", e.getMessage());
    }
    // Nothing runs from idle, so the query returns an empty string instead of throwing, and an
    // empty file list does the same.
    assertEquals("", new getRunningProcess().performQuery(inputs("multiParamName", new String[] {idle})));
    assertEquals("", new getRunningProcess().performQuery(inputs("multiParamName", new String[0])));
  }

  @Test
  public void getRunningProcessMatchesAPidOnlyToItsOwnPsLine() throws Exception {
    // the first process takes the second one's pid as its name, so its earlier ps line holds that pid
    Process first = startCopy("first", "read n; printf %s $n > /proc/$$/comm; echo; read n");
    Process second = startCopy("second", "echo $$; read n");
    // second prints its own pid first, so reading this line also waits until second is running.
    String pid = new BufferedReader(new InputStreamReader(second.getInputStream())).readLine();
    // first takes this pid as its own process name by writing it to /proc/$$/comm, which Linux
    // provides.
    first.getOutputStream().write((pid + "\n").getBytes());
    first.getOutputStream().flush();
    // Waits for the newline that first echoes after renaming, so ps already shows the new name
    // when the query runs.
    first.getInputStream().read();
    String[] files = {new File(folder.getRoot(), "first").getPath(), new File(folder.getRoot(), "second").getPath()};
    try {
      new getRunningProcess().performQuery(inputs("multiParamName", files));
      fail("no RunningProcessException");
    } catch (OiilQueryException e) {
      // first now shows as the pid text and second as "second", each once. The pid text sorts
      // first because digits come before letters.
      assertEquals(OiQueryFileRes.getString("RunningProcessException_desc") + "\n " + pid + " second", e.getMessage());
    }
  }

  @Test
  public void getRunningProcessLeavesOutAPidThatPsNoLongerLists() throws Exception {
    String[] files = {startCopy("alpha"), startCopy("gone")};
    System.setProperty("oii.platform", "453");
    // a ps that lists alpha alone, as if the other process had ended before it ran
    getRunningProcess.command = "/bin/ps -o pid,comm -C alpha";
    try {
      new getRunningProcess().performQuery(inputs("multiParamName", files));
      fail("no RunningProcessException");
    } catch (OiilQueryException e) {
      // gone is still running but is left out, because the ps output does not list it.
      assertEquals(OiQueryFileRes.getString("RunningProcessException_desc") + "\n alpha", e.getMessage());
    }
    // -C none lists no process, so the query returns an empty string although both processes still
    // run.
    getRunningProcess.command = "/bin/ps -o pid,comm -C none";
    assertEquals("", new getRunningProcess().performQuery(inputs("multiParamName", files)));
  }

  @Test
  public void runningProcessExistsAsksGetRunningProcessOnLinux() throws Exception {
    String running = startCopy("running");
    String idle = folder.newFile("idle").getPath();
    assertEquals(Boolean.TRUE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {running})));
    assertEquals(Boolean.FALSE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {idle})));
    // With no fileNames input at all, the query answers FALSE instead of throwing.
    assertEquals(Boolean.FALSE, new runningProcessExists().performQuery(new Vector()));
  }

  @Test
  public void runningProcessExistsRunsItsOwnFuserOnOtherUnix() throws Exception {
    String running = startCopy("running");
    String idle = folder.newFile("idle").getPath();
    System.setProperty("oii.platform", "453");
    // With platform id 453, the same TRUE and FALSE answers as in the test above must come back.
    assertEquals(Boolean.TRUE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {running})));
    assertEquals(Boolean.FALSE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {idle})));
  }

  @Test
  public void aFuserThatCannotRunIsARuntimeExceptionForBothQueries() throws Exception {
    String idle = folder.newFile("idle").getPath();
    System.setProperty("oii.platform", "87");
    // A fuser path that does not exist must make both queries throw an OiilQueryException whose
    // message is RuntimeException_desc.
    getRunningProcess.fusercmd = "/no/such/fuser";
    String desc = OiQueryFileRes.getString("RuntimeException_desc");
    try {
      new getRunningProcess().performQuery(inputs("multiParamName", new String[] {idle}));
      fail("no RuntimeException");
    } catch (OiilQueryException e) {
      assertEquals(desc, e.getMessage());
    }
    try {
      new runningProcessExists().performQuery(inputs("fileNames", new String[] {idle}));
      fail("no RuntimeException");
    } catch (OiilQueryException e) {
      assertEquals(desc, e.getMessage());
    }
  }

  @Test
  public void sortUniqueKeepsOneOfEachInOrder() {
    // The strings sort lexicographically, so 1234 < 56 < 7 even though 7 is the smallest number,
    // and the duplicates 56 and 7 appear once.
    assertEquals(Arrays.asList(new String[] {"1234", "56", "7"}),
                 new getRunningProcess().sortUnique(new String[] {"7", "56", "1234", "56", "7"}));
  }

  @Test
  public void nativeQueryNamesTheProcessesRunningFromTheFiles() throws Exception {
    String running = startCopy("running");
    // Points oracle.installer.NatLibDir at the build's target/native directory, given with a
    // trailing slash.
    System.setProperty("oracle.installer.NatLibDir", new File("target/native").getAbsolutePath() + "/");
    String[] names = ssgetRunningProcessClassW32.ssgetRunningProcessW32(new String[] {running}, "false");
    // Only containment is checked, not the order or length of the returned array.
    assertTrue(Arrays.asList(names).contains("running"));
  }
}
