/*
 * Languages answer: the languages list, matched by field name, plus the success and alert fields
 * of DefaultResponse.
 */
package com.selnebex.SMSAddict.entities.json;

import java.util.List;

public class LanguageResponse extends DefaultResponse {

    private List<Language> languages;

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }
}
