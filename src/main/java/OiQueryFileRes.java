/**
 * The descriptions that the queries put in the errors they report.
 */
public class OiQueryFileRes {

  /**
   * Keys must match exactly. The tests build their expected messages from these same strings, and
   * an unknown key gives null.
   */
  public static String getString(String key) {
    if (key.equals("RuntimeException_desc"))
      return "The command that finds the running processes could not be run.";
    if (key.equals("RunningProcessException_desc"))
      return "These processes are running from the given files:";
    return null;
  }
}
