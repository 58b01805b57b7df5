/*
 * Shows its BitmapDrawable as a square thumbnail cropped from the top-left corner. On a draw with
 * no preview built yet, initRect makes a square whose side is the smaller of the view's inner
 * height and previewH. It scales the source so its shorter side fills the square and swaps the
 * result in through setImageBitmap. Later draws reuse that bitmap.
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

public class PreviewImageView_BG extends ImageView {
    public PreviewImageView_BG(Context context) {
        super(context);
    }

    public PreviewImageView_BG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewImageView_BG(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    Bitmap bit;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Static, so it is shared by every instance and computed once as 240/1024 of the screen width,
     * e.g. 1080 gives 253.
     */
    static int previewH = 0;

    private void initRect() {
        if (getDrawable() == null
                || !(getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        if(previewH==0){

            previewH= Utils.getSupportScreenWidth(getContext())*240/1024;
        }
        Bitmap bit = ((BitmapDrawable) getDrawable()).getBitmap();
        if (bit != null) {
            int h = getHeight() - getPaddingBottom() - getPaddingTop();
            int toH = Math.min(h, previewH);
            this.bit = createMyPreviewBitmap(bit, toH);
            if(this.bit!=null)
            setImageBitmap(this.bit);
        }
    }

    private static Bitmap createMyPreviewBitmap(Bitmap bit, int toH) {
        Bitmap bitmap=null;
        if(bit!=null){

            bitmap=Bitmap.createBitmap(toH, toH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Scaling by the shorter side fills the square; e.g. a 400x300 source into 150 scales
            // by 0.5 to 200x150, and the right 50 pixels fall outside.
            int fromH=Math.min(bit.getWidth(),bit.getHeight());
            float scale=(float)toH/fromH;
            canvas.scale(scale, scale);


            canvas.drawBitmap(bit, 0, 0, new Paint(
                    Paint.ANTI_ALIAS_FLAG));

        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A non-null bit marks that the preview is built; until then every draw retries initRect.
        if(bit==null){
            initRect();
        }
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
        }
    }
}
