package com.draratia.iveco.easyguide.Model;

/**
 * A country of the list in assets/country.json: its name as shown and its ISO 3166 code.
 */
public class Country {
    private String name;
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
