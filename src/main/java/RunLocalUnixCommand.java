/*
 * Runs one external command and keeps every line it writes to standard output in outStore. All of
 * this happens inside the constructor, so the lines can be read as soon as construction returns.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Runs a command with the given environment and keeps the lines of its standard output.
 */
public class RunLocalUnixCommand {

  public String[] outStore;

  public RunLocalUnixCommand(String command, String[] envp) throws IOException {
    // exec splits the command string at whitespace, and a null envp inherits this process's
    // environment.
    Process p = Runtime.getRuntime().exec(command, envp);
    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
    Vector store = new Vector();
    String line = "";
    while ((line = br.readLine()) != null) {
      store.addElement(line);
    }
    outStore = new String[store.size()];
    store.copyInto(outStore);
  }
}
