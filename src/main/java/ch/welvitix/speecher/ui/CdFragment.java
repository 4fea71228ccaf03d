/*
 * configure sets the screen id before the view is made. onCreateView takes the speech text and TTS
 * controller from the host activity rather than from configure, looks up the scroll container and
 * text view by fixed ids, and sizes the text by the font scale. onResume forces a refresh of the
 * text view, which exists only after onCreateView has run.
 */
package ch.welvitix.speecher.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.host.BaseFragment;
import ch.welvitix.speecher.layout.HighlightTextView;
import ch.welvitix.speecher.layout.LayoutBuilder;
import ch.welvitix.speecher.layout.LayoutSpec;
import ch.welvitix.speecher.layout.ScrollContainer;
import ch.welvitix.speecher.zdbsrvc.SpeechText;
import ch.welvitix.speecher.zdbsrvc.TtsController;

/**
 * Screen fragment that builds its layout from the stored layout spec for savedIndex and hosts a
 * HighlightTextView bound to the speech text and TTS controller.
 */
public class CdFragment extends BaseFragment {

    SpeechText speechText;
    TtsController ttsController;

    private LayoutSpec rowModel;

    private ScrollContainer scrollView;

    private HighlightTextView textView;

    public HighlightTextView getTextView() {
        return textView;
    }

    public CdFragment() {
        instances=25;
    }

    public void configure(int screenId, SpeechText speechText, TtsController ttsController) {
        savedIndex = screenId;
        this.speechText = speechText;
        this.ttsController = ttsController;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstance) {
        // Overwrites the values passed to configure; host must be a ZdbSpeecherActivity or the
        // cast throws.
        speechText = ((ZdbSpeecherActivity) host).speechState;
        ttsController = ((ZdbSpeecherActivity) host).getTtsManager();

        View layout = createView(parent, false);
        // Views 15 and 16 must exist in the layout built for savedIndex, and view 16 must be a
        // HighlightTextView for the cast to succeed.
        scrollView = layout.findViewById(15);

        textView = (HighlightTextView) layout.findViewById(16);
        textView.bind(speechText, ttsController);
        // Base size of 14sp is scaled by the font scale, e.g. a scale of 1.5 gives 21sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f *  speechText.getFontScale());

        return layout;
    }

    private View createView(ViewGroup parent, boolean isAttachRoot) {
        LayoutBuilder screenBuilder = new LayoutBuilder(host, parent);
        // The spec is chosen by savedIndex, so configure has to run before the view is created.
        // The loaded spec is kept in rowModel.
        rowModel  =  screenBuilder.loadLayout(savedIndex);
        return screenBuilder.build(rowModel, isAttachRoot);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the foreground. textView is set in onCreateView, which the
        // fragment lifecycle runs before onResume.
        textView.needsRefresh = true;
        textView.refresh();
    }

}
