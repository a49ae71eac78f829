package com.draratia.iveco.easyguide.Service.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Language helpers.
 */
public class UtilsLanguage {

    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * The language of the privacy notice page for each app language code; a language the page
     * does not have gets the English page.
     */
    public static Map<String, String> getGdprLanguageMap() {
        Map<String, String> map = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                return containsKey(key) ? super.get(key) : super.get(DEFAULT_LANGUAGE);
            }
        };
        map.put("en", "EN");
        map.put("it", "IT");
        map.put("de", "DE");
        map.put("fr", "FR");
        map.put("es", "ES");
        return map;
    }
}
