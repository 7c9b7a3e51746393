/*
 * makeBitmapFromView measures the view with no size limits and lays it out at its measured size at
 * 0,0. It returns the view's drawing cache, or draws the view into a new RGB_565 bitmap; null
 * means zero size or a failure. isTouchOnView checks the event's raw screen point against the
 * view's on-screen rectangle.
 */
package com.dalterex.libs.comnutils.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class ViewUtils {

	public static Bitmap makeBitmapFromView(View v) {
		try {
			// Unspecified specs let the view choose its own size, so views not yet attached still
			// get non-zero dimensions.
			v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
			v.buildDrawingCache();
			Bitmap drawingCache = v.getDrawingCache();
			if (drawingCache != null) {
				return drawingCache;
			}

			// 没有缓存时自己绘制一张
			int width = Math.max(v.getWidth(), v.getMeasuredWidth());
			int height = Math.max(v.getHeight(), v.getMeasuredHeight());
			Bitmap bitmap;
			// A zero width or height cannot make a bitmap, so null is returned instead.
			if (width == 0 || height == 0)
				return null;
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bitmap);
			v.draw(c);
			return bitmap;
		} catch (OutOfMemoryError e2) {
			VLog.e("ViewUtils", e2);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@SuppressWarnings("deprecation")
	public static boolean isTouchOnView(View view, android.view.MotionEvent ev) {
		boolean contains = false;
		if(view == null || ev == null){
			return false;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int width = view.getWidth();
		int height = view.getHeight();
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		// Edges count as inside. Example: a view at 100,200 that is 50 by 40 contains 150,240, but
		// not 151,240.
		if (x >= location[0] && x <= location[0] + width
				&& y >= location[1] && y <= location[1] + height) {
			contains = true;
		}
		return contains;
	}
}
