/*
 * Stand-in for the Tapjoy SDK's TJError: a failed content request (the project reads none of its
 * members).
 */
package com.tapjoy;

public class TJError {
}
