package uk.org.galrivio.media;

import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * A media shown in a view of its own: made when it starts, taken off the screen when it stops.
 */
public abstract class ViewMedia extends BaseMedia {
    private View view;

    /**
     * Makes the view that shows this media.
     */
    abstract View createView() throws Exception;

    @Override
    public boolean hasView() {
        return view != null;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void start(int startPoint) throws Exception {
        view = createView();
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        addViewToScene();
        if (options.getBoolean("transIn"))
            options.createAnimator(region.layout.getArea(), view, null, "transIn", "transInDuration", "transInDirection").start();
        super.start(startPoint);
    }

    @Override
    public void stop() {
        if (view != null) {
            removeViewFromScene();
            view = null;
        }
        super.stop();
    }
}
