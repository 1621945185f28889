package com.tallario.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File Manager Utility
 */
public class D100FileManager {

	static String TAG = "D100FileManager";
	
	/**
	 * Load file as byte[] from Resources
	 * @param context Context of Android
	 * @param filepath file path (full-path)
	 * @return byte[] if the file is loaded successfully; Null if it cannot open the file.
	 */
	public static byte[] loadResource(Context context, String filepath) {
		byte[] data = null;
		try {
			InputStream is = context.getAssets().open(filepath);
			// The buffer is sized from available(), which need not be the full remaining length,
			// and the single read() may return fewer bytes; the unfilled tail then stays zero.
			int size = is.available();
			data = new byte[size];
			is.read(data);
			is.close();
		}
		catch(Exception e) {
			// Any failure, including one after the stream opened, yields null; the stream is not
			// closed on that path.
			Log.w(TAG, TAG+"::loadResource "+filepath+" : FAIL. "+e.toString());
			data = null;
		}
		return data;
	}

	/**
	 * Get size of file in Resources
	 * @param context Context of Android
	 * @param filepath file path (full-path)
	 * @return size of the file; 0 if it cannot open the file.
	 */
	public static int getResourceFileSize(Context context, String filepath) {
		int file_size = 0;
		try {
			// The stream is opened only to ask its size.
			InputStream is = context.getAssets().open(filepath);
			// available() is an estimate, so this may be less than the real file length; 0 is also
			// returned on failure, so an empty file and a missing one look alike.
			file_size = is.available();
			is.close();
		}
		catch(Exception e) {
			Log.w(TAG, TAG+"::getResourceFileSize "+filepath+" : FAIL. "+e.toString());
		}
		return file_size;
	}

	/**
	 * Remove the file on Application Local Path
	 * @param context Context of Android
	 * @param filename filename (relative-path)
	 * @return TRUE if Success; FALSE if Failed.
	 */
	public static boolean remove(Context context, String filename) {
		// The name is joined under the app files directory as given, so a name containing "/"
		// points into a subdirectory.
		String filepath = context.getFilesDir().getAbsolutePath() + "/" + filename;
		File file = new File(filepath);
		return file.delete();
	}
	public static boolean remove(String filepath) {
		File file = new File(filepath);
		return file.delete();
	}

	/**
	 * Test Existance of file on Application Local Path
	 * @param context Context of Android
	 * @param filename filename (relative-path)
	 * @return TRUE if Exists; FALSE if not.
	 */
	public static boolean testExistance(Context context, String filename) {
		String filepath = context.getFilesDir().getAbsolutePath() + "/" + filename;
		File file = new File(filepath);
		return file.exists();
	}
	public static boolean testExistance(String filepath) {
		File file = new File(filepath);
		return file.exists();
	}

	/**
	 * Dump byte[] at once to the file on Application Local Path
	 * @param context Context of Android
	 * @param filename filename (relative-path)
	 * @param data data to be dumped
	 * @return TRUE if Success; FALSE if Failed.
	 */
	public static boolean dumpToFileAtOnce(Context context, String filename, byte[] data) {

		boolean res = false;
		
		FileOutputStream Output = null;
		try {
			// MODE_PRIVATE replaces any existing file of this name rather than appending.
			Output = context.openFileOutput(filename, Context.MODE_PRIVATE);
			Output.write(data);
			// Set only after write() returns, so a failed write leaves the result false even
			// though the file may already be created or truncated.
			res = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, TAG+"::dumpToFileAtOnce "+filename+" : FAIL1. "+e.toString());
		} catch (IOException e) {
			Log.e(TAG, TAG+"::dumpToFileAtOnce "+filename+" : FAIL2. "+e.toString());
		}
		finally {
			if (Output != null) {
				try {
					Output.close();
				} catch (IOException e) {
					Log.e(TAG, TAG+"::dumpToFileAtOnce "+filename+" : FAIL3. "+e.toString());
				}
			}
		}
		
