// Stand-in for the installer host's platform lookup: the id in the system property oii.platform
// when it is set, else 46, a Linux id.
package oracle.sysman.oii.oiix;

public class OiixPlatform {

  public static int getCurrentPlatform() {
    return Integer.parseInt(System.getProperty("oii.platform", "46"));
  }
}
