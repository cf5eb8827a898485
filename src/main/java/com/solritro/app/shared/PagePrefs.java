/*
 * Shows the settings page and applies its values when the user goes back. Entering inflates the
 * layout, hides four tablet-only rows on other devices, and loads the checkboxes from main.prefs,
 * except the start box, which reflects whether ProxyService is running. The start and IPv6 boxes
 * act at once through their listeners, while the other boxes and the log level field are read only
 * in back. back validates the log level text, applies it to feat, copies the boxes into main.prefs
 * and stores them, and returns to the home page only when all of this succeeds. The log level text
 * packs two 32-bit masks and a checksum into letters; parse reads this format and create writes
 * it.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.util.List;

public class PagePrefs extends Page {

    
    /**
     * Maps each 4-bit value from 0 to 15 to the letter at that index; parse uses indexOf for the
     * reverse.
     */
    private static final String ALPHABET = "abcdefghkopqstxz";
    protected static final int ID = 3;
    private LiteDummy liteDummy = new LiteDummy();
    private CommDummy commDummy = new CommDummy();
    private TextView prefsLogLevelError;
    EditText prefsLogLevel;
    Button prefsLogLevelClear;
    private CheckBox prefsStrip;
    private CheckBox prefsNative;
    private CheckBox prefsIpv6;
    private CheckBox prefsOnBoot;
    private CheckBox prefsStart;
    

    protected PagePrefs(Context context, LayoutInflater layoutInflater, 
            Feat feat, Main main, Handler handler) {
        super(context, layoutInflater, feat, main, handler);
    }
    

    /**
     * Encodes the two masks as 23 characters: two checksum letters, then the 16 nibbles of log
     * followed by those of context, most significant first. The checksum is a pair of running sums
     * mod 16, with weak starting at 1. Example: log 0x1 and context 0 give weak 2 and strong 25,
     * so the letters are "c" and "o" and the string is coa.aaa.aaa.baa.aaa.aaa.
     */
    private String create(int log, int context) {
        feat.debug("Log mask is 0x", Integer.toHexString(log), ", context " +
                "mask is 0x", Integer.toHexString(context));
        int weak = 1;
        int strong = 0;
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        
        for (int iteration = 0; iteration < 2; iteration++) {
            
            int mask;
            if (iteration == 0) {
                mask = log;
            } else {
                mask = context;
            }
            
            for (int shift = 28; shift >= 0; shift-= 4) {
                int nibble = (mask >> shift) & 0xf;
                char newChar = ALPHABET.charAt(nibble);
                // index counts every character written, and a dot goes in whenever it reaches 1,
                // 5, 9, 13 or 17. This gives one leading nibble and then groups of three; the two
                // checksum letters later complete the first group, making six groups of three.
                if (index % 4 == 1) {
                    buffer.append('.');
                    index++;
                }
                buffer.append(newChar);
                weak += nibble;
                strong += weak;
                index++;
            }
        }
        
        int check = ((weak & 0xf) << 4) | (strong & 0xf);
        feat.debug("Checksum is ", check);
        // strong is inserted first, so weak ends up at position 0.
        buffer.insert(0, ALPHABET.charAt(strong & 0xf));
        buffer.insert(0, ALPHABET.charAt(weak & 0xf));
        
        String level = buffer.toString();
        feat.debug("Log level string is ", level);
        
        return level;
    }

    
    /**
     * Returns {log, context} for a string laid out as create writes it. It returns null on a wrong
     * length, a missing dot, a letter outside ALPHABET or a checksum mismatch. The input is
     * lowercased first, so uppercase letters are accepted.
     */
    private int[] parse(String level) {
        if (level.length() != 23) {
            feat.debug("Log level string has invalid length");
            return null;
        }
        if (level.charAt(3) != '.' || level.charAt(7) != '.' || 
                level.charAt(11) != '.' || level.charAt(15) != '.' ||
                level.charAt(19) != '.') {
            feat.debug("Log level string lacks dashes");
            return null;
        }
        
        int index = 0;
        int weak = 1;
        int strong = 0;
        int[] masks = new int[2];

        int check = 0;
        int log = 0;
        int context = 0;
        String lowerCaseLevel = level.toLowerCase();
        
        // Six groups of three characters, separated by dots
        for (int iteration = 0; iteration < 6; iteration++) {
            
            for (int counter = 0; counter < 3; counter++) {
                char newChar = lowerCaseLevel.charAt(index);
                int nibble = ALPHABET.indexOf(newChar);
                
                if (nibble >= 0) {
                    
                    // Positions 0 and 1 hold the checksum. Positions 2 to 12 hold the eight log
                    // nibbles and positions 13 to 22 the eight context nibbles, with the dots at
                    // 3, 7, 11, 15 and 19 skipped. Shifting in eight nibbles fills each int.
                    if (index < 2) {
                        check = (check << 4) | nibble;
                    } else {
                        if (index < 13) {
                            log = (log << 4) | nibble;
                        } else {
                            context = (context << 4) | nibble;
                        }
                        weak += nibble;
                        strong += weak;
                    }
                    
                    index++;
                } else {
                    feat.debug("Invalid character \"", newChar, "\" at " +
                    		"index ", index);
                     return null;
                }
                
            }
            
            // Steps over the dot after each group; after the last group, index passes the end but
            // is not read again.
            index++;
        }

        int expect = ((weak & 0xf) << 4) | (strong & 0xf);
        feat.debug("Log mask is 0x", Integer.toHexString(log), ", context " +
                "mask is 0x", Integer.toHexString(context), ", checksum is ", 
                check, ", expected checksum is ", expect);
        
        // The sums cover only the 16 mask nibbles, the same ones create summed, so a valid string
        // reproduces its own checksum.
        if (check == expect) {
            masks[0] = log;
            masks[1] = context;
            return masks;
        } else {
            feat.debug("Checksum error");
            return null;
        }
        
    }
    
    
    @Override
    protected void enter() {
        feat.debug("Entering prefs page");
        main.setContentView(R.layout.prefs);
        
        prefsStart = (CheckBox)main.findViewById(R.id.prefsStart);
        prefsOnBoot = (CheckBox)main.findViewById(R.id.prefsOnBoot);
        prefsIpv6 = (CheckBox)main.findViewById(R.id.prefsIpv6);
        
        prefsNative = (CheckBox)main.findViewById(R.id.prefsNative);
        prefsStrip = (CheckBox)main.findViewById(R.id.prefsStrip);
        prefsLogLevel = (EditText)main.findViewById(R.id.prefsLogLevel);
        prefsLogLevelClear = (Button)main.findViewById(R.id.prefsLogLevelClear);
        prefsLogLevelError = (TextView)main.findViewById(R.id.prefsLogLevelError);

        if (!feat.isTablet()) {
            feat.debug("Hiding tablet-only setting");
            FrameLayout frame;
            frame = (FrameLayout)main.findViewById(R.id.tabletOnly1);
            frame.setVisibility(View.GONE);
            frame = (FrameLayout)main.findViewById(R.id.tabletOnly2);
            frame.setVisibility(View.GONE);
            
            frame = (FrameLayout)main.findViewById(R.id.tabletOnly3);
            frame.setVisibility(View.GONE);
            frame = (FrameLayout)main.findViewById(R.id.tabletOnly4);
            frame.setVisibility(View.GONE);
        }
        
        feat.debug("Retrieving running services");
        ActivityManager activMan = (ActivityManager)main.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> services = 
                activMan.getRunningServices(Integer.MAX_VALUE);
        // The service state is read from the system rather than from prefs, so the box matches
        // what is actually running.
        String className = ProxyService.class.getName();
        boolean serviceRunning = false;
        feat.debug("Looking for ", className);
        for (RunningServiceInfo service: services) {
            if (service.service.getClassName().equals(className)) {
                feat.debug("Found service");
                serviceRunning = true;
                break;
            }
        }

        // Set before the listener is attached, so loading the state does not start or stop the
        // service.
        prefsStart.setChecked(serviceRunning);
        prefsStart.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent = new Intent(context, ProxyService.class);
                if (isChecked) {
                    feat.debug("User turned prefs start checkbox on");
                    context.startService(intent);
                } else {
                    feat.debug("User turned prefs start checkbox off");
                    context.stopService(intent);
                }
            }
        });
        prefsOnBoot.setChecked(main.prefs.startOnBoot);
        
        // Also set before its listener, so loading does not call filterIpv6; user changes apply at
        // once and are saved to prefs in back.
        prefsIpv6.setChecked(main.prefs.filterIpv6);
        prefsIpv6.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    feat.debug("User turned prefs IPv6 checkbox on");
                    feat.filterIpv6(true);
                } else {
                    feat.debug("User turned prefs IPv6 checkbox off");
                    feat.filterIpv6(false);
                }
                
            }
        });
        
        prefsNative.setChecked(main.prefs.startNative);
        prefsStrip.setChecked(main.prefs.stripLogin);
        
        prefsLogLevel.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, 
                    int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, 
                    int after) {
            }
            
            // The clear button is shown only while the field has text.
            @Override
            public void afterTextChanged(Editable s) {
                feat.debug("Log level text changed to \"", s, "\"");
                int length = s.length();
                if (length > 0) {
                    prefsLogLevelClear.setVisibility(View.VISIBLE);
                } else {
                    prefsLogLevelClear.setVisibility(View.GONE);
                }
            }
        });

        prefsLogLevelClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                feat.debug("User clicked prefs log level clear button");
                prefsLogLevel.setText("");
            }
        });
        
        // Both are hidden at start; the error label is shown again only by a failed parse in back.
        prefsLogLevelClear.setVisibility(View.GONE);
        prefsLogLevelError.setVisibility(View.GONE);
        
    }

    @Override
    protected boolean leave(boolean finishing) {
        feat.debug("Leaving prefs page");
        return false;
    }

    /**
     * A single dot resets the log masks. Any other non-empty text must parse, or else the error
     * label is shown and the method returns before saving prefs or leaving, so the user can
     * correct it. An empty field leaves the masks unchanged.
     */
    @Override
    protected void back() {
        feat.debug("Back button on prefs page");
        prefsLogLevelError.setVisibility(View.GONE);
        String levelValue = prefsLogLevel.getText().toString();
        if (levelValue.length() > 0) {
            if (levelValue.equals(".")) {
                feat.debug("Log mask reset");
                feat.resetLogMasks();
            } else {
                feat.debug("Parsing log level string");
                int[] masks = parse(levelValue);
                if (masks == null) {
                    feat.debug("Invalid log level string");
                    prefsLogLevelError.setVisibility(View.VISIBLE);
                    return;
                }
                feat.setLogMasks(masks[0], masks[1]);
            }
            String message = main.getString(R.string.prefsLogLevelAccepted);
            main.showToast(message, true);
        } else {
            feat.debug("No log level string");
        }
        main.prefs.startOnBoot = prefsOnBoot.isChecked();
        main.prefs.filterIpv6 = prefsIpv6.isChecked();
        main.prefs.startNative = prefsNative.isChecked();
        main.prefs.stripLogin = prefsStrip.isChecked();
        
        // On a store failure the page stays open and shows a message, so back can be tried again.
        if (!main.prefs.store()) {
            feat.error("Error storing prefs");
            String message = main.getString(R.string.prefsSaveError);
            main.showToast(message, true);
        } else {
            feat.debug("Prefs stored");
            main.switchPage(PageHome.ID);
        }
    }

}
