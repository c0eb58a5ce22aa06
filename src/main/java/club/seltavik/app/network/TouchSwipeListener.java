/*
 * Tracks the direction of a drag on a view, reporting it through getSwipeDirection once the finger
 * has moved more than 100 pixels from where it went down. ACTION_DOWN records the start point and
 * clears the direction; each ACTION_MOVE compares the current point with it, checking horizontal
 * distance before vertical.
 */
package club.seltavik.app.network;

import android.view.MotionEvent;
import android.view.View;

public class TouchSwipeListener implements View.OnTouchListener {
    private int swipeDirection = 0;
    private float startX;
    private float startY;

    public static int directionLeft(){
        return 1;
    }

    public static int directionRight(){
        return 2;
    }

    public int getSwipeDirection(){
        return swipeDirection;
    }
    //스와이프 발생 여부를 반환
    public boolean isSwiping(){
        return swipeDirection != 0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float endX;
        float endY;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //터치 시작 좌표를 멤버변수에 저장
                startX = event.getX();
                startY = event.getY();
                swipeDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                //터치 종료 좌표를 로컬변수에 저장
                endX = event.getX();
                endY = event.getY();
                float SWIPE_DISTANCE = 100f;

                // Horizontal wins when both distances pass the limit, as in dx 150, dy 150; value
                // 1 is set when x grows, e.g. from 50 to 200, and 2 when it shrinks.
                if (Math.abs(startX - endX) > SWIPE_DISTANCE) {
                    if (startX < endX)
                        swipeDirection = directionLeft();
                    else if (startX > endX)
                        swipeDirection = directionRight();
                    return true;
                }

                // A vertical move sets 3 when y grows and 4 when it shrinks, and returns false,
                // unlike the horizontal case.
                if (Math.abs(startY - endY) > SWIPE_DISTANCE){
                    if(startY < endY)
                        swipeDirection = 3;
                    else if(startY > endY)
                        swipeDirection = 4;
                    else return true;
                    return false;
                }
                return true;
            default:
                break;
        }
        return false;
    }
}
