// Stand-in for CountryPicker's CountryPickerListener (com.ybs.countrypicker), written from the app's call sites.
package com.ybs.countrypicker;

/** Told the chosen country. Java, so overrides may take nullable or non-null strings. */
public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
