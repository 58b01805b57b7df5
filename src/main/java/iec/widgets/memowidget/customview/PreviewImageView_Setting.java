/*
 * Shows its BitmapDrawable as a square thumbnail with the whole image fitted and centred. On a
 * draw with no preview built yet, initRect picks a side of the image's longer edge capped at
 * previewH, independent of the view's size. createMyPreviewBitmap draws the image scaled by its
 * longer edge into that transparent square. The result replaces the drawable through
 * setImageBitmap and is reused on later draws.
 */
package iec.widgets.memowidget.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import iec.utils.Utils;

public class PreviewImageView_Setting extends ImageView {
    public PreviewImageView_Setting(Context context) {
        super(context);
    }

    public PreviewImageView_Setting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewImageView_Setting(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    Bitmap bit;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Static, so it is shared by all instances and computed once from the screen width (240/1024
     * of it).
     */
    static int previewH = 0;

    private void initRect() {
        if (getDrawable() == null
                || !(getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        if (previewH == 0) {

            previewH = Utils.getSupportScreenWidth(getContext()) * 240 / 1024;
        }
        Bitmap bit = ((BitmapDrawable) getDrawable()).getBitmap();
        if (bit != null) {
            // An image smaller than previewH keeps its size; e.g. a 300x200 image with previewH
            // 253 gets a 253-pixel square.
            int toH = Math.min(Math.max(bit.getWidth(), bit.getHeight()), previewH);
            this.bit = createMyPreviewBitmap(bit, toH);
            if (this.bit != null)
                setImageBitmap(this.bit);
        }
    }

    private static Bitmap createMyPreviewBitmap(Bitmap bit, int toH) {
        Bitmap bitmap = null;
        if (bit != null) {

            bitmap = Bitmap.createBitmap(toH, toH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int fromH = Math.max(bit.getWidth(), bit.getHeight());
            float scale = (float) toH / fromH;
            // The image is drawn with its centre on the square's centre, and the scale pivots on
            // that same point, so shrinking keeps it centred. For 300x200 in 253: offset (-24,
            // 26), scale about 0.843, giving about 253x169 with transparent bands above and below.
            canvas.scale(scale, scale, toH/2, toH/2);

            canvas.drawBitmap(bit, toH/2-bit.getWidth()/2, toH/2-bit.getHeight()/2, new Paint(
                    Paint.ANTI_ALIAS_FLAG));

        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bit==null){
            initRect();
        }
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
        }
    }
}
