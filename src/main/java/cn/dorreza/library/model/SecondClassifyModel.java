/*
 * Describes one second-level menu entry under a first-level menu id, with its name and picture
 * path, and can be passed through an Android Parcel. writeToParcel and the Parcel constructor must
 * handle the four fields in the same order (int, string, string, int) because a Parcel is read
 * back in sequence. CREATOR is the object Android uses to rebuild instances and arrays from a
 * Parcel.
 */
package cn.dorreza.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 二级分类列表
 *
 */

public class SecondClassifyModel implements Parcelable  {

    /**
     * FirstMenuId : 1
     * SecondMenuName : 动画宝宝
     * SecondMenuPic : uploads/SecondMenu/kmf-30_03.png
     * SecondMenuId : 2
     */

    private int FirstMenuId;
    private String SecondMenuName;
    private String SecondMenuPic;
    private int SecondMenuId;

    public int getFirstMenuId() {
        return FirstMenuId;
    }

    public void setFirstMenuId(int FirstMenuId) {
        this.FirstMenuId = FirstMenuId;
    }

    public String getSecondMenuName() {
        return SecondMenuName;
    }

    public void setSecondMenuName(String SecondMenuName) {
        this.SecondMenuName = SecondMenuName;
    }

    public String getSecondMenuPic() {
        // Builds a full image address on each call by putting a fixed host before the stored
        // relative path. A null path yields the host followed by the text null.
        return "http://image.library.example/" + SecondMenuPic;
    }

    public void setSecondMenuPic(String SecondMenuPic) {
        this.SecondMenuPic = SecondMenuPic;
    }

    public int getSecondMenuId() {
        return SecondMenuId;
    }

    public void setSecondMenuId(int SecondMenuId) {
        this.SecondMenuId = SecondMenuId;
    }
    public SecondClassifyModel(){

    }
    @Override
    public int describeContents() {
        return 0;
    }
    protected SecondClassifyModel(Parcel in) {
        FirstMenuId = in.readInt();
        SecondMenuName = in.readString();
        SecondMenuPic = in.readString();
        SecondMenuId = in.readInt();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(FirstMenuId);
        dest.writeString(SecondMenuName);
        // Writes the raw stored path rather than the value from the getter, so a parcel round trip
        // never adds the host twice.
        dest.writeString(SecondMenuPic);
        dest.writeInt(SecondMenuId);
    }
    public static final Parcelable.Creator<SecondClassifyModel> CREATOR = new Creator<SecondClassifyModel>() {
        @Override
        public SecondClassifyModel createFromParcel(Parcel source) {
            return new SecondClassifyModel(source);
        }

        @Override
        public SecondClassifyModel[] newArray(int size) {
            return new SecondClassifyModel[size];
        }
    };
}
