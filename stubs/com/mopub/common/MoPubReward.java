/*
 * Stand-in for the MoPub SDK's MoPubReward: only a parameter type here (the project reads none
 * of its members).
 */
package com.mopub.common;

public class MoPubReward {
}
