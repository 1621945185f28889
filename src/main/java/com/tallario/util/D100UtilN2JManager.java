/*
 * Bridges native code to Android services: init stores the application context and asset manager,
 * registers this object with native code through initJNI, and then sets up the alert and toast
 * handlers. The private methods have no Java caller in this class and act as callback entry points
 * for native code. Each one forwards to a D100 helper class such as the file manager, image
 * converter, graphics, intent or sound classes. Because the native side works with plain values,
 * boolean results come back as 1 or 0 and one path comes back as a byte array. Every callback that
 * uses mAppContext depends on init having run first.
 */
package com.tallario.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.ImageView;

public class D100UtilN2JManager{
    // --------------------------------------------------------------------------------
    // 	private
    //		variables
    // -------------------------------------------------------------------------------
    static String TAG = "D100UtilN2JManager(Java)";
    /**
     * Static, so it is shared by every instance and holds whatever asset manager the most recent
     * init call stored; it stays null until init runs.
     */
    private static AssetManager mAssetManager = null;
    /**
     * Set only by init; the context-based callbacks and both permission methods read it, so calls
     * made before init pass null on to the helpers.
     */
    private Context mAppContext = null;
    // -------------------------------------------------------------------------------
    //	public
    //		methods
    // -------------------------------------------------------------------------------
	/*
	* Initialize
	*/
    public void init (Context appContext)
    {
        // The context and asset manager are stored before initJNI, so anything native code does
        // through the registered object finds them already set.
        mAppContext = appContext;
        mAssetManager = mAppContext.getAssets();

        // Passes this instance to native code, which gives the native side an object on which it
        // can invoke the private callbacks below.
        initJNI(this);

        //Initialize Alert
        D100SystemAlert.initHandler(mAppContext);

        //Initialize Toast
        D100Toast.initHandler(mAppContext);
    }
    // -------------------------------------------------------------------------------
    //
    //        can call from JNI
    //
    // -------------------------------------------------------------------------------

    // ===============================================================================
    // -------------------------------------------------------------------------------
    // D100FileManager
    // -------------------------------------------------------------------------------
    private int FMremove (final String filename) {
	    boolean result = D100FileManager.remove(mAppContext, filename);
	    // Native callers get an int flag, 1 when the removal succeeded and 0 otherwise; the other
	    // boolean-returning wrappers here use the same mapping.
	    return (result)? 1: 0;
    }

	// FMremoveFilepath
	private int FMremoveFilepath (String filepath)
	{
		// Unlike FMremove, this takes a full path and does not pass the application context.
		boolean result = D100FileManager.remove(filepath);
		return (result)? 1: 0;
	}

    //FMtestExistance
    private int FMtestExistance (String filename) {
        boolean isExist = D100FileManager.testExistance(mAppContext, filename);

        return (isExist)? 1: 0;
    }


    //FMtestExistanceFilepath
    private int FMtestExistanceFilepath (String filepath)
    {
        boolean isExist = D100FileManager.testExistance(filepath);

        return (isExist)? 1: 0;
    }


	// FMdumpToFileAtOnce
    private int
    FMdumpToFileAtOnce (
        String filename,
        byte[] datas) {
            boolean result = D100FileManager.dumpToFileAtOnce(mAppContext, filename, datas);

            return (result)? 1: 0;
        }

	// FMloadfileAtOnce
	private byte[] FMloadfileAtOnce (final String filepath) {
	    return D100FileManager.loadfileAtOnce(mAppContext, filepath);
	}

	/**
	 * The size value comes straight from the file manager as a double, with no conversion.
	 */
	private double FMgetAvailableSize () {
		return D100FileManager.getAvailableSize();
	}

	//FMmkdir
	private int FMmkdir (final String foldername) {
		// The folder is created under the app's local files directory; for a directory A and a
		// folder name b, the path becomes A/b.
		String dir = D100FileManager.getAppliLocalDirFilesPath(mAppContext);
		return (D100FileManager.mkdir(dir + "/" + foldername) )? 1: 0;
	}

	//FMmkdirFolderpath
	private int FMmkdirFolderpath (final String folderpath) {
		// The path is used as given, with no app directory prefix added.
		return (D100FileManager.mkdir(folderpath) )? 1: 0;
	}

    private int FMgetResourceFileSize (String filepath)
    {
        int len = D100FileManager.getResourceFileSize(mAppContext, filepath);
        return len;
    }

