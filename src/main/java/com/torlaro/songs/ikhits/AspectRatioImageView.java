/*
 * Sizes an ImageView so that it keeps its drawable's width-to-height ratio. The constructor reads
 * a two-bit mode, an optional ancestor id and two multipliers from the styled attributes.
 * onMeasure works out the space inside the padding and shrinks it to the scaled size of that
 * ancestor if one is found among the parents. It then picks one of three sizing rules from the
 * mode bits and hands exact measure specs to ImageView's own measuring. With no drawable, a
 * non-positive intrinsic size or mode 0, the incoming specs are passed on unchanged.
 */
package com.torlaro.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally
 * bounded by the scaled size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of aspectRatioMode: the height is computed from the available width.
	 */
	private final boolean heightFollowsWidth;
	/**
	 * Bit 2 of aspectRatioMode; with bit 1 also set (mode 3) both sides are scaled together to fit
	 * inside the available box.
	 */
	private final boolean widthFollowsHeight;
	private final int relativeToId;
	/**
	 * Both multipliers default to 1.0, and onMeasure skips the ancestor search when both are 1.0
	 * even if relativeToId is set.
	 */
	private final double relWidthMultiplier;
	private final double relHeightMultiplier;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		
		TypedArray attributes = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView,defStyle,0);
		
		// An absent attribute gives mode 0, so both flags are false.
		this.heightFollowsWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode,0) & 1) == 1);
		this.widthFollowsHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode,0) & 2) == 2);
		// A relativeToId of View.NO_ID means no ancestor bounds the size.
		this.relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeToId, View.NO_ID);
		this.relWidthMultiplier = attributes.getFloat(R.styleable.AspectRatioImageView_relativeWidthMultiplier,1.0f);
		this.relHeightMultiplier = attributes.getFloat(R.styleable.AspectRatioImageView_relativeHeightMultiplier,1.0f);
		
		// Every value is copied into a final field before the TypedArray is recycled.
		attributes.recycle();
	}

	/**
	 * Scales the drawable to fit the measured size. When relativeToId is set, the
	 * available size is further limited by the size of that ancestor multiplied by
	 * relWidthMultiplier and relHeightMultiplier.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// The spec size is used whatever the spec mode is, so under UNSPECIFIED it can be 0;
		// padding is taken off so the math works on the content box.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		Drawable drawable;
		
		if (this.relativeToId != View.NO_ID && (this.relWidthMultiplier != 1.0 || this.relHeightMultiplier != 1.0)) {
			// The search ends at the window's root, whose parent is no View.
			for (ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
				// looking for the view with id = relativeToId
				View view = (View) p;
				if (view.getId() == this.relativeToId) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; 0 and the negative
						// MATCH_PARENT and WRAP_CONTENT fall back to the ancestor's last measured
						// size, which can still be 0 before it is first measured.
						double relWidth = lp.width > 0 ? lp.width : view.getMeasuredWidth();
						double relHeight = lp.height > 0 ? lp.height : view.getMeasuredHeight();
						// Example: ancestor width 1000, multiplier 0.5 and horizontal padding 20
						// give a content-width bound of 480.
						relWidth = relWidth * this.relWidthMultiplier - paddingWidth;
						relHeight = relHeight * this.relHeightMultiplier - paddingHeight;
						// The bound can only narrow the space, and it is ignored when it comes out
						// zero or negative.
						if (relWidth > 0.0 && maxWidth > relWidth)
							maxWidth = relWidth;
						if (relHeight > 0.0 && maxHeight > relHeight)
							maxHeight = relHeight;
					}
					// Only the nearest ancestor with the id is used, even when it has no layout
					// params.
					break;
				}
			}
		}
		if ((drawable = this.getDrawable()) != null) {

			double dW;
			double dH;
			if (this.heightFollowsWidth && this.widthFollowsHeight) {
				dW = drawable.getIntrinsicWidth();
				dH = drawable.getIntrinsicHeight();
				if (dW <= 0.0 || dH <= 0.0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					double scale;
					// Taking the smaller of the two fit ratios makes the drawable fit in both
					// directions. Example: a 400x300 box and a 200x100 drawable give min(2.0, 3.0)
					// = 2.0, so the content is 400x200.
					scale = Math.abs(maxWidth / dW);
					scale = Math.min(scale, Math.abs(maxHeight / dH));
					// Adding 0.5 before the cast rounds to the nearest pixel; padding is added
					// back because an EXACTLY spec covers the whole view.
					int newWidth = ((int) (dW * scale + 0.5)) + paddingWidth;
					int newHeight = ((int) (dH * scale + 0.5)) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight,MeasureSpec.EXACTLY));
				}
			} else if (this.heightFollowsWidth) {	// height follows the available width
				dW = drawable.getIntrinsicWidth();
				if (dW <= 0.0) 
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					dH = drawable.getIntrinsicHeight();
					// Only the height becomes exact and the width spec passes through. Example:
					// maxWidth 300 and a 200x100 drawable give a height of 150 plus vertical
					// padding.
					int newHeight = ((int) (maxWidth * dH / dW + 0.5)) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight,MeasureSpec.EXACTLY));
				}
			} else if (this.widthFollowsHeight) {	// width follows the available height
				dH = drawable.getIntrinsicHeight();
				if (dH <= 0.0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					dW = drawable.getIntrinsicWidth();
					// Mirror of the width-driven case: maxHeight 200 and a 100x50 drawable give a
					// width of 400 plus horizontal padding.
					int newWidth = ((int) (maxHeight * dW / dH + 0.5)) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		
	}

}
