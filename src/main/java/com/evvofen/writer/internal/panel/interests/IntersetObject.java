/*
 * Plain data holder for one interest: id, category, title, subtitle, picture URL and action list.
 * All fields are public and set by the constructor, and they stay writable afterwards.
 */
package com.evvofen.writer.internal.panel.interests;

import java.util.List;

/**
 * Interest object
 */
public class IntersetObject {

    public String interestId;
    public String catagory;
    public String title;
    public String subTitle;
    public String picUrl;
    public List<InterestActionObject> actions;

    public IntersetObject(String interestId, String categoryName, String title, String subTitle, String pictureUrl, List<InterestActionObject> actionObjects) {
        super();
        this.catagory = categoryName;
        this.title = title;
        this.subTitle = subTitle;
        this.picUrl = pictureUrl;
        this.actions = actionObjects;
        this.interestId = interestId;
    }
}