	//FMloadResource
	private byte[] FMloadResource (final String filepath) {
	    return D100FileManager.loadResource(mAppContext, filepath);
	}

	//FMgetAppliLocalDirPath
	private byte[] FMgetAppliLocalDirPath ()
	{
		String res = D100FileManager.getAppliLocalDirPath(mAppContext);
		// The path is returned as bytes in the platform default charset, which is UTF-8 on
		// Android, rather than as a String.
		return res.getBytes();
	}

	//FMgetNumberOfFiles
	private int FMgetNumberOfFiles (String path) {
		return D100FileManager.getNumberOfFiles(mAppContext, path);
	}

	//FMgetFileList
	private String[] FMgetFileList (String path) {
		return D100FileManager.getFileList(mAppContext, path);
	}

	//FMsdcardWriteReady
	private int FMsdcardWriteReady () {
		boolean res = D100FileManager.sdcardWriteReady();
		return (res)? 1: 0;
	}

	//FMloadFileFromZIPFile
	private byte[] FMloadFileFromZIPFile (String zipfilepath, String loadFile)
	{
		return D100FileManager.loadFileFromZIPFile(zipfilepath, loadFile);
	}

	//FMgetAssetManager
	private AssetManager FMgetAssetManager ()
	{
		// Returns the static field, so the result is null if init has not been called.
		return mAssetManager;
	}

	//FMgetDiskTotalSize
	private long FMgetDiskTotalSize (int type)
	{
		return D100FileManager.getDiskTotalSize(type);
	}

	//FMgetDiskFreeSize
	private long FMgetDiskFreeSize (int type)
	{
		return D100FileManager.getDiskFreeSize(type);
	}

	//D100ImageConverter
    //Convert to array of ARGB
    private D100ImageN2J
    ICconvertPNG2ARGB (
    	byte[] srcPNG)
    {
        // Two-slot out parameter filled by the converter; slot 0 is passed on as the width and
        // slot 1 as the height, matching the (pixels, w, h) order used elsewhere in this class.
        int[] dstSizes = new int[2];
        int[] dstARGB = D100ImageConverter.extractARGBArrayFromImage(srcPNG, dstSizes);
        return new D100ImageN2J(dstARGB, dstSizes[0], dstSizes[1]);
    }

    //Convert to array of ARGB
    private D100ImageN2J
    ICconvertImage2ARGB (
            byte[] srcImg)
    {
        // Same steps as ICconvertPNG2ARGB, applied to image data that need not be PNG.
        int[] dstSizes = new int[2];
        int[] dstARGB = D100ImageConverter.extractARGBArrayFromImage(srcImg, dstSizes);
        return new D100ImageN2J(dstARGB, dstSizes[0], dstSizes[1]);
    }

    //GRloadImageNamed
    private Bitmap GRloadImageNamed (String filepath)
    {
        return D100UI.loadImageNamed(mAppContext, filepath);
    }

    //GRcrop
    private Bitmap GRcrop (Bitmap image, int x, int y, int w, int h)
    {
        return D100Graphics.crop(image, x, y, w, h);
    }

    //GRdrawStringImage
    private Bitmap GRdrawStringImage (Bitmap image, String str, int x, int y, String fontpath, int fontsize, int color, int align){
        // The font is resolved from its path through D100Typefaces with the app context on every
        // call.
        Typeface tf = D100Typefaces.get(mAppContext, fontpath);

        // Align codes: 1 gives LEFT, 2 gives RIGHT, and any other value, such as 0 or 5, falls
        // back to CENTER; the other three text methods use the same mapping.
        Paint.Align _align = Paint.Align.CENTER;
        switch (align) {
            case 1:
                _align = Paint.Align.LEFT;
                break;
            case 2:
                _align = Paint.Align.RIGHT;
                break;
            default:
                break;
        }

        return D100Graphics.drawStringImage(image, str, x, y, tf, fontsize, color, _align);
    }

    //GRdrawShadowStringImage
    private Bitmap GRdrawShadowStringImage (Bitmap image, String str, int x, int y, String fontpath, int fontsize, int color, int shadowcolor, int align){
        Typeface tf = D100Typefaces.get(mAppContext, fontpath);

        Paint.Align _align = Paint.Align.CENTER;
        switch (align) {
            case 1:
                _align = Paint.Align.LEFT;
                break;
            case 2:
                _align = Paint.Align.RIGHT;
                break;
            default:
                break;
        }

        return D100Graphics.drawShadowStringImage(image, str, x, y, tf, fontsize, color, shadowcolor, _align);
    }


