/*
 * Makes the application fields of ContentInfoResult, plus an icon URI, writable to a Parcel so the
 * object can travel in an Intent or Bundle.
 */
package vn.tordarix.vgame.models;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/** An application row; the icon drawable stays with the process and is not parcelled. */
public class ListContentItemInfo extends ContentInfoResult implements Parcelable {
    public String application_icon_uri;
    public Drawable application_icon_drawable;

    public ListContentItemInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added to one method
     * must go in the same place in the other, or every later field is read shifted.
     */
    protected ListContentItemInfo(Parcel in) {
        application_id = in.readString();
        vietnamese_title = in.readString();
        application_package = in.readString();
        application_icon = in.readString();
        application_author = in.readString();
        application_capacity = in.readString();
        application_newest_version = in.readString();
        // application_icon_drawable is not read, so it is null in a rebuilt copy.
        application_icon_uri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(application_id);
        dest.writeString(vietnamese_title);
        dest.writeString(application_package);
        dest.writeString(application_icon);
        dest.writeString(application_author);
        dest.writeString(application_capacity);
        dest.writeString(application_newest_version);
        dest.writeString(application_icon_uri);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<ListContentItemInfo> CREATOR = new Creator<ListContentItemInfo>() {
        @Override
        public ListContentItemInfo createFromParcel(Parcel in) {
            return new ListContentItemInfo(in);
        }

        @Override
        public ListContentItemInfo[] newArray(int size) {
            return new ListContentItemInfo[size];
        }
    };
}
