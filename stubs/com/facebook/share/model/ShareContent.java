/*
 * Stand-in for the Facebook SDK's share content: what a ShareDialog shows.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
