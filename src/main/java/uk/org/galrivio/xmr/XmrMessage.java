package uk.org.galrivio.xmr;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.ClearLayoutActionsEvent;
import uk.org.galrivio.events.CommandActionEvent;
import uk.org.galrivio.events.LayoutChangeAction;
import uk.org.galrivio.events.LicenceCheckEvent;
import uk.org.galrivio.events.ScreenShotRequestEvent;
import uk.org.galrivio.events.StartXmdsServiceEvent;

/**
 * One message of the push channel, read from one line of JSON. Its "type" names what to do:
 * <ul>
 * <li>{@code {"type":"H"}} a heartbeat;</li>
 * <li>{@code {"type":"collectNow"}} runs a collection from the CMS;</li>
 * <li>{@code {"type":"screenShot"}} takes and sends a screen shot;</li>
 * <li>{@code {"type":"changeLayout","layoutId":3,"actionKey":"k","changeMode":"replace",
 * "downloadRequired":false,"plays":1}} plays Layout 3 in place of the schedule for its plays
 * ("replace" drops earlier actions, any other mode adds);</li>
 * <li>{@code {"type":"revertToSchedule"}} clears the layout change actions;</li>
 * <li>{@code {"type":"commandAction","commandCode":"reboot"}} runs the command set for that code;</li>
 * <li>{@code {"type":"licenceCheck"}} checks the licence.</li>
 * </ul>
 * Other types do nothing. A failed or lost connection is handed over as an error message, with
 * isError() true and the errorMessage set.
 */
public class XmrMessage implements Parcelable {
    public String type = "";
    public String errorMessage = "";
    public int layoutId;
    public String actionKey = "";
    public String changeMode = "";
    public boolean downloadRequired;
    public int plays;
    public String commandCode = "";
    private transient boolean error;

    public static XmrMessage fromJson(String json) {
        return new Gson().fromJson(json, XmrMessage.class);
    }

    public static XmrMessage error(String errorMessage) {
        XmrMessage message = new XmrMessage();
        message.error = true;
        message.errorMessage = errorMessage;
        return message;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Posts the event that the type names.
     */
    public void process(Context context) {
        Object event;
        switch (type) {
            case "collectNow":
                event = new StartXmdsServiceEvent();
                break;
            case "screenShot":
                event = new ScreenShotRequestEvent();
                break;
            case "changeLayout":
                event = new LayoutChangeAction(layoutId, actionKey, changeMode, downloadRequired, plays);
                break;
            case "revertToSchedule":
                event = new ClearLayoutActionsEvent();
                break;
            case "commandAction":
                event = new CommandActionEvent(commandCode);
                break;
            case "licenceCheck":
                event = new LicenceCheckEvent();
                break;
            default:
                return;
        }
        EventBus.getDefault().post(event);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(errorMessage);
        dest.writeInt(layoutId);
        dest.writeString(actionKey);
        dest.writeString(changeMode);
        dest.writeInt(downloadRequired ? 1 : 0);
        dest.writeInt(plays);
        dest.writeString(commandCode);
        dest.writeInt(error ? 1 : 0);
    }

    public static final Creator<XmrMessage> CREATOR = new Creator<XmrMessage>() {
        @Override
        public XmrMessage createFromParcel(Parcel in) {
            XmrMessage message = new XmrMessage();
            message.type = in.readString();
            message.errorMessage = in.readString();
            message.layoutId = in.readInt();
            message.actionKey = in.readString();
            message.changeMode = in.readString();
            message.downloadRequired = in.readInt() == 1;
            message.plays = in.readInt();
            message.commandCode = in.readString();
            message.error = in.readInt() == 1;
            return message;
        }

        @Override
        public XmrMessage[] newArray(int size) {
            return new XmrMessage[size];
        }
    };
}
