/*
 * Shows a bitmap scaled by mScale and offset by mTransX/mTransY beneath a crop frame whose size
 * comes from the view's content area, its margin and the target ratio. placeImage fits the image
 * so it just covers the frame; drags and pinches then change scale and offset, and clamp pulls
 * them back whenever the frame would reach past the image edge. getState and setState save and
 * restore a framing, and getCropRect maps the frame back into bitmap pixels. A new size, bitmap or
 * ratio resets the placement, and until one exists touches, drawing and setState do nothing.
 */
package net.ixlalor.h2launcher.crop.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import net.ixlalor.h2launcher.LauncherApplication;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * Shows an image under a fixed crop frame; the user moves and zooms the image so that the part
 * to keep fills the frame. The image always covers the whole frame.
 */
public class CropImageView extends View {

    /** Width / height of a portrait wallpaper: the whole screen's. */
    public static final float PORTRAIT_IMAGE_ASPECT_RATIO = screenAspectRatio();
    /** Width / height of the landscape image shown above the colour mask. */
    public static final float LANDSCAPE_IMAGE_ASPECT_RATIO =
            WallpaperUtils.getLandscapeWallpaperAspectRatio();

    /**
     * Margin on each side as a share of the content size, so the frame spans at most 84% of the
     * width or height.
     */
    private static final float FRAME_MARGIN_FRACTION = 0.08f;
    /**
     * Upper zoom, as a multiple of the smallest scale that still covers the frame.
     */
    private static final float MAX_ZOOM = 8f;

    private Bitmap mBitmap;
    private Bitmap mCover;
    private float mTargetAspectRatio = PORTRAIT_IMAGE_ASPECT_RATIO;
    private boolean mShowGrid = true;
    private int mMaskColor = Color.TRANSPARENT;

    private final RectF mFrame = new RectF();
    /** Image scale and the view position of the image's top-left corner. */
    private float mScale;
    private float mTransX;
    private float mTransY;
    /**
     * True once scale and offset were set from a bitmap and a non-empty frame; cleared whenever
     * the size, bitmap or ratio changes.
     */
    private boolean mPlaced;

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCoverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mMaskPaint = new Paint();
    private final Path mDimPath = new Path();

