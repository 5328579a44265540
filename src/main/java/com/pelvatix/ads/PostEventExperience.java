package com.pelvatix.ads;

import org.json.JSONObject;

/**
 * A post event experience of an ad bundle, run by the PEXHandler registered for its content type.
 */
public class PostEventExperience {
    public String id;
    public boolean cacheable;
    public String contentType;
    public boolean secret;
    public JSONObject data;
}
