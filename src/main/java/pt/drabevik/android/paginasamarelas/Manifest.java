/*
 * Holds a custom permission name as a string constant for code to use.
 */
package pt.drabevik.android.paginasamarelas;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String MAPS_RECEIVE = "pt.drabevik.android.paginasamarelas.permission.MAPS_RECEIVE";
  }
}
