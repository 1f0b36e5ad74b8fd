/*
 * Computes Fibonacci numbers by plain double recursion; main calls it with 10 and discards the
 * result.
 */
package com.prisalor.myroom.Viewer3D;

public class BubbleView {

	public static void main(String args[]) {
		new BubbleView().fib(10);
	}

	public int fib(int N){
		if(N == 0)
			return 0;
		if(N == 1)
			return 1;
		else
			return fib(N-1) + fib(N-2);
	}
}
