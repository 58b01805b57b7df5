/*
 * Keeps the view's height in step with the aspect ratio of its image at the current width.
 * onSizeChanged records the laid-out width and calls verifySize. Each image setter first calls
 * verifySize with the incoming image's pixel size, then hands the image to ImageView. verifySize
 * sets both minimum and maximum height to width*imageHeight/imageWidth and re-applies the
 * drawable. The last computed height is cached, so a repeated result changes nothing.
 */
package iec.widgets.memowidget.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import iec.utils.ULog;

/**
 * this is for showing a FrameImage. the height will auto scaled by its width.
 */
public class AutoScaleHeightFrameImageView extends ImageView {

    public AutoScaleHeightFrameImageView(Context context) {
        super(context);
    }

    public AutoScaleHeightFrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScaleHeightFrameImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Width from the last onSizeChanged; stays 0 until the first layout, so verifySize ignores
     * images set before then.
     */
    int curW = 0;
    int mEH = 0;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        ULog.debug("myimgview onsize");
        super.onSizeChanged(w, h, oldw, oldh);
        curW = w;
        verifySize();
    }
    public void verifySize(){
        if(getDrawable()!=null){
            int wn=getDrawable().getIntrinsicWidth();
            int hn=getDrawable().getIntrinsicHeight();
            verifySize(wn,hn);
        }
    }
    public void verifySize(int wn,int hn){
        if(curW>0){
            if(wn>0&&hn>0){
                // Integer height for the current width, e.g. width 600 with a 400x300 image gives
                // 600*300/400 = 450.
                int eh=curW*hn/wn;
                if(mEH!=eh){
                    // Cached before setImageDrawable, because that override calls verifySize
                    // again; the second call sees mEH==eh and stops instead of recursing.
                    mEH=eh;
                    ULog.debug("myimgview setting");
                    setMinimumHeight(eh);
                    setMaxHeight(eh);

                    setImageDrawable(getDrawable());
                }
            }
        }
    }
    @Override
    public void setImageBitmap(Bitmap bm) {
        if(bm!=null){
          verifySize(bm.getWidth(), bm.getHeight());
        }
        super.setImageBitmap(bm);
    }
    @Override
    public void setImageDrawable(Drawable drawable) {
        if(drawable!=null){
          verifySize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        super.setImageDrawable(drawable);

    }
    @Override
    public void setImageResource(int resId) {
        try{
              BitmapFactory.Options opts= new BitmapFactory.Options();
              // Only the bounds are decoded, giving outWidth/outHeight without allocating the
              // bitmap; decode errors are swallowed and the resource is still set.
              opts.inJustDecodeBounds=true;
              BitmapFactory.decodeResource(getResources(), resId, opts);
              verifySize(opts.outWidth,opts.outHeight);
          }catch (Exception e) {
        }

        super.setImageResource(resId);
        
    }
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }
}
