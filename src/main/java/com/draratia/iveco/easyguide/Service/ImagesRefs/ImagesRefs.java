package com.draratia.iveco.easyguide.Service.ImagesRefs;

import java.util.HashMap;

/**
 * Maps image codes to Base64 images for the whole app; putting an existing code overwrites its
 * image.
 */
public class ImagesRefs {

    public static final ImagesRefs imagesRefs = new ImagesRefs();

    private HashMap<String, String> imagesRefsHashMap = new HashMap<String, String>();

    public ImagesRefs() {

    }

    public void putValue(String imageCode, String imageBase64){

        imagesRefsHashMap.put(imageCode, imageBase64);
    }



    public String getValue(String imageCode){

        // Returns null both for an unknown code and for a code mapped to null.
        return imagesRefsHashMap.get(imageCode);

    }

    public HashMap<String, String> getImagesRefsHashMap() {
        // Returns the live map, so callers' changes affect every other user of the static
        // instance.
        return imagesRefsHashMap;
    }


}
