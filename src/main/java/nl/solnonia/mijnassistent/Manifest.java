package nl.solnonia.mijnassistent;

/* Declares the C2D_MESSAGE permission of this application. */

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is the application package followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="nl.solnonia.mijnassistent.permission.C2D_MESSAGE";
    }
}
