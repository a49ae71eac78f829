package com.draratia.governance.governance.model;

/**
 * Level of a maintenance or an update: MANDATORY or OPTIONAL.
 */
public class LevelType {

    public String type;

    public String getType() {
        return type;
    }
}
