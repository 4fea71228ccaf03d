/*
 * Reads the primary clipboard as text and then replaces a non-null clip with an empty plain-text
 * clip. getInstance hands out one lazily created shared reader. readClipboard looks only at the
 * first item: text labelled plain or HTML is taken directly, with HTML turned into display text.
 * Any other item goes through getItemText, which tries the item's text, then the text content
 * behind its URI, then its intent as a URI string, and finally an empty string.
 */
package ch.welvitix.speecher;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

// Klasse holt eine Zeichenkette vom Clipboard und liefert sie zurück
public class ClipboardReader {
    /**
     * Volatile so a thread passing the unlocked null check sees a fully built instance; the second
     * check inside the lock stops two threads from each creating one.
     */
    private static volatile ClipboardReader instance = null;
    private static final Object lockObj = new Object();
    static public ClipboardReader getInstance() {
        if (instance == null) {
            synchronized (lockObj) {
                if (instance == null)
                    instance = new ClipboardReader();
            }
        }
        return instance;
    }

    public CharSequence getItemText(Context context, ClipData.Item item) {
        CharSequence text = item.getText();
        if (text != null)
            return text;

        Uri uri = item.getUri();
        if (uri != null) {
            FileInputStream stream = null;
            try {
                AssetFileDescriptor descr = context.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
                stream = descr.createInputStream();
                InputStreamReader strRd = new InputStreamReader(stream, "UTF-8");
                StringBuilder builder = new StringBuilder(128);
                char[] buffer = new char[8192];
                int len;
                while ((len=strRd.read(buffer)) > 0) {
                    builder.append(buffer, 0, len);
                }
                return builder.toString();
            } catch (FileNotFoundException e) {
                return uri.toString();
            } catch (IOException e) {
                // Other read errors become the returned text, so the caller still receives
                // something to show instead of an exception.
                return e.toString();
            }
            finally {
                // Close errors are swallowed so they cannot replace the result already returned.
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
            }
        }
        Intent intent = item.getIntent();
        if (intent != null) {
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }
        return "";
    }

    public String readClipboard(Context context) {
        String result = null;
        ClipboardManager clipbMan = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipbMan.getPrimaryClip();
        if (clip != null) {
            ClipData.Item itm = clip.getItemAt(0);
            // Returning here skips the clearing below, so the clip stays on the clipboard.
            if (itm == null)
                return null;
            boolean isHandled = false;
            CharSequence text = itm.getText();
            if (text != null) {
                ClipDescription descr = clipbMan.getPrimaryClipDescription();
                if (descr.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    result = text.toString();
                    isHandled = true;
                }
                // When both MIME types are present, HTML wins because it is assigned last; neither
                // branch runs when the item has no plain text.
                if (descr.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                    Spanned displayable = Html.fromHtml(itm.getHtmlText());
                    result = displayable.toString();
                    isHandled = true;
                }
            }
            // Reached for URI or intent items, or for text whose description carries neither MIME
            // type.
            if (!isHandled) {
                CharSequence txtFromUri = getItemText(context, itm);
                result = txtFromUri.toString();
            }
        }
        if (clip != null) { // clear the clipboard
            clipbMan.setPrimaryClip(ClipData.newPlainText("", ""));
        }
        return result;
    }
}
