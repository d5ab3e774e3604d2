/*
 * An Android view that shows a bitmap fitted into a maximum box and lets the user drag a crop
 * frame over it. The caller calls setMaxWH and then setBitmap, which fits the image, sizes the
 * view to it, builds the frame and paints, and makes a darkened copy. setCropping or setCropFrame
 * then turns on crop mode, with setCropFrame also choosing a preset aspect. In crop mode onDraw
 * paints the darkened image, then the plain image under mFrameRect, the border and four corner
 * icons. The touch listener sends single-finger drags to move the frame or resize it from a
 * corner, either freely or keeping the ratio. The frame is kept in view pixels, and mScale maps it
 * back to original pixels in getCroppedView and the ratio getters.
 */
package im.momo.show.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dorviria.show.R;

public class CropView extends View{

    private Bitmap mDarkBitmap,mOriBitmap,mZooBitmap;//mZooBitmap = zoom icon
    /**
     * Two coordinate spaces are used: mOriRect and mOriCropRect are in pixels of the original
     * bitmap, while mScaledRect, mFrameRect and the four corner rects are in view pixels, which
     * match the fitted size mWidth by mHeight.
     */
    private Rect mOriRect,mScaledRect,mFrameRect,mTopLeftRect,mBottomLeftRect,mTopRightRect,mBottomRightRect,mOriCropRect,mScaleIconRect;

    /**
     * mTouch1 and mTouch2 record that the first and second pointers went down. mNotMove, once a
     * pointer change sets it, blocks single-finger moves until the next ACTION_DOWN. mIsRatioFixed
     * makes corner drags keep the mRatio aspect.
     */
    private boolean mTouch1=false, mTouch2=false,mShowZoomIcon=true,mNotMove=false,mCropping=false,mIsRatioFixed=false;
    private Paint[] linePaint;//[0],[3] frame border lines, [1],[2] third lines
    /**
     * mWidth and mHeight hold the displayed size after fitting, not the bitmap size. mLocation
     * holds the getLocation code chosen on ACTION_DOWN, and mRatio holds the two values passed to
     * buildRect.
     */
    private int mHeight, mWidth,mMaxHeight,mMaxWidth,mScaleIconHeight,mMinCrop,mLocation,mRatio[];//The required clipping dimension, the width and height of the Bitmap, the required clipping scale
    /**
     * px1/px2 and py1/py2 are the smaller and larger pointer coordinates from the previous
     * two-finger event. startx and starty are the last single-pointer position, so each move works
     * on the step since the previous event.
     */
    float px1, py1, px2, py2, startx, starty;
    /**
     * Original pixels per view pixel, and 1 when the image already fits; for example a 2000 px
     * wide bitmap fitted to 1000 px gives 2.
     */
    private float mScale;

    /**
     * Codes returned by getLocation and stored in mLocation; -1 means the touch hit neither a
     * corner nor the frame.
     */
    private static final int TOP_LEFT = 0;
    private static final int BOTTOM_LEFT = 1;
    private static final int TOP_RIGHT = 2;
    private static final int BOTTOM_RIGHT = 3;
    private static final int FRAME=4;

