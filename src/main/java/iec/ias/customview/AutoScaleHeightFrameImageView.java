/*
 * Shows an image at the view's width and fixes the view's height to keep the image's aspect ratio.
 * onSizeChanged records the width, and the image setters read the new image's size before passing
 * it to ImageView. verifySize turns these into a pinned height and lays the view out again only
 * when that height changes.
 */
package iec.ias.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AutoScaleHeightFrameImageView extends ImageView {

    public AutoScaleHeightFrameImageView(Context context) {
        super(context);
    }

    public AutoScaleHeightFrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScaleHeightFrameImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * curW is the width from the last size change and mEH is the last height applied. Both start
     * at 0, so no height is set before the first layout.
     */
    int curW = 0, mEH = 0;

    /**
     * Auto adjusts the view's height so that the image keeps its aspect
     * ratio for the current width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        curW = w;
        verifySize();
    }

    /**
     * A drawable with no intrinsic size reports -1, and the guard in the two-argument overload
     * then skips it.
     */
    public void verifySize() {
        if (getDrawable() != null) {
            int wn = getDrawable().getIntrinsicWidth();
            int hn = getDrawable().getIntrinsicHeight();
            verifySize(wn, hn);
        }
    }

    /**
     * Example: a width of 600 and a 400x300 image give 600*300/400 = 450, and integer division
     * truncates. A zero or negative size, or no width yet, leaves the height unchanged.
     */
    public void verifySize(int wn, int hn) {
        if (curW > 0 && wn > 0 && hn > 0) {
            int expectH = curW * hn / wn;
            if (mEH != expectH) {
                mEH = expectH;
                setMinimumHeight(mEH);
                setMaxHeight(mEH);
                // Lays the view out again so the new height applies.
                requestLayout();
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            verifySize(bm.getWidth(), bm.getHeight());
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            verifySize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes only the bounds, without allocating pixels. On failure, outWidth and
            // outHeight stay -1 and the size guard skips them, and any exception is dropped so the
            // image is still set.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resId, opts);
            verifySize(opts.outWidth, opts.outHeight);
        } catch (Exception e) {
        }
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        // No height is computed here; calling verifySize() after the image loads applies one from
        // the drawable.
        super.setImageURI(uri);
    }

}
