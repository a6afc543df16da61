/**
 * Example: does the host's part for the native query, printing the name of each process that
 * runs from the files given as arguments.
 */
public class NativeRunningProcesses {

  public static void main(String[] args) throws Exception {
    // Each argument is a file path. The returned array holds one name per process found, and an
    // empty array prints nothing.
    String[] names = ssgetRunningProcessClassW32.ssgetRunningProcessW32(args, "false");
    for (int i = 0; i < names.length; i++)
      System.out.println(names[i]);
  }
}
