/*
 * Opens an unpacked EPUB folder and checks that pages follow the spine, with URLs resolved against
 * the OEBPS folder. Titles come from the NCX table of contents, matched to spine documents without
 * regard to fragments. URL lookup ignores the fragment and gives -1 for a file that is not in the
 * spine.
 */
package com.altero.pugpig.datasource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EPUBDataSourceTest
{
    @Test
    public void listsTheSpineWithTheTitlesOfTheTableOfContents() throws Exception
    {
        File epub = new File("stubs/content/epub/relativity").getAbsoluteFile();
        EPUBDataSource pages = (EPUBDataSource) new EPUBDataSource().initWithPath(epub.getPath());

        // Spine order, not manifest order; the NCX title of "text/special.xhtml#start" names its document
        URL oebps = new File(epub, "OEBPS/").toURI().toURL();
        assertEquals(3, pages.numberOfPages());
        assertEquals(new URL(oebps, "intro.xhtml"), pages.urlForPageNumber(0));
        assertEquals(new URL(oebps, "text/special.xhtml"), pages.urlForPageNumber(1));
        assertEquals(new URL(oebps, "text/general.xhtml"), pages.urlForPageNumber(2));
        assertEquals("Introduction", pages.titleForPageNumber(0));
        assertEquals("Special relativity", pages.titleForPageNumber(1));
        assertEquals("General relativity", pages.titleForPageNumber(2));
        assertNull(pages.titleForPageNumber(3));

        // The fragment is dropped before matching; style.css lies in the folder but is not a spine
        // document, so it gives -1.
        assertEquals(2, pages.pageNumberForURL(new URL(oebps, "text/general.xhtml#s2")));
        assertEquals(-1, pages.pageNumberForURL(new URL(oebps, "style.css")));
    }
}
