/*
 * Hands out per-language EnumLocalizer and RestLocalizer instances. Each is loaded by reflection
 * on first request and cached in static maps shared by all threads. The no-argument getters take
 * the language from getLocaleString, while the overloads take it as a parameter. Both build the
 * class name from the localizer type's package plus an underscore and the upper-cased code, so
 * "de" yields EnumLocalizer_DE. If that class cannot be loaded, the English implementation is
 * cached in its place.
 */
package components.common.locale;

import components.base.log.LogManager;
import components.core.locale.EnumLocalizer;
import components.core.locale.EnumLocalizer_EN;
import components.core.locale.RestLocalizer;
import components.core.locale.RestLocalizer_EN;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalizer extends BaseThreadLocalizer {

    /**
     * Cache keyed by language code: after a first load, the same instance is stored under the key
     * as looked up and under its upper-cased form, e.g. "de" and "DE".
     */
    private static Map<String, EnumLocalizer> enumLocalizer = new HashMap<>();
    private static Map<String, RestLocalizer> restLocalizer = new HashMap<>();


    public synchronized static EnumLocalizer getEnumLocalizer() {
        String lang = getLocaleString();
        EnumLocalizer loc = null;

        // The raw code is the key here, so "de" is stored under "de" and "DE", but a later "De"
        // misses and loads a new instance.
        loc = enumLocalizer.get(lang);
        if (loc == null) {
            try {
                // newInstance needs an accessible no-argument constructor; a missing class or one
                // that cannot be instantiated ends in the catch.
                loc = (EnumLocalizer) Class.forName(EnumLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + lang.toUpperCase()).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                LogManager.logger.getLog().warning("Enum Locale Handler for Lang: " + lang + " not available. Using default Lang: en.");
                // The fallback is cached as well, so the warning is logged once per key rather
                // than on every call.
                loc = new EnumLocalizer_EN();
            }
            enumLocalizer.put(lang, loc);
            setEnumLocalizer(loc, lang);
        }

        return loc;
    }

    /**
     * lang must be non-null, since it is upper-cased before the lookup.
     */
    public synchronized static EnumLocalizer getEnumLocalizer(String lang) {

        // Unlike the no-argument getter, this looks up the upper-cased key, which the setter
        // always writes, so "de", "De" and "DE" share one entry.
        EnumLocalizer loc = enumLocalizer.get(lang.toUpperCase());
        if (loc == null) {
            try {
                loc = (EnumLocalizer) Class.forName(EnumLocalizer.class.getPackage().getName() + ".EnumLocalizer_" + lang.toUpperCase()).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                LogManager.logger.getLog().warning("Enum Locale Handler for Lang: " + lang + " not available. Using default Lang: en.");
                loc = new EnumLocalizer_EN();
            }
            enumLocalizer.put(lang, loc);
            setEnumLocalizer(loc, lang);
        }

        return loc;
    }

    /**
     * A localizer registered here is returned by the overload taking a language, for any casing of
     * that code.
     */
    public synchronized static void setEnumLocalizer(EnumLocalizer enumLocalizer, String lang) {
        ThreadLocalizer.enumLocalizer.put(lang.toUpperCase(), enumLocalizer);
    }

    public synchronized static RestLocalizer getRestLocalizer() {
        String lang = getLocaleString();
        RestLocalizer loc = null;

        loc = restLocalizer.get(lang);
        if (loc == null) {
            try {
                loc = (RestLocalizer) Class.forName(RestLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang.toUpperCase()).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                LogManager.logger.getLog().warning("REST Locale Handler for Lang: " + lang + " not available. Using default Lang: en.");
                loc = new RestLocalizer_EN();
            }
            restLocalizer.put(lang, loc);
            setRestLocalizer(loc, lang);
        }

        return loc;
    }

    /**
     * Not synchronized itself, but it is only called from the synchronized getters, so the map is
     * still written under the class lock.
     */
    private static void setRestLocalizer(RestLocalizer restLocalizer, String lang) {
        ThreadLocalizer.restLocalizer.put(lang.toUpperCase(), restLocalizer);
    }

    public synchronized static RestLocalizer getRestLocalizer(String lang) {

        // Same upper-cased lookup as the enum overload, so every casing of a code resolves to one
        // cached instance.
        RestLocalizer loc = restLocalizer.get(lang.toUpperCase());
        if (loc == null) {
            try {
                loc = (RestLocalizer) Class.forName(RestLocalizer.class.getPackage().getName() + ".RestLocalizer_" + lang.toUpperCase()).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                LogManager.logger.getLog().warning("REST Locale Handler for Lang: " + lang + " not available. Using default Lang: en.");
                loc = new RestLocalizer_EN();
            }
            restLocalizer.put(lang, loc);
            setRestLocalizer(loc, lang);
        }

        return loc;
    }
}
