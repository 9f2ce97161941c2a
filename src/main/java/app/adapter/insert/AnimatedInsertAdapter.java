package app.adapter.insert;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.adapter.BaseAnimationAdapter;
import app.adapter.util.Insertable;
import app.adapter.util.ListViewWrapper;
import app.animation.ViewAnimator;
import app.animator.Animator2;
import app.animator.AnimatorListener;
import app.animator.AnimatorSet;
import app.animator.ObjectAnimator2;
import app.animator.ValueAnimator;

/**
 * Input adapter for inserting elements with animation.
 * <p/>
 * Input adapter will be a {@link BaseAnimationAdapter} that wraps a {@link BaseAdapter} implementing {@link Insertable}.
 * It is attached to a {@link ListView}.
 */
public class AnimatedInsertAdapter<T> extends BaseAnimationAdapter {

    private final Insertable<T> insertable;
    private final InsertionTracker<T> tracker;
    private long animationDuration = 300L;

    /**
     * Throws IllegalArgumentException unless the wrapped adapter implements Insertable. The cast
     * to Insertable<T> is unchecked.
     */
    public AnimatedInsertAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);

        BaseAdapter wrappedAdapter = getWrappedAdapter();
        if (wrappedAdapter instanceof Insertable) {
            this.insertable = (Insertable<T>) wrappedAdapter;
            this.tracker = new InsertionTracker<>(insertable);
        } else {
            throw new IllegalArgumentException("BaseAdapter should implement Insertable!");
        }
    }

    /**
     * Override this method if you want to add extra animations for the insertion.
     *
     * @param view   The view that we want to animate, as returned by the wrapped adapter's getView(position, convertView, parent)
     * @param parent The parent of {@code view}
     * @return An array containing any extra animations we want.  Default implementation is no animations.
     */
    protected Animator2[] createExtraAnimators(View view, ViewGroup parent) {
        return new Animator2[] {};
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Each call for a position that is still tracked starts a new animation set. This repeats
        // until the end listener drops that position.
        if (tracker.getPositions().contains(position)) {
            //Animations for an item at this position
            //Grow
            view.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
            // Measure first so the target height is known. The height then grows from 1 to the
            // measured height.
            ValueAnimator a1 = ValueAnimator.createIntAnimator(1, view.getMeasuredHeight());
            a1.addUpdateListener(new HeightUpdater(view));

            // createExtraAnimators must return a non-null array. Its animators play together with
            // the height animator, which always sits at index 0.
            Animator2[] animators = createExtraAnimators(view, parent);
            Animator2[] allAnimators = new Animator2[1 + animators.length];

            allAnimators[0] = a1;
            System.arraycopy(animators, 0, allAnimators, 1, animators.length);

            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(allAnimators);

            //Fade in, starting fully transparent
            ViewAnimator.setAlpha(view, 0f);
            ObjectAnimator2 animFadeIn = ObjectAnimator2.create(view, "alpha", 0f, 1f);

            AnimatorSet animSet = new AnimatorSet();
            animSet.addPair(animSetXY, animFadeIn);
            animSet.setDuration(animationDuration);
            // When the set ends, the position leaves the tracker, and the tracker may then apply
            // pending inserts.
            animSet.addListener(new InsertEndListener(position));
            animSet.start();
        }


        return view;
    }

    public void attachToListView(ListView listView) {
        attachTo(new ListViewWrapper(listView));
    }

    /**
     * Animator listener for updating the tracker once the animation has ended
     */
    private class InsertEndListener extends AnimatorListener {
        private final int position;

        /**
         * Holds the position as it was when the animation started.
         */
        InsertEndListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onAnimationEnd(Animator2 animation) {
            tracker.removePosition(position);
        }
    }

    /**
     * Simple height updater class that animates the height of a view
     */
    private static class HeightUpdater implements ValueAnimator.ValueAnimatorUpdateListener {
        private final View view;

        HeightUpdater(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The view must already have layout params, since they are read and written back on
            // every frame.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // This cast needs Integer values, as supplied by the int animator a1.
            params.height = (Integer) animation.getAnimatedValue();
            view.setLayoutParams(params);
        }
    }
}
