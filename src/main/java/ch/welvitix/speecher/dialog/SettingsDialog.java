/*
 * Shows the app settings as a dialog whose view comes from onCreateView, so each control is read
 * from ScreenRepository when the view is built and written back as soon as the user changes it.
 * One click listener and one radio listener dispatch on view tags. Besides storing values, some
 * buttons act on the host directly: they keep the screen on, load the help text, open the system
 * TTS settings or open a web page. The display language is chosen in a ChoiceDialog whose answer
 * arrives in onLanguageSelected. setCallerId must set savedIndex before the view is built, since
 * both the layout and the choice attribute name depend on it, and refreshNeeded carries a font
 * size change through to onDismiss.
 */
package ch.welvitix.speecher.dialog;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.welvitix.speecher.ZdbSpeecherActivity;
import ch.welvitix.speecher.cache.DatabaseManager;
import ch.welvitix.speecher.cache.LanguageCache;
import ch.welvitix.speecher.cache.ScreenRepository;
import ch.welvitix.speecher.cache.ScreenRow;
import ch.welvitix.speecher.host.BaseDialogFragment;
import ch.welvitix.speecher.layout.LayoutBuilder;
import ch.welvitix.speecher.layout.LayoutSpec;
import ch.welvitix.speecher.zdbsrvc.SpeechText;
import ch.welvitix.speecher.zdbsrvc.ZdbService;

import java.util.ArrayList;

