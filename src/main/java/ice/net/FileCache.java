package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Disk-backed Cache. Each entry is a serialized CachedObject in its own ".ice" file in the cache
 * directory. Entry metadata is kept in memory and saved to "dictionary.ice". currentBytes counts
 * the entry files plus the dictionary file itself.
 */
public class FileCache implements Cache {

	/** system property for the number of cache accesses between dictionary saves - used to increase performance by not writing the dictionary every time a cache item is added
		default value: 20 */
	private static final String INTERVAL_SYSPROP = "ice.net.filecache.dictionarySaveInterval";
	private static final int DEF_INTERVAL = 20;
	private static final String CACHE_NAME = "File Cache";

	// current limit of the size of the cache
	private long maxBytes;
	// current total size of the cache in bytes
	private long currentBytes;

	// the following hashtables hold all the data for the cache. Each is initialized in init().
	// this hashtable maps URLs to File Names
	private Hashtable theData;
	// this hashtable maps URLs to FileInfo Objects
	private Hashtable fileInfos;

	private CacheManager theManager;
	// default path
	private String path = "";


	// the counter is used to count cache accesses, so that the dictionary is not
	// written out every time, just after every interval accesses
	private int counter;
	private int interval;
	// displays extra detail of the FileCache in the trace
	private boolean verboseDebug;


	/** creates a file cache which stores its files in the given directory */
	public FileCache (String pathIn) throws ICEException {

		verboseDebug = Defs.sysPropertyBoolean("ice.net.debug.filecache",false);

		if (verboseDebug)
			Debug.trace("Initializing file Cache");

		// Read once per instance. The dictionary is written when counter exceeds interval, so a
		// value of 0 or below writes it on every add or get.
		String intString = Defs.sysProperty(INTERVAL_SYSPROP, String.valueOf(DEF_INTERVAL));
		try {
			interval = Integer.parseInt(intString);
		}
		catch (NumberFormatException nfe) {
			interval = DEF_INTERVAL;
			Debug.trace(INTERVAL_SYSPROP + " value \""
					+ intString + "\" is not an integer! - using default value of " + DEF_INTERVAL);
		}
		if (ice.debug.Debug.trace) {
			ice.debug.Debug.trace("File cache saving dictionary (" + INTERVAL_SYSPROP + ") every " + interval + " accesses");
		}

		// set the path to the directory of the cache files
		setDirectory(pathIn);

		// set the default maximum bytes
		maxBytes = INITIAL_CACHE_SIZE;
	}
// end of constructor



	// loads the dictionary, or rebuilds it from the cache files
	private void init() {

		theData = new Hashtable();
		fileInfos = new Hashtable();

		// readDictionary must run first because validateDictionary walks the tables it loads.
		// validateDictionary always returns true, so only a failed read falls through to a full
		// rebuild from the entry files.
		if (  ((readDictionary()) && validateDictionary())) {
			if (verboseDebug)
				Debug.trace("Dictionary file loaded and evaluated");
		} else {
			// Writing right after a rebuild lets the next start load the dictionary instead of
			// deserializing every file again.
			rebuild();	// builds hashtable and resets currentBytes
			// write to dictionary
			writeDictionary();
		}
	}


	//test the directory by trying to write out to it
	private void testDirectory() throws IOException {

		// Any IOException propagates to setDirectory, which turns it into an ICEException. A
		// failed delete is only traced.
		String fileName = "testfile";
		File test = new File(path + File.separatorChar + fileName);

		if (verboseDebug)
			Debug.trace("Trying to write testfile: " + path + File.separatorChar + fileName);

		FileWriter fw = new FileWriter(test);
		String data = "testtesttest";
		fw.write(data, 0, data.length());
		fw.close();
		boolean result = test.delete();

		if (verboseDebug) {
			if (result)
				Debug.trace("Test file written and deleted successfully.");
			else
				Debug.trace("Attempt to delete Test file failed!");
		}

	}


	// Cache interface
	public void setManager(CacheManager cmIn) {
		// Loading happens here rather than in the constructor because isExpired calls theManager,
		// and loading checks freshness. The tables stay null until this runs.
		theManager = cmIn;
		init();
	}


