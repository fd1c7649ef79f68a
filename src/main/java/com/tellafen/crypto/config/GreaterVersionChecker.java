/*
 * Checks versions against fixed upper bounds: checkVersion accepts a version that the stored one
 * compares as at least equal to, and checkProviderVersion rejects a provider only when the map
 * names it and its version exceeds the mapped bound.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GreaterVersionChecker implements VersionChecker {
	
	private Version version;
	private Map<String, Version> providerVersion;
	
	public GreaterVersionChecker(Version version) {
		this.version = version;
	}
	
	public GreaterVersionChecker(Version version, Map<String, Version> providerVersion) {
		this.version = version;
		this.providerVersion = providerVersion;
	}
	
	public boolean checkVersion(Version version) {
		return this.version.compareTo(version) >= 0;
	}

	public boolean checkProviderVersion(ProviderConfig p) {
		// No map means no per-provider limits, so any provider passes.
		if (providerVersion == null) {
			return true;
		}
		Set<String> keys = providerVersion.keySet();
		for (String k : keys) {
			if (p.getName().equals(k)) {
				if (providerVersion.get(k).compareTo(p.getVersion()) >= 0) {
					continue;
				}
				else {
					return false;
				}
			}
		}
		
		return true;
	}
}
