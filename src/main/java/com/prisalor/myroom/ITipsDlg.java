/*
 * Getter and setter pair for a tips-shown flag.
 */
package com.prisalor.myroom;

public interface ITipsDlg {
	public boolean showTips();
	public void showTips(boolean v);
}
