// Stand-in: Play services' sign-in failure (no registry serves Play services).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
