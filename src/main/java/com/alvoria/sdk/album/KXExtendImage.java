/*
 * Holds one editable picture slot on an album page: a bitmap is placed into a display rectangle
 * through a Matrix, with a remove button drawn on its top-left corner and a rotate/scale handle on
 * its bottom-right corner. touchEvent asks getOperationType to classify the gesture from the
 * motion action and the control point under the finger. It then moves the picture, rotates and
 * scales it, empties the slot, turns on edit mode, or asks the listener to add an image. Every
 * matrix change is followed by mapping srcPs and srcRect into dstPs and dstRect, and the drawing
 * and hit-test methods read only those mapped copies. setImage or setEmpty must run before any
 * drawing or touch handling, because initData builds the point arrays, paints and button bitmaps;
 * getInfo and resumeByInfo save and restore the transform state.
 */
package com.alvoria.sdk.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.util.IKCompressImage;
import com.alvoria.kaixinbaby.util.KBLocalDisplay;

import java.util.HashMap;

public class KXExtendImage
{
    /**
     * Callbacks for slot changes: onAdd fires when an empty slot is tapped, and onRemove fires
     * after setEmpty has already put the placeholder back and cleared the flags.
     */
    public interface KXExtendViewListener {
        public void onAdd(KXExtendImage extendImage);
        public void onRemove(KXExtendImage extendImage);
    }
    //操作类型
    public final static int OPER_ROTATESCALE = 1;//旋转缩放操作
    /**
     * The OPER_ values are returned by getOperationType and dispatched by the switch in
     * touchEvent.
     */
    public final static int OPER_TRANSLATE = 0;//平移操作
    public final static int OPER_REMOVE = 2;//清除操作
    public final static int OPER_SELECTED = 3;//选中操作
    public final static int OPER_ADD =4;//添加
    /**
     * No action; touchEvent's switch has no case for it, but it still records the touch point and
     * stores it in lastOper.
     */
    public final static int OPER_DEFAULT = -1;
    /**
     * The per-move offset worked out in translate and consumed once by setMatrix; it is not a
     * running total.
     */
    protected float deltaX = 0;//x轴移动的距离 
    protected float deltaY = 0;//y轴移动的距离
    public KXExtendViewListener mExtendViewListener;
    /**
     * A relative factor set by scale on each move and applied with postScale, so successive moves
     * multiply: two moves of 1.1 grow the picture by 1.21.
     */
    protected float scaleValue = 1;//缩放值
    public int mImageId;
    public String mImagePath;
    //四个顶点和中心点的坐标
    protected float[] srcPs;
    /**
     * The values are x,y pairs in CTR_ order (left-top, right-top, right-bottom, left-bottom,
     * centre), so the centre is at indices 8 and 9. srcPs is in bitmap coordinates and dstPs in
     * screen coordinates.
     */
    protected float[] dstPs;
    /**
     * srcRect is the bitmap bounds; dstRect is its axis-aligned bounding box after the transform,
     * which is larger than the picture once it is rotated.
     */
    protected RectF srcRect,dstRect;

    public boolean isDisplay = true;
    protected Paint paintRect;//背景paint
    protected Paint paintFrame;//点击时边框Paint
    protected Paint borderFrame;//界面边框Paint
    protected Paint paint;
    /**
     * translate adds the finger movement to prePivot while lastPivot keeps the previous value, so
     * their difference is the step to apply.
     */
    protected Point prePivot, lastPivot;//旋转平移使用
    protected Point lastPoint;//记录上一touch点
    /**
     * preDegree is the angle turned during the latest move only; lastDegree is kept just for
     * getInfo.
     */
    protected float preDegree, lastDegree;//旋转角度
    
