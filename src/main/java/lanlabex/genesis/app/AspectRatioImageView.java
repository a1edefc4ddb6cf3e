/*
 * Sizes an image view so its content keeps the drawable's aspect ratio, scaling the width, the
 * height or both from the space the measure specs allow. The constructor reads the XML flags and
 * ratios once into final fields. onMeasure may first cap the available space to a fraction of a
 * chosen ancestor. It then picks one of three scaling branches and passes exact specs to the
 * ImageView measurement. With no drawable, or a non-positive intrinsic size in the dimension a
 * branch divides by, it measures as a plain ImageView.
 */
package lanlabex.genesis.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;

	/**
	 * -1 means no ancestor cap. The ratios multiply the ancestor's size, so widthRatio and
	 * heightRatio both equal to 1 also leave the cap off.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
		final TypedArray atts = 
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// One adjust attribute is read as bit flags: value 1 sets adjustHeight and 2 sets
		// adjustWidth, so 3 sets both and the default 0 sets neither.
		adjustHeight = (atts.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustWidth = (atts.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = atts.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = atts.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = atts.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		atts.recycle();
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		
		int pleft = getPaddingLeft();
		int pright = getPaddingRight();
		int ptop = getPaddingTop();
		int pbottom = getPaddingBottom();

		// Padding is taken off the spec sizes here and added back to each computed exact size, so
		// scaling applies to the content box only.
		int pw = pleft + pright;
		int ph = ptop + pbottom;

		double wavail = MeasureSpec.getSize(wSpec) - pw;
		double havail = MeasureSpec.getSize(hSpec) - ph;

		// limit the available size to a fraction of the ancestor with the configured id
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = null;
			// The walk ends at the root, whose parent is not a view.
			for (parent = getParent() instanceof View ? (View)getParent() : null; parent != null;
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						double maxWavail = -1;
						double maxHavail = -1;
						// A positive layout width is a fixed size; MATCH_PARENT, WRAP_CONTENT and
						// 0 fall back to the ancestor's measured width. Example: width 1000,
						// widthRatio 0.5 and 20 of horizontal padding give a cap of 480.
						int pw0 = params.width > 0 ? params.width : parent.getMeasuredWidth();
						maxWavail = (double)pw0 * widthRatio - pw;
						int ph0 = params.height > 0 ? params.height : parent.getMeasuredHeight();
						maxHavail = (double)ph0 * heightRatio - ph;
						// A non-positive cap is ignored, and a cap only ever lowers the available
						// space.
						if (maxWavail > 0 && wavail > maxWavail) wavail = maxWavail;
						if (maxHavail > 0 && havail > maxHavail) havail = maxHavail;
					}
					// Only the nearest ancestor with the id is used, and the walk stops there even
					// when that ancestor has no layout params.
					break;
				}
			}
		}
		
	    Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(wSpec, hSpec);
			return;
		}

		if (adjustHeight && adjustWidth) {
			double dw = drawable.getIntrinsicWidth();
			double dh = drawable.getIntrinsicHeight();
			
			if (dw <= 0 || dh <= 0) {
				super.onMeasure(wSpec, hSpec);
				return;
			}
			
			// The smaller ratio makes the content fit both ways. Example: a 200x100 drawable with
			// 400x300 available gives ratios 2 and 3, so 2 wins and the content is 400x200.
			// Math.abs keeps the ratio non-negative when padding exceeds a spec size.
			double wratio = wavail / dw;
			double hratio = havail / dh;
			double ratio = Math.min(Math.abs(wratio), Math.abs(hratio));
			
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)(dw*ratio + 0.5) + pw, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec((int)(dh*ratio + 0.5) + ph, MeasureSpec.EXACTLY)
					);
			return;
		} else if (adjustHeight) {
			// drawable intrinsic size
			double dw = drawable.getIntrinsicWidth();
			double dh = drawable.getIntrinsicHeight();
			
			if (dw <= 0) {
				super.onMeasure(wSpec, hSpec);
				return;
			}
			
			// The width spec passes through unchanged, so only the height follows the possibly
			// capped available width. Example: 300 available and a 200x100 drawable give a height
			// of 150 plus padding.
			double wratio = wavail / dw;
			double dh0 = dh * wratio;
			
			super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec((int)(dh0 + 0.5) + ph, MeasureSpec.EXACTLY));
			return;
		} else if (adjustWidth) {
			// drawable intrinsic size
			double dw = drawable.getIntrinsicWidth();
			double dh = drawable.getIntrinsicHeight();
			
			if (dh <= 0) {
				super.onMeasure(wSpec, hSpec);
				return;
			}
			
			// Mirrors the branch above, with the height spec unchanged. Example: 50 available
			// height and a 200x100 drawable give a width of 100 plus padding.
			double hratio = havail / dh;
			double dw0 = dw * hratio;
			
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw0 + 0.5) + pw, MeasureSpec.EXACTLY), hSpec);
			return;
		}

		super.onMeasure(wSpec, hSpec);
	}
}
