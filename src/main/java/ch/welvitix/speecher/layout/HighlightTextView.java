/*
 * Shows the text of a SpeechText inside a ScrollContainer, keeps the spoken range in view and
 * turns gestures into playback commands. bind must run first: it links the scroll view, stores the
 * SpeechText as playback and installs the GestureDetector, and updateText and every gesture
 * handler read playback. refresh, onPositionChanged and onStateChanged lead to updateText, which
 * compares playback with the cached revision, range and scale and calls setText and scrollToLines
 * only when one of them changed. Single taps toast the state, while double taps and long presses
 * can send numbered commands through ZdbService.startCommand.
 */
package ch.welvitix.speecher.layout;

import android.content.Context;
import android.text.Layout;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import ch.welvitix.speecher.cache.DatabaseManager;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.ScreenRow;
import ch.welvitix.speecher.zdbsrvc.SpeechText;
import ch.welvitix.speecher.zdbsrvc.TtsController;
import ch.welvitix.speecher.zdbsrvc.ZdbService;

public class HighlightTextView extends ScrollAwareTextView {
    private final boolean reserved = false;
    private TapListener tapListener;
    private GestureDetector gestureDetector;
    private DatabaseManager settings;
    private ScreenRow textStyle;
    private SpeechText playback;
    public HighlightTextView(Context context) {
        super(context);
    }

    public void refresh() {
        updateText();
    }

    public void bind(SpeechText speechText, TtsController ttsController) {
        // The view must already be a direct child of a ScrollContainer here, because scrollToLines
        // reads the linked scroll view without a null check.
        super.linkScrollView();
        styleId = 16;
        settings = DatabaseManager.getExistingInstance();
        ScreenRepository cacheRepo = ScreenRepository.existingInstance();
        textStyle = cacheRepo.findById(styleId);
        playback = speechText;
        setClickable(true);
        setFocusable(true);
        setSelected(true);
        tapListener = new TapListener();
        // One listener serves as both the gesture and the double-tap listener, so a single tap
        // reaches onSingleTapConfirmed only after the double-tap timeout has passed.
        this.gestureDetector = new GestureDetector(this.getContext(), tapListener);
        gestureDetector.setOnDoubleTapListener(tapListener);
        attachTouchListener();
    }

    public void onPositionChanged(int revision, int position) {
        // Ignore changes for a revision other than the one shown.
        if (revision != lastRevision) return;
        refresh();
    }

