/*
 * Declares an empty package-private class with no members.
 */
package com.ellelix.android.packages;

class EmptyHolder {
	
	}
