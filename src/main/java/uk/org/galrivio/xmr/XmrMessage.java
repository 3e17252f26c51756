package uk.org.galrivio.xmr;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

// TODO(#7)
public class XmrMessage implements Parcelable {
    public String type = "";
    public String errorMessage = "";

    public boolean isError() {
        return false;
    }

    public void process(Context context) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<XmrMessage> CREATOR = new Creator<XmrMessage>() {
        @Override
        public XmrMessage createFromParcel(Parcel in) {
            return new XmrMessage();
        }

        @Override
        public XmrMessage[] newArray(int size) {
            return new XmrMessage[size];
        }
    };
}
