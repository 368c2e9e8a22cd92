/*
 * Per-URL cache metadata, used for freshness checks, the saved dictionary and eviction.
 */
package ice.net;

class FileInfo {

		String url;
		long ageValue;
		long dateValue;
		long requestTime;
		long responseTime;
		long maxAgeValue;
		long expiresValue;
		long lastModifiedValue;
		/**
		 * Entries with the smallest value are evicted first.
		 */
		long lastAccessed;
	}
