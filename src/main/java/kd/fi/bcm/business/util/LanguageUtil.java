package kd.fi.bcm.business.util;

import java.util.Map;

import kd.bos.lang.Lang;

/**
 * 多语言文本工具。
 */
public class LanguageUtil {

    private LanguageUtil() {
    }

    /**
     * The text of a name in the current language: its translation for that language, or the name itself when the
     * translations hold none (a blank translation counts as none).
     *
     * @param name the name as stored
     * @param translations the name's translations by language
     */
    public static String getName(String name, Map<Lang, String> translations) {
        if (translations == null) {
            return name;
        }
        String text = translations.get(Lang.get());
        return text == null || text.trim().isEmpty() ? name : text;
    }
}
