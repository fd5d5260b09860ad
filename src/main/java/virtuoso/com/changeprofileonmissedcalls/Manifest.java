/*
 * Holds a custom permission name as a string constant.
 */
package virtuoso.com.changeprofileonmissedcalls;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "projektcore.com.changesoundprofilebasedoncalls.permission.C2D_MESSAGE";
  }
}