	/**
	 * An existing entry is replaced only when it is expired or the supplied copy has a later
	 * last-modified time. The size is checked again afterwards because the file length written can
	 * differ from the size() estimate used when making room.
	 */
	public void submit(CachedObject cachedObject) {

		// checks if the url is already cached
		if (has(cachedObject.getURL())) {

			// check to see if it expired, if so, replace it
			if (isExpired(getInfo(cachedObject.getURL()))) {

				if (verboseDebug)
					Debug.trace(cachedObject.getURL() + " is expired and is being replaced.");
				// remove old one, then make new one
				removeEntry(cachedObject.getURL());
				addEntry(cachedObject);

			// check to see if the supplied one is newer
			} else if (suppliedIsNewer(cachedObject)) {

				if (verboseDebug)
					Debug.trace(cachedObject.getURL() + " is being refreshed.");
				// remove old one, then make new one
				removeEntry(cachedObject.getURL());
				addEntry(cachedObject);

			} else if (verboseDebug)
				Debug.trace(cachedObject.getURL() + " is not expired and has no newer version. Neither added nor replaced.");

		} else {
			addEntry(cachedObject);
		}
		// make sure cache is still in size bounds
		if (currentBytes > maxBytes) {
			// do the cull without checking for space in the new object since
			// it is already in
			cull();
		}
	}


	// Cache interface
	/** overwrote the abstract definition */
	public boolean has(String url) {
		if (fileInfos.containsKey(url))
			return true;
		else
			return false;
	}


	/** Handles cached object removal, including notifying data part of system if needed */
	public void delete(String url, boolean propFlag) {
		// The object has to be read before removeEntry deletes its file. With propFlag false, c
		// stays null and the manager is not told.
		if (has(url)) {
			CachedObject c = null;
			// get the object and notify the manager if interested
			if (propFlag) {
				c = get(url);
			}
			removeEntry(url);
			if ((theManager != null) && propFlag) {
					theManager.wasDeleted(c, this);
			}
		}
	}



	/**
	 * The name depends only on the URL's hash code, so it can be recomputed from the URL alone, as
	 * readDictionary and validateDictionary do. For example, hash -12345 gives "012345.ice" and
	 * hash 6789 gives "6789.ice".
	 */
	private String getFileName(String url) {
		String retVal = null;
		// handle negative hash codes
		if (url.hashCode() < 0) {
			retVal = '0' + String.valueOf(url.hashCode()).substring(1) + ".ice";
		}
		else {
			retVal = String.valueOf(url.hashCode()) + ".ice";
		}
		return retVal;
	}


	// compares the last-modified date of the cached entry with the one of the supplied object
	private boolean suppliedIsNewer(CachedObject cachedObject) {

		// Called only after has() returned true, so fileInfo is non-null. Equal timestamps count
		// as not newer.
		FileInfo fileInfo = (FileInfo)fileInfos.get(cachedObject.getURL());

		Date oneInCache = new Date(fileInfo.lastModifiedValue);
		Date newOne = new Date(cachedObject.getLastModified());

		if ((oneInCache != null) && (newOne != null)) {
			if (oneInCache.before(newOne)) {
				return true;
			} else
					return false;
		} else {
			return false;
		}
	}