    public void onStateChanged(Integer p1, Integer p2, Integer p3, Boolean p4, Boolean p5) {
        updateText();
    }
    private boolean seekToTouch(MotionEvent event) {
        
        int paddingTop = getCompoundPaddingTop();
        int scrollY = getScrollY();
        // Layout line bottoms are measured within the text, so the view's own scroll and top
        // padding are added before comparing them with the touch coordinate.
        int verticalOffset = scrollY + paddingTop;

        int touchY = (int) (event.getY() + 0.5);

        if (touchY < 0) touchY = 0;

        Layout layout = getLayout();
        
        if (playback.length <= 0) return false;

        // Worked case: with verticalOffset 10 and sentences ending on lines whose bottoms are 40,
        // 80 and 120, a touch at y 100 gives lineBottom 50, 90 and 130, and the third pass ends
        // the loop with sentenceStart at the end of the second sentence.
        int pos = 0;
        int sentenceStart = 0;
        int lineBottom = 0;

        // Steps sentence by sentence until a sentence's line bottom reaches the touch point;
        // sentenceStart keeps the start of that sentence.
        while (pos <= playback.length && lineBottom < touchY) {
            sentenceStart = pos;

            int sentenceEnd = playback.findSentenceEnd(playback.body, pos);

            int lineIndex = layout.getLineForOffset(sentenceEnd);
            int lineBottomPx = layout.getLineBottom(lineIndex);

            lineBottom = verticalOffset + lineBottomPx;
            pos = sentenceEnd;
        }

        // A touch at y 0 never enters the loop and leaves pos at 0, and stepping past the last
        // sentence leaves sentenceStart at or beyond length; in both cases nothing is sought.
        if (pos <= 0 || sentenceStart >= playback.length) {
            return false;
        }

        playback.setCursor(sentenceStart);
        return true;
    }
    /**
     * Shows the state: reading, paused, or finished with text loaded.
     */
    private boolean handleSingleTap(MotionEvent event) {
        int messageId = 0;
        // The checks run in priority order: pending, then not atEnd, then loaded text. A messageId
        // of 0 means no toast, and returning false leaves the tap unconsumed.
        if (playback.pending) {
            messageId = 17;
        } else if (!playback.atEnd) {
            messageId = 18;
        } else if (playback.body != null && playback.body.length() > 0) {
            messageId = 19;
        }
        if (messageId > 0) {
            String message = LanguageCache.peekInstance().findEntry(messageId).text;
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    
    private void attachTouchListener() {
        setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    boolean handled = gestureDetector.onTouchEvent(event);
                    int action = event.getAction();

                    // ACTION_UP is always consumed after performClick, so click handling and
                    // accessibility see a click whatever the detector decided.
                    if (action == MotionEvent.ACTION_UP) {
                        view.performClick();
                        return true;
                    }

                    return handled;
                }
            });
    }
	
	private int styleId;
    private boolean instantScroll = false;
    private boolean suppressScroll = false;
    boolean showAlternate = false;

    float textScale;	
	
	private boolean handleDoubleTap(MotionEvent event) {

        if (playback.pending) {
            String message = LanguageCache.peekInstance().findEntry(14).text;
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            int cmd = 1101;
            ZdbService.startCommand(getContext(), cmd);
            return true;
        }

        // This branch is reached only with pending false, so it runs when atEnd is true; without
        // loaded text the double tap is left unhandled.
        if (playback.pending || playback.atEnd) {
            if (playback.body != null && playback.body.length() > 0) {
                // instantScroll is set before refresh so that any scroll refresh triggers jumps
                // instead of animating; the text is reloaded and redrawn before command 1103 is
                // sent.
                instantScroll = true;
                String message = LanguageCache.peekInstance().findEntry(16).text;
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                int cmd = 1103;
                playback.reload();
                refresh();
                ZdbService.startCommand(getContext(), cmd);
                return true;
            }

            return false;
        }

        instantScroll = true;
        scrollToCurrent();

        String message = LanguageCache.peekInstance().findEntry(15).text;
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

        int cmd = 1100;
        ZdbService.startCommand(getContext(), cmd);
        return true;
    }

    private void scrollToCurrent() {
        int start = playback.speakStart;
        int end = playback.speakEnd - 1;
        scrollToLines(start, end);
    }

    /**
     * Because this starts at -1, onPositionChanged ignores every revision until updateText has
     * copied playback.revision here.
     */
    int lastRevision = -1;

    int lastStart = -1;
    int lastEnd = -1;
	
	/**
	 * A one-shot flag set from outside: the next updateText clears it and forces a redraw.
	 */
	public boolean needsRefresh = false;
	
    /**
     * Redraws the text and scrolls only when the spoken range or the shown text changed. Resetting
     * lastStart and lastEnd to -1 forces that redraw.
     */
    private void updateText() {

        if (needsRefresh) {
            needsRefresh = false;

            lastStart = -1;
            lastEnd = -1;
        }

        // Text size follows the font scale; a scale of 1 gives 14sp.
        float newScale = playback.getFontScale() * 14f;

        // textScale starts at 0, so the first call always sets the size; any later size change
        // also forces a redraw and a rescroll.
        if (textScale != newScale){
            textScale = newScale;
            setTextSize( TypedValue.COMPLEX_UNIT_SP, textScale);
            lastStart = -1;
            lastEnd = -1;

        }

        // After a new revision, shadowText is shown again until highlighting ends or playback
        // stops.
        if (lastRevision != playback.revision ){
            lastRevision = playback.revision;
            showAlternate = false;
            lastStart = -1;
            lastEnd = -1;

        }

        boolean textChanged = false;
        boolean positionChanged = false;

        if (lastStart != playback.speakStart || lastEnd != playback.speakEnd) {
            lastStart = playback.speakStart;
            lastEnd = playback.speakEnd;
            positionChanged = true;
        }

        // This sets showAlternate without setting textChanged, so displayText appears only at the
        // next redraw caused by a change of range, scale, revision or needsRefresh.
        if (!playback.highlighting) {
			showAlternate = true;
        }

        // This runs once per revision, because showAlternate then stays true; textChanged forces a
        // redraw even when the range is unchanged.
        if (!showAlternate && playback.stopped) {
			showAlternate = true;
            textChanged = true;
        }

        if (textChanged || positionChanged) {

			CharSequence fullText = playback.displayText;

			if (!showAlternate) fullText = playback.shadowText;

            setText(fullText);

            // Right after setText the layout can still be null, so the scroll is posted to run
            // after layout; the posted code reads lastStart and lastEnd at the moment it runs and
            // drops any exception.
            if (getLayout() != null) {
                scrollToLines(lastStart, lastEnd - 1);
            } else {
                post(new Runnable(){
                        @Override
                        public void run(){
                            try {
                                scrollToLines(lastStart,lastEnd-1);
                            }
                            catch (Exception ex) {};
                        }});
            };
        }
    }

    private void scrollToLines(int start, int end) {
        Layout layout = getLayout();
        ScrollContainer scrollView = getScrollView();

        if (layout == null ) return;

        // Pixel positions are the line index times getLineHeight, widened by half a line above the
        // start and below the end.
        int lineHeight = getLineHeight();
        int frameTop = scrollView.getScrollY();
        int visibleHeight = scrollView.getHeight();
        int frameBottom = frameTop + visibleHeight;
        int startLine = layout.getLineForOffset(start);
        int endLine = layout.getLineForOffset(end);
        int startPx = (int)((startLine - 0.5) * lineHeight);
        int endPx = (int)((endLine + 0.5) * lineHeight);
        int centerY = (startPx + endPx) / 2;
        int range = endPx - startPx;
        int targetScroll = centerY - visibleHeight / 2;

        if (range < visibleHeight / 2) targetScroll = startPx - visibleHeight / 4;

        int maxScroll = getHeight() - (scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom());
        int clampedTop;

        if (targetScroll <= 0) {
            clampedTop = 0;
        } else if (targetScroll > maxScroll) {
            clampedTop = maxScroll;
        } else {
            clampedTop = targetScroll;
        }

        int margin = visibleHeight / 5;
        // The range counts as visible only when it starts at or below the frame top and ends at
        // least a fifth of the visible height above the frame bottom.
        boolean inBounds = startPx >= frameTop && endPx <= frameBottom && endPx <= frameBottom - margin;

        // A set suppressScroll skips this one scroll and returns before instantScroll is cleared;
        // otherwise instantScroll chooses scrollTo over smoothScrollTo for this call only.
        if (clampedTop != frameTop && !inBounds) {
            if (suppressScroll) {
                suppressScroll = false;
                return;
            } else if (!instantScroll) {
                int scrollX = scrollView.getScrollX();
                scrollView.smoothScrollTo(scrollX, clampedTop);
            } else {
                scrollView.scrollTo(0, clampedTop);
            }
        } else {
            suppressScroll = false;
        }
        instantScroll = false;
    }
	
    /**
     * Routes single and double taps to the view's handlers. A long press on loaded text seeks to
     * the touched sentence and, when the seek succeeds, sends command 1100, as the double tap's
     * last branch does; the toast shows even when the seek fails.
     */
    protected class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return handleSingleTap(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return handleDoubleTap(event);
        }
        @Override
        public void onLongPress(MotionEvent event) {
            if (playback.pending == false && playback.body != null) {
                if (playback.length > 0) {
                    String message = LanguageCache.peekInstance().findEntry(15).text;
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    if (seekToTouch(event)) {
                        int cmd = 1100;
                        ZdbService.startCommand(getContext(), cmd);
                    }
                }
            }
        }
    }
}
