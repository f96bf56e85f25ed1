/*
 * Jackson data holder that pairs an image URL with a time, filled through the annotated fields and
 * read through the getters.
 */
package com.galvitec.followers.Classes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An image url and when it was taken, in epoch seconds.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ImageWithTime {

    @JsonProperty("image")
    private String image;
    /**
     * LikePictureAdapter multiplies this by 1000 before formatting it as a relative time.
     */
    @JsonProperty("time")
    private long time;

    public ImageWithTime() {
    }

    public String getImage() {
        return image;
    }

    public long getTime() {
        return time;
    }
}
