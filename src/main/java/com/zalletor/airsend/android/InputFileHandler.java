/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalletor.airsend.android;

public class InputFileHandler {
}
