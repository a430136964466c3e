/*
 * Measures elapsed milliseconds: start() stamps the clock and returns this for chaining, and
 * current() recomputes the elapsed time and caches it for getExecTime().
 */
package com.melvevex.apphelpers;

public class CalcExec {

	private long startTime;
	private long execTime;
	
	public static CalcExec newInstance() {
		return new CalcExec();
	}
	
	public CalcExec start() {
		startTime = System.currentTimeMillis();
		return this;
	}
	
	public long current() {
		execTime = (System.currentTimeMillis() - startTime);
		return execTime;
	}
	
	public long getExecTime() {
		return execTime;
	}
}
