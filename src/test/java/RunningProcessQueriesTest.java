import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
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

  private Vector started = new Vector();

  /** Starts a copy of /bin/sleep under the given name and returns its path. */
  private String startCopy(String name) throws Exception {
    File copy = new File(folder.getRoot(), name);
    Files.copy(new File("/bin/sleep").toPath(), copy.toPath());
    copy.setExecutable(true);
    started.addElement(new ProcessBuilder(copy.getPath(), "60").start());
    return copy.getPath();
  }

  private static Vector inputs(String name, String[] files) {
    Vector inputs = new Vector();
    inputs.addElement(new OiilActionInputElement(name, files));
    return inputs;
  }

  @After
  public void stop() {
    for (int i = 0; i < started.size(); i++)
      ((Process) started.elementAt(i)).destroy();
    System.clearProperty("oii.platform");
    getRunningProcess.fusercmd = "/usr/sbin/fuser";
  }

  @Test
  public void getRunningProcessReportsSortedDistinctNames() throws Exception {
    String beta = startCopy("beta");
    String alpha = startCopy("alpha");
    String idle = folder.newFile("idle").getPath();
    try {
      new getRunningProcess().performQuery(inputs("multiParamName", new String[] {beta, alpha, alpha, "/no/such/file"}));
      fail("no RunningProcessException");
    } catch (OiilQueryException e) {
      assertEquals(OiQueryFileRes.getString("RunningProcessException_desc") + "\n alpha beta", e.getMessage());
    }
    assertEquals("", new getRunningProcess().performQuery(inputs("multiParamName", new String[] {idle})));
    assertEquals("", new getRunningProcess().performQuery(inputs("multiParamName", new String[0])));
  }

  @Test
  public void runningProcessExistsAsksGetRunningProcessOnLinux() throws Exception {
    String running = startCopy("running");
    String idle = folder.newFile("idle").getPath();
    assertEquals(Boolean.TRUE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {running})));
    assertEquals(Boolean.FALSE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {idle})));
    assertEquals(Boolean.FALSE, new runningProcessExists().performQuery(new Vector()));
  }

  @Test
  public void runningProcessExistsRunsItsOwnFuserOnOtherUnix() throws Exception {
    String running = startCopy("running");
    String idle = folder.newFile("idle").getPath();
    System.setProperty("oii.platform", "453");
    assertEquals(Boolean.TRUE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {running})));
    assertEquals(Boolean.FALSE, new runningProcessExists().performQuery(inputs("fileNames", new String[] {idle})));
  }

  @Test
  public void aFuserThatCannotRunIsARuntimeExceptionForBothQueries() throws Exception {
    String idle = folder.newFile("idle").getPath();
    System.setProperty("oii.platform", "87");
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
    assertEquals(Arrays.asList(new String[] {"1234", "56", "7"}),
                 new getRunningProcess().sortUnique(new String[] {"7", "56", "1234", "56", "7"}));
  }

  @Test
  public void nativeQueryNamesTheProcessesRunningFromTheFiles() throws Exception {
    String running = startCopy("running");
    System.setProperty("oracle.installer.NatLibDir", new File("target/native").getAbsolutePath() + "/");
    String[] names = ssgetRunningProcessClassW32.ssgetRunningProcessW32(new String[] {running}, "false");
    assertTrue(Arrays.asList(names).contains("running"));
  }
}
