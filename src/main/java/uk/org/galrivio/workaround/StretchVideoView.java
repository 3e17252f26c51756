package uk.org.galrivio.workaround;

import android.content.Context;
import android.widget.VideoView;

// TODO(#4)
public class StretchVideoView extends VideoView {
    public StretchVideoView(Context context) {
        super(context);
    }
}
