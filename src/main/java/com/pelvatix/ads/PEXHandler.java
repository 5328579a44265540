package com.pelvatix.ads;

import android.content.Context;

import org.json.JSONObject;

/**
 * Prepares, executes and releases one post event experience of a content type.
 */
public interface PEXHandler {
    /**
     * Prepares the experience and reports to the listener when done.
     */
    void prepare(PEXPrepareListener listener, boolean cacheable, JSONObject data);

    void execute(Context context, PEXHandlerListener listener, JSONObject landingOptions);

    void release();

    interface PEXPrepareListener {
        /**
         * @param errorInfo null on success
         */
        void onComplete(ErrorInfo errorInfo);
    }

    /**
     * Hears the events of an executed experience.
     */
    interface PEXHandlerListener {
    }
}