	//GRsetBitmapToImageView
	private void GRsetBitmapToImageView (Bitmap image, ImageView view)
	{
		D100Graphics.setBitmapToImageView(image, view);
	}

	//GRgetStringSize
	private int[] GRgetStringSize (String str, String fontpath, int fontsize)
	{
		// The typeface is looked up from the font path before measuring, so the size depends on
		// both the font and the font size.
		Typeface tf = D100Typefaces.get(mAppContext, fontpath);
		return D100Graphics.getStringSize(str, tf, fontsize);
	}

	//GRdrawString
	private D100ImageN2J GRdrawString (int[] colors, int w, int h, String str, int x, int y, String fontpath, int fontsize, int color, int align)
	{
		//Create Bitmap
		Bitmap image = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);


        // The colors array must hold at least w * h values for the Bitmap created above, or
        // createBitmap throws.
        Typeface tf = D100Typefaces.get(mAppContext, fontpath);

        Paint.Align _align = Paint.Align.CENTER;
        switch (align) {
            case 1:
                _align = Paint.Align.LEFT;
                break;
            case 2:
                _align = Paint.Align.RIGHT;
                break;
            default:
                break;
        }

        //Get new Image
		Bitmap newimage = D100Graphics.drawStringImage(image, str, x, y, tf, fontsize, color, _align);

