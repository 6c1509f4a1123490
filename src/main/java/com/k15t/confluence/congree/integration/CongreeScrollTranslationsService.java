package com.k15t.confluence.congree.integration;

import com.atlassian.confluence.pages.PageManager;
import com.ibm.icu.util.ULocale;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

import translations.TranslationService;

/**
 * Gives a page's content, or its translation's, and the alternative form of a language key.
 */
@Named
public class CongreeScrollTranslationsService {

    @Inject
    private PageManager pageManager;

    @Inject
    private TranslationService translationService;

    public String getEditorContent(long pageId, String languageKey) {
        String body = StringUtils.isEmpty(languageKey) || StringUtils.equals(languageKey, "null")
                ? pageManager.getPage(pageId).getBodyAsString()
                : translationService.getBody(pageId, languageKey);
        return XhtmlUtil.enforceValidXhtml(body);
    }

    /**
     * de-DE gives de; de gives its likely region, de-DE.
     */
    public String getAlternativeLanguageKey(String language) {
        ULocale locale = ULocale.forLanguageTag(language);
        if (StringUtils.isNotEmpty(locale.getCountry())) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + ULocale.addLikelySubtags(locale).getCountry();
    }

}