    /**
     * initMatrix passes its size and centre through KBLocalDisplay.getScaledWidthPixelsByDP before
     * using them.
     */
    protected RectF disRect;//显示区域
    protected Matrix matrix;//变换矩阵
    protected Bitmap mainBmp, actionBmp, removeBmp;
    protected int buttonWidth, buttonHeight;//控制点宽高
    /**
     * Set by a tap on a filled slot and cleared by setEmpty; drag gestures are ignored while it is
     * false.
     */
    public boolean isEdit;
    protected int mainBmpWidth, mainBmpHeight;//mainBmp宽高
    
    /**
     * Chooses what a tap means: remove or select when true, add when false.
     */
    public boolean isSetted = false;
    /**
     * Makes initMatrix use the larger of the two fit factors, so the picture fills the area and
     * may overflow it, instead of fitting inside it.
     */
    public boolean isBigShow = false;
    protected Context context;

    /**
     * Only the placeholder bitmap is loaded here; srcPs, dstPs, the paints and the button bitmaps
     * stay null until initData runs.
     */
    public KXExtendImage(Context context) {
        this.context = context;
        mainBmp = getInitBitmap();
        matrix = new Matrix();
        lastPoint = new Point(0, 0);
        paint = new Paint();
        this.isSetted = false;
    }
    
