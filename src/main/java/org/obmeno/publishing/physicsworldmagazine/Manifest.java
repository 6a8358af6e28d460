/*
 * Holds custom permission names as string constants, reached through the nested permission class
 * as Manifest.permission fields.
 */
package org.obmeno.publishing.physicsworldmagazine;

public final class Manifest
{
    public static final class permission
    {
        /**
         * Each value is the package name, then .permission., then the constant's own name.
         */
        public static final String UA_DATA = "org.obmeno.publishing.physicsworldmagazine.permission.UA_DATA";
        public static final String C2D_MESSAGE = "org.obmeno.publishing.physicsworldmagazine.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "org.obmeno.publishing.physicsworldmagazine.permission.RECEIVE_ADM_MESSAGE";
    }
}