    public CropView(Context context) {
        super(context);
        mScale=1;
        // Side length in view pixels of each square corner handle, used both to draw the zoom icon
        // and to hit-test corners.
        mScaleIconHeight=36;
        mMinCrop=40;//The minimum cropped image pixels
        mRatio=new int[2];
        mZooBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.alumb_zoom_icon);
        // The icon's full bounds serve as the source rect, so drawBitmap scales the whole icon
        // into each corner square.
        mScaleIconRect = new Rect(0, 0, mZooBitmap.getWidth(), mZooBitmap.getHeight());
        this.setOnTouchListener(touch);

    }

    /**
     * Sets the box the image is fitted into. getWH reads these values, so this must be called
     * before setBitmap.
     */
    public void setMaxWH(int w,int h){
        mMaxHeight=h;
        mMaxWidth=w;
    }



    /**
     * Works only while mDarkBitmap is null, that is on first use or after recycle; otherwise the
     * new bitmap is ignored. Clearing mFrameRect first makes buildRect(0,0) take its default
     * branch and create the 20% to 80% frame.
     */
    public void setBitmap(Bitmap bmp) {
        if (mDarkBitmap==null) {
            mFrameRect=null;
            getWH(bmp);// Gets the correct image size
            buildRect(0,0);//Create FrameRect
            buildPaint();// Create the line paints
            getDarkBitmap();//Create Background darkening
        }
    }

    /**
     * Get the image height, width, and size
     * @param bmp
     */
    private void getWH(Bitmap bmp) {
        // Fits the bitmap into mMaxWidth by mMaxHeight keeping its aspect and records the shrink
        // factor in mScale; an image already inside the box keeps scale 1.
        mScale=1;
        mHeight = bmp.getHeight();
        mWidth = bmp.getWidth();
        if (mMaxHeight < mHeight || mMaxWidth < mWidth) {
            // Cross-multiplied aspect test, true when the image is relatively taller than the box,
            // so height is the limiting side. Example: a 2000x1000 bitmap in a 1000x1000 box gives
            // 2,000,000 against 1,000,000, so the else branch sets height 500, mScale 2.0 and
            // width 1000.
            if (mMaxHeight * mWidth < mMaxWidth * mHeight) {
                if (mMaxHeight < mHeight) {
                    mWidth = mWidth * mMaxHeight / mHeight;// Calculating the width size ratio stretched maintain
                    mScale = ((float) mHeight) / mMaxHeight;//The calculated image scaling ratio, update to the global
                    mHeight = mMaxHeight;
                }
            } else {
                if (mMaxWidth < mWidth) {
                    mHeight = mHeight * mMaxWidth / mWidth;// Calculating the high ratio and scale maintained
                    mScale=((float) mWidth)/mMaxWidth;// Calculating image scaling ratio, update to the global
                    mWidth = mMaxWidth;
                }
            }
        }
        // mScaledRect is the draw destination in view space and mOriRect the full source, so
        // onDraw scales the bitmap down by mScale.
        mScaledRect = new Rect(0, 0, mWidth, mHeight);
        mOriRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        // The bitmap is kept by reference and recycle() recycles it, so the caller hands it over
        // to this view.
        mOriBitmap = bmp;
    }

    /**
     * Turning crop mode on calls buildRect(0,0), which keeps an existing frame but clears any
     * fixed ratio set by setCropFrame.
     */
    public void setCropping(boolean isCrop){
        mCropping = isCrop;
        if (mCropping) {
            buildRect(0,0);
        }
        invalidate();
    }

    public boolean isCropping(){
        return mCropping;
    }

    /**
     * Maps the frame from view pixels to original pixels by multiplying by mScale. Example: frame
     * left 100 and width 200 at mScale 2 cuts from x 200 with width 400. mFrameRect and mOriBitmap
     * must exist, so setBitmap has to come first.
     */
    public Bitmap getCroppedView() {
        int w=(int) ((mFrameRect.right-mFrameRect.left)*mScale);
        int h=(int) ((mFrameRect.bottom-mFrameRect.top)*mScale);
        Bitmap newBit = Bitmap.createBitmap(mOriBitmap, (int)(mFrameRect.left*mScale), (int)(mFrameRect.top*mScale),w,h);
        return newBit;
    }

    /**
     * These four getters give the frame as fractions of the original bitmap size; for example left
     * 100 at mScale 2 on a 2000 px wide bitmap gives 0.1.
     */
    public float getXRatio(){
        return mFrameRect.left*mScale/mOriBitmap.getWidth();
    }
    public float getYRatio(){
        return mFrameRect.top*mScale/mOriBitmap.getHeight();
    }
    public float getWidthRatio(){
        return (mFrameRect.right-mFrameRect.left)*mScale/mOriBitmap.getWidth();
    }

    public float getHeightRatio(){
        return (mFrameRect.bottom-mFrameRect.top)*mScale/mOriBitmap.getHeight();
    }

    /**
     * The cutting direction and dimensions
     * @param w The Numerator
     * @param h The denominator
     */
    public void setCropFrame(int w,int h){
        // Sets the flag directly instead of calling setCropping, whose buildRect(0,0) would undo
        // the preset frame built next.
        mCropping=true;
        buildRect(w,h);
        invalidate();
    }

    /**
     * According to the clipping direction and dimensions, establish FrameRect
     * @param w The Numerator
     * @param h The denominator
     */
    private void buildRect(int w,int h) {
        // Assumed fixed here; only the default branch below clears it.
        mIsRatioFixed=true;
        // Sizes the view to the fitted image so view pixels and image pixels line up. The cast
        // requires the parent to supply LinearLayout.LayoutParams.
        LinearLayout.LayoutParams llp=(LinearLayout.LayoutParams)getLayoutParams();
        llp.width= mWidth;
        llp.height=mHeight;
        setLayoutParams(llp);
        int minWH= mHeight> mWidth? mWidth: mHeight;
        int centerx = mWidth / 2, centery = mHeight / 2,l,t,r,b,rw,rh;// rw,rh are the calculated frame size
        // Stored for corner drags in actOneTouch, which derive the new height as
        // width*mRatio[1]/mRatio[0]; only w picks the preset below.
        mRatio[0]=w;mRatio[1]=h;
        // Presets are keyed on w alone. Example for 4: a 1000x500 view gives minWH 500, rw 400 and
        // rh 300, and the frame centered at (500,250) becomes (300,100,700,400).
        switch (w) {
            case 1:
                // A square on the shorter side, so it spans the full view in that direction.
                rh = mHeight > mWidth ? mWidth : mHeight;
                rw = rh;
                break;
            case 2://2:3
                rh = (int) (minWH * 0.8 );
                rw = rh * 2 / 3;
                break;
            case 4://4:3
                rw = (int) (minWH * 0.8 );
                rh = rw * 3 / 4;
                break;
            case 8://8:3
                rw = (int) (minWH * 0.8 );
                rh = rw * 3 / 8;
                break;
            case 9://9:16
                // Compares sixteenths of the height with ninths of the width to pick the limiting
                // side. A 900x1600 view gives 100 for both, so the else branch makes the frame
                // 900x1600.
                float h1 = mHeight / (float) 16;
                float w1 = mWidth / (float) 9;
                if (h1 > w1) {
                    rw = mWidth;
                    rh = rw * 16 / 9;
                } else {
                    rh = mHeight;
                    rw = rh * 9 / 16;
                }
                break;
            // Any other w means a free ratio: an existing frame is kept as it stands, otherwise a
            // frame from 20% to 80% of each side is made.
            default:
                if (mFrameRect == null) {
                    mFrameRect = new Rect((int) (mWidth * 0.2), (int) (mHeight * 0.2), (int) (mWidth * 0.8), (int) (mHeight * 0.8));
                }
                mIsRatioFixed=false;
                return;
        }
        // Odd sizes lose a pixel here because rw/2 and rh/2 are integer halves.
        l = centerx - rw / 2;
        r = centerx + rw / 2;
        t = centery - rh / 2;
        b = centery + rh / 2;
        mFrameRect = new Rect(l, t, r, b);
    }

    /**
     * Build the line paints
     * linePaint[0],linePaint[3] frame border lines, linePaint[1],linePaint[2] third lines
     */
    private void buildPaint() {
        linePaint=new Paint[4];
        linePaint[0]=new Paint();
        // Border width and color come from resources. linePaint[3] is the same object, so changing
        // one changes both.
        int lineWidth=getResources().getDimensionPixelSize(R.dimen.crop_image_frame_width);
        linePaint[0].setStrokeWidth(lineWidth);
        linePaint[0].setColor(getResources().getColor(R.color.crop_image_frame));
        linePaint[3]=linePaint[0];//Both border lines share the same paint

        // linePaint[2] is the same object as linePaint[1] in the same way.
        linePaint[1]=new Paint();
        linePaint[1].setStrokeWidth(2);
        linePaint[1].setColor(0xdddddddd);//Color of the third lines
        linePaint[2]=linePaint[1];

        // Each of the two Paint objects is reached twice through its aliases; setting anti-alias
        // again leaves it unchanged.
        for(int i=0;i<4;i++){
            linePaint[i].setAntiAlias(true);
        }
    }

    /**
     * Build the dark bitmap
     * Filter light to darkening the image
     */
    private void getDarkBitmap() {
        // Built at full original size so onDraw can scale it with the same mOriRect to mScaledRect
        // mapping as the original.
        int w=mOriBitmap.getWidth();
        int h=mOriBitmap.getHeight();
        float darkness= 0.5f;
        // The matrix multiplies R, G and B by darkness and keeps alpha, so each color channel
        // drops to half.
        ColorMatrix cm = new ColorMatrix(new float[] { darkness, 0, 0, 0, 0,
                0, darkness, 0, 0, 0, 0, 0, darkness, 0, 0, 0, 0, 0, 1, 0 });
        // RGB_565 has no alpha channel, so the darkened copy is opaque.
        mDarkBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);// Create a bitmap the same size as the graph
        Canvas newCanvas=new Canvas(mDarkBitmap);
        Paint darkpaint=new Paint();
        darkpaint.setColorFilter(new ColorMatrixColorFilter(cm));
        if (mOriBitmap != null && !mOriBitmap.isRecycled()) {
            newCanvas.drawBitmap(mOriBitmap, 0.0f, 0.0f, darkpaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap filtering smooths the scaling from original pixels to view pixels.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));// Anti aliasing Filter
        int h, w;//Frame height and width
        if (!mCropping) {
            if (mOriBitmap != null) {
                canvas.drawBitmap(mOriBitmap, mOriRect, mScaledRect, null);// For reference, the picture is not a cutting
            }
        } else {

            // Crop mode needs mDarkBitmap, mFrameRect and linePaint to exist, and setBitmap
            // creates them.
            if (!mDarkBitmap.isRecycled()) {
                canvas.drawBitmap(mDarkBitmap, mOriRect, mScaledRect, null);// Drawing background, slightly darker reminder clipping
            }
            // Must run before the next drawBitmap, which uses mOriCropRect as its source, so the
            // plain image reappears exactly inside the frame over the darkened copy.
            getOriCropRect();//Calculating cropping areas coordinates

            if (!mOriBitmap.isRecycled()) {
                Log.e("ondraw","mOriBitmap:"+mOriBitmap+"=======mOriCropRect:"+mOriCropRect+"=========mFrameRect:"+mFrameRect);
                canvas.drawBitmap(mOriBitmap, mOriCropRect,mFrameRect, null);// Drawing the Picture, the partial region for cropping
            }

            h = getH();
            w = getW();

            // Only i 0 and 3 draw: i=0 gives the top and left edges, and i=3 gives the bottom
            // (top+h) and right (left+w) edges. Horizontal lines reach 2 px past each side to
            // close the corners.
            for(int i=0;i<4;i++){
                if(i==0||i==3){
                    canvas.drawLine(mFrameRect.left-2,mFrameRect.top+h*i/3,mFrameRect.right+2,mFrameRect.top+h*i/3, linePaint[i]);//Drawing transverse
                    canvas.drawLine(mFrameRect.left+w*i/3,mFrameRect.top,mFrameRect.left+w*i/3,mFrameRect.bottom, linePaint[i]);//Drawing vertical line
                }
            }
            // The corner rects are rebuilt on each draw because the frame may have moved.
            if (mShowZoomIcon) {
                getZoomArea();// Get the icon area
                canvas.drawBitmap(mZooBitmap, mScaleIconRect, mTopLeftRect, null);
                canvas.drawBitmap(mZooBitmap, mScaleIconRect, mBottomLeftRect, null);
                canvas.drawBitmap(mZooBitmap, mScaleIconRect, mTopRightRect, null);
                canvas.drawBitmap(mZooBitmap, mScaleIconRect, mBottomRightRect, null);
            }
        }
    }

    /**
     * To calculate cropping area coordinates
     */
    private void getOriCropRect() {
        // At scale 1 the source rect is the same Rect object as mFrameRect, so later frame changes
        // show through it.
        if(mScale==1){
            mOriCropRect=mFrameRect;
        }else{
            // Scales about the center, which is the same as scaling each edge. Example: frame
            // (100,50,300,250) at mScale 2 has center (200,150), which scales to (400,300) and
            // gives source (200,100,600,500).
            int w=mFrameRect.right-mFrameRect.left;
            int h=mFrameRect.bottom-mFrameRect.top;
            float centerx=mFrameRect.left+w/2f;
            float centery=mFrameRect.top+h/2f;
            centerx *= mScale;
            centery *= mScale;
            int r=(int) (centerx+w*mScale/2);
            int l=(int) (centerx-w*mScale/2);
            int t=(int) (centery-h*mScale/2);
            int b=(int) (centery+h*mScale/2);
            mOriCropRect=new Rect(l,t,r,b);
        }

    }


    private int getH() {
        return  ( mFrameRect.bottom - mFrameRect.top);
    }

    private int getW() {
        return  (mFrameRect.right - mFrameRect.left);
    }

    /**
     * To calculate the effective adjustment area
     */
    private void getZoomArea(){
        // Each handle is a square of side mScaleIconHeight centered on a frame corner, half of it
        // outside the frame; getLocation hit-tests the same rects.
        int h = mScaleIconHeight / 2;
        mTopLeftRect = new Rect(mFrameRect.left - h, mFrameRect.top - h, mFrameRect.left + h, mFrameRect.top + h);
        mTopRightRect = new Rect(mFrameRect.right - h, mFrameRect.top - h, mFrameRect.right + h, mFrameRect.top + h);
        mBottomLeftRect = new Rect(mFrameRect.left - h, mFrameRect.bottom - h, mFrameRect.left + h, mFrameRect.bottom + h);
        mBottomRightRect = new Rect(mFrameRect.right - h, mFrameRect.bottom - h, mFrameRect.right + h, mFrameRect.bottom + h);
    }


    /**
     *  Two fingers have been dealt with a responsive event
     * @param event
     */
    private void actDuplicateTouch(MotionEvent event) {
        // Sorting the pointer coordinates makes the 1 values the low edge and the 2 values the
        // high edge whichever finger is which, matching how ACTION_POINTER_2_DOWN stored them.
        float npx1 = Math.min(event.getX(0), event.getX(1));// The smaller number of the X coordinates of the fingers
        float npx2 = Math.max(event.getX(0), event.getX(1));// Fingers of the largest number of X coordinates
        float npy1 = Math.min(event.getY(0), event.getY(1));// The smaller number of Y of the fingers
        float npy2 = Math.max(event.getY(0), event.getY(1));// Fingers of the largest number of Y coordinates
        int h = getH();//Cutting region height
        int w = getW();//Cutting area width
        float deltay1=npy1-py1;
        float deltay2=npy2-py2;
        float deltax1=npx1-px1;
        float deltax2=npx2-px2;
        int centerx=w/2+mFrameRect.left;
        int centery=h/2+mFrameRect.top;
        // Only the axis with more total movement is resized, so one event never changes both width
        // and height.
        if (Math.abs(deltax1) + Math.abs(deltax2) > Math.abs(deltay1) + Math.abs(deltay2)) {// Are the more horizontal moving or moving vertically
            // The low edge moving up and the high edge moving down means the fingers are closing.
            // The width shrinks by their combined travel around the fixed center, but not below
            // mMinCrop. Example: w 200 with deltax1 10 and deltax2 -10 gives newW 180.
            if (deltax1 > 0 && deltax2 < 0 ) {//Fingers toward each other, do reduction
                float deltax=deltax1-deltax2;
                int newW=(int) (w - deltax);
                newW=newW > mMinCrop? newW: mMinCrop;
                mFrameRect.left=centerx-newW/2;
                mFrameRect.right=centerx+newW/2;
            }
            // Fingers spreading: the width grows by their combined travel, capped at mWidth. The
            // frame is then shifted back inside the view if either side overflows, keeping the new
            // width.
            if (deltax1 < 0 && deltax2 > 0) {//Opposite direction of the finger, do the amplification
                float deltax=deltax2-deltax1;
                int newW=(int) (w + deltax);
                newW=newW < mWidth? newW: mWidth;
                mFrameRect.left=centerx-newW/2;
                mFrameRect.right=centerx+newW/2;
                if(mFrameRect.left<0){
                    mFrameRect.right+=mFrameRect.left;
                    mFrameRect.left=0;
                }
                if(mFrameRect.right>mWidth){
                    mFrameRect.left+=mFrameRect.right-mWidth;
                    mFrameRect.right=mWidth;
                }
            }
        } else {
            // The vertical pinch mirrors the horizontal case, with mMinCrop and mHeight as limits.
            if (deltay1 > 0 && deltay2 < 0 ) {
                Log.d("debug","纵缩");
                float deltay=deltay1-deltay2;
                int newH=(int) (h - deltay);
                newH=newH > mMinCrop? newH: mMinCrop;
                Log.d("debug","center="+centery+",deltay="+deltay+",newH="+newH+",h="+h);
                mFrameRect.top=centery-newH/2;
                mFrameRect.bottom=centery+newH/2;

            }
            if (deltay1 < 0 && deltay2 > 0) {
                float deltay=deltay2-deltay1;
                int newH=(int) (h + deltay);
                newH=newH < mHeight? newH: mHeight;
                Log.d("debug","center="+centery+",deltay="+deltay+",newH="+newH);
                mFrameRect.top=centery-newH/2;
                mFrameRect.bottom=centery+newH/2;
                if(mFrameRect.top<0){
                    mFrameRect.bottom+=mFrameRect.top;
                    mFrameRect.top=0;
                }
                if(mFrameRect.bottom>mHeight){
                    mFrameRect.top+=mFrameRect.bottom-mHeight;
                    mFrameRect.bottom=mHeight;
                }
            }
        }
        // Stored so the next two-finger event measures travel from here and not from the first
        // touch.
        px1 = npx1;
        px2 = npx2;
        py1 = npy1;
        py2 = npy2;
        invalidate();

    }

    /**
     * single點觸摸事件
     * @param event 觸摸事件
     */
    private void actOneTouch(MotionEvent event) {
        // Step since the previous event, truncated to whole pixels.
        int deltax = (int) (event.getX() - startx);
        int deltay = (int) (event.getY() - starty);
        Math.max(deltax,deltay);
        int w = getW();//切割区域宽
        int h = getH();//切割区域高
        // Diagonal of the current frame, the reference length for corner drags that keep the
        // ratio.
        int catercorner=getCatercorner();//diagonal length

        switch(mLocation){
            case TOP_LEFT:
                if(mIsRatioFixed){//判断是否等比例缩放
                    // Scales the frame by the finger's distance to the opposite corner over the
                    // current diagonal, keeping the bottom-right corner fixed. Example: a 400x300
                    // frame has diagonal 500, so a finger 600 away gives newW 480 and, at ratio
                    // 4:3, newH 360.
                    int d1=getDistance(event.getX(),mFrameRect.right,event.getY(),mFrameRect.bottom);//手指和对角线另一个点的距离
                    int newW=w*d1/catercorner;
                    int newH=newW*mRatio[1]/mRatio[0];
                    float tatio=newH/(float)newW;
                    Log.d("debug",""+tatio);
                    mFrameRect.top=mFrameRect.bottom-newH;
                    mFrameRect.left=mFrameRect.right-newW;
                    // Comparing top with left picks which edge to check. A negative edge is set to
                    // 0 and the other edge is moved inward by the overflow times the old h/w
                    // ratio, so the aspect stays.
                    if(mFrameRect.top>mFrameRect.left){//以高度为标准
                        if(mFrameRect.left<0){
                            mFrameRect.top-=mFrameRect.left*h/w;
                            mFrameRect.left=0;
                        }
                    }else{
                        if(mFrameRect.top<0){
                            mFrameRect.left-=mFrameRect.top*w/h;
                            mFrameRect.top=0;
                        }
                    }
                }else{
                    zoomTop(deltay);
                    zoomLeft(deltax);
                }
                break;
            case BOTTOM_LEFT:
                if(mIsRatioFixed){//判断是否等比例缩放
                    // Same scaling with the top-right corner fixed.
                    int d1=getDistance(event.getX(),mFrameRect.right,event.getY(),mFrameRect.top);//手指和对角线另一个点的距离
                    int newW=w*d1/catercorner;
                    int newH=newW*mRatio[1]/mRatio[0];
                    float tatio=newH/(float)newW;
                    Log.d("debug",""+tatio);
                    mFrameRect.bottom=mFrameRect.top+newH;
                    mFrameRect.left=mFrameRect.right-newW;
                    // When left overflows, the larger overshoot decides. If the bottom overshoot
                    // is at least the left overshoot, bottom is clamped and left moved in by that
                    // amount times w/h; otherwise left is clamped and bottom pulled up.
                    if(mFrameRect.left<0){
                       if(mFrameRect.bottom-mHeight+mFrameRect.left>=0){
                           mFrameRect.left+=(mFrameRect.bottom-mHeight)*w/h;
                           mFrameRect.bottom=mHeight;
                       }else{
                           mFrameRect.bottom+=mFrameRect.left*h/w;
                           mFrameRect.left=0;

                       }
                    }else if(mFrameRect.bottom>mHeight){
                        mFrameRect.left+=(mFrameRect.bottom-mHeight)*w/h;
                        mFrameRect.bottom=mHeight;
                    }

                }else{
                    zoomBottom(deltay);
                    zoomLeft(deltax);
                }
                break;
            case TOP_RIGHT:
                if(mIsRatioFixed){//判断是否等比例缩放
                    // The bottom-left corner stays fixed, and overflow at the top and right is
                    // resolved the same way as in the bottom-left case.
                    int d1=getDistance(event.getX(),mFrameRect.left,event.getY(),mFrameRect.bottom);//手指和对角线另一个点的距离
                    int newW=w*d1/catercorner;
                    int newH=newW*mRatio[1]/mRatio[0];
                    float tatio=newH/(float)newW;
                    Log.d("debug",""+tatio);
                    mFrameRect.top=mFrameRect.bottom-newH;
                    mFrameRect.right=mFrameRect.left+newW;
                    if(mFrameRect.top<0){
                        if(mFrameRect.right-mWidth+mFrameRect.top>=0){
                            mFrameRect.top+=(mFrameRect.right-mWidth)*h/w;
                            mFrameRect.right=mWidth;
                        }else{
                            mFrameRect.right+=mFrameRect.top*w/h;
                            mFrameRect.top=0;

                        }
                    }else if(mFrameRect.right>mWidth){
                        mFrameRect.top+=(mFrameRect.right-mWidth)*h/w;
                        mFrameRect.right=mWidth;
                    }

                }else{
                    zoomTop(deltay);
                    zoomRight(deltax);
                }
                break;
            case BOTTOM_RIGHT:
                if(mIsRatioFixed){//判断是否等比例缩放
                    // The top-left corner stays fixed. When both right and bottom overflow, the
                    // larger overshoot decides which edge is clamped, and the other edge is pulled
                    // in by the matching ratio amount.
                    int d1=getDistance(event.getX(),mFrameRect.left,event.getY(),mFrameRect.top);//手指和对角线另一个点的距离
                    int newW=w*d1/catercorner;
                    int newH=newW*mRatio[1]/mRatio[0];
                    float tatio=newH/(float)newW;
                    Log.d("debug",""+tatio);
                    mFrameRect.bottom=mFrameRect.top+newH;
                    mFrameRect.right=mFrameRect.left+newW;
                    if(mFrameRect.right>mWidth){
                        if(mFrameRect.bottom-mHeight>=mFrameRect.right-mWidth){
                            mFrameRect.right-=(mFrameRect.bottom-mHeight)*w/h;
                            mFrameRect.bottom=mHeight;
                        }else{
                            mFrameRect.bottom-=(mFrameRect.right-mWidth)*h/w;
                            mFrameRect.right=mWidth;
                        }
                    }else if(mFrameRect.bottom>mHeight){
                        mFrameRect.right-=(mFrameRect.bottom-mHeight)*w/h;
                        mFrameRect.bottom=mHeight;
                    }
                }else{
                    // In free-ratio mode each dragged edge follows the finger step on its own,
                    // staying within the view and at least mMinCrop apart.
                    zoomBottom(deltay);
                    zoomRight(deltax);
                }
                break;
            case FRAME:
                // Moves the whole frame by the step; checkFrameRect then slides it back inside
                // without changing its size.
                mFrameRect.left+=deltax;
                mFrameRect.right+=deltax;
                mFrameRect.top+=deltay;
                mFrameRect.bottom+=deltay;
                checkFrameRect();
                break;
            default:
                break;

        }
        // Updated for every location, including -1, so the next step is measured from here.
        startx = event.getX();//手指x坐标
        starty = event.getY();//手指y坐标
        invalidate();
    }

    private int getCatercorner(){
        // Frame diagonal by Pythagoras, truncated to an int; a 400x300 frame gives 500.
        return (int) Math.sqrt((mFrameRect.left-mFrameRect.right)*(mFrameRect.left-mFrameRect.right)+(mFrameRect.bottom-mFrameRect.top)*(mFrameRect.bottom-mFrameRect.top));
    }

    /**
     * 两点之间的距离
     * @param x1
     * @param x2
     * @param y1
     * @param y2
     * @return
     */
    private int getDistance(float x1,int x2,float y1,int y2){
        // Takes mixed float and int arguments and truncates the square root to an int.
        return (int) Math.sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1));
    }

    /**
     * 向左切割区域左边界的伸缩
     *
     * @param deltax 偏移值
     */
    private void zoomLeft(int deltax) {
        // Clamps first to the view's left edge and then to at least mMinCrop width, so the size
        // limit wins when both apply.
        mFrameRect.left += deltax;
        if (mFrameRect.left < 0) {
            mFrameRect.left = 0;
        }
        if (mFrameRect.right - mFrameRect.left < mMinCrop) {
            mFrameRect.left = mFrameRect.right - mMinCrop;
        }
    }

    /**
     * 切割区域右边界的伸缩
     *
     * @param deltax 偏移值
     */
    private void zoomRight(int deltax) {
        // Same two clamps, against the right edge at mWidth.
        mFrameRect.right += deltax;
        if (mFrameRect.right > mWidth) {
            mFrameRect.right = mWidth;
        }
        if (mFrameRect.right - mFrameRect.left < mMinCrop) {
            mFrameRect.right = mFrameRect.left + mMinCrop;
        }
    }

    /**
     * 切割区域上边界的收缩
     *
     * @param deltay 偏移值
     */
    private void zoomTop(int deltay) {
        // Same two clamps, vertically against the top edge at 0.
        mFrameRect.top += deltay;
        if (mFrameRect.top < 0) {
            mFrameRect.top = 0;
        }
        if (mFrameRect.bottom - mFrameRect.top < mMinCrop) {
            mFrameRect.top = mFrameRect.bottom - mMinCrop;
        }
    }

    /**
     * 切割区域下边界的收缩
     *
     * @param deltay 偏移值
     */
    private void zoomBottom(int deltay) {
        // Same two clamps, against the bottom edge at mHeight.
        mFrameRect.bottom += deltay;
        if (mFrameRect.bottom > mHeight) {
            mFrameRect.bottom = mHeight;
        }
        if (mFrameRect.bottom - mFrameRect.top < mMinCrop) {
            mFrameRect.bottom = mFrameRect.top + mMinCrop;
        }
    }

    /**
     * 切割区域移动时，检查切割区域边界
     */
    private void checkFrameRect() {
        // Width and height are read before any edge changes so each clamp can restore the size.
        // Example: a 200 wide frame moved to left -30 becomes left 0 and right 200.
        int w = getW();
        int h = getH();
        if (mFrameRect.top < 0) {
            mFrameRect.top = 0;
            mFrameRect.bottom = h;
        }
        if (mFrameRect.left < 0) {
            mFrameRect.left = 0;
            mFrameRect.right = w;
        }
        if (mFrameRect.right > mWidth) {
            mFrameRect.right = mWidth;
            mFrameRect.left = mWidth - w;
        }
        if (mFrameRect.bottom > mHeight) {
            mFrameRect.bottom = mHeight;
            mFrameRect.top = mHeight - h;
        }
    }

    /**
     * 此方法判断手指将要滑动的方向，或者判断是否能够滑动，例如，点在切割区域的四个图标上边则对图片四角进行切割
     *
     * @param x
     * @param y
     * @return
     */
    private int getLocation(float x, float y) {

        // Corners are tested before the frame body, so a touch on an icon that overlaps the frame
        // resizes instead of moving.
        if (mShowZoomIcon) {
            // Recomputed here because the frame may have changed since the last draw.
            getZoomArea();
            if (isInRect(mTopLeftRect, x, y)) {
                return TOP_LEFT;
            }
            if (isInRect(mBottomLeftRect, x, y)) {
                return BOTTOM_LEFT;
            }
            if (isInRect(mTopRightRect, x, y)) {
                return TOP_RIGHT;
            }
            if (isInRect(mBottomRightRect, x, y)) {
                return BOTTOM_RIGHT;
            }
        }
        if (isInRect(mFrameRect, x, y)) {
            return FRAME;
        }
        return -1;
    }

    /**
     * The edges are inclusive, so a touch exactly on a border counts as inside.
     */
    private boolean isInRect(Rect rect, float x, float y) {
        if ((x <= rect.right && x >= rect.left) && (y >= rect.top && y <= rect.bottom)) {
            return true;
        }
        return false;
    }

    /**
     * Active only in crop mode. Returning true there consumes the gesture so later MOVE and UP
     * events arrive, and returning false outside crop mode lets the touch pass on.
     */
    private View.OnTouchListener touch = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mCropping) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTouch1 = true;
                        mNotMove = false;
                        // The position and target are chosen once per gesture; mLocation stays
                        // fixed until the next ACTION_DOWN, even if the finger leaves that region.
                        startx = event.getX();//1号手指x坐标
                        starty = event.getY();//1号手指y坐标
                        mLocation = getLocation(startx, starty);
                        break;
                    // A second pointer going down or up, or any pointer going up: once any of these
                    // arrives, single-finger moves stay ignored until the next ACTION_DOWN clears
                    // mNotMove.
                    case MotionEvent.ACTION_POINTER_2_DOWN://第二根手指按下
                        px1 = Math.min(event.getX(0), event.getX(1));// 1号手指x坐标
                        px2 = Math.max(event.getX(0), event.getX(1));// 2号手指x坐标
                        py1 = Math.min(event.getY(0), event.getY(1));// 1号手指y坐标
                        py2 = Math.max(event.getY(0), event.getY(1));// 2号手指y坐标
                        mTouch2 = true;
                        mNotMove = true;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mNotMove=true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move is handled only while a single finger has been down for the whole
                        // gesture.
                        if (mTouch1 && mTouch2 || mNotMove) {
                            break;
                        } else {
                            actOneTouch(event);// 对单点触摸事件进行响应
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_2_UP://尝试第二根手指离开触摸
                        mNotMove=true;
                        break;
                    // Ends the gesture; mTouch2 is cleared only here, so after a two-finger touch
                    // moves stay blocked until this arrives.
                    case MotionEvent.ACTION_UP:
                        mTouch1 = false;
                        mTouch2 = false;
                        break;
                }
                return true;
            }
            return false;
        }
    };


    /**
     * Releases both bitmaps, including the one passed to setBitmap, and nulls them so setBitmap
     * accepts a new image; the zoom icon is kept. Crop-mode drawing needs a new setBitmap after
     * this.
     */
    public void recycle(){
        if(mDarkBitmap!=null){
            mDarkBitmap.recycle();
            mDarkBitmap=null;
        }
        if (mOriBitmap!=null){
            mOriBitmap.recycle();
            mOriBitmap=null;
        }
    }
}
