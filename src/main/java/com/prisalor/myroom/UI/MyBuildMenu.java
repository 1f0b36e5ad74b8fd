/*
 * Declares an empty public class with no fields or methods.
 */
package com.prisalor.myroom.UI;

public class MyBuildMenu{}
