/*
 * Stand-in for the Tapjoy SDK's TJActionRequest (a reward or purchase request from shown content).
 */
package com.tapjoy;

public interface TJActionRequest {
}
