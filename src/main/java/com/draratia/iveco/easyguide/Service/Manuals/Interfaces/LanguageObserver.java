/*
 * Callback invoked with the LanguageSelected value when a language subject notifies its observers.
 */
package com.draratia.iveco.easyguide.Service.Manuals.Interfaces;

import com.draratia.iveco.easyguide.Service.Manuals.LanguageSelected;

public interface LanguageObserver {
    void updateLanguage(LanguageSelected languageSelected);
}
