package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class to help resolve Locale.
 */
public class LocaleResolver {
    private final Context context;
    private final LocalizationChannel localizationChannel;

    /**
     * @param context is the context of the android application.
     * @param localizationChannel is the channel on which locale updates will be sent.
     */
    public LocaleResolver(
        Context context, LocalizationChannel localizationChannel) {
        this.context = context;
        this.localizationChannel = localizationChannel;
    }

    /**
     * Match the given supportedLocales to a list of user preferred locales.
     *
     * @param supportedLocales List of supported locales by the application.
     * @return If a matching locale found, that is returned; otherwise, simply returns the first supported locale. If supportedLocales is null or empty, return null.
     */
    public Locale resolveLocale(List<Locale> supportedLocales) {
        // A null or empty list gives null. Otherwise a locale is always returned, falling back to
        // the first entry.
        if (supportedLocales == null || supportedLocales.isEmpty()) {
            return null;
        }
        // API 26 and up: builds language ranges from the device locales in preference order and
        // lets Locale.lookup pick.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            List<Locale.LanguageRange> languageRanges = new ArrayList<>();
            LocaleList deviceLocales = context.getResources().getConfiguration().getLocales();
            for (int i = 0, len = deviceLocales.size(); i < len; i++) {
                Locale userLocale = deviceLocales.get(i);
                String languageTag = userLocale.toLanguageTag();
                // The language tag is a valid range, scripts included (e.g. "zh-Hant-TW"). Each
                // device locale adds three ranges, e.g. "en-US", "en", "en-*".
                languageRanges.add(new Locale.LanguageRange(languageTag));
                languageRanges.add(new Locale.LanguageRange(userLocale.getLanguage()));
                languageRanges.add(new Locale.LanguageRange(userLocale.getLanguage() + "-*"));
            }
            // lookup returns null when nothing matches, which falls through to the first supported
            // locale.
            Locale supportedLocale = Locale.lookup(languageRanges, supportedLocales);
            if (supportedLocale != null) {
                return supportedLocale;
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            LocaleList deviceLocales = context.getResources().getConfiguration().getLocales();
            for (int i = 0; i < deviceLocales.size(); i++) {
                Locale userLocale = deviceLocales.get(i);
                for (Locale supportedLocale : supportedLocales) {
                    if (userLocale.equals(supportedLocale)) {
                        return supportedLocale;
                    }
                }
                // Match the language against the supported locale's language tag
                for (Locale supportedLocale : supportedLocales) {
                    // Only supported locales with no region or script match here, e.g. "fr" has
                    // the tag "fr".
                    if (userLocale.getLanguage().equals(supportedLocale.toLanguageTag())) {
                        return supportedLocale;
                    }
                }
                // Match just the language
                for (Locale supportedLocale : supportedLocales) {
                    if (userLocale.getLanguage().equals(supportedLocale.getLanguage())) {
                        return supportedLocale;
                    }
                }
            }
        } else {
            // Below API 24 only the single configuration locale is checked.
            Locale systemLocale = context.getResources().getConfiguration().locale;
            if (systemLocale != null) {
                for (Locale supportedLocale : supportedLocales) {
                    if (systemLocale.equals(supportedLocale)) {
                        return supportedLocale;
                    }
                }
                for (Locale supportedLocale : supportedLocales) {
                    // toString of a language-only locale is just the language, e.g. "fr", so only
                    // such entries match.
                    if (systemLocale.getLanguage().equals(supportedLocale.toString())) {
                        return supportedLocale;
                    }
                }
            }
        }
        // If no match or unsupported version, return the first locale.
        return supportedLocales.get(0);
    }

    /**
     * Update the locales of the application and send that to flutter.
     *
     * @param config is the configuration of the context.
     */
    public void updateLocales(Configuration config) {
        List<Locale> locales = new ArrayList<>();
        // API 24 and up sends every configured locale in order; older versions send the single
        // config.locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = config.getLocales();
            int localeCount = localeList.size();
            for (int index = 0; index < localeCount; ++index) {
                Locale locale = localeList.get(index);
                locales.add(locale);
            }
        } else {
            locales.add(config.locale);
        }
        localizationChannel.sendLocales(locales);
    }
}
