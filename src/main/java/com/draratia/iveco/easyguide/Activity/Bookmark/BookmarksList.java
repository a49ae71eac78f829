/*
 * Common type for bookmark list items; getType() selects the adapter's row layout.
 */
package com.draratia.iveco.easyguide.Activity.Bookmark;

public interface BookmarksList {

    int getType();
}
