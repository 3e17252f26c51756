package uk.org.galrivio.media;

import android.view.View;

// TODO(#4)
public class AudioMedia extends BaseMedia {
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean hasView() {
        return false;
    }

    @Override
    public View getView() {
        return null;
    }
}
