/*
 * Holds six strings (title, link, image link, action, object and description), all filled in by
 * the constructor and kept in package-private fields that only same-package code can read.
 */
package com.evvofen.writer.internal.view;

public class FBGingerOpenGraphObject {

    String title;
    String url;
    String imageUrl;

    String action;
    String object;

    String description;
	
    public FBGingerOpenGraphObject(String title, String url, String imageUrl, String action, String object, String description) {
        super();
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
		
        this.action = action;
        this.object = object;
			
        this.description = description;
    }

}
