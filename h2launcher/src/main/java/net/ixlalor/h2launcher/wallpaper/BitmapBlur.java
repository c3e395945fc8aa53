/*
 * Blurs bitmaps by radii beyond the limit of 25 of RenderScript's blur intrinsic, and resizes them
 * bicubically, using one lazily created RenderScript context and scripts shared by all calls. A
 * radius is split into whole stages of 25, served from a static chain of up to seven cached
 * bitmaps, plus one final pass for the remainder. Each stage is the previous one blurred once more
 * by 25. Stages are built from the source of the call that first creates them and are reused,
 * whatever source later calls pass, until clearCacheBitmap drops them.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;

public class BitmapBlur {

	/**
	 * Upper bound on the total radius: seven full stages of 25.
	 */
	static final float MAX_RADIUS_STAGE_BLUR = 175f;

	private static ScriptIntrinsicBlur mBlurScript;
	private static RenderScript mRenderScript;

	private static ScriptIntrinsicResize mResizeScript;

	/**
	 * Replaces a non-positive radius, since the blur intrinsic rejects zero.
	 */
	private static float sMinRadius = 0.05f;

	static final float MAX_STAGE_RADIUS = 25.0f;

	/**
	 * Stage k holds the source blurred k times by 25, from stage 1 here to stage 7 below; each is
	 * null until built.
	 */
	private static Bitmap mBitmapBlur25;
	private static Bitmap mBitmapBlur25_2;
	private static Bitmap mBitmapBlur25_3;
	private static Bitmap mBitmapBlur25_4;
	private static Bitmap mBitmapBlur25_5;
	private static Bitmap mBitmapBlur25_6;
	private static Bitmap mBitmapBlur25_7;

	public BitmapBlur() {
	}

	public static Bitmap stageBlur(Context context, Bitmap srcImage, float radius) {
		initRenderScript(context);
		// Example: radius 60 gives stage 2 and remainder 10, so the second cached stage is blurred
		// once more by 10; radius 200 is clamped to 175, giving stage 7 and remainder 0.
		if (radius <= 0)
			radius = sMinRadius;
		else if (radius > MAX_RADIUS_STAGE_BLUR)
			radius = MAX_RADIUS_STAGE_BLUR;

		Bitmap tmpBitmap = getBitmapBlur25_X(context,srcImage,radius);
		float remainRadius = getRemainRadius(radius);

		// A zero remainder is skipped because the intrinsic accepts only radii above 0 and up to
		// 25; the result is then the cached stage bitmap itself, shared with later calls, so
		// callers must not recycle or change it.
		if (remainRadius != 0) {
			Allocation imageAllocation = Allocation.createFromBitmap(mRenderScript, tmpBitmap);
			Bitmap outputBitmap = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Allocation imageBlurAllocation = Allocation.createFromBitmap(mRenderScript, outputBitmap);
			mBlurScript.setRadius(remainRadius);
			mBlurScript.setInput(imageAllocation);
			mBlurScript.forEach(imageBlurAllocation);
			imageBlurAllocation.copyTo(outputBitmap);
			imageAllocation.destroy();
			imageBlurAllocation.destroy();
			tmpBitmap = outputBitmap;
		}

		return tmpBitmap;
	}

	private static Bitmap getBitmapBlur25_X(Context context, Bitmap srcBitmap,float radius){
		Bitmap bitmap = srcBitmap;
		// Truncating division: radius 24.9 gives 0 and the unblurred source is returned, while 25
		// gives stage 1.
		int nIndex = (int) (radius / MAX_STAGE_RADIUS);
		// Even for index 0 this builds the first stage, because that step has no index check.
		createCacheBlurBitmap(context,srcBitmap,nIndex);
		switch (nIndex) {
		case 1:
			bitmap = mBitmapBlur25;
			break;
		case 2:
			bitmap = mBitmapBlur25_2;
			break;
		case 3:
			bitmap = mBitmapBlur25_3;
			break;
		case 4:
			bitmap = mBitmapBlur25_4;
			break;
		case 5:
			bitmap = mBitmapBlur25_5;
			break;
		case 6:
			bitmap = mBitmapBlur25_6;
			break;
		case 7:
			bitmap = mBitmapBlur25_7;
			break;
		default:
			break;
		}
		return bitmap;
	}
	public static void createCacheBlurBitmap(Context context, Bitmap srcBitmap, int num) {
		initRenderScript(context);
		// Stage n blurs stage n-1, so the checks run in order and earlier stages exist first;
		// stages already present are kept even when srcBitmap differs.
		if (mBitmapBlur25 == null) {
			mBitmapBlur25 = createCacheBitmap(srcBitmap);
		}
		if (mBitmapBlur25_2 == null && num > 1) {
			mBitmapBlur25_2 = createCacheBitmap(mBitmapBlur25);
		}
		if (mBitmapBlur25_3 == null && num > 2) {
			mBitmapBlur25_3 = createCacheBitmap(mBitmapBlur25_2);
		}
		if (mBitmapBlur25_4 == null && num > 3) {
			mBitmapBlur25_4 = createCacheBitmap(mBitmapBlur25_3);
		}
		if (mBitmapBlur25_5 == null && num > 4) {
			mBitmapBlur25_5 = createCacheBitmap(mBitmapBlur25_4);
		}
		if (mBitmapBlur25_6 == null && num > 5) {
			mBitmapBlur25_6 = createCacheBitmap(mBitmapBlur25_5);
		}
		if (mBitmapBlur25_7 == null && num > 6) {
			mBitmapBlur25_7 = createCacheBitmap(mBitmapBlur25_6);
		}
	}

	public static void clearCacheBitmap() {
		// Only drops the references without recycling; the next stageBlur rebuilds the chain from
		// its own source.
		mBitmapBlur25 = null;
		mBitmapBlur25_2 = null;
		mBitmapBlur25_3 = null;
		mBitmapBlur25_4 = null;
		mBitmapBlur25_5 = null;
		mBitmapBlur25_6 = null;
		mBitmapBlur25_7 = null;
	}

	private static Bitmap createCacheBitmap(Bitmap exStageBitmap) {
		Allocation imageAllocation = Allocation.createFromBitmap(mRenderScript, exStageBitmap);
		Bitmap outBitmap = Bitmap.createBitmap(exStageBitmap.getWidth(), exStageBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Allocation imageBlurAllocation = Allocation.createFromBitmap(mRenderScript, outBitmap);
		// Always the full 25, so stage n is n passes of 25 over the source.
		mBlurScript.setRadius(MAX_STAGE_RADIUS);
		mBlurScript.setInput(imageAllocation);
		mBlurScript.forEach(imageBlurAllocation);
		imageBlurAllocation.copyTo(outBitmap);
		imageAllocation.destroy();
		imageBlurAllocation.destroy();
		return outBitmap;
	}

	private static float getRemainRadius(float radius) {
		// Float remainder in [0, 25): 50 gives 0 and 60 gives 10.
		return radius % MAX_STAGE_RADIUS;
	}

	public static Bitmap reSizeBitmap(Context context, Bitmap srcBitmap, float scaleSize) {
		initRenderScript(context);
		Allocation imageAllocation = Allocation.createFromBitmap(mRenderScript, srcBitmap);
		// Sizes are truncated: 1080 by 1920 at 0.25 gives 270 by 480; a scale that truncates
		// either side to 0 makes Bitmap.createBitmap throw.
		int resizeWidth = (int) (srcBitmap.getWidth() * scaleSize);
		int resizeHeight = (int) (srcBitmap.getHeight() * scaleSize);
		Bitmap outputBitmap = Bitmap.createBitmap(resizeWidth, resizeHeight, Bitmap.Config.ARGB_8888);

		Type.Builder rgbaTypeBuilder = new Type.Builder(mRenderScript, Element.RGBA_8888(mRenderScript));
		rgbaTypeBuilder.setX(resizeWidth);
		rgbaTypeBuilder.setY(resizeHeight);
		Allocation frameResizeAllocation = Allocation.createTyped(mRenderScript, rgbaTypeBuilder.create(),
				Allocation.USAGE_SCRIPT);

		mResizeScript.setInput(imageAllocation);
		mResizeScript.forEach_bicubic(frameResizeAllocation);
		frameResizeAllocation.copyTo(outputBitmap);
		imageAllocation.destroy();
		frameResizeAllocation.destroy();

		return outputBitmap;
	}

	private static void initRenderScript(Context context) {
		// Each object is created once; the context is used only on the first call, and later calls
		// reuse the same RenderScript and scripts.
		if (mRenderScript == null)
			mRenderScript = RenderScript.create(context);
		if (mBlurScript == null)
			mBlurScript = ScriptIntrinsicBlur.create(mRenderScript, Element.RGBA_8888(mRenderScript));
		if (mResizeScript == null)
			mResizeScript = ScriptIntrinsicResize.create(mRenderScript);
	}
}
