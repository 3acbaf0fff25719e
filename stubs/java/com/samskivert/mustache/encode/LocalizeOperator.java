// Stand-in for a localize operator in JMustache's namespace (com.samskivert.mustache.encode; not part
// of the served com.samskivert:jmustache). It turns a value that may carry one text per language
// (a map such as {"en":"Indar","de":"Indar"}) into the text for one language: the given one, or the
// device's when none is given, then English, then any. Other values are turned into text as they are.
package com.samskivert.mustache.encode;

import java.util.Locale;
import java.util.Map;

public class LocalizeOperator {

    private final String language;

    /** language: an ISO 639 code, or null for the device's language. */
    public LocalizeOperator(String language) {
        this.language = language;
    }

    public String operate(Object value) {
        if (value instanceof Map) {
            Map<?, ?> texts = (Map<?, ?>) value;
            String wanted = language != null ? language : Locale.getDefault().getLanguage();
            for (String key : new String[] { wanted, "en" }) {
                if (texts.get(key) != null) {
                    return String.valueOf(texts.get(key));
                }
            }
            for (Object text : texts.values()) {
                if (text != null) {
                    return String.valueOf(text);
                }
            }
            return "";
        }
        return value == null ? "" : String.valueOf(value);
    }
}
