/*
 * Stand-in for the Facebook SDK's share medium: a photo or video of a ShareMediaContent.
 */
package com.facebook.share.model;

public abstract class ShareMedia {
}
