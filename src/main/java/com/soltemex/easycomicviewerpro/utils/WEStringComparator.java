package com.soltemex.easycomicviewerpro.utils;

import java.util.Comparator;

/**
 * Orders names the way a file explorer lists them: runs of digits compare by their number, so
 * "page2" comes before "page10", and other characters compare without regard to case.
 */
public class WEStringComparator implements Comparator<String> {

	public int compare(String a, String b) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = i, endB = j;
				while (endA < a.length() && Character.isDigit(a.charAt(endA))) endA++;
				while (endB < b.length() && Character.isDigit(b.charAt(endB))) endB++;
				// leading zeros do not count: "007" and "7" are the same number
				String numA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
				String numB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
				if (numA.length() != numB.length()) return numA.length() - numB.length();
				int cmp = numA.compareTo(numB);
				if (cmp != 0) return cmp;
				i = endA;
				j = endB;
			} else {
				int cmp = Character.toLowerCase(ca) - Character.toLowerCase(cb);
				if (cmp != 0) return cmp;
				i++;
				j++;
			}
		}
		if (i < a.length() || j < b.length()) return (a.length() - i) - (b.length() - j);
		return a.compareTo(b);
	}
}
