/*
 * Checks how LocaleResolver picks a supported locale for the device locale set by Robolectric
 * qualifiers, and what updateLocales sends to Dart. The device locale is fr-CA for the class and
 * zh-Hant-TW for one test. A DartExecutor subclass records each outgoing message as its channel
 * name followed by its UTF-8 text.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.os.LocaleList;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class LocaleResolverTest {
    private final List<String> sent = new ArrayList<>();
    private final DartExecutor dart = new DartExecutor() {
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            // Messages hold their bytes between 0 and the position; the reply callback is ignored.
            byte[] bytes = new byte[message.position()];
            message.flip();
            message.get(bytes);
            sent.add(channel + " " + new String(bytes, StandardCharsets.UTF_8));
        }
    };
    private final LocaleResolver resolver =
            new LocaleResolver(RuntimeEnvironment.getApplication(), new LocalizationChannel(dart));

    @Test
    public void resolvesAgainstDeviceLocale() {
        Locale en = Locale.US;
        Locale frFr = Locale.FRANCE;
        Locale de = Locale.GERMAN;
        // An exact fr-CA match wins even though other entries come first.
        assertEquals(Locale.CANADA_FRENCH, resolver.resolveLocale(Arrays.asList(en, frFr, Locale.CANADA_FRENCH)));
        // Without an exact match, bare fr is preferred to fr-FR.
        assertEquals(Locale.FRENCH, resolver.resolveLocale(Arrays.asList(en, frFr, Locale.FRENCH)));
        assertEquals(frFr, resolver.resolveLocale(Arrays.asList(en, frFr)));
        // With no shared language the first supported locale is returned; an empty or null list
        // gives null.
        assertEquals(de, resolver.resolveLocale(Arrays.asList(de, en)));
        assertNull(resolver.resolveLocale(new ArrayList<>()));
        assertNull(resolver.resolveLocale(null));
    }

    @Test
    @Config(qualifiers = "b+zh+Hant+TW")
    public void resolvesDeviceLocaleWithScript() {
        Locale zhHantTw = Locale.forLanguageTag("zh-Hant-TW");
        assertEquals(zhHantTw, resolver.resolveLocale(Arrays.asList(Locale.US, Locale.SIMPLIFIED_CHINESE, zhHantTw)));
        // For the zh-Hant-TW device, a list with no Chinese entry also falls back to its first
        // entry.
        assertEquals(Locale.US, resolver.resolveLocale(Arrays.asList(Locale.US, Locale.GERMAN)));
    }

    @Test
    public void updateLocalesSendsEveryConfiguredLocale() {
        Configuration config = new Configuration();
        config.setLocales(new LocaleList(Locale.CANADA_FRENCH, Locale.US, Locale.JAPANESE));
        resolver.updateLocales(config);
        // All configured locales are sent in order as one JSON array of tags, not only the best
        // match.
        assertEquals(Arrays.asList("flutter/localization [\"fr-CA\",\"en-US\",\"ja\"]"), sent);
    }
}
