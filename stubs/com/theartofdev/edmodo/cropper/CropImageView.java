// Stand-in for CropImageView of the image-cropper library (not served by Maven Central): shows
// an image with a crop window and crops the image to it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one bitmap (turned by its EXIF orientation, then by rotateImage and the flips) and a crop
 * rectangle in that bitmap's pixels. The rectangle covers the whole image, or with a fixed aspect
 * ratio the largest rectangle of that ratio centred in it. The window is not dragged by touch.
 */
public class CropImageView extends FrameLayout {

    public enum ScaleType { FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE }

    public enum CropShape { RECTANGLE, OVAL }

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Carries only the cropped bitmap, unlike the library's result, which also reports the source
     * URI, crop rectangle, rotation and any error.
     */
    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint shadePaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap originalBitmap;
    private Bitmap bitmap;
    private int initialDegrees;
    private int degrees;
    private boolean flippedHorizontally;
    private boolean flippedVertically;
    private final Rect cropRect = new Rect();
    private int loadId;

    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private CropShape cropShape = CropShape.RECTANGLE;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixAspectRatio;
    private boolean multiTouchEnabled;
    private boolean showCropOverlay = true;
    private boolean showProgressBar = true;
    private boolean autoZoomEnabled = true;
    private int maxZoom = 4;

    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        // Only the base layout reads attrs, so cropper attributes set in XML, such as aspect ratio
        // or guidelines, have no effect here, unlike the library, which applies them.
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        shadePaint.setColor(Color.argb(119, 0, 0, 0));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /**
     * Decodes the image off the main thread and shows it. A newer call, or null, drops the
     * result of a load still running.
     */
    public void setImageUriAsync(final Uri uri) {
        final int id = ++loadId;
        if (uri == null) {
            progressBar.setVisibility(GONE);
            return;
        }
        progressBar.setVisibility(showProgressBar ? VISIBLE : GONE);
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                int rotation = 0;
                Exception error = null;
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // Decodes the image at full size, unlike the library, which samples large
                    // images down to about the screen size before showing them.
                    loaded = BitmapFactory.decodeStream(in);
                    if (loaded == null) {
                        throw new IOException("cannot decode image " + uri);
                    }
                    rotation = readExifRotation(context, uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = loaded;
                final int resultRotation = rotation;
                final Exception resultError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != loadId) {
                            return;
                        }
                        progressBar.setVisibility(GONE);
                        if (result != null) {
                            setBitmap(result, resultRotation);
                        }
                        if (onSetImageUriCompleteListener != null) {
                            onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, resultError);
                        }
                    }
                });
            }
        }).start();
    }

    private static int readExifRotation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        loadId++;
        setBitmap(bitmap, 0);
    }

    private void setBitmap(Bitmap source, int rotation) {
        originalBitmap = source;
        initialDegrees = rotation;
        degrees = rotation;
        flippedHorizontally = false;
        flippedVertically = false;
        applyTransform();
    }

    /** Rebuilds the shown bitmap from the original and resets the crop window on it. */
    private void applyTransform() {
        if (originalBitmap == null || (degrees == 0 && !flippedHorizontally && !flippedVertically)) {
            bitmap = originalBitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            matrix.postScale(flippedHorizontally ? -1 : 1, flippedVertically ? -1 : 1);
            bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                    originalBitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(bitmap);
        // Every rotation or flip puts the crop window back over the whole image, unlike the
        // library, which keeps the user's window in place across a rotation.
        setCropRect(getWholeImageRect());
    }

    /** The shown image's bounds in its own pixels; empty while there is no image. */
    public Rect getWholeImageRect() {
        return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Sets the crop window to rect, kept inside the image; with a fixed aspect ratio, to the
     * largest rectangle of that ratio centred in rect.
     */
    public void setCropRect(Rect rect) {
        Rect whole = getWholeImageRect();
        Rect bounds = rect == null ? new Rect(whole) : new Rect(rect);
        if (!bounds.intersect(whole)) {
            bounds.set(whole);
        }
        if (fixAspectRatio && !bounds.isEmpty()) {
            long width = bounds.width();
            long height = bounds.height();
            if (width * aspectRatioY > height * aspectRatioX) {
                int fitted = (int) Math.max(1, height * aspectRatioX / aspectRatioY);
                bounds.left += (bounds.width() - fitted) / 2;
                bounds.right = bounds.left + fitted;
            } else {
                int fitted = (int) Math.max(1, width * aspectRatioY / aspectRatioX);
                bounds.top += (bounds.height() - fitted) / 2;
                bounds.bottom = bounds.top + fitted;
            }
        }
        cropRect.set(bounds);
        invalidate();
    }

    /** Undoes rotations and flips and sets the crop window back to its starting size. */
    public void resetCropRect() {
        degrees = initialDegrees;
        flippedHorizontally = false;
        flippedVertically = false;
        applyTransform();
    }

    public void rotateImage(int degrees) {
        if (bitmap != null) {
            this.degrees = ((this.degrees + degrees) % 360 + 360) % 360;
            applyTransform();
        }
    }

    /** The shown image cut to the crop window, or null while there is no image. */
    public Bitmap getCroppedImage() {
        return bitmap == null ? null : crop(bitmap, cropRect);
    }

    /** Crops off the main thread and hands the result to the OnCropImageCompleteListener. */
    public void getCroppedImageAsync() {
        if (bitmap == null) {
            return;
        }
        final Bitmap source = bitmap;
        final Rect rect = new Rect(cropRect);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap cropped = crop(source, rect);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCropImageCompleteListener != null) {
                            onCropImageCompleteListener.onCropImageComplete(CropImageView.this, new CropResult(cropped));
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap crop(Bitmap source, Rect rect) {
        return Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        imageView.setScaleType(ImageView.ScaleType.valueOf(scaleType.name()));
        invalidate();
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public Guidelines getGuidelines() {
        return guidelines;
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public Pair<Integer, Integer> getAspectRatio() {
        return Pair.create(aspectRatioX, aspectRatioY);
    }

    /** Sets the ratio and fixes the crop window to it. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // Zero or negative values are not rejected here, unlike the library, which throws
        // IllegalArgumentException for them.
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixAspectRatio = true;
        setCropRect(getWholeImageRect());
    }

    public boolean isFixAspectRatio() {
        return fixAspectRatio;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        setCropRect(getWholeImageRect());
    }

    /**
     * The value is only stored, and so are those of the auto-zoom and max-zoom setters below:
     * nothing here pinches or zooms the window, unlike the library, where these settings change
     * how the window is resized and zoomed.
     */
    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        this.multiTouchEnabled = multiTouchEnabled;
    }

    public boolean isShowCropOverlay() {
        return showCropOverlay;
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        this.showCropOverlay = showCropOverlay;
        invalidate();
    }

    public boolean isShowProgressBar() {
        return showProgressBar;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
        if (!showProgressBar) {
            progressBar.setVisibility(GONE);
        }
    }

    public boolean isAutoZoomEnabled() {
        return autoZoomEnabled;
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    public void setFlippedHorizontally(boolean flippedHorizontally) {
        if (this.flippedHorizontally != flippedHorizontally) {
            this.flippedHorizontally = flippedHorizontally;
            applyTransform();
        }
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    public void setFlippedVertically(boolean flippedVertically) {
        if (this.flippedVertically != flippedVertically) {
            this.flippedVertically = flippedVertically;
            applyTransform();
        }
    }

    /** Shades the image outside the crop window and outlines the window. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Drawable drawable = imageView.getDrawable();
        if (!showCropOverlay || bitmap == null || drawable == null || cropRect.isEmpty()) {
            return;
        }
        Matrix matrix = new Matrix(imageView.getImageMatrix());
        matrix.preScale((float) drawable.getIntrinsicWidth() / bitmap.getWidth(),
                (float) drawable.getIntrinsicHeight() / bitmap.getHeight());
        matrix.postTranslate(imageView.getLeft() + imageView.getPaddingLeft(),
                imageView.getTop() + imageView.getPaddingTop());
        RectF image = new RectF(getWholeImageRect());
        RectF window = new RectF(cropRect);
        matrix.mapRect(image);
        matrix.mapRect(window);

        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(image, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            shade.addOval(window, Path.Direction.CW);
        } else {
            shade.addRect(window, Path.Direction.CW);
        }
        canvas.drawPath(shade, shadePaint);
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(window, linePaint);
        } else {
            canvas.drawRect(window, linePaint);
        }
        // ON_TOUCH never shows the grid here because there is no touch handling, while the library
        // shows it as the window is dragged.
        if (guidelines == Guidelines.ON) {
            float thirdWidth = window.width() / 3;
            float thirdHeight = window.height() / 3;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(window.left + i * thirdWidth, window.top,
                        window.left + i * thirdWidth, window.bottom, linePaint);
                canvas.drawLine(window.left, window.top + i * thirdHeight,
                        window.right, window.top + i * thirdHeight, linePaint);
            }
        }
    }
}
