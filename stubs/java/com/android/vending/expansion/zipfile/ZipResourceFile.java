package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the expansion-file zip reader of the Play APK Expansion library, written over
 * java.util.zip with only the members D100FileManager calls.
 */
public class ZipResourceFile {

	/** One entry of the zip file: its name, its uncompressed length and how it is stored. */
	public static final class ZipEntryRO {
		public final String mFileName;
		public final long mUncompressedLength;
		private final int mMethod;

		ZipEntryRO(ZipEntry entry) {
			mFileName = entry.getName();
			mUncompressedLength = entry.getSize();
			mMethod = entry.getMethod();
		}

		public boolean isUncompressed() {
			return mMethod == ZipEntry.STORED;
		}
	}

	private final ZipFile mZipFile;

	public ZipResourceFile(String zipFileName) throws IOException {
		mZipFile = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries() {
		List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = mZipFile.entries(); e.hasMoreElements();) {
			entries.add(new ZipEntryRO(e.nextElement()));
		}
		return entries.toArray(new ZipEntryRO[0]);
	}

	/** The entry's uncompressed bytes, or null where the zip file holds no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry entry = mZipFile.getEntry(assetPath);
		return (entry == null) ? null : mZipFile.getInputStream(entry);
	}
}
