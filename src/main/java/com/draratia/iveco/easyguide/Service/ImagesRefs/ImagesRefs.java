package com.draratia.iveco.easyguide.Service.ImagesRefs;

import java.util.HashMap;

/**
 * Maps image codes to image URLs for the whole app; putting an existing code overwrites its URL.
 */
public class ImagesRefs {

    public static final ImagesRefs ImagesRefs = new ImagesRefs();

    private HashMap<String, String> ImagesRefsHashMap = new HashMap<String, String>();

    public ImagesRefs() {

    }

    public void putValue(String imageCode, String imageUrl){

        ImagesRefsHashMap.put(imageCode, imageUrl);
    }



    public String getValue(String imageCode){

        // Returns null both for an unknown code and for a code mapped to null.
        return ImagesRefsHashMap.get(imageCode);

    }

    public HashMap<String, String> getImagesRefsHashMap() {
        // Returns the live map, so callers' changes affect every other user of the static
        // instance.
        return ImagesRefsHashMap;
    }


}
