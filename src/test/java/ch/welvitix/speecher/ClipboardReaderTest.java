/*
 * Checks that ClipboardReader turns each kind of clip into text and empties the clipboard after
 * reading. paste puts a clip on the system clipboard, reads it, and asserts that the primary clip
 * now holds an empty text rather than being removed.
 */
package ch.welvitix.speecher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ClipboardReaderTest extends AppCase {
    private String paste(ClipData clip) {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        String text = ClipboardReader.getInstance().readClipboard(context);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        return text;
    }

    @Test
    public void plainHtmlUriAndIntentClipsAreReadAsTextAndTheClipboardEmptied() {
        // With no clip set at all, reading yields null.
        assertNull(ClipboardReader.getInstance().readClipboard(RuntimeEnvironment.getApplication()));
        assertEquals("Plain words", paste(ClipData.newPlainText("", "Plain words")));
        // For an HTML clip the plain text is returned, not the markup.
        assertEquals("Fish & chips\nto go", paste(ClipData.newHtmlText("", "Fish & chips\nto go", "<b>Fish &amp; chips</b><br>to go")));
        Uri uri = Uri.parse("content://nobody/notes.txt");
        // A URI clip reads as the URI string, and an intent clip reads as its intent-scheme URI.
        assertEquals(uri.toString(), paste(new ClipData("", new String[] {"text/uri-list"}, new ClipData.Item(uri))));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/"));
        assertEquals(intent.toUri(Intent.URI_INTENT_SCHEME), paste(ClipData.newIntent("", intent)));
    }
}
