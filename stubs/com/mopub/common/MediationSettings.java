/*
 * Stand-in for the MoPub SDK's MediationSettings marker type (no mediated network here).
 */
package com.mopub.common;

public interface MediationSettings {
}
