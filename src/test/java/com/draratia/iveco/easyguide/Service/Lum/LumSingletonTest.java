/*
 * Checks how LumSingleton turns a manual's JSON file into chapters, paragraphs, a table of
 * contents and an A–Z index, and how it maps positions between them. The helpers build the JSON as
 * strings, and load() writes it to a new temporary folder before calling createLumFromPath.
 * Results are read back from the static LumSingleton.selectedLum, so each test loads its own
 * manual before asserting.
 */
package com.draratia.iveco.easyguide.Service.Lum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.draratia.iveco.easyguide.AppTestCase;
import com.draratia.iveco.easyguide.Model.Lum.Lum;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LumSingletonTest extends AppTestCase {

    /**
     * One paragraph entry whose iuid, page title and HTML body all carry the given title, so each
     * assertion can tell paragraphs apart by title alone.
     */
    static String paragraph(String title) {
        return "{\"indiceContenuti\":{\"iuid\":\"" + title + "\",\"pagina\":{\"Title\":\"" + title + "\",\"html\":\"<html><body>" + title + "</body></html>\"}}}";
    }

    /**
     * Each inner argument is already a bracketed array of paragraphs, so "paragrafi" becomes an
     * array of arrays.
     */
    static String chapter(String title, String... inner) {
        return "{\"Capitolo\":{\"Title\":\"" + title + "\",\"paragrafi\":[" + String.join(",", inner) + "]}}";
    }

    static void load(String json) throws Exception {
        File folder = Files.createTempDirectory("manual").toFile();
        Files.write(new File(folder, "lum.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The folder is passed with a trailing separator, as is the missing-folder path in the
        // second test.
        LumSingleton.createLumFromPath(folder.getPath() + "/", "lum.json", app());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aManualIsParsedIntoChaptersParagraphsAndAnAZIndex() throws Exception {
        load("{\"docId\":\"DOC-1\",\"indiceCapitoli\":["
                + chapter("Introduction", "[" + paragraph("Welcome") + "," + paragraph("Safety") + "]", "[" + paragraph("Brakes") + "]") + ","
                + chapter("Maintenance", "[" + paragraph("Wheels") + "," + paragraph("(Belts)") + "," + paragraph("air filter") + "]")
                + "]}");

        Lum lum = LumSingleton.selectedLum.getLum();
        assertEquals("DOC-1", lum.getDocId());
        assertEquals(2, lum.getChaptersCount());
        // The two inner arrays of Introduction, [Welcome, Safety] and [Brakes], count as one run
        // of three paragraphs in order, which is why Brakes sits at index 2.
        assertEquals(3, lum.getChapter(0).getParagraphsCount());
        assertEquals("Brakes", lum.getChapter(0).getParagraph(2).getTitle());
        assertEquals("<html><body>Wheels</body></html>", lum.getChapter(1).getParagraph(0).getHTML());

        Object[] toc = LumSingleton.selectedLum.getParagraphStructure();
        assertEquals(Arrays.asList("Introduction", "Maintenance"), toc[0]);
        Object[] az = LumSingleton.selectedLum.getAZStructure();
        // The letters come out sorted: A for "air filter", B for Brakes and "(Belts)", S for
        // Safety, W for Welcome and Wheels. A lower-case title files under its upper-case letter,
        // and a title starting with a parenthesis files under its first letter.
        assertEquals(Arrays.asList("A", "B", "S", "W"), az[0]);
        assertEquals(Arrays.asList("(Belts)", "Brakes"), ((HashMap<String, ArrayList<String>>) az[1]).get("B"));
        assertEquals(Arrays.asList("air filter"), ((HashMap<String, ArrayList<String>>) az[1]).get("A"));

        // A-Z position -> table of contents position, and back.
        assertArrayEquals(new int[]{1, 1}, LumSingleton.selectedLum.getCorrectIndexes(1, 0, "az"));
        // With "table_of_content" the indexes are already chapter and paragraph, so (1, 0) comes
        // back unchanged.
        assertArrayEquals(new int[]{1, 0}, LumSingleton.selectedLum.getCorrectIndexes(1, 0, "table_of_content"));
        // The reverse mapping: chapter 0, paragraph 2 is Brakes, which is letter 1 (B) and entry 1
        // of that letter's list.
        assertArrayEquals(new int[]{1, 1}, LumSingleton.selectedLum.getAZIndexes(0, 2));
    }

    @Test
    public void aMissingOrUnreadableManualLoadsWithNoChapters() throws Exception {
        // Text that is not JSON still leaves selectedLum holding a Lum with no chapters and an
        // empty table of contents, rather than throwing.
        load("not json");
        assertEquals(0, LumSingleton.selectedLum.getLum().getChaptersCount());
        assertEquals(new ArrayList<String>(), LumSingleton.selectedLum.getParagraphStructure()[0]);

        // A folder that does not exist gives the same empty result.
        LumSingleton.createLumFromPath("/missing/", "lum.json", app());
        assertEquals(0, LumSingleton.selectedLum.getLum().getChaptersCount());
    }

    @Test
    public void nextAndPreviousParagraphsCrossChapters() throws Exception {
        load("{\"docId\":\"DOC-2\",\"indiceCapitoli\":[" + chapter("One", "[" + paragraph("A") + "," + paragraph("B") + "]") + ","
                + chapter("Two", "[" + paragraph("C") + "]") + "]}");

        assertArrayEquals(new int[]{0, 1}, LumSingleton.selectedLum.getNextParagraphIndexes(0, 0));
        // From the last paragraph of chapter 0, "next" moves on to the first paragraph of chapter
        // 1.
        assertArrayEquals(new int[]{1, 0}, LumSingleton.selectedLum.getNextParagraphIndexes(0, 1));
        // From the first paragraph of chapter 1, "previous" goes back to the last paragraph of
        // chapter 0.
        assertArrayEquals(new int[]{0, 1}, LumSingleton.selectedLum.getPreviousParagraphIndexes(1, 0));
        assertEquals("C", LumSingleton.selectedLum.getParagraphByIndexes(1, 0).getTitle());
    }
}