	/** add an entry in the file cache - asumes there is no entry for this url */
	private void addEntry(CachedObject cachedObject) {

		// Callers remove any existing entry for the URL first, as submit does. lastAccessed is
		// stamped before toInfo copies it, so the new entry is the last one cull picks. An
		// already-expired object is dropped without touching disk.
		String fileName = null;
		long start = System.currentTimeMillis();
		cachedObject.setLastAccessed(start);
		FileInfo fileInfo = toInfo(cachedObject);

		if(isExpired(fileInfo)){
			if (verboseDebug)
				Debug.trace("Not adding entry for URL: " + fileInfo.url + ", URL already expired");
			return;
		}

		// size() is only used to make room in advance. The amount added to currentBytes is the
		// serialized file length.
		int coSize = cachedObject.size();
		if (coSize + currentBytes > maxBytes) {
			cull(coSize);
		}

		// On an IOException the tables are not updated and the partly written file is deleted, but
		// the access is still counted.
		try {
			fileName = getFileName(cachedObject.getURL());
			// another URL with the same hash code holds this file name: its entry goes first
			Enumeration e = theData.keys();
			while (e.hasMoreElements()) {
				String other = (String)e.nextElement();
				if (fileName.equals(theData.get(other)))
					removeEntry(other);
			}

			FileOutputStream out = new FileOutputStream(path + File.separatorChar + fileName);
			try {
				ObjectOutputStream objOut = new ObjectOutputStream(out);
				objOut.writeObject(cachedObject);
				objOut.flush();
				objOut.close();
			} finally {
				out.close();
			}

			// put a reference to it in the current hashtables
			theData.put(cachedObject.getURL(), fileName);
			File ff = new File(path + File.separatorChar + fileName);
			currentBytes += ff.length();
			fileInfos.put(cachedObject.getURL(), fileInfo);

			if (verboseDebug)
					Debug.trace("Added " + cachedObject.getURL() +
						" to the file cache in " + (System.currentTimeMillis() - start) + " ms.  Currently using " +
						currentBytes + " out of " + maxBytes + " bytes" +
						"(" + getUsedPercentage() +"%)");

		} catch (IOException e) {
			Debug.ex(e);
			new File(path + File.separatorChar + fileName).delete();
		}
		// if exceeded the interval for saving, save the dictionary
		counter++;
		// With the default interval of 20, the dictionary is written on the 21st add or get since
		// the last write.
		if (counter > interval) {
			writeDictionary();
		}
	}


	/**
	 * A null or empty path fails with the same ICEException as an unwritable directory. path is
	 * assigned before the test, so it holds the new value even when the test fails.
	 */
	public void setDirectory(String pathIn) throws ICEException {
		Debug.trace("File Cache directory set to: " + pathIn);
		try {
			if (pathIn == null)
				throw new IOException("dummy");

			if (pathIn.equals(""))
				throw new IOException("dummy");

			path = pathIn;
			testDirectory();

		} catch (IOException e) {
			throw new ICEException(2, 1, 18);
		}
	}


	public String getDirectory() {
		return path;
	}



	/** remove a url entry in the file cache
	* - make sure you verify that it exists
	*/
	private void removeEntry(String url) {

		// Both tables drop the URL before any file check, so the entry is gone even if its file is
		// missing. Bytes are subtracted only for a file that still exists.
		String storedName = (String)theData.get(url);
		if (storedName != null) {
			long start = System.currentTimeMillis();
			theData.remove(url);
			fileInfos.remove(url);
			if (!storedName.endsWith(".ice")) {
				// disregard the request - it might be to delete the dictionary
				return;
			}
			File f = new File(path + File.separatorChar + storedName);
			if (!f.exists())
				return;
			currentBytes -= f.length();
			// delete it from disk
			boolean status = f.delete();
			if (!status && ice.debug.Debug.trace)
				ice.debug.Debug.trace ("Attempt to delete cache file: " + f.getName() + " failed. File not deleted.");
			storedName = null;

			if (verboseDebug)
				Debug.trace("Removed " + url +
					" from the file cache in " + (System.currentTimeMillis() - start) + " ms. Currently using " +
					currentBytes + " out of " + maxBytes + " bytes" +
					"(" + getUsedPercentage() +"%)");
		}
	}

	/** used for cache statistics */
	public long getCurrentSize() {
		return this.currentBytes;
	}


	// General Functions

	/** deletes the cache files from disk */
	public void clear() {
		// Only ".ice" names listed in theData are deleted. dictionary.ice is never a value there.
		Enumeration e = theData.elements();

		while (e.hasMoreElements()) {
			String aFile = (String)e.nextElement();
			if (aFile.endsWith(".ice")) {
				File f = new File(path + File.separatorChar + aFile);

				if (f.exists()) {
					// delete it from disk
					boolean status = f.delete();
					if (!status && ice.debug.Debug.trace)
						ice.debug.Debug.trace ("Attempt to delete cache file: " + f.getName() + " failed. File not deleted.");
				}
			}
		}

		fileInfos.clear();
		theData.clear();
		// dictionary.ice stays and still counts
		currentBytes = new File(path + File.separatorChar + "dictionary.ice").length();
	}


	/** this method is called to make sure the cache is below the maximum size */
	private void cull() {
		cull(0);
	}

