/*
 * Subject side of language-change notification; the observers list, as an interface field, is
 * static and shared by every implementer.
 */
package com.draratia.iveco.easyguide.Service.Manuals.Interfaces;

import java.util.ArrayList;

public interface LanguageObservable {
    ArrayList<LanguageObserver> observers = new ArrayList<>();

    void register(LanguageObserver observer);
    void unregister(LanguageObserver observer);
    void notifyObservers();
}