public class SettingsDialog
  extends BaseDialogFragment 
{
  DatabaseManager               databaseManager;
  private View.OnClickListener                clickListener;
  private RadioGroup.OnCheckedChangeListener               checkListener;
  private LayoutSpec            layoutHolder;

  /**
   * Set only by the radio listener and read in onDismiss; it starts false for each new instance.
   */
  boolean                       refreshNeeded = false;

  public SettingsDialog()
  {
    instances                   = 33;
    return;
  }

  /**
   * Each branch compares the clicked view's tag with one of the distinct tags wired in
   * onCreateView, so one click runs at most one branch.
   */
  private View.OnClickListener createClickListener()
  {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        String      btn;
        
        btn                     = (String) v.getTag();
        
        if ("cb_keepact".equals(btn))
        {
          CheckBox        cb;
          cb                      = (CheckBox) v;
          // The setting is stored and applied only when the checkbox state differs from the stored
          // value.
          if (ScreenRepository.existingInstance().getBoolValue(11, "1") != cb.isChecked())
          {
            boolean       status;

            status                = cb.isChecked();
            ScreenRepository.existingInstance().setBoolValue(11, "1", status, true);

            try
            {
              // The window flag is changed right away so the setting takes effect while the app
              // runs; any exception from it is ignored, and the stored value stays.
              Window view                  = host.getWindow();
              if (status && view != null)
              {
                view.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              } 
              else
              {
                if (view != null) view.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              }
            }
            catch (Exception ex)
            {
              ;
            }
          }
        }
        if ("cb_usenetworktts".equals(btn))
        {
          CheckBox        cb;
          boolean         status;
          View            v1;

          cb                      = (CheckBox) v;
          status                  = cb.isChecked();
          ScreenRepository.existingInstance().setBoolValue(11, "3", status, true);
          
          /**
           * Einstellungsfeld Wlan only Enable/Disable.
           */
          v1                      = getView();
          // The WLAN-only checkbox is enabled only while network TTS is on, the same rule
          // onCreateView applies at start; its own stored value is left unchanged.
          v1                      = v1.findViewWithTag("cb_usenetworkwlanonly");
          v1.setEnabled(status);
        }
        if ("cb_usenetworkwlanonly".equals(btn))
        {
          CheckBox        cb;
          boolean         status;
          cb                      = (CheckBox) v;
          status                  = cb.isChecked();
          ScreenRepository.existingInstance().setBoolValue(11, "4", status, true);
        }
        if ("cb_showhelp".equals(btn))
        {
          CheckBox        cb;
          cb                      = (CheckBox) v;
          ScreenRepository.existingInstance().setBoolValue(11, "2", cb.isChecked(), true);
        }
        if ("btnshowhelp".equals(btn))
        {
          ((ZdbSpeecherActivity) host).speechState.load(SpeechText.LoadSource.none, null, ((ZdbSpeecherActivity) host).speechState.getHelpText(), false);

          // After the help text is loaded into speechState, the service is started with command
          // 1103 and the settings dialog closes.
          ZdbService.startCommand(host.getApplicationContext(), 1103);

          dismiss();
        }
        if ("btntts".equals(btn))
        {        
          Intent    intent = new Intent();
          intent.setAction("com.android.settings.TTS_SETTINGS");
          
          // FLAG_ACTIVITY_NEW_TASK starts the system TTS settings screen in a task of its own.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        }
        if ("btnhomepage".equals(btn))
        {        
          // Opens the fixed web address with ACTION_VIEW in the app that handles it.
          Intent    intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.vendor.example/"));
          
          startActivity(intent);
        }
        if ("btndisplaylang".equals(btn))
        {
          FragmentManager             manager;
          ChoiceDialog                dlg; 
          ScreenRow                   item;
          String                      name;
          String                      attributeName;
          ArrayList<String>           values;
          
          manager = getFragmentManager();
          dlg     = new ChoiceDialog();
          
          item        = ScreenRepository.existingInstance().findById(savedIndex);
          
          // The choices are stored on the ScreenRow of savedIndex under a name built from that
          // index, such as "_7_btndisplaylang" for index 7. ChoiceDialog gets the row and that
          // name, and onLanguageSelected later matches the same name and clears it. The list order
          // matters: onLanguageSelected reads position 1 as DE and any other position as EN.
          attributeName = "_" + savedIndex + "_btndisplaylang";

          values      = new ArrayList<String>();
          values.add(LanguageCache.peekInstance().findEntry(62).text); // EN
          values.add(LanguageCache.peekInstance().findEntry(63).text); // DE
          item.setAttribute(attributeName, values);

          name                    = LanguageCache.peekInstance().findEntry(60).text; // language
          dlg.configure(30, attributeName, name, savedIndex, attributeName);
          dlg.show(manager, attributeName);
          dlg.setTargetFragment(SettingsDialog.this, 0);
        }
        return;
      }
    };
  }

  private View createContentView(ViewGroup container, boolean attach)
  {
    LayoutBuilder     bld;

    // Unlike the file dialogs, this method does not assign host; it must already be set when the
    // view is built.
    bld                         = new LayoutBuilder(host, container);
    layoutHolder                = bld.loadLayout(savedIndex);
    return bld.build(layoutHolder, attach);
  }

  /**
   * Maps the font size radio buttons rg1b1, rg1b2 and rg1b3 to sizes 0, 1 and 2. onCreateView
   * uses the same mapping in reverse, so the two must change together.
   */
  private RadioGroup.OnCheckedChangeListener createRadioListener()
  {
    return new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        String                    tag;
        
        tag                       = (String) group.getTag();
        // Only the group tagged "rg1" is handled; checkedId is a view id, so the checked button is
        // looked up to read its tag.
        if ("rg1".equals(tag))
        {
          String        stag;
          View          view;
          
          view                    = getView();
          view                    = view.findViewById(checkedId);
          stag                    = (String) view.getTag();

          // A tag other than the three known ones keeps fontSize at 0.
          int fontSize = 0;
          if ("rg1b1".equals(stag))
          {
          }
          if ("rg1b2".equals(stag))
          {
            fontSize              = 1;
          }
          if ("rg1b3".equals(stag))
          {
            fontSize              = 2;
          }

          ScreenRepository.existingInstance().setIntValue(16, "5", fontSize, true);
          
          // The font size is not applied live; the flag makes onDismiss refresh the text view when
          // the dialog closes.
          refreshNeeded           = true;
        }
        return;
      }
    };
  }

  /**
   * Builds multi-line text such as "Version: <name> (<code>)", then "TTS Engine: <name>", "Default
   * Language: SYSTEM" and "Content Language: de". If the package lookup fails, the first line is
   * just "Version: ". The engine and content language lines appear only when those values are
   * non-null, and the default language falls back to "SYSTEM" when none is stored.
   */
  private String buildVersionInfo()
  {
    PackageInfo     pinfo;
    String          vinfo;
    String          vengine;
    String          vdefaultLanguage;

    vinfo                       = "Version: ";
    try
    {
      pinfo                     = host.getPackageManager().getPackageInfo(host.getPackageName(), 0);
      vinfo                     += pinfo.versionName + " (" + pinfo.versionCode + ")";
    }
    catch (PackageManager.NameNotFoundException ex)
    {
      ;
    }

    if (((ZdbSpeecherActivity) host).getTtsManager().getTts().getEngineName() != null)
    {
      vengine                   = vinfo + "\nTTS Engine: " + ((ZdbSpeecherActivity) host).getTtsManager().getTts().getEngineName();
    } 
    else
    {
      vengine                   = vinfo;
    }
  
    vdefaultLanguage            = ScreenRepository.existingInstance().getStringValue(11, "13");
    if (vdefaultLanguage == null || vdefaultLanguage.length() == 0)
    {
      vdefaultLanguage          = "SYSTEM";
    }
    vengine                     += "\nDefault Language: " + vdefaultLanguage;

    if (((ZdbSpeecherActivity) host).getTtsManager().getTts().getCurrentLocale() != null && ((ZdbSpeecherActivity) host).getTtsManager().getTts().getCurrentLocale().getLanguage() != null)
    {
      vengine                   += "\nContent Language: " + ((ZdbSpeecherActivity) host).getTtsManager().getTts().getCurrentLocale().getLanguage();
    } 
    return vengine;
  }


  public void setCallerId(int savedIndex)
  {
    // Must be called before the dialog is shown, since savedIndex picks the layout and names the
    // language choice attribute.
    this.savedIndex             = savedIndex;
    return;
  }

  public void onLanguageSelected(String code, int position, String selectedItem, int rowNr, String attributeName)
  {
    // clear the choice attribute
    ScreenRow            row;
    // The stored choice list is removed from its row for every answer, before the code is checked.
    row                        = ScreenRepository.existingInstance().findById(rowNr);
    row.setAttribute(attributeName, null);

    String name = "_" + savedIndex + "_btndisplaylang";
    // Only the answer to this dialog's own language choice is acted on. Position 1 stores and
    // applies "de", and every other position gives "en".
    if (name.equals(code))
    {
      if (position == 1) // DE
      {
        ScreenRepository.existingInstance().setStringValue(20, "12", "de", true);
        LanguageCache.peekInstance().setLanguage("de");
      }
      else  // default is EN
      {
        ScreenRepository.existingInstance().setStringValue(20, "12", "en", true);
        LanguageCache.peekInstance().setLanguage("en");
      }

      // The dialog closes first, then invalidateOptionsMenu makes the activity build its options
      // menu again after the language change.
      dismiss();
      host.invalidateOptionsMenu();
    }
    return;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    return;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    CheckBox cbKeepActive;
    CheckBox cbShowHelp;
    CheckBox cbUseNetworkTTS;
    CheckBox cbUseNetworkTTSWlanOnly;
    Button   btnShowHelp;
    Button   btnTTSettings;
    Button   btnHomepage;
    Button   btnDisplayLang;

    View     view;
    int      bid;
    int      fontSize;
    RadioGroup      rgcp;

    TextView        tvinfo;


    // Allgemeine Initialisierung ###
    view                        = createContentView(container, false);
    databaseManager             = DatabaseManager.getExistingInstance();
    clickListener               = createClickListener();
    checkListener               = createRadioListener();
    
    // Set display-attributes ###
    cbKeepActive                = (CheckBox) view.findViewWithTag("cb_keepact");
    // setChecked does not fire an OnClickListener, so filling in the stored state writes nothing
    // back.
    cbKeepActive.setChecked(ScreenRepository.existingInstance().getBoolValue(11, "1"));
    cbKeepActive.setOnClickListener(clickListener);

    rgcp                        = (RadioGroup) view.findViewWithTag("rg1");
    fontSize                    = ScreenRepository.existingInstance().getIntValue(16, "5");
    bid                         = 0;
    // If the stored font size is not 0, 1 or 2, bid stays 0 and the radio group is left with no
    // button checked.
    if (fontSize == 0) bid      = view.findViewWithTag("rg1b1").getId();
    if (fontSize == 1) bid      = view.findViewWithTag("rg1b2").getId();
    if (fontSize == 2) bid      = view.findViewWithTag("rg1b3").getId();
    rgcp.check(bid);
    // The listener is attached after check(), so setting the starting state does not store the
    // font size or set refreshNeeded.
    rgcp.setOnCheckedChangeListener(checkListener);

    cbUseNetworkTTS             = (CheckBox) view.findViewWithTag("cb_usenetworktts");
    boolean status              = ScreenRepository.existingInstance().getBoolValue(11, "3");
    cbUseNetworkTTS.setChecked(status);
    cbUseNetworkTTS.setOnClickListener(clickListener);

    cbUseNetworkTTSWlanOnly     = (CheckBox) view.findViewWithTag("cb_usenetworkwlanonly");
    cbUseNetworkTTSWlanOnly.setChecked(ScreenRepository.existingInstance().getBoolValue(11, "4"));
    // Enabled from the network TTS value, matching the rule the click listener keeps.
    cbUseNetworkTTSWlanOnly.setEnabled(status);
    cbUseNetworkTTSWlanOnly.setOnClickListener(clickListener);

    cbShowHelp                  = (CheckBox) view.findViewWithTag("cb_showhelp");
    cbShowHelp.setChecked(ScreenRepository.existingInstance().getBoolValue(11, "2"));
    cbShowHelp.setOnClickListener(clickListener);

    btnShowHelp                 = (Button) view.findViewWithTag("btnshowhelp");
    btnShowHelp.setOnClickListener(clickListener);

    btnTTSettings               = (Button) view.findViewWithTag("btntts");
    btnTTSettings.setOnClickListener(clickListener);

    btnHomepage                 = (Button) view.findViewWithTag("btnhomepage");
    btnHomepage.setOnClickListener(clickListener);

    btnDisplayLang              = (Button) view.findViewWithTag("btndisplaylang");
    btnDisplayLang.setOnClickListener(clickListener);

    tvinfo                      = (TextView) view.findViewWithTag("tvinfo");
    // The info text is built once each time the view is created.
    tvinfo.setText(buildVersionInfo());

    // The title is set on the dialog that hosts this view, which exists when the fragment is shown
    // as a dialog.
    getDialog().setTitle(LanguageCache.peekInstance().findEntry(48).text);

    return view;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);

    // The text view is refreshed only if the font size changed while the dialog was open.
    if (this.refreshNeeded)
      ( (ZdbSpeecherActivity) host).refreshTextView();
    return;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    return;
  }
}
