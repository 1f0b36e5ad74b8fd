// Stand-in for the Facebook SDK's FacebookException (com.facebook): the error type of
// FacebookCallback.onError. This stand-in never raises it.
package com.facebook;

/**
 * Only a no-argument constructor exists here, unlike the SDK's message and cause constructors.
 */
public class FacebookException extends RuntimeException {
}
