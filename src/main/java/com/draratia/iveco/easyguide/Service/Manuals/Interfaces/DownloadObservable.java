/*
 * Subject side of download notification; the observers list, as an interface field, is static and
 * shared by every implementer.
 */
package com.draratia.iveco.easyguide.Service.Manuals.Interfaces;

import java.util.ArrayList;

public interface DownloadObservable {
    ArrayList<DownloadObserver> observers = new ArrayList<>();

    void register(DownloadObserver observer);
    void unregister(DownloadObserver observer);
    void notifyObservers();
}
