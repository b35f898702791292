/*
 * Stand-in for Firebase Authentication's sign-in result (the project only names the type).
 */
package com.google.firebase.auth;

public interface AuthResult {
}
