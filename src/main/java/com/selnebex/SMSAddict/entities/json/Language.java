package com.selnebex.SMSAddict.entities.json;

/**
 * A language texts and images can be filtered by. The ids are the ones GlobalVariables keeps as
 * the selected languages.
 */
public class Language {

    private long id;

    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
