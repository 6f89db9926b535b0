/*
 * Immutable record built from a seven-element string array whose slots are name, title, subtitle,
 * score, category, flag and kind.
 */
package com.ellelix.android.packages;

public class AppEntry {

    public final int score;
    public final String category;
    public final int kind;
    public final String name;
	public final String title;
	public final String subtitle;
	public final boolean flagged;
	
	/**
	 * Throws if sData has fewer than seven elements or if score or kind is not an integer; flagged
	 * is true only for the exact string "1".
	 */
	public AppEntry(String[] sData) {
		name=sData[0];
		title=sData[1];
		subtitle=sData[2];
		score=Integer.parseInt(sData[3]);
		category=sData[4];
		flagged=sData[5].equals("1");
		kind=Integer.parseInt(sData[6]);
	}
}
