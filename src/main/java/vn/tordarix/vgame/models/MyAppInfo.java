/*
 * Holds one app entry of a user's list and makes it Parcelable, so it can travel inside an Intent
 * or Bundle. The Parcel constructor reads the fields in exactly the order and types that
 * writeToParcel writes them, and CREATOR connects the two for Android.
 */
package vn.tordarix.vgame.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MyAppInfo implements Parcelable {
    public int user_id;
    public int content_id;
    public double price;
    public int status;
    public long created_at;
    public long updated_at;
    public String name;
    public int type;
    public String short_description;
    public int platform;
    public String logos;
    public float rating;
    public String developer_name;
    public int is_newest_version;

    public MyAppInfo() {
    }

    /**
     * Reads fields in the same order and types that writeToParcel writes them. Adding a field
     * means adding it at the same position in both methods, or every later field is read shifted
     * and garbled.
     */
    protected MyAppInfo(Parcel in) {
        user_id = in.readInt();
        content_id = in.readInt();
        price = in.readDouble();
        status = in.readInt();
        created_at = in.readLong();
        updated_at = in.readLong();
        name = in.readString();
        type = in.readInt();
        short_description = in.readString();
        platform = in.readInt();
        logos = in.readString();
        rating = in.readFloat();
        developer_name = in.readString();
        is_newest_version = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(user_id);
        dest.writeInt(content_id);
        dest.writeDouble(price);
        dest.writeInt(status);
        dest.writeLong(created_at);
        dest.writeLong(updated_at);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(short_description);
        dest.writeInt(platform);
        dest.writeString(logos);
        dest.writeFloat(rating);
        dest.writeString(developer_name);
        dest.writeInt(is_newest_version);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }

    /**
     * Android rebuilds instances from a Parcel through this field, which must be public, static
     * and named CREATOR.
     */
    public static final Creator<MyAppInfo> CREATOR = new Creator<MyAppInfo>() {
        @Override
        public MyAppInfo createFromParcel(Parcel in) {
            return new MyAppInfo(in);
        }

        @Override
        public MyAppInfo[] newArray(int size) {
            return new MyAppInfo[size];
        }
    };
}