		return res;
	}


	/**
	 * Load byte[] at once the file on Application Local Path
	 * @param context Context of Android
	 * @param filename filename (filepath)
	 * @return byte[] if Success; Null if Failed.
	 */
	public static byte[] loadfileAtOnce(Context context, String filename) {

		byte[] data = null;

		FileInputStream fis = null;
		InputStream bi = null;
		
		try {
			fis = context.openFileInput(filename);
			// The array length comes from available() before buffering, and one read() may fill
			// less than that, leaving trailing zeros.
			int size = fis.available();
			bi = new BufferedInputStream( fis );

			data = new byte[size];
			bi.read(data, 0, size);
		} catch (FileNotFoundException e) {
			Log.e(TAG, TAG+"::loadfileAtOnce "+filename+" : FAIL1. "+e.toString());
		} catch (IOException e) {
			Log.e(TAG, TAG+"::loadfileAtOnce "+filename+" : FAIL2. "+e.toString());
		}
		finally {
			try {
				// Closing the buffered stream also closes fis; the second close is then on an
				// already closed stream.
				if (bi != null) bi.close();
				if (fis != null) fis.close();
			} catch (IOException e) {
				Log.e(TAG, TAG+"::loadfileAtOnce "+filename+" : FAIL3. "+e.toString());
			}
		}

		return data;
	}


	
	/**
	 * Create folder
	 * @param folderpath Full Path of folder to be created
	 * @return TRUE if Success; FALSE if Failed.
	 */
	public static boolean mkdir(String folderpath)
	{
		File file = new File(folderpath);
		// mkdirs() returns false when the directory already exists, so callers must check
		// existence first.
		boolean ret = file.mkdirs();

		return ret;
	}

	
	/**
	 * Get Available Disk Free Space
	 * @return Size of available
	 */
	public static double getAvailableSize()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		// Block size and count are multiplied as double, so the product does not overflow int on
		// large volumes.
		double sdAvailSize = (double)stat.getBlockSize() * stat.getAvailableBlocks();
		return sdAvailSize;
	}

	/**
	 * Get path of application local directory
	 * @param context Context of Android
	 * @return Local Directory Path
	 */
	public static String getAppliLocalDirPath(Context context)
	{
		return context.getApplicationInfo().dataDir;
	}
	
	/**
	 * Get path of application local dir/files directory
	 * @param ctx Context of Android
	 * @return Local Directory Path
	 */
	public static String getAppliLocalDirFilesPath(Context ctx)
	{
		// Built from dataDir by string, so it matches getFilesDir() only where that lives at
		// dataDir/files.
		return getAppliLocalDirPath(ctx)+"/files";
	}

	/**
	 * Get Number of files in the directory
	 * @param context
	 * @param path Directory path relative to the files directory. if this is null or empty, the files directory itself is used.
	 * @return Number of files in the directory
	 */
	public static int getNumberOfFiles(Context context, String path) {
		int ret = 0;

		String path_ = getAppliLocalDirFilesPath(context);
		if(path != null && path.length()>0) path_ += "/" + path;
		File fvisit = new File(path_);
		// listFiles() returns null when the path is missing or not a directory; that case counts
		// as 0.
		File vfList[] = fvisit.listFiles();
		if(vfList != null) {
			ret = vfList.length;
		}

		return ret;
	}


	/**
	 * Get list of files in the directory
	 * @param context
	 * @param path Directory path relative to the files directory. if this is null or empty, the files directory itself is used.
	 * @return list of files in the directory; null if there is no file
	 */
	public static String[] getFileList(Context context, String path) {
		String[] ret = null;

		String path_ = getAppliLocalDirFilesPath(context);
		if(path != null && path.length()>0) path_ += "/" + path;
		File fvisit = new File(path_);
		File vfList[] = fvisit.listFiles();
		// An empty directory also gives null, not a zero-length array.
		if(vfList != null && vfList.length > 0) {
			ret = new String[vfList.length];
			for(int i = 0; i < vfList.length; i++) {
				ret[i] = vfList[i].getName();
			}
		}

		return ret;
	}






	/**
	 * Test Write Ready to SD Card
	 * @return TRUE if Ready; FALSE if not.
	 */
	public static boolean sdcardWriteReady() {

		boolean ret = false;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount reports false.
		if(Environment.MEDIA_MOUNTED.equals(state)) ret = true;

		return ret;
	}

	/**
	 * Dump byte[] to the file on SD-Card
	 * If the specified file exists, it will be overwrited.
	 * @param relativeDirPath relative path to Outside Storage
	 * @param filename filename (some name)
	 * @param data data to be dumped to the file
	 * @return TRUE if Success; FALSE if Failed.
	 */
	public static boolean dumpToSDCard(String relativeDirPath, String filename, byte[] data) {

		boolean res = false;

		/* check SD-Card writability */
		if( sdcardWriteReady() ) {

			/* About SD Card access */
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + relativeDirPath);
			boolean dirReady = false;
			if( ! dir.exists() ) {
				/* Create Directory including parents */
				if( mkdir(dir.getPath()) ) dirReady = true;
			}
			else {
				dirReady = true;
			}
			if( dirReady ) {

				/* Create file */
				{
					String filepath = dir.getPath() + "/" + filename;
					FileOutputStream fos = null;
					// Kept to compare with the length written to disk after closing.
					long size=data.length;
					
					try {
						fos = new FileOutputStream(filepath);
						fos.write(data);
						fos.flush();
						// Closed inside try so close errors count as failure; nulling fos stops
						// the finally block closing it twice.
						fos.close();
						fos = null;

						res = true;
					} catch (FileNotFoundException e) {
						Log.e(TAG, TAG+"::dumpToSDCard "+filepath+" : FAIL1. "+e.toString());
					} catch (IOException e) {
						Log.e(TAG, TAG+"::dumpToSDCard "+filepath+" : FAIL2. "+e.toString());
					}
					finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								Log.e(TAG, TAG+"::dumpToSDCard "+filepath+" : FAIL3. "+e.toString());
							}
						}
					}

					/* Result Check */
					if(res) {
						File check = new File(filepath);
						long checksize = check.length();

						// A length mismatch after a reported successful write is treated as
						// failure.
						if(checksize == size) {
							/* file size is OK */
						}
						else {
							res = false;
							Log.e(TAG, TAG+"::dumpToSDCard "+filepath+" : FAIL4 saved-size invalid.");
						}
					}
					// Any failed save removes the partial file so no truncated output is left
					// behind.
					if(res == false) {
						if(D100FileManager.remove(filepath)) {
							Log.e(TAG, TAG+"::dumpToSDCard "+filepath+" : removed");
						}
						else {
							Log.e(TAG, TAG+"::dumpToSDCard "+filepath+" : FAIL5 remove");
						}
					}

				}

			}
		}

		return res;
	}

	/**
	 * Register an image file on Outside Storage to the gallery (MediaStore)
	 * @param context
	 * @param relativeFilepath relative path to Outside Storage
	 * @param type MimeType, "image/jpeg" or "image/png"; other types are ignored
	 */
	public static void addGarally(Context context, String relativeFilepath, String type) {

		// Any other type is ignored silently, and a null type throws here.
		if(type.equals("image/jpeg") || type.equals("image/png")) {
			File finfo = new File(Environment.getExternalStorageDirectory().getPath() + "/" + relativeFilepath);

			try {
				ContentValues values = new ContentValues();
				ContentResolver cr = context.getContentResolver();
				values.put(MediaStore.Images.Media.MIME_TYPE, type);
				// MediaStore date columns are in seconds, hence the division of milliseconds by
				// 1000.
				values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis()/1000L);
				values.put(MediaStore.Images.Media.SIZE, finfo.length());
				values.put(MediaStore.Images.Media.TITLE, finfo.getName());
				// The entry points at the absolute file path; the file must already be written for
				// SIZE to be right.
				values.put(MediaStore.Images.Media.DATA, finfo.getPath());
				cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			catch(Exception e) {
				Log.e(TAG, TAG+"::addGarally "+finfo.getPath()+" : FAIL. "+e.toString());
			}
		}
	}





	/**
	 * Load from ZIP File
	 * @param zipfilepath full path of ZIP file
	 * @param loadFile relative path in ZIP File of target file to be loaded
	 * @return The File Data
	 * @return NULL if false
	 */
	public static byte[] loadFileFromZIPFile(String zipfilepath, String loadFile) {
		byte[] data = null;

		// A missing ZIP file returns null without opening it.
		if (! D100FileManager.testExistance(zipfilepath) ) {
			Log.d(TAG, TAG+"::loadFileFromZIPFile : zipfilepath='" + zipfilepath +"' does not exist.");
		}
		else {
			try {
				ZipResourceFile zrf = new ZipResourceFile(zipfilepath);
				int count = 0;
				ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
				int targetdatasize = 0;
				for(ZipResourceFile.ZipEntryRO entry : entries) {
					count++;
					if(entry.mFileName.equals(loadFile)) {
						Log.d(TAG, TAG+"::loadFileFromAPKFile : " + String.format("[%2d] Found loadFile='%s' : Uncompressed-size=%d Compressed=%s", count, entry.mFileName, entry.mUncompressedLength, (entry.isUncompressed() ? "NO": "YES")) );
						// The uncompressed length is cast to int, so entries of 2 GB or more would
						// not fit.
						targetdatasize = (int)entry.mUncompressedLength;
						break;
					}
				}
				// An entry found with size 0 is treated the same as not found and returns null.
				if(targetdatasize == 0) {
					Log.d(TAG, TAG+"::loadFileFromAPKFile : ->  Not Found : loadFile='" + loadFile + "'");
					return null;
				}
				else {
					DataInputStream dis = null;
					try {
						dis = new DataInputStream(zrf.getInputStream(loadFile));
						data = new byte[targetdatasize];
						// readFully reads on until the whole entry is in, as one read() may not.
						dis.readFully(data, 0, targetdatasize);
					} finally {
						if (dis != null) {
							dis.close();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Only IOException is caught; other exceptions propagate to the caller.
				data = null;
			}
		}

		return data;
	}






	/**
	 * DISK TOTAL SIZE checking 
	 * @param type 0:Internal(Device), 1:External(SD Card)
	 * @return Size
	 */
	public static long getDiskTotalSize(int type) {
		long ret = 0;

		switch(type) {

		case 0:	// internal device
			// API 18 added the long-based StatFs getters; older releases use the int getters.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ret = getTotalDiskSize( Environment.getDataDirectory() );
				Log.d(TAG, TAG+"::getTotalDiskSize[0:DEVICE]="+ret);
			}
			else {
				ret = getTotalDiskSizeLong( Environment.getDataDirectory() );
				Log.d(TAG, TAG+"::getTotalDiskSizeLong[0:DEVICE]="+ret);
			}
			break;

		case 1:	// external SD card
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ret = getTotalDiskSize( Environment.getExternalStorageDirectory() );
				Log.d(TAG, TAG+"::getTotalDiskSize[1:SDCARD]="+ret);
			}
			else {
				ret = getTotalDiskSizeLong( Environment.getExternalStorageDirectory() );
				Log.d(TAG, TAG+"::getTotalDiskSizeLong[1:SDCARD]="+ret);
			}
			break;
		}

		// Any type other than 0 or 1 returns 0.
		return ret;
	}

	private static long getTotalDiskSize(File fileitem) {
		long size = 0;
		try {
			StatFs stat = new StatFs( fileitem.getAbsolutePath() );
			// Both factors are widened to long before multiplying so the product does not overflow
			// int.
			size = (long)stat.getBlockSize() * (long)stat.getBlockCount();
			// The log text says "+" though the value is the product.
			Log.d(TAG, TAG+"::getTotalDiskSize size("+size+") = BlockSize("+stat.getBlockSize()+") + BlockCount("+stat.getBlockCount()+")");
		}
		catch(IllegalArgumentException e) {
			Log.w(TAG, TAG+"::getTotalDiskSize "+fileitem.getAbsolutePath()+" : FAIL. "+e.toString());
		}

		return size;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getTotalDiskSizeLong(File fileitem) {
		long size = 0;
		try {
			StatFs stat = new StatFs( fileitem.getAbsolutePath() );
			size = stat.getBlockSizeLong() * stat.getBlockCountLong();
		}
		catch(IllegalArgumentException e) {
			Log.w(TAG, TAG+"::getTotalDiskSizeLong "+fileitem.getAbsolutePath()+" : FAIL. "+e.toString());
		}

		return size;
	}


	/**
	 * DISK FREE SIZE checking 
	 * @param type 0:Internal(Device), 1:External(SD Card)
	 * @return Size
	 */
	public static long getDiskFreeSize(int type) {
		long ret = 0;

		switch(type) {

		case 0:	// internal device
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ret = getDiskFreeSize( Environment.getDataDirectory() );
			}
			else {
				ret = getDiskFreeSizeLong( Environment.getDataDirectory() );
			}
			break;

		case 1:	// external SD card
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ret = getDiskFreeSize( Environment.getExternalStorageDirectory() );
			}
			else {
				ret = getDiskFreeSizeLong( Environment.getExternalStorageDirectory() );
			}
			break;
		}

		// Any type other than 0 or 1 returns 0.
		return ret;
	}

	private static long getDiskFreeSize(File fileitem) {
		long size = 0;
		try {
			StatFs stat = new StatFs( fileitem.getAbsolutePath() );
			// Widened to long before multiplying to avoid int overflow; on failure 0 is returned.
			size = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
			Log.d(TAG, TAG+"::getDiskFreeSize size("+size+") = BlockSize("+stat.getBlockSize()+") + AvailableBlocks("+stat.getAvailableBlocks()+")");
		}
		catch(IllegalArgumentException e) {
			Log.w(TAG, TAG+"::getDiskFreeSize "+fileitem.getAbsolutePath()+" : FAIL. "+e.toString());
		}

		return size;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getDiskFreeSizeLong(File fileitem) {
		long size = 0;
		try {
			StatFs stat = new StatFs( fileitem.getAbsolutePath() );
			// Available blocks are those free to the app, not the raw free count.
			size = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		}
		catch(IllegalArgumentException e) {
			Log.w(TAG, TAG+"::getDiskFreeSizeLong "+fileitem.getAbsolutePath()+" : FAIL. "+e.toString());
		}

		return size;
	}


	
	

}
