/*
 * Stand-in for Firebase Authentication's user: the user of a successful sign-in.
 */
package com.google.firebase.auth;

public class FirebaseUser {
	FirebaseUser() {
	}
}
