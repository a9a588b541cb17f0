/*
 * Stand-in for the KJFrame framework's RoundImageView, written from this app's callers: an ImageView
 * that draws its picture cut to a circle, inside an outer and an inner ring of borderThickness
 * pixels in the outside and inside colours (a ring whose colour is 0 is left out).
 */
package org.kymjs.kjframe.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

	private int borderThickness = 0;
	private int borderInsideColor = 0;
	private int borderOutsideColor = 0;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBorderThickness(int borderThickness) {
		this.borderThickness = borderThickness;
		invalidate();
	}

	public void setBorderInsideColor(int borderInsideColor) {
		this.borderInsideColor = borderInsideColor;
		invalidate();
	}

	public void setBorderOutsideColor(int borderOutsideColor) {
		this.borderOutsideColor = borderOutsideColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Bitmap bitmap = toBitmap(getDrawable(), width, height);
		if (bitmap == null) {
			return;
		}
		float cx = width / 2f;
		float cy = height / 2f;
		float radius = Math.min(width, height) / 2f;

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderThickness);
		if (borderThickness > 0 && borderOutsideColor != 0) {
			borderPaint.setColor(borderOutsideColor);
			canvas.drawCircle(cx, cy, radius - borderThickness / 2f, borderPaint);
			radius -= borderThickness;
		}
		if (borderThickness > 0 && borderInsideColor != 0) {
			borderPaint.setColor(borderInsideColor);
			canvas.drawCircle(cx, cy, radius - borderThickness / 2f, borderPaint);
			radius -= borderThickness;
		}
		if (radius <= 0) {
			return;
		}

		// The picture is scaled to cover the circle and centred on it.
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		bitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, bitmapPaint);
	}

	/** The drawable as a bitmap (drawn at the view's size if it has none of its own), or null. */
	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable == null || width == 0 || height == 0) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		return bitmap;
	}
}
