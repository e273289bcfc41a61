/*
 * Stand-in for Facebook's Sharer (a sign-in and share service, not rebuilt here): the result of a
 * share.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
