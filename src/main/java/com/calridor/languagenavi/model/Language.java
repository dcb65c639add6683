package com.calridor.languagenavi.model;

/**
 * Languages offered for translation, by the two-letter codes the translation server takes.
 */
public enum Language {
    /**
     * Declaration order is the order of the spinners; reordering changes which stored ordinals
     * mean what.
     */
    ENGLISH("en"),
    SPANISH("es"),
    FRENCH("fr"),
    PORTUGUESE("pt"),
    ITALIAN("it"),
    CATALAN("ca"),
    ;

    public final String code;

    Language(String code) {
        this.code = code;
    }

    public static Language fromCode(String code) {
        for (Language language : values()) {
            if (language.code.equals(code)) {
                return language;
            }
        }
        // Also null when code is null.
        return null;
    }
}
