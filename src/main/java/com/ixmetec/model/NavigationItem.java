/*
 * Data for one navigation entry: an icon resource id, a label and a count. The no-argument
 * constructor leaves them 0, null and 0.
 */
package com.ixmetec.model;

public class NavigationItem {
	public int resourceIcon;
	public String text;
	public int amount;
	
	public NavigationItem(int resourceIcon, String text, int amount) {
		this.resourceIcon = resourceIcon;
		this.text = text;
		this.amount = amount;
	}
	
	public NavigationItem() {
		
	}
}
