/*
 * Carries the three strings for text input from a computer: the page address, the WebSocket
 * address and the QR filter pattern. It moves between components as a Parcelable, writing and
 * reading the fields in one fixed order.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 电脑端文字输入参数：album/textInput 返回的网页地址、WebSocket 地址和二维码过滤规则
 */
public final class BookTextInputParam implements Parcelable {

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances.
     */
    public static final Creator<BookTextInputParam> CREATOR = new Creator<BookTextInputParam>() {
        public final BookTextInputParam[] newArray(int size) {
            return new BookTextInputParam[size];
        }

        // Reads the three strings in the exact order writeToParcel writes them; changing one order
        // without the other swaps fields.
        public final BookTextInputParam createFromParcel(Parcel source) {
            BookTextInputParam param = new BookTextInputParam();
            param.textUrl = source.readString();
            param.textWebSocket = source.readString();
            param.urlFilter = source.readString();
            return param;
        }
    };

    // 电脑上打开的网页地址
    private String textUrl;
    // 接收文字的 WebSocket 地址
    private String textWebSocket;
    // 扫描到的二维码内容须匹配的正则
    private String urlFilter;

    public final String getTextUrl() {
        return textUrl;
    }

    public final void setTextUrl(String textUrl) {
        this.textUrl = textUrl;
    }

    public final String getTextWebSocket() {
        return textWebSocket;
    }

    public final void setTextWebSocket(String textWebSocket) {
        this.textWebSocket = textWebSocket;
    }

    public final String getUrlFilter() {
        return urlFilter;
    }

    public final void setUrlFilter(String urlFilter) {
        this.urlFilter = urlFilter;
    }

    public int describeContents() {
        // 0 because the object carries no file descriptors.
        return 0;
    }

    /**
     * Strings are written as they are, so a null field comes back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(textUrl);
        dest.writeString(textWebSocket);
        dest.writeString(urlFilter);
    }
}
