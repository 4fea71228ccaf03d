/*
 * Backs an options menu with entries read from a screen's settings rows. loadItems must run first:
 * it creates one TextBlock per stored title, and addToMenu, onItemSelected and updateMenu all work
 * from that list. Selections are dispatched on the entry number to service commands and activity
 * actions. updateMenu enables, disables or retitles entries from the current SpeechText state and
 * the clipboard, reporting whether anything changed.
 */
package ch.welvitix.speecher.layout;

import android.Manifest;
import android.app.Service;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.SettingRowSet;
import ch.welvitix.speecher.zdbsrvc.SpeechText;
import ch.welvitix.speecher.zdbsrvc.ZdbService;

import java.util.ArrayList;
import java.util.List;

public class MenuManager {
    public List<TextBlock> items;
    private ZdbSpeecherActivity activity;
    public int menuId;

    public MenuManager(ZdbSpeecherActivity activity, int menuId) {
        this.activity = activity;
        this.menuId = menuId;
        items = new ArrayList<>();
    }

    public TextBlock findById(int id) {
        for (TextBlock tb : items) {
            if (tb.id == id) {
                return tb;
            }
        }
        return null;
    }

    /**
     * Key '6' holds the entry count and keys '7_0', '7_1', ... the titles, e.g. a count of 3 reads
     * 7_0 to 7_2; each TextBlock gets its position, key and title.
     */
    public void loadItems() {
        SettingRowSet rs = ScreenRepository.existingInstance().findById(menuId).rowSet;
        int num = rs.findByKey("6").getIntValue();
        for (int i = 0; i < num; i++) {
            String key = "7_" + Integer.toString(i);
            String title = rs.findByKey(key).getValue();
            TextBlock tb = new TextBlock(this, i, key, title);
            items.add(i, tb);
        }
    }

    /**
     * Menu.add takes group id, item id, order and title, so each entry's scalePercent is its
     * group, id its item id and number its sort order.
     */
    public boolean addToMenu(Menu menu) {
        for (TextBlock tb : items) {
            menu.add(tb.scalePercent, tb.id, tb.number, tb.title);
        }
        return true;
    }

    /**
     * Matches the selected item back to its entry by id and acts on the entry number; a number
     * with no case returns false. Entries 1, 2 and 5 need WRITE_EXTERNAL_STORAGE on API 23 and up.
     * When it is denied they only request it, with the entry number as request code, and return
     * without running the action. Entries 1, 2, 3, 4 and 6 first send command 1101 to the service;
     * entry 0 reloads the text and sends 1103.
     */
    public boolean onItemSelected(MenuItem item) {
        TextBlock tb = findById(item.getItemId());
        SpeechText si = SpeechText.peekInstance();
        if (tb.number == 0) {
            si.reload();
            ZdbService.startCommand(activity, 1103);
            return true;
        }
        if (tb.number == 1) {
            ZdbService.startCommand(activity, 1101);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return true;
                } else {
                    activity.showRecentHistory();
                    return true;
                }
            } else {
                activity.showRecentHistory();
                return true;
            }
        }
        if (tb.number == 2) {
            ZdbService.startCommand(activity, 1101);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    return true;
                } else {
                    activity.showFileExplorer();
                    return true;
                }
            } else {
                activity.showFileExplorer();
                return true;
            }
        }
        if (tb.number == 3) {
            ZdbService.startCommand(activity, 1101);
            activity.pasteFromClipboard();
            return true;
        }
        if (tb.number == 4) {
            ZdbService.startCommand(activity, 1101);
            activity.checkTtsData();
            return true;
        }
        if (tb.number == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                    return true;
                } else {
                    // When si.fromFile is set the update dialog opens, otherwise the save dialog.
                    if (si.fromFile) {
                        activity.showUpdateFileDialog();
                        return true;
                    } else {
                        activity.showSaveFileDialog();
                        return true;
                    }
                }
            } else {
                if (si.fromFile) {
                    activity.showUpdateFileDialog();
                    return true;
                } else {
                    activity.showSaveFileDialog();
                    return true;
                }
            }
        }
        if (tb.number == 6) {
            ZdbService.startCommand(activity, 1101);
            activity.showSettingsDialog();
            return true;
        }
        return false;
    }

    public TextBlock findByCode(int number) {
        for (TextBlock tb : items) {
            if (tb.number == number) {
                return tb;
            }
        }
        return null;
    }

    /**
     * Expects entries numbered 0, 1, 3 and 5 to be loaded. updateEnabled's result gates each
     * change, so a menu item is touched and needUpdate set only when that call returns true. Entry
     * 0 needs a non-empty body, 1 at least one chunk, and 3 a primary clip of plain text, HTML,
     * intent or URI-list type.
     */
    public boolean updateMenu(Menu menu) {
        boolean needUpdate = false;
        SpeechText si = SpeechText.peekInstance();
        TextBlock tb = findByCode(0);
        boolean isEnabled = (si.body != null) && (si.body.length() > 0);
        if (tb.updateEnabled(isEnabled)) {
            menu.findItem(tb.id).setEnabled(isEnabled);
            needUpdate = true;
        }
        tb = findByCode(1);
        isEnabled = si.countChunks() > 0;
        if (tb.updateEnabled(isEnabled)){
            menu.findItem(tb.id).setEnabled(isEnabled);
            needUpdate = true;
        }
        tb = findByCode(3);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Service.CLIPBOARD_SERVICE);
        isEnabled = false;
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipDescription desc = clipboard.getPrimaryClipDescription();
            if (desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                    || desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
                    || desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)
                    || desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                isEnabled = true;
            }
        }
        if (tb.updateEnabled(isEnabled)) {
            menu.findItem(tb.id).setEnabled(isEnabled);
            needUpdate = true;
        }
        tb = findByCode(5);
        // For file text, entry 5 is enabled when langTag differs from langTagRaw and shows
        // condition 0's label; otherwise it needs a body and length above 1 and shows its own
        // title.
        if (SpeechText.peekInstance().fromFile) {
            isEnabled = si.langTag.compareTo(si.langTagRaw) != 0;
            TextBlock.Condition c = tb.findConditionById(0);
            MenuItem item = menu.findItem(tb.id);
            if (!item.getTitle().equals(c.label)) {
                item.setTitle(c.label);
                needUpdate = true;
            }
        } else {
            isEnabled = (si.body != null) && (si.length > 1);
            MenuItem item = menu.findItem(tb.id);
            if (!item.getTitle().equals(tb.title)) {
                item.setTitle(tb.title);
                needUpdate = true;
            }
        }
        if (tb.updateEnabled(isEnabled)) {
            menu.findItem(tb.id).setEnabled(isEnabled);
            needUpdate = true;
        }
        return needUpdate;
    }
}
