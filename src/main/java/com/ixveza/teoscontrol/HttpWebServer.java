/*
 * Declares an empty class with no fields or methods.
 */
package com.ixveza.teoscontrol;

public class HttpWebServer {}
