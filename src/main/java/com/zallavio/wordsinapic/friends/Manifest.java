/*
 * Exposes the app's one custom permission name as a string constant.
 */
package com.zallavio.wordsinapic.friends;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.zallavio.wordsinapic.friends.permission.C2D_MESSAGE";
    }
}