    /**
     * The placeholder shown in an empty slot; subclasses override it.
     */
    protected Bitmap getInitBitmap() {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_album_add);
    }
    
    protected void addImage() {
        if (mExtendViewListener!=null)
            mExtendViewListener.onAdd(this);
    }
    
    /**
     * Loads a downsized bitmap with IKCompressImage.loadFitImage, then lays it out in disRect.
     */
    protected void setImageWithPath(String imagePath, final RectF disRect) {
        Bitmap bm = IKCompressImage.loadFitImage(imagePath);
        setImage(bm, disRect);
    }
    
    /**
     * Keeps the current disRect, which initMatrix reads, so an earlier setImage(bitmap, rect) or
     * setEmpty must already have set it.
     */
    public void setImage(Bitmap mainbmp){
        mainBmp = mainbmp;
        initData();
        isSetted = true;
    }
    
    public void setImage(Bitmap mainbmp,final RectF disRect) {
        mainBmp = mainbmp;
        this.disRect = disRect;
        initData();
        isSetted = true;
    }

    /**
     * The slot is reset and the flags are cleared before onRemove runs, so the listener already
     * sees the empty state.
     */
    protected void setEmpty(RectF disRect) {
        mainBmp = getInitBitmap();
        this.disRect = disRect;
        initData();
        isSetted = false;
        isEdit = false;
        if (mExtendViewListener!=null)
            mExtendViewListener.onRemove(this);
    }

    /**
     * Rebuilds every size-dependent field from mainBmp; initMatrix resets the matrix, so any
     * earlier user transform is discarded.
     */
    private void initData() {
        actionBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_album_action);
        removeBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_album_remove);
        buttonWidth = actionBmp.getWidth();
        buttonHeight = actionBmp.getHeight();
        mainBmpWidth = mainBmp.getWidth();
        mainBmpHeight = mainBmp.getHeight();
        // For a 400x300 bitmap the points are (0,0), (400,0), (400,300), (0,300) and the centre
        // (200,150); odd sizes round down through integer division, so a width of 401 gives 200.
        srcPs = new float[] {  
                0 + 0,
                0 + 0,
                0 + mainBmpWidth,
                0 + 0,
                0 + mainBmpWidth,
                0 + mainBmpHeight,
                0 + 0,
                0 + mainBmpHeight,
                0 + mainBmpWidth / 2,
                0 + mainBmpHeight / 2 };
        // A starting copy of the right length; initMatrix overwrites it through mapPoints.
        dstPs = srcPs.clone();
        
        srcRect = new RectF(0, 0, mainBmpWidth, mainBmpHeight);
        dstRect = new RectF(0, 0, mainBmpWidth, mainBmpHeight);

        // Both pivots start equal, so the first translate step equals the finger's own movement.
        prePivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
        lastPivot = new Point(mainBmpWidth / 2, mainBmpHeight / 2);
        paintRect = new Paint();
        paintRect.setColor(0xfff2fbec);
        paintRect.setAntiAlias(true);

        paintFrame = new Paint();
        paintFrame.setColor(Color.GREEN);
        paintFrame.setAntiAlias(true);

        borderFrame = new Paint();
        borderFrame.setColor(Color.WHITE);
        borderFrame.setStrokeWidth(KBLocalDisplay.getScaledWidthPixelsByDP(4));
        borderFrame.setAntiAlias(true);
        
        initMatrix(mainBmp);
    }


    /**
     * 设置矩阵
     * @param operationType 操作类型
     */
    private void setMatrix(int operationType){
        // Post-operations compose onto the existing transform; the scale and the rotation both
        // pivot on the current on-screen centre (dstPs[8], dstPs[9]).
        switch (operationType) {
        case OPER_ROTATESCALE: {//缩放、旋转
            matrix.postScale(scaleValue, scaleValue, dstPs[8], dstPs[9]);
            matrix.postRotate(preDegree, dstPs[8], dstPs[9]);
            break;
        }
        case OPER_TRANSLATE: {//移动
            matrix.postTranslate(deltaX, deltaY);
            break;
        }
        }
        //更新四个顶点和中心点坐标
        matrix.mapPoints(dstPs, srcPs);
        // The mapping always starts again from the untouched source points, so no rounding error
        // builds up in dstPs across many moves.
        matrix.mapRect(dstRect, srcRect);
    }

    /**
     * 通过给定的touch点获得操作类型
     * @param event
     * @return 操作类型
     */
    protected int getOperationType(MotionEvent event) {
        int evX, evY, operType;
        evX = (int) event.getX();
        evY = (int) event.getY();
        operType = OPER_DEFAULT;
        current_ctr = isOnCP(evX, evY);

        // The finger position is tested against the corners on every action, and the result stays
        // in current_ctr. Actions other than UP and MOVE, such as DOWN, return OPER_DEFAULT.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP: {
            if (current_ctr == KXExtendImage.CTR_LEFT_TOP && isSetted)
                operType = KXExtendImage.OPER_REMOVE;
            else if (isSetted)
                operType = KXExtendImage.OPER_SELECTED;
            else  {
                operType = KXExtendImage.OPER_ADD;
            }
            
            break;
        }
        // While editing, a drag that starts off every control point also counts as a move
        // (CTR_NONE reaches the translate branch); only the remove corner gives no move.
        case MotionEvent.ACTION_MOVE: {
            if (!isEdit) {
                return OPER_DEFAULT;
            }
            if (current_ctr == KXExtendImage.CTR_RIGHT_BOTTOM) {
                operType = KXExtendImage.OPER_ROTATESCALE;
            }
            else if (current_ctr != KXExtendImage.CTR_LEFT_TOP)
                operType = KXExtendImage.OPER_TRANSLATE;
            break;
        }
        }
        return operType;
    }

    /**
     * 获得点击时控制点的位置
     * @param evx 离界面左边的长度
     * @param evy 离界面顶部的高度
     * @return 控制点数组位置，如果不是点中控制点则返回-1.
     */
    protected int isOnCP(float evx, float evy) {
        //初始化一个区域
        RectF rect = new RectF(evx - buttonWidth / 2, evy- buttonHeight/ 2, evx + buttonWidth, evy+ buttonHeight);
        // Points are tested in dstPs order, so when several fall inside the probe box the lowest
        // CTR_ index wins.
        int res = KXExtendImage.CTR_LEFT_TOP;
        // The probe box reaches half a button left and up but a whole button right and down: with
        // a 40x40 button, a touch at (100,100) tests (80,80)-(140,140). Point coordinates are cut
        // to int before the test.
        for (int i = 0; i < dstPs.length; i += 2){
            if (rect.contains((int) dstPs[i], (int) dstPs[i + 1])){
                return res;
            }
            res++;
        }
        return CTR_NONE;
    }
    /**
     * Each CTR_ value n marks the pair at dstPs[2n] and dstPs[2n+1].
     */
    public final static int CTR_NONE = -1;
    public final static int CTR_LEFT_TOP = 0;
    public final static int CTR_RIGHT_TOP = 1;
    public final static int CTR_RIGHT_BOTTOM = 2;
    public final static int CTR_LEFT_BOTTOM = 3;
    public final static int CTR_MID_MID = 4;
    /**
     * Overwritten on every getOperationType call.
     */
    public int current_ctr = CTR_NONE;
    public int lastOper=OPER_DEFAULT;
    /**
     * 处理触摸事件
     * @param event touch点得来的event
     * @return true或false是否处理事件
     */
    public boolean touchEvent(MotionEvent event) {
        int evX, evY, operType;
        evX = (int) event.getX();
        evY = (int) event.getY();
        operType = getOperationType(event);

        // Always returns true, whatever the operation.
        switch (operType) {
        case OPER_TRANSLATE: {
            translate(evX, evY);
            break;
        }
        case OPER_ROTATESCALE: {
            rotatescale(event);
            break;
        }
        case OPER_REMOVE: {
            setEmpty(disRect);
            break;
        }
        case OPER_SELECTED: {
            if (isSetted) {
                isEdit = true;
            }
            break;
        }
        case OPER_ADD: {
            addImage();
            break;
        }
        }

        // Recorded after the dispatch, so translate and computeDegree compare the current touch
        // with the previous one.
        lastPoint.x = evX;
        lastPoint.y = evY;
        lastOper = operType;
        return true;
    }
    
    /**
     * 平移
     * @param evx 离界面左边的长度
     * @param evy 离界面顶部的高度
     */
    private void translate(int evx, int evy) {
        // With lastPoint (50,50) and a touch at (60,45), prePivot moves by (10,-5), and that
        // becomes deltaX and deltaY.
        prePivot.x += evx - lastPoint.x;
        prePivot.y += evy - lastPoint.y;
        deltaX = prePivot.x - lastPivot.x;
        deltaY = prePivot.y - lastPivot.y;
        lastPivot.x = prePivot.x;
        lastPivot.y = prePivot.y;
        setMatrix(OPER_TRANSLATE);
    }

    /**
     * 缩放
     * @param event
     */
    private void scale(MotionEvent event) {
        // Compares the bottom-right handle's distance from the centre with the finger's distance
        // from the centre: a handle 100 px away and a finger 150 px away give 1.5.
        float px = dstPs[4];
        float py = dstPs[5];
        float evx = event.getX();
        float evy = event.getY();
        float cornerDistance = getDistanceOfTwoPoints(px, py, dstPs[8], dstPs[9]);
        float fingerDistance = getDistanceOfTwoPoints(evx, evy, dstPs[8], dstPs[9]);
        scaleValue = fingerDistance / cornerDistance;     
        Log.i("img", "scaleValue is " + scaleValue);
    }

    /**
     * 旋转缩放
     * @param event
     */
    private void rotatescale(MotionEvent event) {
        // The angle comes from the previous and current touch around the current centre. It must
        // be computed before setMatrix, because setMatrix moves dstPs.
        preDegree = computeDegree(lastPoint,
                new Point((int) event.getX(), (int) event.getY()),
                new Point((int) dstPs[8], (int) dstPs[9]));
        scale(event);
        setMatrix(OPER_ROTATESCALE);
        lastDegree = preDegree;
    }

    /**
     * 获得旋转的角度
     * @param p1  点P1
     * @param p2  点P2
     * @param center 中心点
     * @return 旋转的角度
     */
    public float computeDegree(Point p1, Point p2, Point center) {
        // The difference of the two atan2 angles, in degrees. Screen y grows downward, so positive
        // is clockwise: centre (0,0), p1 (10,0) and p2 (0,10) give 90. The result is not wrapped
        // and can lie between -360 and 360.
        return (float) ( ( Math.atan2( ( p2.y - center.y ), ( p2.x - center.x ) ) - Math.atan2( ( p1.y - center.y ), ( p1.x
                - center.x ) ) ) * 180 / Math.PI );
    }

    /**
     * 获得两点距离
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return 两点距离
     */
    private float getDistanceOfTwoPoints(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * 画出mainBmp图片
     */
    public void Draw(Canvas canvas) {
        // Draws with the live matrix, so it matches dstPs whenever the matrix was last changed
        // through setMatrix, initMatrix or resumeByInfo.
        canvas.drawBitmap(mainBmp, matrix, paint);
    }
    
    /**
     * 画出背景
     */
    public void drawBackground(Canvas canvas) {
        // Fills the axis-aligned dstRect, so a rotated picture gets a background wider than
        // itself.
        canvas.drawRect(dstRect, paintRect);
    }

    /**
     * 画出点击时的边框
     */
    public void drawFrame(Canvas canvas) {
        // Traces the four mapped corners in order, so the outline follows any rotation.
        canvas.drawLine(dstPs[0], dstPs[1], dstPs[2], dstPs[3], paintFrame);
        canvas.drawLine(dstPs[2], dstPs[3], dstPs[4], dstPs[5], paintFrame);
        canvas.drawLine(dstPs[4], dstPs[5], dstPs[6], dstPs[7], paintFrame);
        canvas.drawLine(dstPs[6], dstPs[7], dstPs[0], dstPs[1], paintFrame);
    }

    /**
     * 画出界面边框
     */
    public void drawBorder(Canvas canvas) {
        canvas.drawLine(dstPs[0], dstPs[1], dstPs[2], dstPs[3], borderFrame);
        canvas.drawLine(dstPs[2], dstPs[3], dstPs[4], dstPs[5], borderFrame);
        canvas.drawLine(dstPs[4], dstPs[5], dstPs[6], dstPs[7], borderFrame);
        canvas.drawLine(dstPs[6], dstPs[7], dstPs[0], dstPs[1], borderFrame);
    }

    /**
     * 画出控制点
     */
    public void drawControlPoints(Canvas canvas) {
        // The handle is centred on the bottom-right corner and the remove button on the top-left
        // corner, the same points getOperationType tests. Both are offset by actionBmp's size.
        canvas.drawBitmap(actionBmp, dstPs[4] - buttonWidth / 2, dstPs[5] - buttonHeight / 2, paint);
        canvas.drawBitmap(removeBmp, dstPs[0] - buttonWidth / 2, dstPs[1] - buttonHeight / 2, paint);
    }
    
    /**
     * 判断图片是否被击中
     * @param x
     * @param y
     * @return 是否被击中
     */
    protected boolean computeHit(float x, float y) {
        // dstRect is widened by half a button to the left and top and by a whole button to the
        // right and bottom, using buttonWidth on both axes.
        RectF rectF = new RectF(dstRect.left - buttonWidth/2, dstRect.top - buttonWidth/2, dstRect.left + dstRect.width() + buttonWidth, dstRect.top+dstRect.height()+buttonWidth);
        return rectF.contains((int)x, (int)y);
    }
    
    /**
     * 判断是否点击了删除区
     * @param x 点击点的X坐标
     * @param y 点击点的Y坐标
     * @return 如果在删除区域，则返回true.
     */
    protected boolean clickedClose(float x, float y) {
        // True when the top-left corner is the first of the five points found by isOnCP inside the
        // probe box.
        return isOnCP(x, y) == KXExtendImage.CTR_LEFT_TOP;
    }
    
    /**
     * Centres the bitmap on disRect, then scales it around that centre; the local scaleValue
     * leaves the field of the same name untouched.
     */
    protected void initMatrix(Bitmap sourceImage) {
        matrix.reset();
        float disWidth = KBLocalDisplay.getScaledWidthPixelsByDP((int) disRect.width());
        float disHeight = KBLocalDisplay.getScaledWidthPixelsByDP((int) disRect.height());
        float scaleWidth = disWidth / mainBmpWidth;
        float scaleHeight = disHeight / mainBmpHeight;
        float scaleValue;
        // For an area of 300x200 px and a 600x300 bitmap, scaleWidth is 0.5 and scaleHeight 0.667;
        // fit mode takes 0.5, so the whole image shows.
        if (scaleWidth > scaleHeight) {
            scaleValue = scaleHeight;
        } else {
            scaleValue = scaleWidth;
        }
        // Big-show mode takes the larger factor instead, 0.667 in that example, so the area is
        // covered.
        if (isBigShow) {
            if (scaleWidth > scaleHeight) {
                scaleValue = scaleWidth;
            } else {
                scaleValue = scaleHeight;
            }
        }
        // (left/2 + right/2) is the midpoint of disRect; half the bitmap size is taken off so that
        // the bitmap's centre lands there.
        float disLeft = KBLocalDisplay.getScaledWidthPixelsByDP((int)(disRect.left/2+disRect.right/2))-mainBmp.getWidth()/2;
        float disTop = KBLocalDisplay.getScaledWidthPixelsByDP((int)(disRect.top/2+disRect.bottom/2))-mainBmp.getHeight()/2;

        matrix.postTranslate(disLeft, disTop);
        // This mapping is needed before the scale, because postScale pivots on dstPs[8] and
        // dstPs[9], which must already hold the translated centre.
        matrix.mapPoints(dstPs, srcPs);
        matrix.mapRect(dstRect, srcRect);
        matrix.postScale(scaleValue, scaleValue, dstPs[8], dstPs[9]);
        matrix.mapPoints(dstPs, srcPs);
        matrix.mapRect(dstRect, srcRect);
    }
    
    /**
     * Puts the live matrix and Point objects into the map, so later edits to this slot change what
     * the map holds; the degrees are boxed as Float.
     */
    protected HashMap<String,Object> getInfo() {
        HashMap<String,Object> albumPhotoMap = new HashMap<String,Object>();
        albumPhotoMap.put("id", mImageId);
        albumPhotoMap.put("matrix", matrix);
        albumPhotoMap.put("imagepath", mImagePath);
        albumPhotoMap.put("prepivot", prePivot);
        albumPhotoMap.put("lastpivot", lastPivot);
        albumPhotoMap.put("predegree", preDegree);
        albumPhotoMap.put("lastdegree", lastDegree);
        albumPhotoMap.put("lastpoint", lastPoint);
        return albumPhotoMap;
    }
    
    /**
     * Does nothing for a null map. setImage runs first because it resets the matrix through
     * initMatrix, and the saved matrix then overwrites that reset.
     */
    protected void resumeByInfo(HashMap<String,Object> albumPhotoMap) {
        if (albumPhotoMap!=null) {
            mImagePath = (String)albumPhotoMap.get("imagepath");
            if (mImagePath!=null) {
                Bitmap bm = IKCompressImage.loadFitImage(mImagePath);
                setImage(bm);
            }
            // If imagepath is null, the current bitmap and point arrays stay in place and only the
            // transform state is replaced.
            matrix.set((Matrix) albumPhotoMap.get("matrix"));
            prePivot = (Point)albumPhotoMap.get("prepivot");
            lastPivot = (Point)albumPhotoMap.get("lastpivot");
            lastPoint = (Point)albumPhotoMap.get("lastpoint");
            // Parsed through toString, so any Number stored under these keys is accepted.
            preDegree = Float.parseFloat(albumPhotoMap.get("predegree").toString());
            lastDegree = Float.parseFloat(albumPhotoMap.get("lastdegree").toString());
            
            // Re-derives the screen points and bounds from the restored matrix so that drawing and
            // hit tests match it.
            matrix.mapPoints(dstPs, srcPs);
            matrix.mapRect(dstRect, srcRect);
        }
    }
}
