package com.pelvatix.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Registry of the post event experience handlers, by content type.
 */
public class PEXRegistry {
    private static final Map<String, Supplier<? extends PEXHandler>> handlerFactories = new ConcurrentHashMap<>();

    /**
     * Registers the factory of the handlers for a content type, replacing any earlier one.
     */
    public static void registerHandler(String contentType, Supplier<? extends PEXHandler> handlerFactory) {
        handlerFactories.put(contentType, handlerFactory);
    }

    /**
     * @return a new handler for the content type, or null if none is registered for it
     */
    public static PEXHandler getHandler(String contentType) {
        Supplier<? extends PEXHandler> handlerFactory = handlerFactories.get(contentType);
        return handlerFactory == null ? null : handlerFactory.get();
    }
}
