/*
 * Sizes an ImageView from its drawable's proportions. The constructor reads the layout attributes
 * once into final fields, and onMeasure uses them on every measure pass. The space offered by the
 * measure specs can first be capped by a fraction of a chosen ancestor's size. One or both
 * dimensions are then derived from the drawable's intrinsic width and height. When nothing
 * applies, measuring falls back to plain ImageView behaviour.
 */
package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    /**
     * These values are fixed at inflation and never change. Changing them needs a new view.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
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

        // The defaults mean no adjusting, no ancestor and ratio 1.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the adjust flags allows adjusting the width, bit 2 the height.
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // The ancestor is found by id, searching up the parent chain, not only the direct parent.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ancestor, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Recycling hands the TypedArray back for reuse, so every attribute must be read before
        // this line.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Retrieve horizontal and vertical padding of the image view.
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // Set available horizontal and vertical space.
        double width = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        // Only the spec sizes are used; their modes are ignored. Padding is removed here and added
        // back when building the new specs.
        double height = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // Constrain the available space by the ratio applied to the parent view.
        if(this.parentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1))
        {
            // The climb stops when getParent returns something that is not a View. In that case no
            // ancestor with the id is found and no cap applies.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null)
            {
                if (parent.getId() == this.parentId)
                {
                    double parentWidth;
                    double parentHeight;
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if(layoutParams != null)
                    {
                        // A fixed positive layout size is used directly. MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured size.
                        // Example: a layout width of 600, a widthRatio of 0.5 and 20 px of padding
                        // give parentWidth 280.
                        if (layoutParams.width > 0)
                            parentWidth = layoutParams.width * widthRatio - widthPadding;
                        else
                            parentWidth = parent.getMeasuredWidth() * widthRatio - widthPadding;

                        if (layoutParams.height > 0)
                            parentHeight = layoutParams.height * heightRatio - heightPadding;
                        else
                            parentHeight = parent.getMeasuredHeight() * heightRatio - heightPadding;

                        // The space is only capped, never enlarged. A zero or negative computed
                        // size, such as from an ancestor measured as 0, is ignored.
                        if (parentHeight > 0 && height > parentHeight) height = parentHeight;
                        if (parentWidth > 0 && width > parentWidth) width = parentWidth;
                    }
                    // Only the first matching ancestor is used.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        // Retrieve current drawable for the image.
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if(this.adjustWidth && this.adjustHeight)
            {
                // The view allows setting both height and width.

                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // Scale the intrinsic size to fit the available space.
                    double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));

                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel. EXACTLY forces ImageView to take that size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (scale * intrinsicHeight + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if(this.adjustWidth)
            {
                // The view allows setting the width.
                double intrinsicWidth = drawable.getIntrinsicWidth();

                // A drawable with no intrinsic width, such as a plain colour, reports -1 or 0, and
                // falls back to normal measuring.
                if (intrinsicWidth > 0)
                {
                    // Set the height in proportion to the available width.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (width * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if(this.adjustHeight)
            {
                // The view allows setting the height.
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0)
                {
                    // Set the width in proportion to the available height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawable.getIntrinsicWidth() * height / intrinsicHeight + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