	/** this method is called to make sure the cache is below the maximum size -
		param is size needed for some new object waiting to be entered */
	private void cull(int bytesNeeded) {

		// Evicts least recently accessed entries until currentBytes plus bytesNeeded fits or none is
		// left. The manager is notified before the file is removed. The closing dictionary write
		// itself adjusts currentBytes.
		String theOldest;
		String oldestFile;
		CachedObject victim;
		while (currentBytes + bytesNeeded > maxBytes) {

			// get the oldest object in the cache
			theOldest = getOldest();
			// nothing is left to evict
			if (theOldest == null)
				break;
			// get the file name of the oldest object
			oldestFile = (String)theData.get(theOldest);
			if (theManager != null){
				 victim = this.get(theOldest);
				 // actually "was bumped".  Notify the manager.
				 theManager.wasDeleted(victim,this);
			 }
			if (verboseDebug)
				Debug.trace("Cache full - culling entry: " + theOldest);
			removeEntry(theOldest);
		}
		// write the dictionary
		writeDictionary();
	}



	/** change the size in bytes of the cache */
	public void setMaxSize(long sizeInBytes) {
		// Shrinking below current usage evicts entries at once. Growing leaves entries alone.
		maxBytes = sizeInBytes;
		// cull the cache so that it is below max
		if (currentBytes > maxBytes) {
			cull();
		}
	}


	/** returns the maximum size of the cache in bytes */
	public long getMaxSize() {
		return maxBytes;
	}


	/**
	 * Changes only the in-memory metadata. The dictionary file keeps the old value until its next
	 * write. A null date or an unknown URL is ignored.
	 */
	public void setExpires(String url, Date date) {
		if (date != null) {
			FileInfo fileInfo = (FileInfo)fileInfos.get(url);
			// update the expires value
			if (fileInfo != null)
				fileInfo.expiresValue = date.getTime();
		}
	}


	/** removes the expired entries from the cache */
	public void clearExpired(){
		// Does not write the dictionary. currentBytes drops by each removed file's length.
		Enumeration e = fileInfos.elements();
		FileInfo tmp;
		while(e.hasMoreElements()){
			tmp = (FileInfo)e.nextElement();
			if (isExpired(tmp)) {
				removeEntry(tmp.url);
			}
		}
	}


	/** returns the fileInfo for the given url */
	private FileInfo getInfo(String url) {
		return ((FileInfo)fileInfos.get(url));
	}



	/** return the object for the file that is represented by url */
	public CachedObject get(String url) {
		// An expired entry is removed and reported as absent. A read failure returns null but
		// keeps the entry. lastAccessed is updated only on a successful read, and that value
		// drives eviction order.
		if (!has(url)) {
			return null;
		}

		// get the metadata of the entry
		FileInfo f = (FileInfo)fileInfos.get(url);
		// quit and delete entry if it is expired
		if (isExpired(f)) {
			removeEntry(url);
			return null;
		}

		CachedObject rtn = null;
		String fileName = null;

		try {
			long start = System.currentTimeMillis();
			fileName = (String)theData.get(url);

			FileInputStream iStream = new FileInputStream(path + File.separatorChar + fileName);
			try {
				ObjectInputStream objIn = new ObjectInputStream(iStream);
				rtn = (CachedObject)objIn.readObject();
			} finally {
				iStream.close();
			}
			if (verboseDebug)
				Debug.trace("Retrieved " + url + " from file cache in " + (System.currentTimeMillis() - start) + " ms");
			// update the timestamp of the last accessed time
			f.lastAccessed = start;

		} catch (IOException e) {
			Debug.ex(e);
		} catch (ClassNotFoundException e) {
			Debug.ex(e);
		}
		// if exceeded the interval for saving, save the dictionary
		counter++;
		if (counter > interval) {
			writeDictionary();
		}
		return rtn;
	}


	/** return a cache name--pretty id string */
	public String getName() {
		return CACHE_NAME;
	}




	// checks the freshness of the entry, using the manager's expiration buffer in milliseconds
	boolean isExpired(FileInfo fileInfo) {
		// The manager's buffer is in seconds. A buffer of 30 is passed as 30000 ms. theManager
		// must be set.
		return !(CachedObject.isFresh(
				fileInfo.ageValue,
				fileInfo.dateValue,
				fileInfo.requestTime,
				fileInfo.responseTime,
				fileInfo.maxAgeValue,
				fileInfo.expiresValue,
				fileInfo.lastModifiedValue,
				(theManager.getCacheExpirationBuffer() * 1000)));
	}




