/*
 * Holds the package's push-message permission name as a constant.
 */
package gree.gii.mlbfulldeck;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="gree.gii.mlbfulldeck.permission.C2D_MESSAGE";
    }
}
