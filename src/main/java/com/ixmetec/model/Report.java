/*
 * Holder for one report filed by one user against another, with a reason. The full constructor
 * goes through the setters, and the no-argument form starts every field as an empty string, so the
 * getters never return null unless a setter is given null.
 */
package com.ixmetec.model;

public class Report {
	private String from;
	private String reported;
	private String motive;
	
	public Report(String from, String reported, String motive) {
		setFrom(from);
		setReported(reported);
		setMotive(motive);
	}
	
	public Report() {
		from = "";
		reported = "";
		motive = "";
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	public void setReported(String reported) {
		this.reported = reported;
	}

	public String getReported() {
		return reported;
	}

	public void setMotive(String motive) {
		this.motive = motive;
	}

	public String getMotive() {
		return motive;
	}
}