	// methods used to maintain the dictionary

	void writeDictionary() {
		// The dictionary is written to dictionary.tmp and then renamed over dictionary.ice. The
		// layout is an int count, then for each entry an int URL length, the URL as 2-byte chars,
		// and eight longs. A 10-char URL takes 4 + 20 + 64 = 88 bytes. readDictionary reads the
		// fields in this exact order.
		FileOutputStream fOut = null;
		try {


			long start = System.currentTimeMillis();

			fOut = new FileOutputStream(path + File.separatorChar + "dictionary.tmp");
			DataOutputStream dOut = new DataOutputStream(fOut);

			Enumeration e = fileInfos.elements();
			FileInfo fileInfo;

			dOut.writeInt(fileInfos.size());
			while (e.hasMoreElements()) {
				fileInfo = (FileInfo)e.nextElement();

				dOut.writeInt(fileInfo.url.length());
				dOut.writeChars(fileInfo.url);
				dOut.writeLong(fileInfo.ageValue);
				dOut.writeLong(fileInfo.dateValue);
				dOut.writeLong(fileInfo.requestTime);
				dOut.writeLong(fileInfo.responseTime);
				dOut.writeLong(fileInfo.maxAgeValue);
				dOut.writeLong(fileInfo.expiresValue);
				dOut.writeLong(fileInfo.lastModifiedValue);
				dOut.writeLong(fileInfo.lastAccessed);
			}

			dOut.close();
			fOut.close();

			File f = new File(path + File.separatorChar + "dictionary.tmp");
			File target = new File(path + File.separatorChar + "dictionary.ice");
			if (target.exists()) {
				// The dictionary counts toward currentBytes, so the old file's length is removed
				// before the new one's is added.
				currentBytes -= target.length();
				target.delete();
			}
			f.renameTo(target);
			currentBytes += target.length();
			if (verboseDebug)
				Debug.trace("Dictionary file saved in " + (System.currentTimeMillis() - start) + " ms. Currently using " +
					currentBytes + " out of " + maxBytes + " bytes" +
					"(" + getUsedPercentage() +"%)" + ", with " + fileInfos.size() +
					" files cached");

		} catch (IOException e) {
			// a failed write is only traced
			if (ice.debug.Debug.trace)
				ice.debug.Debug.trace ("IOException renaming dictionary file: " + e);
			try {
				if (fOut != null)
					fOut.close();
			} catch (IOException ex) {
			}
		}
		// Reset even after a failed write, so the next attempt waits another full interval.
		counter = 0;
	}


	/**
	 * The whole file is read into new tables before they replace the current ones. Any
	 * IOException, such as a truncated file, deletes dictionary.ice and returns false. Expired
	 * entries are dropped at load. Only the dictionary's own length is added to currentBytes here;
	 * entry file lengths are added by validateDictionary.
	 */
	boolean readDictionary () {
		long start = System.currentTimeMillis();
		Hashtable temp = new Hashtable();
		Hashtable temp2 = new Hashtable();
		FileInputStream fIn = null;
		// read the number of entries, followed by the entries
		try {

			String theFile = path + File.separatorChar + "dictionary.ice";
			fIn = new FileInputStream(theFile);
			DataInputStream dIn = new DataInputStream(fIn);

			int i = 0;

			FileInfo fileInfo;

			int length = dIn.readInt();
			for (i = 0 ; i < length; i++)  {
				fileInfo = new FileInfo();

					StringBuffer url  = new StringBuffer();
					 int j = 0;

					int urllength = dIn.readInt();
					 for (j = 0 ; j < urllength; j++)  {
						url.append(dIn.readChar());
					 }
					 fileInfo.url = url.toString();
				// read in the values
				fileInfo.ageValue = dIn.readLong();
				fileInfo.dateValue = dIn.readLong();
				fileInfo.requestTime = dIn.readLong();
				fileInfo.responseTime = dIn.readLong();
				fileInfo.maxAgeValue = dIn.readLong();
				fileInfo.expiresValue = dIn.readLong();
				fileInfo.lastModifiedValue = dIn.readLong();
				fileInfo.lastAccessed = dIn.readLong();

				if(!isExpired(fileInfo)) {
					// put it into the respective hashtables
					temp.put(fileInfo.url, fileInfo);
					temp2.put(fileInfo.url, getFileName(fileInfo.url));
				}

			}
			dIn.close();

			if (fileInfos != null) {
				fileInfos.clear();
				theData.clear();
			}
			fileInfos = temp;
			theData = temp2;

			currentBytes += new File(theFile).length();
			if (verboseDebug)
				Debug.trace("Read "+length+" entries from dictionary in " + (System.currentTimeMillis() - start) + " ms.");
			return true;
		} catch (IOException e) {
			if (verboseDebug)
				Debug.trace("Reading dictionary failed with Exception: " + e +" rebuilding...");
			try {
				if (fIn != null)
					fIn.close();
			} catch (IOException ex) {
			}
			File f = new File(path + File.separatorChar + "dictionary.ice");
			if (f.exists())
				f.delete();
			return false;
		}
	}



