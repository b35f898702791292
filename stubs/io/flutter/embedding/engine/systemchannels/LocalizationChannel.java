// Stand-in for the Flutter engine's LocalizationChannel: sends the locales' language tags to the DartExecutor
// stand-in on "flutter/localization" as UTF-8 JSON text, e.g. ["fr-CA","en-US"].
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.json.JSONArray;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class LocalizationChannel {
    public static final String CHANNEL = "flutter/localization";
    private final DartExecutor dartExecutor;

    public LocalizationChannel(DartExecutor dartExecutor) {
        this.dartExecutor = dartExecutor;
    }

    /**
     * Sends bare language tags, where the engine's channel makes a setLocale method call with four
     * strings per locale: language, country, script and variant.
     */
    public void sendLocales(List<Locale> locales) {
        JSONArray tags = new JSONArray();
        for (Locale locale : locales) {
            tags.put(locale.toLanguageTag());
        }
        byte[] bytes = tags.toString().getBytes(StandardCharsets.UTF_8);
        // Position at the end, as the engine's messenger expects.
        dartExecutor.send(CHANNEL, ByteBuffer.allocateDirect(bytes.length).put(bytes));
    }
}
