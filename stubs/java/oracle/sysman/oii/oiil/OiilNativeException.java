// Stand-in for the installer host's query API: the error that a native query method throws.
package oracle.sysman.oii.oiil;

public class OiilNativeException extends Exception {

  public OiilNativeException(String description) {
    super(description);
  }
}