	/**
	 * Truncates rather than rounds. For example, 1234567 of 5000000 bytes gives "24".
	 */
	private String getUsedPercentage() {
		double c = currentBytes;
		double m = maxBytes;

		String perc = String.valueOf(c/m * 100);
		int loc = perc.indexOf('.');
		if (loc != -1) {
			perc = perc.substring(0, loc);
		}

		return perc;
	}

	/**
	 * Reconciles the loaded dictionary with the directory. Keys whose file is gone are dropped.
	 * Files without a key are read in. Matched files add their length to currentBytes. Always
	 * returns true.
	 */
	private boolean validateDictionary () {
		long start = System.currentTimeMillis();

		Enumeration keys = null;
		File directory = null;
		String URL = null;
		String fileName = null;
		File cacheFile = null;
		File[] cacheFiles = null;

		keys = fileInfos.keys();
		directory = new File(path);
		cacheFiles = directory.listFiles(cacheFileFilter);

		int keyCount = 0;
		int lostFiles = 0;
		int missingFiles = 0;

		while (keys.hasMoreElements()) {
			URL = (String) keys.nextElement();
			fileName = getFileName(URL);
			cacheFile = new File(path + File.separatorChar + fileName);
			if (!cacheFile.exists()) {
				if (verboseDebug)
						Debug.trace("Cached .ice file for: " + URL + " doesn't exist, removing cache entry");
				fileInfos.remove(URL);
				missingFiles++;
			}
			else {
				keyCount++;
				// Matched files are nulled out so the following loop sees only files that have no
				// key.
				for(int idx = 0; idx < cacheFiles.length; idx++) {
					if (cacheFiles[idx] == null) continue;
					if (cacheFiles[idx].getName().equals(fileName)) {
						// found it, remove this file from the list
						currentBytes += cacheFiles[idx].length();
						cacheFiles[idx] = null;
						break;
					}
				}
			}
		}
		// the files left over in cacheFiles are those that had no keys, so add them
		for(int fdx = 0; fdx < cacheFiles.length; fdx++) {
			if (cacheFiles[fdx] == null) continue;
			if (addFileToCache(fileInfos, theData, cacheFiles[fdx])) {
				lostFiles++;
			}
		}

		// write if you found something
		if (lostFiles > 0 || missingFiles > 0) {
			writeDictionary();
		}

		// make sure it is within cache bounds
		if (currentBytes > maxBytes) {
			cull();
		}

		if (ice.debug.Debug.trace)
			ice.debug.Debug.trace("Validated cache in " + (System.currentTimeMillis() - start)
				+ " ms with " + keyCount + " valid keys, "
				+ lostFiles + " files missing keys, and "
				+ missingFiles + " keys missing files, "
				+ "currently using " + currentBytes + " out of "
				+ maxBytes + " bytes" + "(" + getUsedPercentage() +"%)" + ", with "
				+ fileInfos.size() + " files in cache"
			);

		return true;
	}


