package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView subclass which does respect themed tint attributes.
 */
public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    /**
     * SRC_IN replaces the image's colour with the tint while keeping the image's alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        if (tintList != null)
        {
            // If no state matches, colour 0 is used; with SRC_IN that makes the image fully
            // transparent.
            int colorForState = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(colorForState, tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // A missing referenced resource is caught below, leaving tintList unchanged and no tint
        // applied.
        try
        {
            // With a null context no attributes are read and the view stays untinted.
            if (context != null)
            {
                TintTypedArray typedArray = TintTypedArray
                        .obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource id of 0 means the attribute is no reference, so the else branch reads
                // an inline colour.
                int tintResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResId != 0)
                {
                    this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
                }
                else
                {
                    // No resource reference, read the color state list directly
                    this.tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }
                typedArray.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException e)
        {
            // Missing tint resources are ignored
        }
    }

    /**
     * Update the tint used for rendering the image of this view.
     * <p/>
     * Passing a null tint list clears the color filter.
     *
     * @param tintList Color state list to be applied.
     * @param tintMode Tint mode to be applied.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode)
    {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list removes the filter instead of tinting.
        if (tintList != null)
        {
            int colorForState = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(colorForState, tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }


    /**
     * Overwritten state change routine to apply the tint.
     */
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Only a stateful list can yield a new colour on a state change, so fixed lists are not
        // reapplied.
        if ((tintList != null) && tintList.isStateful())
            applyTint();
    }

}
