/*
 * Plain bean for one blood pressure reading and its time string. The integer setters do no
 * validation, so 0 can mean either an unset value or a reading of zero.
 */
package com.fw.gps.model;

/**
 * One blood pressure measurement: diastolic (diya), systolic (gaoya) and pulse (maibo).
 */
public class PressureRecord {
	private String time;
	private int diya;
	private int gaoya;
	private int maibo;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getDiya() {
		return diya;
	}

	public void setDiya(int diya) {
		this.diya = diya;
	}

	public int getGaoya() {
		return gaoya;
	}

	public void setGaoya(int gaoya) {
		this.gaoya = gaoya;
	}

	public int getMaibo() {
		return maibo;
	}

	public void setMaibo(int maibo) {
		this.maibo = maibo;
	}
}
