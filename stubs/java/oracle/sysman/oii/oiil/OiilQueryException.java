// Stand-in for the installer host's query API: the error a query reports, with a name and a
// description; the message is the description.
package oracle.sysman.oii.oiil;

public class OiilQueryException extends Exception {

  public OiilQueryException(String name, String description) {
    super(description);
  }
}
