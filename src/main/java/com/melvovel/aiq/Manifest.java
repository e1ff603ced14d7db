/*
 * Declares one permission string constant whose value is its own field name.
 */
package com.melvovel.aiq;

public final class Manifest {
    public static final class permission {
        public static final String dollar_openBracket_applicationId_closeBracket =
                "dollar_openBracket_applicationId_closeBracket";
    }
}
