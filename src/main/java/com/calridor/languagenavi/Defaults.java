package com.calridor.languagenavi;

import com.calridor.languagenavi.model.Language;

/**
 * Values the settings start from until the user chooses others.
 */
public final class Defaults {

    /**
     * Starting pair; the main screen's spinners replace it once the user picks another.
     */
    public static final Language FROM_LANGUAGE = Language.ENGLISH;
    public static final Language TO_LANGUAGE = Language.SPANISH;
    // Public Apertium APy server; the translation server setting may point elsewhere.
    public static final String TRANSLATION_SERVER = "https://www.apertium.org/apy";
}
