/*
 * Fixed indices 0 to 4 for five entries, with num holding the count, 5.
 */
package com.prisalor.myroom;

class Items {
	static final int SETTINGS = 0;
	static final int SAMPLE_PROJECT = 1;
	static final int TEMPLATES = 2;
	static final int DETAILS = 3;
	static final int HELP = 4;
	static final int num = 5;
}
