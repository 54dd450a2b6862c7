/*
 * Holds one permission name as a string constant in a nested class.
 */
package nl.evrelia.android.toothbrushtimer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "nl.evrelia.android.toothbrushtimer.permission.C2D_MESSAGE";

    }

}
