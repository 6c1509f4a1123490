// Stand-in for the translations app: a page's body in a language key, or null without a translation.
package translations;

public interface TranslationService {
    String getBody(long pageId, String languageKey);
}
