/*
 * Sets a view's horizontal translation or alpha through AnimatorProxy.wrap(view) when
 * AnimatorProxy.NEEDS_PROXY is true, and through the view's own setters via the nested
 * ViewAnimatorImpl otherwise.
 */
package app.animation;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

public final class ViewAnimator {

    /**
     * Direct View setters, reached only when AnimatorProxy.NEEDS_PROXY is false.
     */
    private static final class ViewAnimatorImpl {
        static void setTranslationX(View view, float f) {
            view.setTranslationX(f);
        }

        static void setAlpha(View view, float f) {
            view.setAlpha(f);
        }
    }

    public static void setTranslationX(View view, float f) {
        // Both public setters test this same flag, so translation and alpha take the same route
        // for a given view.
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(view).setTranslationX(f);
        } else {
            ViewAnimatorImpl.setTranslationX(view, f);
        }
    }

    public static void setAlpha(View view, float f) {
        if (AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(view).setAlpha(f);
        } else {
            ViewAnimatorImpl.setAlpha(view, f);
        }
    }
}
