/*
 * Holds one newspaper's id, name, publishing city and state, coordinates and image references,
 * fixed at construction. It implements Parcelable so that Android components can pass it between
 * each other. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order.
 */
package com.calvabex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data Model for 'paper' information
 * <p/>
 * 每一份报纸的数据模型类
 */
public final class Paper implements Parcelable {
    private int mId; //报纸id
    private String mName; //报纸名称
    private String mPubCity; //出版城市
    private String mPubState;
    private double mLatitude; //城市经纬度
    private double mLongitude; //城市经纬度
    private String mSplashScreen; //开机图片
    private String mLogo; //报纸logo
    private String mCompanyIcon;

    /**
     * Stores each argument as given, with no checks, so any string field may be null.
     */
    public Paper(int id, String name, String pubCity, String pubState, double latitude,
                 double longitude, String splashScreen, String logo, String companyIcon) {
        mId = id;
        mName = name;
        mPubCity = pubCity;
        mPubState = pubState;
        mLatitude = latitude;
        mLongitude = longitude;
        mSplashScreen = splashScreen;
        mLogo = logo;
        mCompanyIcon = companyIcon;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPubCity() {
        return mPubCity;
    }

    public String getPubState() {
        return mPubState;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getSplashScreen() {
        return mSplashScreen;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getCompanyIcon() {
        return mCompanyIcon;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor, which is the only case these flags
        // describe.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is an int, three strings, two doubles, then three strings. The Parcel
        // constructor relies on it, so a new field must go at the same position in both methods.
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mPubCity);
        dest.writeString(this.mPubState);
        dest.writeDouble(this.mLatitude);
        dest.writeDouble(this.mLongitude);
        dest.writeString(this.mSplashScreen);
        dest.writeString(this.mLogo);
        dest.writeString(this.mCompanyIcon);
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them. If the two orders differ,
     * values land in the wrong fields.
     */
    protected Paper(Parcel in) {
        this.mId = in.readInt();
        this.mName = in.readString();
        this.mPubCity = in.readString();
        this.mPubState = in.readString();
        this.mLatitude = in.readDouble();
        this.mLongitude = in.readDouble();
        this.mSplashScreen = in.readString();
        this.mLogo = in.readString();
        this.mCompanyIcon = in.readString();
    }

    /**
     * Android finds this object by the name CREATOR and uses it to rebuild Paper instances and
     * arrays from a parcel.
     */
    public static final Parcelable.Creator<Paper> CREATOR = new Parcelable.Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel source) {
            return new Paper(source);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };
}
