/*
 * Holds a banner's text, foreground and background image URLs and a disabled flag; the copy
 * constructor copies each of these fields from another instance.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

public class BannerType {

    public String bannerText;
    public String foregroundImageUrl, backgroundImageUrl;

    public boolean isDisabled;

    public BannerType(){
    }

    public BannerType(BannerType other){
        this.bannerText = other.bannerText;
        this.foregroundImageUrl = other.foregroundImageUrl;
        this.backgroundImageUrl = other.backgroundImageUrl;
        this.isDisabled = other.isDisabled;
    }
}