    private final ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;
    /**
     * -1 while no pointer is down.
     */
    private int mActivePointerId = -1;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDimPaint.setColor(0x99000000);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        mCoverPaint.setAlpha(200);
        // EVEN_ODD makes the frame rect, added inside the full-view rect, a hole, so only the area
        // outside the frame is dimmed.
        mDimPath.setFillType(Path.FillType.EVEN_ODD);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    /**
     * Portrait width / height of the screen: from the launcher's helper when the app context
     * exists, else from system display metrics with the shorter side over the longer, e.g. 1080 x
     * 2340 gives about 0.46; 9/16 is used when the height reads 0.
     */
    private static float screenAspectRatio() {
        Context context = LauncherApplication.getAppContext();
        if (context != null) {
            return Utilities.getScreenAspectRatio(context, true);
        }
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int w = Math.min(dm.widthPixels, dm.heightPixels);
        int h = Math.max(dm.widthPixels, dm.heightPixels);
        return h > 0 ? (float) w / h : 9f / 16f;
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Cleared first so that, if the frame is still empty, placeImage leaves the view unplaced
        // and a later onSizeChanged places it.
        mPlaced = false;
        placeImage();
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    /** Changes the frame to width / height = ratio and fits the image into it again. */
    public void setTargetAspectRatio(float ratio) {
        // Placement is reset, so a saved framing has to be reapplied with setState afterwards, as
        // UCropActivity does.
        mTargetAspectRatio = ratio;
        mPlaced = false;
        updateFrame();
        placeImage();
        invalidate();
    }

    public void setShowCropGrid(boolean show) {
        mShowGrid = show;
        invalidate();
    }

    public void setCropCoverImage(Bitmap cover) {
        mCover = cover;
        invalidate();
    }

    /** Color.TRANSPARENT hides the mask. */
    public void setMaskColor(int color) {
        mMaskColor = color;
        invalidate();
    }

    /** The image part inside the frame, in the pixels of the shown bitmap. */
    public RectF getCropRect() {
        if (mBitmap == null) {
            return null;
        }
        // Before layout there is no frame to map, so the largest centred rect of the target ratio
        // is returned.
        if (!mPlaced) {
            return centeredCropRect();
        }
        // Inverts view = bitmap * scale + translation for each frame edge; intersect trims float
        // drift past the bitmap bounds. Example: scale 0.5, mTransX -100 and frame left 60 give
        // (60 + 100) / 0.5 = 320.
        RectF r = new RectF((mFrame.left - mTransX) / mScale, (mFrame.top - mTransY) / mScale,
                (mFrame.right - mTransX) / mScale, (mFrame.bottom - mTransY) / mScale);
        r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        return r;
    }

    /** {scale, translateX, translateY}, to come back to the same framing later. */
    public float[] getState() {
        // Null before placement; setState ignores null, so restoring it keeps the default fit.
        return mPlaced ? new float[] {mScale, mTransX, mTransY} : null;
    }

    public void setState(float[] state) {
        if (state == null || !mPlaced) {
            return;
        }
        mScale = state[0];
        mTransX = state[1];
        mTransY = state[2];
        // Clamped because the saved values may not cover the current frame.
        clamp();
        invalidate();
    }

    /** The largest rect of the target ratio at the image centre; used before any layout. */
    private RectF centeredCropRect() {
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        float w = bw;
        // Starts from the full width and falls back to the full height when the ratio would need
        // more rows: a 2048 x 1536 bitmap at ratio 0.5 tries 2048 x 4096, then uses 768 x 1536
        // starting at x 640.
        float h = w / mTargetAspectRatio;
        if (h > bh) {
            h = bh;
            w = h * mTargetAspectRatio;
        }
        return new RectF((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size means a new frame, so the image is fitted again and any pan or zoom is
        // dropped.
        mPlaced = false;
        updateFrame();
        placeImage();
    }

    private void updateFrame() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Leaves the frame empty before the first layout, which stops placeImage.
        if (w <= 0 || h <= 0) {
            mFrame.setEmpty();
            return;
        }
        float availW = w * (1 - 2 * FRAME_MARGIN_FRACTION);
        float availH = h * (1 - 2 * FRAME_MARGIN_FRACTION);
        float fw = availW;
        // Fits the ratio into the space left after margins: content 1000 x 1600 at ratio 0.5 gives
        // 840 x 1344 available; 1680 is too tall, so the frame is 672 x 1344, centred in the
        // content area.
        float fh = fw / mTargetAspectRatio;
        if (fh > availH) {
            fh = availH;
            fw = fh * mTargetAspectRatio;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        mFrame.set(cx - fw / 2, cy - fh / 2, cx + fw / 2, cy + fh / 2);
    }

    /** Scales the image to just cover the frame, centred on it. */
    private void placeImage() {
        // Needs both a bitmap and a laid-out frame; otherwise mPlaced stays false.
        if (mBitmap == null || mFrame.isEmpty()) {
            return;
        }
        mScale = minScale();
        mTransX = mFrame.centerX() - mBitmap.getWidth() * mScale / 2;
        mTransY = mFrame.centerY() - mBitmap.getHeight() * mScale / 2;
        mPlaced = true;
    }

    private float minScale() {
        // The larger of the two ratios makes the image cover the frame both ways: a 2048 x 1536
        // bitmap and a 672 x 1344 frame give max(0.328, 0.875) = 0.875.
        return Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (!mPlaced) {
            return;
        }
        float min = minScale();
        // Scale stays between the covering minimum and MAX_ZOOM times it.
        float newScale = Math.max(min, Math.min(min * MAX_ZOOM, mScale * factor));
        float f = newScale / mScale;
        // Keeps the bitmap point under the focus fixed on screen: its distance from the image
        // corner grows by the same factor as the scale.
        mTransX = focusX - (focusX - mTransX) * f;
        mTransY = focusY - (focusY - mTransY) * f;
        mScale = newScale;
        clamp();
        invalidate();
    }

    private void moveBy(float dx, float dy) {
        mTransX += dx;
        mTransY += dy;
        clamp();
        invalidate();
    }

    /** Keeps the frame inside the image. */
    private void clamp() {
        float min = minScale();
        if (mScale < min) {
            mScale = min;
        }
        float iw = mBitmap.getWidth() * mScale;
        float ih = mBitmap.getHeight() * mScale;
        // The image's left edge may be at most mFrame.left and its right edge at least
        // mFrame.right; minScale keeps the image at least as wide as the frame, so this range is
        // never empty. The same holds vertically.
        mTransX = Math.min(mFrame.left, Math.max(mFrame.right - iw, mTransX));
        mTransY = Math.min(mFrame.top, Math.max(mFrame.bottom - ih, mTransY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPlaced) {
            // Not consumed before placement, so touches pass through.
            return false;
        }
        // The scale detector sees every event so it can follow both pointers of a pinch.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = event.getPointerId(0);
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == mActivePointerId) {
                    // When the dragging finger lifts, pointer 0 or 1, whichever did not lift,
                    // takes over and its position becomes the new reference, so the image does not
                    // jump.
                    int other = index == 0 ? 1 : 0;
                    mActivePointerId = event.getPointerId(other);
                    mLastX = event.getX(other);
                    mLastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mActivePointerId);
                // Negative when the tracked pointer is not in this event.
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // During a pinch only the reference point is updated, so the pan does not jump
                // when the pinch ends.
                if (!mScaleDetector.isInProgress()) {
                    moveBy(x - mLastX, y - mLastY);
                }
                mLastX = x;
                mLastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = -1;
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || !mPlaced) {
            return;
        }
        canvas.save();
        // Same scale and offset that getCropRect inverts, so what is drawn in the frame is what
        // gets cropped.
        canvas.translate(mTransX, mTransY);
        canvas.scale(mScale, mScale);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.restore();

        // Shade what the crop leaves out.
        mDimPath.reset();
        mDimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mDimPath.addRect(mFrame, Path.Direction.CW);
        canvas.drawPath(mDimPath, mDimPaint);

        // In portrait the wallpaper fades into the mask colour from 41% to 66% of its height.
        if (mMaskColor != Color.TRANSPARENT && mTargetAspectRatio <= 1f) {
            float top = mFrame.top + mFrame.height() * 0.41f;
            float bottom = mFrame.top + mFrame.height() * 0.66f;
            // Runs from the mask colour with zero alpha to the mask colour itself; CLAMP keeps
            // everything below the gradient's end solid down to the frame's bottom edge.
            mMaskPaint.setShader(new LinearGradient(0, top, 0, bottom,
                    mMaskColor & 0x00ffffff, mMaskColor, Shader.TileMode.CLAMP));
            canvas.drawRect(mFrame.left, top, mFrame.right, mFrame.bottom, mMaskPaint);
        }

        // The cover is stretched into the frame with alpha 200, again only for portrait or square
        // frames.
        if (mCover != null && mTargetAspectRatio <= 1f) {
            canvas.drawBitmap(mCover, null, mFrame, mCoverPaint);
        }

        if (mShowGrid) {
            // Two lines each way split the frame into thirds.
            float tw = mFrame.width() / 3;
            float th = mFrame.height() / 3;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(mFrame.left + tw * i, mFrame.top, mFrame.left + tw * i,
                        mFrame.bottom, mLinePaint);
                canvas.drawLine(mFrame.left, mFrame.top + th * i, mFrame.right,
                        mFrame.top + th * i, mLinePaint);
            }
        }
        // The border is drawn last so it sits above the dimming, mask and cover.
        canvas.drawRect(mFrame, mLinePaint);
    }
}
