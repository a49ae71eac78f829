/*
 * Loads a manual from a JSON file into one shared instance and keeps two views of it. One view has
 * the chapters in file order; the other groups paragraphs under the first letter or digit of their
 * titles. createLumFromPath reads and parses the file, then setLum builds azLum and the title
 * lists for both views. The navigation methods work on indexes into lum, while getCorrectIndexes
 * and getAZIndexes move between the views using the source indexes and refId that each A–Z
 * paragraph carries. The views stay null until createLumFromPath has run.
 */
package com.draratia.iveco.easyguide.Service.Lum;

import android.content.Context;

import com.draratia.iveco.easyguide.Model.Lum.Lum;
import com.draratia.iveco.easyguide.Model.Lum.LumChapter;
import com.draratia.iveco.easyguide.Model.Lum.LumParagraph;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LumSingleton {
    public enum Order {
        TABLE_OF_CONTENT,
        AZ
    }
    /**
     * The shared instance: every load writes into it, so a new load replaces what all readers see.
     */
    public static final LumSingleton selectedLum = new LumSingleton();
    private Lum lum;
    /**
     * Built by createAZLum: each chapter is one initial, and each paragraph is a copy that keeps
     * its position in lum and its refId.
     */
    private Lum azLum;

    /**
     * Chapter titles in file order, plus each chapter title mapped to its paragraph titles; two
     * chapters with the same title share one map entry, and the later one wins.
     */
    private ArrayList<String> chaptersList;
    private HashMap<String, ArrayList<String>> paragraphsList;

    /**
     * Same shape as chaptersList and paragraphsList, filled from azLum: initials as chapters, and
     * under each initial its sorted paragraph titles.
     */
    private ArrayList<String> AZList;
    private HashMap<String, ArrayList<String>> AZMap;

    /**
     * Order matters: azLum must exist before the second createStructure call reads it.
     */
    private void setLum(Lum lum) {
        this.lum = lum;
        this.azLum = createAZLum(lum);
        createStructure(lum, "paragraph");
        createStructure(azLum, "az");
    }

    public Lum getLum() {
        return lum;
    }

    /**
     * Maps indexes picked in a view back to lum. Any order other than "table_of_content" is
     * treated as A–Z; for example, A–Z chapter 0, paragraph 2, whose copy stored (3, 5), returns
     * {3, 5}.
     */
    public int[] getCorrectIndexes(int chapterIndex, int paragraphIndex, String order) {
        if (order.equals("table_of_content")) {
            return new int[]{chapterIndex, paragraphIndex};
        } else {
            return new int[]{azLum.getChapter(chapterIndex).getParagraph(paragraphIndex).getChapterIndex(), azLum.getChapter(chapterIndex).getParagraph(paragraphIndex).getParagraphIndex()};
        }

    }

    public LumParagraph getParagraphByIndexes(int chapterIndex, int paragraphIndex) {
        return this.lum.getChapter(chapterIndex).getParagraph(paragraphIndex);
    }

    /**
     * Example: chapter 2 has 4 paragraphs and paragraphIndex is 3, so the result is {3, 0}. The
     * returned chapter index can equal the chapter count, so callers must bound it before use.
     */
    public int[] getNextParagraphIndexes(int chapterIndex, int paragraphIndex) {
        if (paragraphIndex >= this.lum.getChapter(chapterIndex).getParagraphsCount() - 1) {
            return new int[]{chapterIndex + 1, 0};
        } else {
            return new int[]{chapterIndex, paragraphIndex + 1};
        }
    }

    /**
     * Example: (2, 0) where chapter 1 has 5 paragraphs gives {1, 4}. At (0, 0) this would read
     * chapter -1, so callers must not step back from the very first paragraph.
     */
    public int[] getPreviousParagraphIndexes(int chapterIndex, int paragraphIndex) {
        if (paragraphIndex == 0) {
            return new int[]{chapterIndex - 1, this.lum.getChapter(chapterIndex - 1).getParagraphsCount() - 1};
        } else {
            return new int[]{chapterIndex, paragraphIndex - 1};
        }
    }

    /**
     * Index 0 holds the chapter-title list and index 1 holds the title map; these are the live
     * fields, replaced on each load.
     */
    public Object[] getParagraphStructure() {
        return new Object[] {this.chaptersList, this.paragraphsList};
    }

    public Object[] getAZStructure() {
        return new Object[] {this.AZList, this.AZMap};
    }

    /**
     * Replaces the current manual and rebuilds both views from the file at path + filename. A
     * missing or unreadable file gives a manual with no chapters.
     */
    public static void createLumFromPath(String path, String filename, Context context) {
        String json = createLumJSONString(path, filename, context);
        Lum lum = stringToLum(json);
        // A parse error after docId has been read still yields a non-null Lum holding the chapters
        // completed before the error, and that partial manual is kept.
        selectedLum.setLum(lum != null ? lum : new Lum(null));
    }

    private static String createLumJSONString (String path, String filename, Context context) {
        return getFromAssetsToString(path, filename, context);
    }

    /**
     * Expects an object with docId and an indiceCapitoli array. Each item holds Capitolo with
     * Title and paragrafi, an array of arrays whose items hold indiceContenuti with iuid and
     * pagina {Title, html}. Each paragraph gets a fresh random refId, which later links it to its
     * A–Z copy.
     */
    private static Lum stringToLum(String json) {
        Lum lum = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            lum = new Lum(jsonObject.getString("docId"));
            JSONArray indiceCapitoli = jsonObject.getJSONArray("indiceCapitoli");
            for (int i = 0; i < indiceCapitoli.length(); i++) {
                JSONObject jsonCapitolo = indiceCapitoli.getJSONObject(i).getJSONObject("Capitolo");
                LumChapter currentChapter = new LumChapter(jsonCapitolo.getString("Title"));
                JSONArray paragrafi = jsonCapitolo.getJSONArray("paragrafi");
                for (int j = 0; j < paragrafi.length(); j++) {
                    JSONArray arrayBody = paragrafi.getJSONArray(j);
                    for (int k = 0; k < arrayBody.length(); k++) {
                        JSONObject currentParagraph = arrayBody.getJSONObject(k).getJSONObject("indiceContenuti");
                        JSONObject pagina = currentParagraph.getJSONObject("pagina");
                        // The stored paragraph index is j + k + 1, so j=0,k=1 and j=1,k=0 both
                        // give 2. The A–Z copies store the real position j instead, which is what
                        // getCorrectIndexes returns.
                        currentChapter.addParagraph(
                                new LumParagraph(
                                        currentParagraph.getString("iuid"),
                                        pagina.getString("Title"),
                                        pagina.getString("html"),
                                        i,
                                        j + k + 1,
                                        UUID.randomUUID().toString()
                                )
                        );
                    }
                }
                // A chapter is added only after all its paragraphs have parsed.
                lum.addChapter(currentChapter);
            }
        } catch (Exception ex) {
            // The error is reported to App Center with a tag, and the method returns whatever it
            // built so far, or null if docId was never read.
            Crashes.trackError(ex, new HashMap<String, String>(){{
                put("error", "stringToLum");
            }}, null);
        }
        return lum;
    }

    /**
     * Reads from the file system at path + fileName, joined with no separator, so path must end
     * with one. Any failure gives an empty string, which stringToLum then fails to parse.
     */
    private static String getFromAssetsToString(String path, String fileName, Context context) {
        String result = "";

        String fileUrl = path + fileName;
        File inputFile = new File(fileUrl);

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(inputFile);
            result = streamToString(inputStream);
        } catch (Exception ex) {
            Crashes.trackError(ex, new HashMap<String, String>(){{
                put("error", "getFromAssetsToString");
            }}, null);
        } finally {
            // Closing has its own try, so a close failure is only reported and does not change the
            // text already read.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    Crashes.trackError(ex, new HashMap<String, String>(){{
                        put("error", "inputStream.close");
                    }}, null);
                }
            }
        }
        return result;
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-char chunks. A read error is reported and the text
     * read so far is returned instead of throwing.
     */
    private static String streamToString(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception ex) {
                Crashes.trackError(ex, new HashMap<String, String>(){{
                    put("error", "StreamToString");
                }}, null);
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * First pass: strip everything but letters, marks and digits from each title and collect the
     * distinct uppercase first characters. For example, "2. Brakes" becomes "2Brakes" and gives
     * "2". Titles that strip to nothing appear in no A–Z chapter. Second pass: one chapter per
     * initial, holding every matching paragraph.
     */
    private Lum createAZLum(Lum lum) {
        String alphabet = "";
        ArrayList<String> initials = new ArrayList<>();
        for (int i = 0; i < lum.getChaptersCount(); i++) {
            if (lum.getChapter(i).getParagraphs() != null) {
                for (int j = 0; j < lum.getChapter(i).getParagraphsCount(); j++) {
                    String title = lum.getChapter(i).getParagraph(j).getTitle();
                    title = title.replaceAll("[^\\p{L}\\p{M}\\p{N}]", "");
                    if (title.length() > 0) {
                        title = title.substring(0, 1).toUpperCase();
                        if (!initials.contains(title)) {
                            initials.add(title);
                        }
                    }
                }
            }
        }
        // Natural String order puts digits before Latin capitals.
        Collections.sort(initials);

        for (int i = 0; i < initials.size(); i++) {
            alphabet += initials.get(i);
        }
        // Each initial is one char from substring(0, 1), so each char here is one chapter.
        char[] availableChars = alphabet.toCharArray();

        Lum result = new Lum(lum.getDocId());

        for (char currentChar : availableChars) {
            String currentStringChar = Character.toString(currentChar).toUpperCase();
            LumChapter currentChapter = new LumChapter(currentStringChar);

            for (int i = 0; i < lum.getChaptersCount(); i++) {
                for (int j = 0; j < lum.getChapter(i).getParagraphsCount(); j++) {
                    String paragraphTitle = lum.getChapter(i).getParagraph(j).getTitle().replaceAll("[^\\p{L}\\p{M}\\p{N}]", "");
                    // Matches on the stripped title, so the same stripping rule decides both the
                    // initial and its members.
                    if (paragraphTitle.toUpperCase().startsWith(currentStringChar)) {
                        currentChapter.addParagraph(
                                new LumParagraph(
                                        lum.getChapter(i).getParagraph(j).getIuid(),
                                        lum.getChapter(i).getParagraph(j).getTitle(),
                                        lum.getChapter(i).getParagraph(j).getHTML(),
                                        i,
                                        j,
                                        lum.getChapter(i).getParagraph(j).getRefId()
                                )
                        );
                    }
                }
            }
            // Sorts by the full original title, ignoring case, so punctuation still affects order
            // within a letter.
            Collections.sort(currentChapter.getParagraphs(), new Comparator<LumParagraph>() {
                @Override
                public int compare(LumParagraph o1, LumParagraph o2) {
                    return o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
                }
            });
            result.addChapter(currentChapter);
        }
        return result;
    }

    /**
     * Finds the A–Z position through the refId shared by a paragraph and its copy. If nothing
     * matches, the result stays {0, 0}.
     */
    public int[] getAZIndexes(int chapterIndex, int paragraphIndex) {
        int[] result = new int[2];

        String refId = lum.getChapter(chapterIndex).getParagraph(paragraphIndex).getRefId();

        for (int i = 0; i < azLum.getChaptersCount(); i++) {
            for (int j = 0; j < azLum.getChapter(i).getParagraphsCount(); j++) {
                if (refId.equals(azLum.getChapter(i).getParagraph(j).getRefId())) {
                    result[0] = i;
                    result[1] = j;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * "paragraph" fills the table-of-contents fields, and any other value fills the A–Z fields.
     * Fresh collections are made on each call, so references handed out earlier keep the old data.
     */
    private void createStructure(Lum lum, String order) {
        ArrayList<String> rootList;
        HashMap<String, ArrayList<String>> mapList;
        if (order.equals("paragraph")) {
            this.chaptersList = new ArrayList<>();
            rootList = this.chaptersList;
            this.paragraphsList = new HashMap<>();
            mapList = this.paragraphsList;
        } else {
            this.AZList = new ArrayList<>();
            rootList = this.AZList;
            this.AZMap = new HashMap<>();
            mapList = this.AZMap;
        }
        for (int i = 0; i < lum.getChaptersCount(); i++) {
            String currentChapterName = lum.getChapter(i).getTitle();
            rootList.add(currentChapterName);
            ArrayList<String> currentParagraphList = new ArrayList<>();
            for (int j = 0; j < lum.getChapter(i).getParagraphsCount(); j++) {
                currentParagraphList.add(lum.getChapter(i).getParagraph(j).getTitle());
            }
            mapList.put(currentChapterName, currentParagraphList);
        }
    }
}
