/*
 * Stand-in for Facebook's FacebookException (a sign-in and share service, not rebuilt here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
