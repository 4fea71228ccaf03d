/*
 * Covers how SpeechText splits text into sentences and how it keeps a loaded text's raw form. A
 * sentence ends after a mark that lies more than eighty characters in, but not at a decimal point.
 * A long text without a mark is cut at a preferred separator, else hard at 80. Loading keeps the
 * byte order mark, a leading language tag and trailing space, so toText gives back the input. The
 * recent-files list is also checked in its stored form in ScreenRepository.
 */
package ch.welvitix.speecher.zdbsrvc;

import static org.junit.Assert.assertEquals;

import ch.welvitix.speecher.AppCase;
import ch.welvitix.speecher.cache.ScreenRepository;

import org.junit.Test;

import java.util.Arrays;

public class SpeechTextTest extends AppCase {
    /**
     * 85 characters, which puts any mark that follows past the eighty-character threshold.
     */
    private static final String PAD = "a".repeat(85);

    @Test
    public void sentencesEndAtAMarkPastEightyCharactersButNotAtADecimalPoint() {
        SpeechText text = SpeechText.getInstance();
        for (char mark : ".!?".toCharArray())
            assertEquals(86, text.findSentenceEnd(PAD + mark + " Next", 0));
        // The "." at 5 lies too early. PAD fills 7 to 91, and the "!" at 92 gives 93.
        assertEquals(93, text.findSentenceEnd("Short. " + PAD + "! Next", 0));
        // The "." in "3.5" at 87 lies between digits and is skipped. The "." after b at 91 gives
        // 92.
        assertEquals(92, text.findSentenceEnd(PAD + " 3.5 b. More", 0));
        // Counting starts at 10, after "Early.". PAD fills 10 to 94, and the "!" at 95 gives 96.
        assertEquals(96, text.findSentenceEnd("Early. And" + PAD + "! Next", 10));
        // A short text without a mark ends at its length.
        assertEquals(10, text.findSentenceEnd("Short text", 0));
    }

    @Test
    public void withoutAMarkALongTextIsCutAtAColonCommaSpaceOrNewlineElseHard() {
        SpeechText text = SpeechText.getInstance();
        String run = "b".repeat(400);
        // Comma at 86, space at 88, colon at 90: the cut comes after the colon, at 91, even though
        // the comma comes first.
        assertEquals(91, text.findSentenceEnd(PAD + "b,b b:" + run, 0));
        assertEquals(87, text.findSentenceEnd(PAD + "b,b b" + run, 0));
        // The space at 86 wins over the newline at 88, so the cut is at 87.
        assertEquals(87, text.findSentenceEnd(PAD + "b b\nb" + run, 0));
        // With only a newline at 86, the cut comes after it.
        assertEquals(87, text.findSentenceEnd(PAD + "b\nb" + run, 0));
        // Without any separator, the text is cut hard at 80.
        assertEquals(80, text.findSentenceEnd(PAD + run, 0));
        // All six leading separators are skipped, landing on "W" at 6.
        assertEquals(6, text.skipSeparators(":., \t\nWord", 0, 11));
        // Text made only of separators yields 1, not the end index 2.
        assertEquals(1, text.skipSeparators("  ", 0, 2));
    }

    @Test
    public void loadKeepsTheByteOrderMarkLanguageTagAndTrailingSpaceForSaving() {
        launch();
        SpeechText text = speech();
        String raw = "\uFEFF[LANGTAG:deu_DEU]Hallo Welt. \n\n";
        text.load(SpeechText.LoadSource.none, null, raw, false);
        // The body drops the mark, the tag and the trailing " \n\n". toText restores all of them
        // exactly.
        assertEquals("Hallo Welt.", text.body);
        assertEquals("deu_DEU", text.langTag);
        assertEquals(raw, text.toText());
        // A tag that is not at the start is not taken as a tag and stays in the text.
        text.load(SpeechText.LoadSource.none, null, "Text [LANGTAG:deu_DEU]", false);
        assertEquals("", text.langTag);
        assertEquals("Text [LANGTAG:deu_DEU]", text.toText());
    }

    @Test
    public void recentFilesMoveToTheFrontFollowRenamesAndRemovalsInTheirStoredForm() {
        launch();
        SpeechText text = speech();
        text.load(SpeechText.LoadSource.loaded_file, "/a.txt", "Aye.", false);
        text.load(SpeechText.LoadSource.loaded_file, "/b.txt", "Bee.", false);
        assertEquals(Arrays.asList("/b.txt", "/a.txt"), text.getChunkLabels());
        // Loading a listed path again moves it to the front instead of adding it twice.
        text.load(SpeechText.LoadSource.loaded_file, "/a.txt", "Aye.", false);
        assertEquals(Arrays.asList("/a.txt", "/b.txt"), text.getChunkLabels());
        text.renameChunk("/b.txt", "/c.txt");
        ScreenRepository stored = ScreenRepository.existingInstance();
        // The renamed entry keeps its stored position suffix "_1".
        assertEquals("0;4;4;/c.txt", stored.getStringValue(11, "11_1"));
        // removeChunk returns the removed index, and -1 when the path is not listed.
        assertEquals(0, text.removeChunk("/a.txt"));
        assertEquals(-1, text.removeChunk("/a.txt"));
        assertEquals(Arrays.asList("/c.txt"), text.getChunkLabels());
        // Removal shifts the remaining entry down to "_0" and empties "_1".
        assertEquals("0;4;4;/c.txt", stored.getStringValue(11, "11_0"));
        assertEquals("", stored.getStringValue(11, "11_1"));
        // A pasted text does not join the recent-files list.
        text.load(SpeechText.LoadSource.clipboard_past, null, "Pasted.", false);
        assertEquals(1, text.countChunks());
    }
}
