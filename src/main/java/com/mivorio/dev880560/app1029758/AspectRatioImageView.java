/*
 * An ImageView that sizes itself from its drawable's proportions. The constructor reads an
 * aspect-mode bit set, an optional ancestor id and two ratios from XML attributes. onMeasure first
 * shrinks the available space to a fraction of that ancestor's size. It then builds exact width
 * and/or height specs that keep the drawable's proportions and passes them to ImageView's own
 * measuring.
 */
package com.mivorio.dev880560.app1029758;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 makes height follow the width and bit 2 makes width follow the height; mode 3 sets
		// both and fits the drawable inside both bounds.
		this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		this.useHeightRatio =  (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// -1 means no ancestor clipping, and onMeasure then skips the parent search.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// These are fractions of the ancestor's size; when both stay 1 the search is skipped even
		// if parentId is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();
		
		// Content space after padding, which padding can push below zero.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
		
		if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			ViewParent viewParent = this.getParent();
			// the topmost parent is not a View, so stop there
			while (viewParent instanceof View)
			{
				View parentView = (View)viewParent;
				// The walk stops at the first ancestor with parentId; if none matches, no clipping
				// happens.
				if (parentView.getId() == this.parentId)
				{
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null)
					{
						double clippedParentWidth;
						// A positive value is a fixed pixel size, while zero, MATCH_PARENT (-1)
						// and WRAP_CONTENT (-2) fall back to the ancestor's measured size.
						if (layoutParams.width > 0)
						{
							clippedParentWidth = layoutParams.width;
						}
						else
						{
							clippedParentWidth = parentView.getMeasuredWidth();
						}
						// Example: a 400px ancestor with widthRatio 0.5 and 20px of horizontal
						// padding gives 180px of content width.
						clippedParentWidth = clippedParentWidth * this.widthRatio - paddingHorizontal;
						
						double clippedParentHeight;
						if (layoutParams.height > 0)
						{
							clippedParentHeight = layoutParams.height * this.heightRatio - paddingVertical;
						}
						else
						{
							clippedParentHeight = parentView.getMeasuredHeight() * this.heightRatio - paddingVertical;
						}
						// The clip only ever narrows the space, and a result that is not positive
						// is ignored.
						if (clippedParentWidth > 0 && availableWidth > clippedParentWidth)
						{
							availableWidth = clippedParentWidth;
						}
						if (clippedParentHeight > 0 && availableHeight > clippedParentHeight)
						{
							availableHeight = clippedParentHeight;
						}
					}
					break;
				}
				viewParent = parentView.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (this.useWidthRatio && this.useHeightRatio)
			{
				double originalWidth = drawable.getIntrinsicWidth();
				double originalHeight = drawable.getIntrinsicHeight();
				if (originalWidth > 0 && originalHeight > 0)
				{
					double widthScale = availableWidth / originalWidth;
					double heightScale = availableHeight / originalHeight;
					// Math.abs keeps negative space from flipping the sign, and the smaller scale
					// fits both bounds. Example: a 100x50 drawable in 300x100 of space gives
					// scales 3 and 2, so ratio 2 and 200x100 before padding.
					double ratio = Math.min(Math.abs(widthScale), Math.abs(heightScale));
	
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					int scaledWidth = (int) (0.5 + originalWidth * ratio) + paddingHorizontal;
					int scaledHeight = (int) (0.5 + originalHeight * ratio) + paddingVertical;
					
					// EXACTLY specs make ImageView take these sizes, padding included.
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					// Drawables without positive intrinsic sizes, such as a color drawable
					// reporting -1, have no ratio, so the incoming specs are used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.useWidthRatio)
			{
				double originalWidth = drawable.getIntrinsicWidth();
				if (originalWidth > 0)
				{
					// Example: 300px of available width with a 100x50 drawable gives 150px plus
					// vertical padding, while the incoming width spec passes through unchanged.
					int scaledHeight = (int) (0.5 + availableWidth * drawable.getIntrinsicHeight() / originalWidth) + paddingVertical;
					
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.useHeightRatio)
			{
				double originalHeight = drawable.getIntrinsicHeight();
				if (originalHeight > 0)
				{
					// This mirrors the width case: 100px of available height with a 100x50
					// drawable gives 200px plus horizontal padding.
					int scaledWidth = (int) (0.5 + availableHeight * drawable.getIntrinsicWidth() / originalHeight) + paddingHorizontal;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Mode 0 falls back to plain ImageView measuring, so any parent clipping computed
				// above has no effect.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
