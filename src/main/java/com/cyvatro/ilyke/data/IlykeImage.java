/*
 * Holds one entry's title, image URL and description, all fixed at construction, plus a list of
 * child images that starts empty. getChildImages returns the list object itself, so a listing
 * post's gallery is filled in place and callers see it grow.
 */
package com.cyvatro.ilyke.data;

import java.util.ArrayList;
import java.util.List;

/** One post of the listing, or one image of a post's gallery. */
public class IlykeImage {
    private String title;
    private String imageUrl;
    private String description;
    private List<IlykeImage> childImages = new ArrayList<IlykeImage>();

    public IlykeImage(String title, String imageUrl, String description) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public List<IlykeImage> getChildImages() {
        return childImages;
    }
}
