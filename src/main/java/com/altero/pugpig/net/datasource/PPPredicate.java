package com.altero.pugpig.net.datasource;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the page predicates the reader filters a document with. A predicate tests a page's
 * properties (scheme -> list of terms, as propertiesForPageNumber gives them).
 * <p>
 * A predicate command string is a list of clauses separated by ';', all of which must hold. A
 * clause "scheme=term1,term2" holds when the page has one of the terms under the scheme; a scheme
 * without "://" is short for "http://schema.pugpig.com/scheme", so "section=News;pagetype=article"
 * keeps the article pages of the News section. A document's default predicate is the term of its
 * category with the scheme "http://schema.pugpig.com/predicate".
 */
public class PPPredicate
{
    private static final String kSchemaPrefix = "http://schema.pugpig.com/";
    private static final String kDefaultPredicateScheme = kSchemaPrefix + "predicate";

    /**
     * Null (every page) when the document names no default predicate.
     */
    public static Predicate<Dictionary> defaultPredicateForDocument(Document document)
    {
        String command = (document == null) ? null : document.categoryWithScheme(kDefaultPredicateScheme);
        return predicateWithPugpigPredicateCommandString(command);
    }

    /**
     * Keeps the token's page and the pages the document's default predicate keeps.
     */
    public static Predicate<Dictionary> predicateForPageWithDefaultCategoriesFromDocument(final PPUniquePageToken token, Document document)
    {
        final Predicate<Dictionary> defaults = defaultPredicateForDocument(document);
        return new Predicate<Dictionary>()
        {
            @Override
            public boolean test(Dictionary properties)
            {
                return (token != null && token.equals(properties.objectForKey(PPDataSource.uniquePageTokenKey)))
                        || defaults == null || defaults.test(properties);
            }
        };
    }

    /**
     * Null (every page) for a null or empty command string.
     */
    public static Predicate<Dictionary> predicateWithPugpigPredicateCommandString(String command)
    {
        if (command == null || command.trim().length() == 0)
            return null;

        final ArrayList<String> schemes = new ArrayList<>();
        final ArrayList<List<String>> terms = new ArrayList<>();
        for (String clause : command.split(";"))
        {
            int equals = clause.indexOf('=');
            if (equals <= 0)
                continue;

            String scheme = clause.substring(0, equals).trim();
            if (!scheme.contains("://"))
                scheme = kSchemaPrefix + scheme;
            ArrayList<String> clauseTerms = new ArrayList<>();
            for (String term : clause.substring(equals + 1).split(","))
                clauseTerms.add(term.trim());

            schemes.add(scheme);
            terms.add(clauseTerms);
        }

        return new Predicate<Dictionary>()
        {
            @Override
            public boolean test(Dictionary properties)
            {
                for (int i = 0; i < schemes.size(); i++)
                {
                    ArrayList pageTerms = (ArrayList)properties.objectForKey(schemes.get(i));
                    boolean found = false;
                    if (pageTerms != null)
                    {
                        for (String term : terms.get(i))
                        {
                            if (pageTerms.contains(term))
                            {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found)
                        return false;
                }
                return true;
            }
        };
    }
}
