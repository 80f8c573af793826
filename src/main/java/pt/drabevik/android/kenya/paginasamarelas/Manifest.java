package pt.drabevik.android.kenya.paginasamarelas;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission string declared by this package for map data.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE="pt.drabevik.android.kenya.paginasamarelas.permission.MAPS_RECEIVE";
    }
}
