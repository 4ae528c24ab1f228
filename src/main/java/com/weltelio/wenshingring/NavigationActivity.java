/*
 * Shows a fixed sequence of 24 drawable pages in an ImageSwitcher, one at a time, and moves
 * between them by swipe or tap. The touch listener records the X coordinate at press and at
 * release, then calls next or previous. Both share the postion index, clamp it to the array
 * bounds, and set slide animations before swapping the image. The first image is set directly in
 * onCreate so that postion 0 matches the page on screen.
 */
package com.weltelio.wenshingring;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

public class NavigationActivity extends Activity{
    private static final String TAG = NavigationActivity.class.getSimpleName();
    ImageSwitcher imageSwitcher;
    /**
     * Index into imgRes of the page on screen; next and previous keep it between 0 and
     * imgRes.length - 1.
     */
    private int postion=0;
    ArrayList<View> viewList;
    private int[] imgRes = new int[]{
            R.drawable._1,R.drawable._2,R.drawable._3,R.drawable._4,R.drawable._5,
            R.drawable._6,R.drawable._7,R.drawable._8,R.drawable._9,R.drawable._10,
            R.drawable._11,R.drawable._12,R.drawable._13,R.drawable._14,R.drawable._15,
            R.drawable._16,R.drawable._17,R.drawable._18,R.drawable._19,R.drawable._20,
            R.drawable._21,R.drawable._22,R.drawable._23,R.drawable._24
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        imageSwitcher = (ImageSwitcher)findViewById(R.id.viewpager);
        // ImageSwitcher calls this factory to build the child views it alternates between, so it
        // must be set before the first setImageResource.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView myView = new ImageView(getApplicationContext());
                myView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                myView.setLayoutParams(new
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return myView;
            }
        });
        imageSwitcher.setImageResource(R.drawable._1);

        imageSwitcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() ==MotionEvent.ACTION_DOWN){
                    // Kept in a field because the press and the release arrive as separate events.
                    downX = (int) event.getX();
                }else if (event.getAction() ==MotionEvent.ACTION_UP){
                    upX = (int) event.getX();
                    // 如果向右滑动，上一页
                    if (upX- downX > 100) {
                        previous(null);
                    }
                    // 如果向左滑动，下一页
                    else if (downX - upX > 100) {
                        next(null);
                    }else if(  upX < 80 * metrics.density && downX < 80 * metrics.density && event.getY() < 100 * metrics.density ){
                        // 点击左上角区域，上一页
                        previous(null);
                    }else {
                        // Any other release advances: a tap, or a drag of 100 pixels or less
                        // outside the top-left corner. With density 2 the corner is x below 160 px
                        // and y below 200 px.
                        next(null);
                    }
                }else
                {
                    // Other actions, such as ACTION_MOVE, are not consumed; returning true for
                    // ACTION_DOWN is what keeps the gesture coming so ACTION_UP is delivered.
                    return false;
                }
                return true;
            }
        });
    }

    // 按下时的X坐标
    private int downX;
    // 抬起时的X坐标
    private int upX;

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Increments first, then clamps: on the last page postion reaches 24, is reset to 23, and no
     * animation or image change happens.
     */
    public void next(View v) {
        postion++;
        if (postion >= imgRes.length) {
            postion = imgRes.length - 1;
        } else {
            Animation rInAnim = AnimationUtils.loadAnimation(this,R.anim.slide_in_right); // Load animation
            Animation rOutAnim = AnimationUtils.loadAnimation(this,R.anim.slide_out_left); // Load animation
            imageSwitcher.setInAnimation(rInAnim);
            imageSwitcher.setOutAnimation(rOutAnim);
            imageSwitcher.setImageResource(imgRes[postion]);
        }
    }
    /**
     * Mirrors next with the platform left and right slide animations; on page 0 the decrement to
     * -1 is undone and the view is left unchanged.
     */
    public void previous(View v) {
        postion--;
        if (postion<0) {
            postion = 0;
        }else {
            Animation lInAnim = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left); // Load animation
            Animation lOutAnim = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right); // Load animation
            imageSwitcher.setInAnimation(lInAnim);
            imageSwitcher.setOutAnimation(lOutAnim);
            imageSwitcher.setImageResource(imgRes[postion]);
        }
    }
}
