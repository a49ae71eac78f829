/*
 * Carries one language choice made on a manual tile to the observers registered on that tile. The
 * setters fill in the tile's view holder, position and manual, plus the chosen language's code and
 * name. notifyObservers then passes this object to each observer's updateLanguage. Callers must
 * set the fields before notifying, because observers read them back through the getters.
 */
package com.draratia.iveco.easyguide.Service.Manuals;

import com.draratia.iveco.easyguide.Activity.Vehicles.DownloadManual.DownloadableManualsAdapter;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Service.Manuals.Interfaces.LanguageObservable;
import com.draratia.iveco.easyguide.Service.Manuals.Interfaces.LanguageObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The language chosen on one manual tile: its code and name, the tile (holder, position, and the
 * manual it shows) and the adapter that observes it.
 */
public class LanguageSelected implements LanguageObservable {

    /** This tile's own observers, so a choice reaches only the adapter of its tile. */
    private final List<LanguageObserver> observers = new ArrayList<>();
    /**
     * The view holder and list position of the tile the choice was made on, read back by the
     * observer to update that tile.
     */
    private DownloadableManualsAdapter.ViewHolder holderDownload;
    private DownloadableManualsAdapter adapter;
    /**
     * The manual the tile shows, whose language the observer changes.
     */
    private Manual manual;
    private int position;
    /**
     * The chosen language's code; languageName below holds its display name.
     */
    private String languageSelected;
    private String languageName;

    @Override
    public void register(LanguageObserver observer) {
        // Duplicate registrations are ignored, so each observer hears a choice once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregister(LanguageObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers() {
        // Iterates over a copy, so an observer may unregister during its update without a
        // ConcurrentModificationException.
        for (LanguageObserver observer : new ArrayList<>(observers)) {
            observer.updateLanguage(this);
        }
    }

    public DownloadableManualsAdapter.ViewHolder getHolderDownload() {
        return holderDownload;
    }

    public void setHolderDownload(DownloadableManualsAdapter.ViewHolder holderDownload) {
        this.holderDownload = holderDownload;
    }

    /** The adapter of the tile. */
    public void setAdapter(DownloadableManualsAdapter adapter) {
        this.adapter = adapter;
    }

    public Manual getManual() {
        return manual;
    }

    public void setManual(Manual manual) {
        this.manual = manual;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLanguageSelected() {
        return languageSelected;
    }

    public void setLanguageSelected(String languageSelected) {
        this.languageSelected = languageSelected;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }
}