	// this method rebuilds the hashtable which stores the data, using the path to the cache files
	void rebuild() {
		long start = System.currentTimeMillis();

		Hashtable temp = new Hashtable();
		Hashtable temp2 = new Hashtable();



		// get the filenames of the data cache
		File theDirectory = new File(path);

		File[] theFiles;

		int fileCount = 0;
		// If the path is not a directory, the tables set up by init stay in place.
		if (theDirectory.isDirectory()) {

			if (ice.debug.Debug.trace)
				ice.debug.Debug.trace("Rebuilding file cache, using directory "
														+ theDirectory + " for file cache");
			theFiles = theDirectory.listFiles(cacheFileFilter);

			for (int i = 0; i < theFiles.length; i++) {
				if (addFileToCache(temp, temp2, theFiles[i])) {
					fileCount++;
				}
			}
			// replace the hashtables for fileInfos and theData with the temporary hashtables
			// once all files are added
			fileInfos = temp;
			theData = temp2;
		}
		else {
			if (ice.debug.Debug.trace) {
				ice.debug.Debug.trace("Rebuild of file cache failed: " + theDirectory + " is not a directory.");
			}
		}

		// make sure that we are in the file size bounds
		if (currentBytes > maxBytes) {
			cull();
		}

		if (ice.debug.Debug.trace)
			ice.debug.Debug.trace("Rebuilt file cache in " + (System.currentTimeMillis() - start)
				+ " ms with " + fileCount + " files found. Currently using "
				+ currentBytes + " out of " + maxBytes + " bytes" );

	}


	private boolean addFileToCache(Hashtable fileCache, Hashtable dataCache, File foundFile) {

			// Any name containing "dictionary" is skipped so the dictionary is never deserialized
			// as an entry. An expired object has its file deleted. A file that fails to
			// deserialize is traced, left on disk and not counted.
			if (foundFile.getName().indexOf("dictionary") > -1){
				return false;
			}

			try {
				FileInputStream iStream = new FileInputStream(foundFile);
				CachedObject  cachedObject;
				try {
					ObjectInputStream objIn = new ObjectInputStream(iStream);
					cachedObject = (CachedObject)objIn.readObject();
				} finally {
					iStream.close();
				}
				FileInfo fileInfo = toInfo(cachedObject);

				if (isExpired(fileInfo)) {
					foundFile.delete();
					return false;
				}
				if (verboseDebug)
					Debug.trace("URL: "+ fileInfo.url + " was found on disk. Adding to FileCache");
				currentBytes += foundFile.length();

				fileCache.put(fileInfo.url, fileInfo);
				dataCache.put(fileInfo.url, foundFile.getName());
				return true;

			} catch (IOException e) {
				Debug.ex(e);
			} catch (ClassNotFoundException e) {
				Debug.ex(e);
			}
			return false;
	}


	// return the url of the least recently accessed entry
	String getOldest() {
		// Returns null on an empty table. On a tie, the first entry enumerated is kept.
		Enumeration e = fileInfos.elements();
		String oldestName = null;
		FileInfo tmp;
		long oldesttime = Long.MAX_VALUE;
		while (e.hasMoreElements()) {
			tmp = (FileInfo)e.nextElement();
			if (tmp.lastAccessed < oldesttime) {
				oldesttime = tmp.lastAccessed;
				oldestName = tmp.url;
			}
		}
		return oldestName;
	}


	/** create an FileInfo from the CachedObject */
	private FileInfo toInfo(CachedObject cachedObject) {

		// Copies the same fields that writeDictionary saves.
		FileInfo fileInfo = new FileInfo();
		fileInfo.url = cachedObject.getURL();
		fileInfo.ageValue = cachedObject.getAge();
		fileInfo.dateValue = cachedObject.getDate();
		fileInfo.requestTime = cachedObject.getRequestTime();
		fileInfo.responseTime = cachedObject.getResponse().getResponseTime();
		fileInfo.maxAgeValue = cachedObject.getMaxAge();
		fileInfo.expiresValue = cachedObject.getExpires();
		fileInfo.lastModifiedValue = cachedObject.getLastModified();
		fileInfo.lastAccessed = cachedObject.getLastAccessed();

		return fileInfo;
	}


	private CacheFileFilter cacheFileFilter = new CacheFileFilter();

	/**
	 * 5,000,000 bytes, used until setMaxSize is called.
	 */
	private final int INITIAL_CACHE_SIZE = 5000000; // about 5 MB

}
