// Stand-in for the installer host's query API: the interface that a query class implements.
package oracle.sysman.oii.oiil;

import java.util.Vector;

public interface OiilQuery {
  public Object performQuery(Vector inputs) throws OiilQueryException;
}
