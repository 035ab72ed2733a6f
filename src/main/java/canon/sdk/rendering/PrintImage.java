/*
 * Wraps one source image file for printing: it classifies the file, gives it a random identifier
 * and derives working file paths from that identifier. It then turns the image into a decoded
 * bitmap, a reduced raw or BMP file, a PNG copy, and Base64 JPEG or PNG data URIs for thumbnails.
 * Callers run a loading step first (loadBitmap, shrinkAndSaveAsRaw or createImageToPNG), because
 * those fill mBitmap and mSize, which the thumbnail, save and saveParams methods then read. The
 * shrink and PNG steps each take the single permit of the shared static semaphore, so across all
 * instances only one of them runs at a time. Sizes are given either as a length for the shorter
 * side or as a pixel budget that keeps the aspect ratio.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Pair;

import canon.sdk.imageprocessing.IBWrapper;
import canon.sdk.rendering.resize.ResizeMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class PrintImage {
    /**
     * Pixel budget (width times height) used when no explicit size is asked for; a larger image is
     * scaled down to about this many pixels.
     */
    private static final int DEFAULT_IMAGE_MAX_SIZE = 8000000;

    /**
     * In the string-based size calculation, requested lengths below this value fall back to the
     * pixel budget instead of being used as a side length.
     */
    private static final int MINIMUM_PIXELS = 32;

    /**
     * JPEG quality passed to Bitmap.compress for thumbnail data URIs; 100 is the top of the 0 to
     * 100 scale.
     */
    private static final int QUALITY = 100;

    /**
     * Extensions that mark a file as JPEG; matching is exact against the lower-cased extension.
     */
    private static final String[] jpegExtensions = {"jpeg","jpg"};

    /**
     * Selects the decoding path: JPEG goes through the Bmp helpers that read the file directly,
     * PNG and System are decoded into mBitmap via FileUtil.getBitmap, and Decoded marks an
     * instance rebuilt from an identifier with no source file.
     */
    public static enum ImageType {
        JPEG, PNG, System, Decoded;

        /**
         * Order matters: a .png extension wins before any colour check. Otherwise a file that
         * FileUtil.isSRGB reports as not sRGB becomes System even with a .jpg name, and only an
         * sRGB .jpeg or .jpg file becomes JPEG. If the file cannot be opened, the check is skipped
         * and the extension decides. Example: "photo.JPG" in sRGB gives JPEG; "scan.tif" gives
         * System either way.
         */
        static ImageType fromFile(File file)
        {
            final String extension = FileUtil.getExtension(file).toLowerCase();

            if(extension.equals("png")) {
                return PNG;
            }

            boolean isSRGB = true;

            try {
                isSRGB = FileUtil.isSRGB(file);
            }catch (FileNotFoundException e) {
                SDKCustomLog.printStackTrace(e);
            }

            if(!isSRGB) {
                return System;
            }

            for(String jpeg : jpegExtensions) {
                if(jpeg.equals(extension)) {
                    return JPEG;
                }
            }

            return System;
        }
    }

    /**
     * Random UUID, prefixed with "asis_" for PNG sources; it is also the file-name stem for every
     * working file under the image files directory.
     */
    public final String identifier;
    public final ImageType imageType;
    public String thumbnailBase64Data;
    /**
     * Width and height of the image in its current working form; starts at (0, 0), is replaced by
     * the loading and shrinking methods, and is written out by saveParams.
     */
    Pair<Integer, Integer> mSize = new Pair<>(0, 0);

    // serializes the memory-heavy resize and thumbnail work
    static final Semaphore semaphore = new Semaphore(1);

    /**
     * Read by every decode, shrink and EXIF path; null for instances built from an identifier.
     */
    private File mOriginalFile;          // Original image file
    /**
     * Set only for PNG sources; createImageToPNG writes the full-size copy here.
     */
    private File mImageFile;             // png copy of the original
    private File mThumbnailFile;         // thumbnail file
    /**
     * file: URL of the identifier inside the image files directory; output files are named by
     * appending suffixes such as "_orig.bmp" or "_orig.tmp" to its path.
     */
    private URL mURL;

    /**
     * Decoded pixels shared by the thumbnail, BMP and raw paths; cleared by clean.
     */
    private Bitmap mBitmap;

    private static final String TAG = PrintImage.class.getName();

    /**
     * The file is classified before names are chosen, because only the PNG type gets the "asis_"
     * prefix, a PNG copy path and a .png thumbnail. Other types keep mImageFile null and use a
     * .jpg thumbnail name. No pixels are read here apart from the sRGB check.
     */
    public PrintImage(File imageFile, Context context) throws IOException, CAPException, OutOfMemoryError {
        mOriginalFile = imageFile;
        imageType = ImageType.fromFile(imageFile);
        if(imageType == ImageType.PNG) {
            identifier = "asis_" + UUID.randomUUID().toString();
            mImageFile = new File(FileUtil.getImageFilesDir(context), identifier + "_orig.png");
            mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail.png");
        } else {
            identifier = UUID.randomUUID().toString();
            mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail.jpg");
        }
        mURL = calculateImageURLWithIdentifier(identifier, context);
    }

    /**
     * Rebuilds an instance for an identifier already on disk; with no original file it is marked
     * Decoded, and only the URL and thumbnail path are set.
     */
    public PrintImage(String identifier_, Context context) throws IOException {
        identifier = identifier_;
        mURL = calculateImageURLWithIdentifier(identifier, context);
        imageType = ImageType.Decoded;
        mThumbnailFile = new File(FileUtil.getImageFilesDir(context), identifier + "_thubmnail.jpg");
    }

    /**
     * JPEG sources are scaled straight from the file through FileUtil.getScaledBitmap. Every other
     * type scales mBitmap, so one of the loading methods must have run first; a length of 0 on
     * that path encodes mBitmap at full size.
     */
    public String thumbnailDataURI(float length) throws FileNotFoundException {
        switch (this.imageType) {
            case JPEG:
                Bitmap bitmap = FileUtil.getScaledBitmap(mOriginalFile, (int)length);
                SDKCustomLog.d(TAG, "thumbnail size: "+bitmap.getWidth()+"x"+bitmap.getHeight());
                return createThumbnailBase64Data(bitmap);
        }

        return createThumbnailBase64Data(mBitmap ,length);
    }

    /**
     * Null until a loading method has run, and null again after clean.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Always scales the loaded mBitmap, whatever the image type.
     */
    public String thumbnailDataURI(float length, boolean resize) {
        return createThumbnailBase64Data(mBitmap ,length);
    }

    /**
     * Writes "<identifier>_orig.bmp" beside the URL path; JPEG sources are converted from the
     * original file, and the others from mBitmap, which must already be loaded.
     */
    public void saveAsBitmap() throws CAPException {
        final String outBmp = mURL.getPath() + "_orig.bmp";
        switch (this.imageType) {
            case JPEG:
                Bmp.saveBitmapWithLibJpeg(mOriginalFile.getPath(), outBmp);
                break;
            default:
                Bmp.saveBitmap(mBitmap, outBmp);
                break;
        }
    }

    /**
     * Reads only the header: with inJustDecodeBounds set, no pixels are allocated and
     * outWidth/outHeight carry the size, or -1 if decoding fails.
     */
    public Pair<Integer, Integer> getWidthHeightFromFile(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /**
     * length is a pixel budget, not a side: 0 means the default budget, 1 keeps the full size, and
     * any other value caps width times height. Both target sides must lie between
     * getCIBImageSizeMIN and getJpegDimensionMAX; otherwise a CAPException is thrown and mSize is
     * left unchanged. The result goes to "<identifier>_orig.tmp".
     */
    public void shrinkAndSaveAsRaw(final int length) throws CAPException, FileNotFoundException, InterruptedException {
        final String outRaw = mURL.getPath() + "_orig.tmp";

        IBWrapper ibw = new IBWrapper(null);

        // Set only after acquire returns, so an interrupt while waiting does not release a permit
        // that was never taken.
        boolean acquired = false;
        switch (this.imageType) {
            case JPEG:
                try {
                    // The finally block returns the permit once it is taken, even on a size
                    // error.
                    semaphore.acquire();
                    acquired = true;

                    // The JPEG path reads the size through the Bmp helper and never decodes the
                    // whole image into a Bitmap.
                    final Pair<Integer, Integer> wh = Bmp.getWidthHeightFromJpeg(mOriginalFile.getPath());
                    final Pair<Integer, Integer> size = getSmallImageSize(wh.first, wh.second, length);

                    if(size.first < ibw.getCIBImageSizeMIN() || size.second < ibw.getCIBImageSizeMIN()){
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(CIB::IMAGESIZE_MIN) error");
                    }

                    if(size.first > ibw.getJpegDimensionMAX() || size.second > ibw.getJpegDimensionMAX()) {
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(JPEG_MAX_DIMENSION) error");
                    }

                    PerformanceLogger.getInstance().lap("shrinkAndSaveToRawWithLibJpeg " + wh.first + " x " + wh.second + " (" + wh.first * wh.second + "pixel) -> "+ size.first + " x " + size.second + " (" + size.first * size.second + "pixel) start");
                    Bmp.shrinkAndSaveToRawWithLibJpeg(mOriginalFile.getPath(), outRaw, size.first, size.second);
                    PerformanceLogger.getInstance().lap("shrinkAndSaveToRawWithLibJpeg end");

                    // mSize changes only after the raw file has been written.
                    mSize = size;
                } catch (InterruptedException e){
                    SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw InterruptedException");
                    throw e;
                } catch (CAPException e) {
                    SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw CAPException");
                    throw e;
                }finally {
                    if (acquired) semaphore.release();
                }
                break;
            default:
                try {
                    semaphore.acquire();
                    acquired = true;

                    // Unlike the JPEG path, the whole image is decoded into mBitmap, which stays
                    // loaded after the permit is released.
                    mBitmap = FileUtil.getBitmap(mOriginalFile);

                    final Pair<Integer, Integer> wh = getWidthHeightFromFile(mOriginalFile.getPath());
                    final Pair<Integer, Integer> size = getSmallImageSize(wh.first, wh.second, length);

                    if(size.first < ibw.getCIBImageSizeMIN() || size.second < ibw.getCIBImageSizeMIN()){
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(CIB::IMAGESIZE_MIN) error");
                    }

                    if(size.first > ibw.getJpegDimensionMAX() || size.second > ibw.getJpegDimensionMAX()) {
                        throw new CAPException(CAPException.CAPResultCode.FAILED.code, "shrinkAndSaveAsRaw : out of range(JPEG_MAX_DIMENSION) error");
                    }

                    PerformanceLogger.getInstance().lap("shrinkAndSaveRaw " + wh.first + " x " + wh.second + " (" + wh.first * wh.second + "pixel) -> "+ size.first + " x " + size.second + " (" + size.first * size.second + "pixel) start");
                    Bmp.shrinkAndSaveRaw(mBitmap, outRaw, wh.first, wh.second, size.first, size.second);
                    PerformanceLogger.getInstance().lap("shrinkAndSaveRaw end");

                    mSize = size;
                } catch (InterruptedException e){
                    SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw InterruptedException");
                    throw e;
                } catch (CAPException e) {
                    SDKCustomLog.d(TAG, "shrinkAndSaveAsRaw CAPException");
                    throw e;
                }finally {
                    if (acquired) semaphore.release();
                }
        }
    }

    /**
     * Requires a PNG-type instance, since it writes to mImageFile. Unlike shrinkAndSaveAsRaw, the
     * image stays at full size and is only checked against the size bounds, and mSize is set to
     * the source size before anything is written. It saves a full PNG copy, scales that copy by
     * length into the thumbnail file, and returns the thumbnail as a PNG data URI.
     */
    public String createImageToPNG(int length, Context context) throws CAPException, FileNotFoundException, InterruptedException, IOException {
        IBWrapper ibw = new IBWrapper(null);
        boolean acquired = false;
        try{
            semaphore.acquire();
            acquired = true;
            mBitmap = FileUtil.getBitmap(mOriginalFile);

            final Pair<Integer, Integer> wh = getWidthHeightFromFile(mOriginalFile.getPath());

            if(wh.first < ibw.getCIBImageSizeMIN() || wh.second < ibw.getCIBImageSizeMIN()){
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "createImageToPNG : out of range(CIB::IMAGESIZE_MIN) error");
            }

            if(wh.first > ibw.getJpegDimensionMAX() || wh.second > ibw.getJpegDimensionMAX()) {
                throw new CAPException(CAPException.CAPResultCode.FAILED.code, "createImageToPNG : out of range(JPEG_MAX_DIMENSION) error");
            }

            mSize = wh;

            PerformanceLogger.getInstance().lap("createImageToPNG " + wh.first + " x " + wh.second + " (" + wh.first * wh.second + "pixel) start");

            FileUtil.saveBitmapToPNG(mBitmap, mImageFile, context);

            Bitmap scaledBitmap = FileUtil.getScaledBitmap(mImageFile, length);

            FileUtil.saveBitmapToPNG(scaledBitmap, mThumbnailFile, context);

            // Reads the thumbnail back from disk so the URI holds exactly the bytes that were
            // saved.
            String base64 = "data:image/png;base64," + Base64.encodeToString(CgapUtil.convImageToByte(mThumbnailFile.getPath()), Base64.DEFAULT);

            PerformanceLogger.getInstance().lap("createImagePNG end");

            return base64;
        } catch (IOException e) {
            SDKCustomLog.d(TAG, "createImagePNG IOException");
            throw e;
        } catch (InterruptedException e) {
            SDKCustomLog.d(TAG, "createImagePNG InterruptedException");
            throw e;
        } catch (CAPException e) {
            SDKCustomLog.d(TAG, "createImagePNG CAPException");
            throw e;
        } finally {
            if (acquired) semaphore.release();
        }
    }

    /**
     * Delegates to Bmp.createThumbJpeg and then encodes the file at outPath, so the returned data
     * URI matches what was written.
     */
    public String createThumbnailJpeg(String inJpegPath, String outPath, int length, int quality, int smartCrop) throws CAPException, IOException {
        Bmp.createThumbJpeg(inJpegPath, outPath, length, quality, smartCrop, 1, 100);
        return "data:image/jpeg;base64," + Base64.encodeToString(CgapUtil.convImageToByte(outPath), Base64.DEFAULT);
    }

    /**
     * Decodes at full size, then shrinks only when the computed width is below the current width,
     * so images are never scaled up; mSize follows the final bitmap. JPEG sources are decoded by
     * Bmp into a preallocated ARGB_8888 bitmap of the file's size, and a failed decode throws.
     */
    public void loadBitmap(String length, String resizeMethodName) throws CAPException, FileNotFoundException, IllegalArgumentException {
        switch (this.imageType) {
            case JPEG:
                mSize = FileUtil.getBitmapSize(mOriginalFile);
                mBitmap = Bitmap.createBitmap(mSize.first, mSize.second, Bitmap.Config.ARGB_8888);
                if (Bmp.decodeJpegWithLibJpeg(mBitmap, mOriginalFile.getPath())) {
                    System.out.println("decode success");
                } else {
                    System.out.println("decode failed");
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "loadBitmap : failed to decode " + mOriginalFile.getPath());
                }
                break;
            default:
                mBitmap = FileUtil.getBitmap(mOriginalFile);
                mSize = new Pair<>(mBitmap.getWidth(), mBitmap.getHeight());
                break;
        }

        final Pair<Integer, Integer> size = getSmallImageSize(mBitmap, length);
        if ( mBitmap.getWidth() > size.first ){
            final ResizeMethod method = new ResizeMethod();
            method.setMethod(resizeMethodName);
            mBitmap = method.resize(mBitmap, size);
            mSize = null;
            mSize = new Pair<Integer, Integer>(size.first, size.second);
        }
    }

    /**
     * Same decoding as the overload above, without any resize.
     */
    public void loadBitmap() throws CAPException, FileNotFoundException, IllegalArgumentException {
        switch (this.imageType) {
            case JPEG:
                mSize = FileUtil.getBitmapSize(mOriginalFile);
                mBitmap = Bitmap.createBitmap(mSize.first, mSize.second, Bitmap.Config.ARGB_8888);
                if (Bmp.decodeJpegWithLibJpeg(mBitmap, mOriginalFile.getPath())) {
                    System.out.println("decode success");
                } else {
                    System.out.println("decode failed");
                    throw new CAPException(CAPException.CAPResultCode.FAILED.code, "loadBitmap : failed to decode " + mOriginalFile.getPath());
                }
                break;
            default:
                mBitmap = FileUtil.getBitmap(mOriginalFile);
                mSize = new Pair<>(mBitmap.getWidth(), mBitmap.getHeight());
                break;
        }
    }

    /**
     * Writes the current mSize to params.xml under the identifier; mSize is (0, 0) until a loading
     * or shrinking method has set it.
     */
    public void saveParams(Context context) throws IOException, CAPException {
        SVG.saveImageParams(FileUtil.getImageFilesDir(context).getAbsolutePath(),
                identifier,
                "params.xml",
                mSize.first,
                mSize.second);
    }

    /**
     * Treats length as the shorter side, with the other side following from the aspect ratio. A
     * value that is not a number, is below 32, or is "0" or "null" means full size, unless width
     * times height reaches the default budget, in which case the image is scaled to about that
     * many pixels. Example: 3000x2000 with "1000" gives height 1000 and width 1500; 4000x3000 with
     * "0" gives sqrt(8000000 / 1.333), about 2449 high and 3265 wide. Results are truncated to
     * int.
     */
    private Pair<Integer, Integer> getSmallImageSize(final Bitmap bmp, final String length){
        final int srcWidth = bmp.getWidth();
        final int srcHeight = bmp.getHeight();
        final double aspectR = (double)srcWidth / srcHeight;

        double dstWidth = 0;
        double dstHeight = 0;

        boolean bUseMax = false;
        int lengthInt = 0;

        try{
            lengthInt = Integer.parseInt(length);
            if( lengthInt < MINIMUM_PIXELS ){
                bUseMax = true;
            }
        }catch (NumberFormatException e){
            bUseMax = true;
        }

        if(length.equals("0") || length.equals("null")){
            bUseMax = true;
        }else if(length.equals("1") && !bUseMax){
            dstWidth = srcWidth;
            dstHeight = srcHeight;
        }
        else if ( srcWidth < srcHeight ){
            dstWidth = lengthInt;
            dstHeight = dstWidth / aspectR;
        }else{
            dstHeight = lengthInt;
            dstWidth = dstHeight * aspectR;
        }

        if(bUseMax){
            if(srcWidth * srcHeight < DEFAULT_IMAGE_MAX_SIZE)
            {
                dstWidth = srcWidth;
                dstHeight = srcHeight;
            }
            else
            {
                dstHeight = Math.sqrt(DEFAULT_IMAGE_MAX_SIZE/aspectR);
                dstWidth = dstHeight * aspectR;
            }
        }

        System.out.println("dstImage.width : " + dstWidth + " dstImage.height : " + dstHeight);
        return new Pair<>((int)dstWidth, (int)dstHeight);
    }

    /**
     * Treats length as a maximum pixel count: 0 uses the default budget and 1 uses the source
     * count, so nothing shrinks. Above the budget, both sides are scaled by the same factor so the
     * area lands near it. Example: 6000x4000 with 12000000 gives sqrt(12000000 / 1.5), about 2828
     * high and 4242 wide; at or below the budget the source size is returned. When
     * CgapUtil.getRAMSize is at most SVG.LOW_MEMORY_RAM_SIZE, inputs over 30,000,000 pixels are
     * rejected with MEMORY_ERROR first.
     */
    private Pair<Integer, Integer> getSmallImageSize(int srcWidth, int srcHeight, final int length) throws CAPException {
        final double aspectR = (double)srcWidth / srcHeight;

        double dstWidth = srcWidth;
        double dstHeight = srcHeight;

        // devices with at most 1.5 GiB of RAM reject very large inputs
        if(CgapUtil.getRAMSize() <= SVG.LOW_MEMORY_RAM_SIZE && srcHeight * srcWidth > 30000000){
            SDKCustomLog.d(TAG,"shrinkAndSaveAsRaw Input imageSize is too large");
            throw new CAPException(CAPException.CAPResultCode.MEMORY_ERROR.code,"Input imageSize is too large");
        }

        int maxsize = 0;
        if(length == 0){
            maxsize = DEFAULT_IMAGE_MAX_SIZE;
        } else if(length == 1){
            maxsize = srcWidth * srcHeight;
        } else{
            maxsize = length;
        }

        if(srcWidth * srcHeight > maxsize)
        {
            dstHeight = Math.sqrt(maxsize/aspectR);
            dstWidth = dstHeight * aspectR;
        }

        System.out.println("dstImage.width : " + dstWidth + " dstImage.height : " + dstHeight);
        return new Pair<>((int)dstWidth, (int)dstHeight);
    }

    /**
     * Frees the pixel memory now rather than at garbage collection; it can be called repeatedly,
     * because a null or already recycled bitmap is skipped.
     */
    public void clean() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    /**
     * Returns the shared pair itself, which is (0, 0) before any load.
     */
    public Pair<Integer, Integer> getSize(){
    	return mSize;
    }
    
    /**
     * The identifier path acts as a stem that callers extend with suffixes such as ".bmp" or
     * "_orig.tmp".
     */
    public static URL calculateImageURLWithIdentifier(final String identifier, final Context context) throws IOException {
        final File file = new File(FileUtil.getImageFilesDir(context), identifier);

        return new URL("file://" + file.getAbsolutePath());
    }

    /**
     * Float width and height, so thumbnail sizes keep their fractions until a caller truncates
     * them.
     */
    static class Size {
        public float width;
        public float height;

        public Size(float width_, float height_) {
            width = width_;
            height = height_;
        }
    }

    /**
     * length sets the shorter side and the longer side keeps the aspect ratio; 0 means the
     * bitmap's own size. Example: 400x300 with 150 gives 200x150; a square image takes the else
     * branch and stays square.
     */
    static public Size createThumbnailSize(Bitmap bitmap, float length) {
        if (length == 0) {
            return new Size(bitmap.getWidth(), bitmap.getHeight());
        }

        final float origWidth = bitmap.getWidth();
        final float origHeight = bitmap.getHeight();
        final float aspectRatio = origWidth / origHeight;


        final float thumbnailWidth, thumbnailHeight;

        if (origWidth > origHeight) {
            thumbnailWidth = length * aspectRatio;
            thumbnailHeight = length;
        } else {
            thumbnailWidth = length;
            thumbnailHeight = length / aspectRatio;
        }

        return new Size(thumbnailWidth, thumbnailHeight);
    }

    /**
     * Uses the same sizing as createThumbnailSize, truncated to int for createScaledBitmap with
     * filtering on; a length of 0 encodes the bitmap unscaled.
     */
    public String createThumbnailBase64Data(Bitmap bitmap, float length) {
        if (length == 0) {
            return createThumbnailBase64Data(bitmap);
        }

        final float origWidth = bitmap.getWidth();
        final float origHeight = bitmap.getHeight();
        final float aspectRatio = origWidth / origHeight;


        final float thumbnailWidth, thumbnailHeight;

        if (origWidth > origHeight) {
            thumbnailWidth = length * aspectRatio;
            thumbnailHeight = length;
        } else {
            thumbnailWidth = length;
            thumbnailHeight = length / aspectRatio;
        }

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int)(thumbnailWidth), (int)thumbnailHeight, true);
        final String ret = createThumbnailBase64Data(scaled);
        // createScaledBitmap can return the source itself when the size is unchanged, and
        // recycling it would destroy the caller's bitmap.
        if (scaled != bitmap) {
            scaled.recycle();
        }

        System.out.println("Bitmap : " + bitmap.getWidth()+"x"+bitmap.getHeight());
        System.out.println("Succeeded in create thumbnail for "+thumbnailWidth+"x"+thumbnailHeight);

        return ret;
    }

    /**
     * Encodes as JPEG at QUALITY, so any alpha channel is dropped; Base64.DEFAULT inserts line
     * breaks into the encoded data.
     */
    public String createThumbnailBase64Data(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, outputStream);

       return "data:image/jpeg;base64,"+ Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * EXIF is read from the original file, never from the working copies.
     */
    public ExifInterface getExifData() throws IOException
    {
        return new ExifInterface(this.mOriginalFile.getAbsolutePath());
    }
}
