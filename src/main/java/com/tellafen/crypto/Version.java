/*
 * Holds a major.minor version number that orders numerically, parses from dotted text and prints
 * 0.0 as "unknown".
 */
package com.tellafen.crypto;

public class Version implements Comparable<Version> {

	public static final Version UNKNOWN = new Version(0, 0);

	private int majorVersion;
	private int minorVersion;

	public Version(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	@Override
	public int compareTo(Version v) {
		// Major decides first, and minor only breaks ties, so 2.0 is above 1.9 and 1.10 is above
		// 1.9.
		if(this.majorVersion > v.majorVersion) {
			return 1;
		} else if(this.majorVersion < v.majorVersion) {
			return -1;
		}
		if(this.minorVersion > v.minorVersion) {
			return 1;
		} else if(this.minorVersion < v.minorVersion) {
			return -1;
		}

		return 0;
	}

	@Override
	public String toString() {
		// Any version equal to 0.0, not only the UNKNOWN instance, prints as "unknown".
		if(this.compareTo(UNKNOWN) == 0) {
			return "unknown";
		}
		return new StringBuilder(String.valueOf(majorVersion)).append(".").append(minorVersion)
		        .toString();
	}

	public static Version parse(String str) throws IllegalArgumentException {
		// split takes a regex, so the dot is escaped. Trailing empty parts are dropped, so "1."
		// yields one part and is rejected, as are "1" and "1.2.3".
		String v[] = str.split("\\.");
		if(v.length != 2) {
			throw new IllegalArgumentException("version format error: " + str);
		}
		try {
			int majorVersion = Integer.parseInt(v[0]);
			int minorVersion = Integer.parseInt(v[1]);
			return new Version(majorVersion, minorVersion);
		} catch(Exception e) {
			throw new IllegalArgumentException("version format error: " + str);
		}
	}

}