        //Convert to ARGB
		int[] dstARGB = new int[w * h];
		// The drawn bitmap must be at least w by h, or getPixels throws. With stride w, pixel (x,
		// y) lands at index y * w + x, so for w = 4 and h = 2 the array holds 8 values and (1, 1)
		// is at index 5.
		newimage.getPixels(dstARGB, 0, w, 0, 0, w, h);
		return new D100ImageN2J(dstARGB, w, h);
	}

	//GRdrawShadowString
	private D100ImageN2J GRdrawShadowString (int[] colors, int w, int h, String str, int x, int y, String fontpath, int fontsize, int color, int shadowcolor, int align)
	{
		//Create Bitmap
		Bitmap image = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);

        Typeface tf = D100Typefaces.get(mAppContext, fontpath);

        Paint.Align _align = Paint.Align.CENTER;
        switch (align) {
            case 1:
                _align = Paint.Align.LEFT;
                break;
            case 2:
                _align = Paint.Align.RIGHT;
                break;
            default:
                break;
        }

        //Get new Image
		Bitmap newimage = D100Graphics.drawShadowStringImage(image, str, x, y, tf, fontsize, color, shadowcolor, _align);

        //Convert to ARGB
		int[] dstARGB = new int[w * h];
		// Same row-major copy as in GRdrawString, so the native side receives the shadowed text as
		// a w by h ARGB array.
		newimage.getPixels(dstARGB, 0, w, 0, 0, w, h);
		return new D100ImageN2J(dstARGB, w, h);
	}


	//GRdrawImage
	private Bitmap GRdrawImage (Bitmap dstImg, int dx, int dy, Bitmap srcImg, int sx, int sy, int sw, int sh)
	{
		return D100Graphics.drawImage(dstImg, dx, dy, srcImg, sx, sy, sw, sh);
	}


    //GRsaveImageToSDCard
    private int GRsaveImageToSDCard (int[] argb, int w, int h, String dirname, int type, int compress, int rotAngle)
    {
        //Create Bitmap
        Bitmap srcBmp = D100Graphics.createBitmapImage(argb, w, h);
        Bitmap bmp;
        // Rotation is applied only for a non-zero angle; with 0, the unrotated bitmap is saved
        // directly.
        if (rotAngle != 0)
        {
            bmp = D100Graphics.createRotatedBitmapImage(srcBmp, rotAngle);
        }
        else
        {
            bmp = srcBmp;
        }
        // type and compress are passed unchanged to the save helper, and its boolean result
        // becomes 1 or 0.
        boolean res = D100Graphics.saveBitmapToSDCard(mAppContext, bmp, dirname, type, compress);
        return (res)? 1: 0;
    }

	//INopenBrowser
	private void INopenBrowser (String url)
	{
		D100Intent.openBrowser(mAppContext, url);
	}

	//INopenBrowserWith
	private void INopenBrowserWith (String url, final String pkgName, final String className)
	{
		// Like INopenBrowser, but it also passes the package and class names to the intent helper.
		D100Intent.openBrowser(mAppContext, url, pkgName, className);
	}

	//INopenMailer
	private void INopenMailer (String toAddress, String subject, String text, byte[] imgData, String imgFile)
	{
		D100Intent.openMailer(mAppContext, toAddress, subject, text, imgData, imgFile);
	}

	//INopenMailerWithMultiImages
	private void INopenMailerWithMultiImages (String toAddress, String subject, String text, int imgNum, int[] imgSizes, byte[] imgData, String imgFile)
	{
		D100Intent.openMailer(mAppContext, toAddress, subject, text, imgNum, imgSizes, imgData, imgFile);
	}

	//INopenPhone
	private void INopenPhone (final String tellNumber)
	{
		D100Intent.openPhone(mAppContext, tellNumber);
	}


	//#############################################################################
	// D100Sound
	//#############################################################################
	//SNcreateSoundObject
	private D100Sound SNcreateSoundObject ()
	{
		// Each call builds a new sound object bound to the app context; the caller passes the
		// returned object back into the other SN methods, ending with SNrelease.
		D100Sound snd = new D100Sound(mAppContext);
		return snd;
	}

	//SNaddSoundFile
	private void SNaddSoundFile (D100Sound snd, String assetsFilepath, int durationMS)
	{
		snd.addSoundFile(assetsFilepath, durationMS);
	}

	//SNisSoundAdded
	private int SNisSoundAdded (D100Sound snd, int soundID)
	{
		boolean res = snd.isSoundAdded(soundID);
		return (res)? 1: 0;
	}

	//SNprepareToPlayShutter
	private void SNprepareToPlayShutter (D100Sound snd)
	{
		snd.prepareToPlayShutter();
	}

	//SNisPreparedToPlayShutter
	private int SNisPreparedToPlayShutter (D100Sound snd)
	{
		boolean res = snd.isPreparedToPlayShutter();
		return (res)? 1: 0;
	}

	//SNplay
	private void SNplay (D100Sound snd, int soundID)
	{
		snd.play(soundID);
	}

	//SNplayHasDone
	private int SNplayHasDone (D100Sound snd)
	{
		boolean res = snd.playHasDone();
		return (res)? 1: 0;
	}

	//SNresetEnvironment
	private void SNresetEnvironment (D100Sound snd)
	{
		snd.resetEnvironment();
	}

	//SNrelease
	private void SNrelease (D100Sound snd)
	{
		snd.release();
	}


	//ALshowSimpleAlert
	private void ALshowSimpleAlert (String message)
	{
		D100SystemAlert.showSimpleAlert(message);
	}


	//ALshowSimpleToast
	private void ALshowSimpleToast (String message, int durationMS)
	{
		// Uses the stored context; init has already prepared the toast handler with the same
		// context.
		D100Toast.show(mAppContext, message, durationMS);
	}

	//-------------------------------------------------------------------------------
	//			Permission
	//-------------------------------------------------------------------------------
	@SuppressLint("NewApi")
    public int PMcheckSelfPermission (int permissionType)
	{
		int res;
		// Runtime permissions exist only from API 23 (M); on older versions permissions are
		// granted at install, so 1 is returned without a check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			//Retrieve permission
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// The check is for write access to external storage; 1 means granted and 0 means not
			// granted.
			int permissionCheck = mAppContext.checkSelfPermission(permission);

			//Check permission
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				res = 1;
			} else {
				res = 0;
			}
		} else {
			res = 1;
		}
		return res;
	}

	@SuppressLint("NewApi")
    public void PMrequestPermissions (int permissionType, int requestCode)
	{

		// Below API 23 nothing is requested, which matches PMcheckSelfPermission returning 1
		// there. From M onward, the context given to init must be an Activity or the cast throws
		// ClassCastException, and the answer is delivered to that Activity along with requestCode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			//Retrieve permission
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			((Activity)mAppContext).requestPermissions(new String[]{permission}, requestCode);
		}
	}

    // -------------------------------------------------------------------------------
    //
    // 	private
    //		methods
    //
    // -------------------------------------------------------------------------------
    // ----------------------------------------------------------------
    //  NDK link
    // ----------------------------------------------------------------
    private native void initJNI (Object obj);
}
