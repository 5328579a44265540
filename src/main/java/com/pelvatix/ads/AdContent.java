package com.pelvatix.ads;

/**
 * The content of an ad, as a controller reads it.
 */
public class AdContent {
    private final String content;

    public AdContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
