/*
 * Listens to global layouts of the content view's first child. On each layout it compares the
 * window's visible height with the root view's height, then either shrinks the child to the
 * visible height or restores the height it had at setup.
 */
package com.pritario.h5game.x5WebView;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 全屏模式下软键盘弹出时，把内容的高度缩到可见区域，收起后恢复原高度
 */
public class AndroidBug5497Workaround {
    private final View childOfContent;
    /**
     * The child's layout height read once at setup, for example MATCH_PARENT; it is restored
     * whenever the keyboard is judged hidden.
     */
    private final int ownHeight;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always runs the check.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        // No reference is kept here; the listener's method reference holds the instance alive
        // through the view tree observer.
        new AndroidBug5497Workaround(activity);
    }

    /**
     * Must run after setContentView, because before that the content view has no child at index 0.
     */
    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        ownHeight = childOfContent.getLayoutParams().height;
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect frame = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(frame);
        int usableHeightNow = frame.bottom - frame.top;
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        int usableHeightSansKeyboard = childOfContent.getRootView().getHeight();
        // Example: root 2000 and visible 1200 give a difference of 800, which is more than 500, so
        // the height becomes 1200; visible 1900 gives 100, so ownHeight is restored.
        ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
        // 高度差超过四分之一屏时认为软键盘已弹出
        params.height = usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4
                ? usableHeightNow : ownHeight;
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }
}
