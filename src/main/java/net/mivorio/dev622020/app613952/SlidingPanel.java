package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout with a configurable animation duration and a fade animation.
 */
public class SlidingPanel extends LinearLayout
{
    /**
     * Used when the XML attribute is absent, since the constructor falls back to the same 300.
     */
    private int animationDuration = 300;
    private boolean isShown = false;
    private Animation fadeAnimation = null;

    /**
     * Animation state listener which is responsible for changing the visibility after animation has finished.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // When the animation ends the panel becomes GONE, so it stops taking layout space as
            // well as being hidden.
            setVisibility(GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    };

    /**
     * Basic constructor extracting values from XML.
     *
     * @param context Context to use.
     * @param attrs   XML attributes.
     */
    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is kept if it is not set.
        animationDuration = ta.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // Recycle only after every value has been read; the TypedArray must not be used
        // afterwards.
        ta.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Helper class for saving the instance state.
     */
    static class SavedState extends BaseSavedState
    {
        int visibility;

        /**
         * Basic constructor for Parcel creation.
         *
         * @param in Parcel to be created.
         */
        private SavedState(Parcel in)
        {
            super(in);
            // Visibility is read after the superclass state, the same order writeToParcel uses.
            visibility = in.readInt();
        }

        /**
         * Store instance state to parcel.
         *
         * @param out   Parcel to be used.
         * @param flags Control flags to be used.
         */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            // The write order must match the Parcel constructor, or restored values are misread.
            out.writeInt(visibility);
        }

        /**
         * Creator for {@link SavedState} restored from Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

}
