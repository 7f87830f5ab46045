package com.elnovio.logging.impl;

import gw.logging.MDCContextUpdater;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.MDC;

/**
 * An MDCContextUpdater over SLF4J's MDC of the current thread. Closing it gives each allowed key back the value it
 * had when the updater was created.
 */
public class LogbackMDCContextUpdater implements MDCContextUpdater {

    /** Each allowed key, with its MDC value at creation (null where it had none) */
    private final Map<String, String> valuesAtCreation = new HashMap<>();

    public LogbackMDCContextUpdater(final Set<String> keys) {
        keys.forEach(key -> valuesAtCreation.put(key, MDC.get(key)));
    }

    @Override
    public MDCContextUpdater withMDCKeyValue(final String key, final String value) {
        MDC.put(validKey(key), value);
        return this;
    }

    @Override
    public boolean isValidKey(final String name) {
        return valuesAtCreation.containsKey(name);
    }

    @Override
    public String getMDCValue(final String name) {
        return MDC.get(validKey(name));
    }

    @Override
    public MDCContextUpdater removeMDCValueForKey(final String name) {
        if (isValidKey(name)) {
            MDC.remove(name);
        }
        return this;
    }

    @Override
    public void close() {
        valuesAtCreation.forEach((key, value) -> {
            if (value == null) {
                MDC.remove(key);
            } else {
                MDC.put(key, value);
            }
        });
    }

    private String validKey(final String name) {
        if (!isValidKey(name)) {
            throw new IllegalArgumentException("Key '" + name + "' was not given when this updater was created");
        }
        return name;
    }
}
