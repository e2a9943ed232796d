/*
 * Runs a WebServer over the external storage root and shows its address and recent operations.
 * onViewCreated wires the start button, a clickable settings link, copy and share actions on the
 * URL, and the Wi-Fi name label. It also registers with MainActivity for SSID changes and sets
 * itself as MainActivity's externalStoragePermissionListener. startWebServer starts or stops the
 * static server, and on start it registers this fragment so the server's onUpdateUI calls replace
 * the status text with an operation log. onDestroyView removes both registrations before it drops
 * the binding.
 */
package com.mellalor.filemanager;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.mellalor.filemanager.databinding.FragmentFileManagerBinding;

import java.io.File;
import java.util.ArrayList;

/**
 * WiFiNameChangeListener lets MainActivity push SSID changes through wifiNameChanged, and
 * UIListener lets the WebServer push its operation list through onUpdateUI.
 */
public class FileManagerFragment extends Fragment implements WiFiNameChangeListener, UIListener{

    private static String TAG = "FileManagerFragment";
    private static WebServer server = null;
    private FragmentFileManagerBinding binding;
    private static boolean mWebServerStarted = false;
    /**
     * Holds the port that the last successful start bound to, and stays 0 until one succeeds in
     * this instance.
     */
    private int mPortNum = 0;

    /**
     * Caches the server URL. startWebServer sets it on success, and the URL click handlers build
     * it lazily if it is still null.
     */
    private String mPath = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentFileManagerBinding.inflate(inflater, container, false);
        return binding.getRoot();

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds this fragment to MainActivity's Wi-Fi listeners, so wifiNameChanged can run at any
        // time until onDestroyView removes it.
        MainActivity.addWifiNameChangeListener(this);
        MainActivity.externalStoragePermissionListener = this;
        binding.buttonStartWebServer.setOnClickListener(v -> {

            // Without the permissions this asks for them and returns. MainActivity starts the
            // server once the user grants them.
            if (!checkStoragePermissions(getActivity()))
                return;

            startWebServer();


        });

        String txt = getString(R.string.action_settings);
        SpannableString ss = new SpannableString(txt);
        // Tapping anywhere in the settings text opens SettingActivity, because the span covers the
        // whole string from 0 to txt.length().
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(getActivity(), SettingActivity.class);
                startActivity(i);
            }
        };

        ss.setSpan(clickableSpan, 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new BackgroundColorSpan(Color.WHITE), 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.GRAY) , 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        binding.textviewSetting.setText(ss);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod, so without
        // this line the settings link would do nothing.
        binding.textviewSetting.setMovementMethod(LinkMovementMethod.getInstance());

        binding.ipaddrcontent.setOnClickListener(v -> {

            // mWebServerStarted is static, so this check follows the shared server state and not
            // this view's history.
            if (!mWebServerStarted)
                return;

            if (null == mPath)
                mPath = "http://" + Helper.wifiIpAddress(getActivity()) + ":" + mPortNum;


            copy2clipboard(mPath);
            Toast.makeText(getActivity(), R.string.url_copied_2_clipboard, Toast.LENGTH_LONG).show();

        });

        binding.ipaddrcontenticon.setOnClickListener(v -> {

            if (!mWebServerStarted)
                return;

            if (null == mPath)
                mPath = "http://" + Helper.wifiIpAddress(getActivity()) + ":" + mPortNum;

            // Sends a plain ACTION_SEND intent straight to startActivity, so the system picks the
            // receiving app.
            shareContent(mPath);


        });


        /* Set wifi name*/
        String wifiName = MainActivity.wifiname;
        TextView t = view.findViewById(R.id.textview_wifi_name);
        WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A disabled radio shows a red short notice. Otherwise the label is gray and shows the
        // SSID, or the unavailable text when the name is null or empty.
        if (!wifiManager.isWifiEnabled()){
            t.setTextColor(Color.RED);
            t.setText(getResources().getString(R.string.no_wifi_available_short));
        }
        else{
            t.setTextColor(Color.GRAY);
            if (null != wifiName && wifiName.length() > 0) {
                t.setText(wifiName);

            } else {

                t.setText(getResources().getString(R.string.wifinameunavailable));
            }
        }
    }

    /**
     * Toggles the server. A press while stopped starts it, and a press while started stops it.
     * mWebServerStarted and server are static, so every instance of this fragment shares them.
     */
    public void startWebServer()
    {
        String rootPath;

        File file = Environment.getExternalStorageDirectory();

        rootPath = file.getAbsolutePath();
        if(!mWebServerStarted)
        {
            int i;
            // Each start begins again from the configured port, so a stop and restart retries the
            // configured port first.
            mPortNum = SettingUtil.getPortNum(getActivity());
            // Try successive ports until one can be bound
            for(i = 0; i < 50; i++)
            {
                try
                {
                    // A new WebServer is built on every attempt. A BindException or any other
                    // exception skips the UI updates and falls through to the port increment
                    // below.
                    server = new WebServer(rootPath, getActivity(), mPortNum);
                    server.start();
                    server.register4UIUpdate(this);
                    mPath = "http://" + Helper.wifiIpAddress(getActivity()) + ":" + mPortNum;
                    setLabel(getActivity().getString(R.string.type_in_browser_Str) + mPath);
                    binding.ipaddrlabel.setVisibility(View.VISIBLE);
                    binding.ipaddrcontent.setVisibility(View.VISIBLE);
                    binding.ipaddrcontenticon.setVisibility(View.VISIBLE);

                    binding.ipaddrcontent.setText(mPath);
                    binding.textviewStatus.setGravity(Gravity.CENTER);
                    binding.textviewStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // The status line gets the label text but is then hidden, so only the URL
                    // views stay on screen until onUpdateUI shows the log.
                    binding.textviewStatus.setVisibility(View.GONE);
                    binding.textviewSetting.setVisibility(View.INVISIBLE);
                    break;
                }
                catch(java.net.BindException e)
                {
                    Log.e("web server start", "port binded: " + mPortNum);
                }
                catch(Exception e)
                {
                    Log.e("web server start", "", e);
                }

                mPortNum++;
            }

            // i reaches 50 only when no attempt reached the break. The early return skips the flag
            // flip, so the state stays stopped. The toast reports the configured port, not the
            // last port tried.
            if(i >= 50)
            {
                Toast.makeText(getActivity(), String.format(getString(R.string.port_occupied), SettingUtil.getPortNum(getActivity())), Toast.LENGTH_LONG).show();
                return;
            }

            binding.buttonStartWebServer.setText(R.string.stop_server_button_lable);
        }
        else
        {

            if(null != server)
            {
                // Unregistering first means teardown and stop cannot trigger onUpdateUI on this
                // fragment.
                server.Unregister4UIUpdate(this);
                server.teardown();
                server.stop();

            }

            binding.buttonStartWebServer.setText(R.string.start_server_button_lable);
            binding.textviewStatus.setText(getActivity().getString(R.string.initial_status_label));
            binding.textviewSetting.setVisibility(View.VISIBLE);
            binding.ipaddrlabel.setVisibility(View.GONE);
            binding.ipaddrcontent.setVisibility(View.GONE);
            binding.ipaddrcontenticon.setVisibility(View.GONE);
        }

        // Reached only after a successful start or after a stop, because the failure branch
        // returned above.
        mWebServerStarted = !mWebServerStarted;
    }

    @Override
    public void onDestroyView() {
        // The listeners are removed before binding is cleared, so no Wi-Fi change or server report
        // reaches a fragment whose views are gone.
        MainActivity.removeWifiNameChangeListener(this);
        if (null != server)
            server.Unregister4UIUpdate(this);
        super.onDestroyView();

        binding = null;
    }

    /**
     * Returns true only when both read and write storage are granted. Otherwise it asks for both
     * with MainActivity.REQUEST_STORAGE and returns false.
     */
    public boolean checkStoragePermissions(Activity activity) {
        // WRITE and READ storage are checked separately. If either one is missing, both are
        // requested together.
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission2 != PackageManager.PERMISSION_GRANTED
                || permission1 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    MainActivity.REQUEST_STORAGE
            );

            return false;
        }

        return true;
    }

    /**
     * Any caller that wants the URL views visible must set their visibility after this call,
     * because it always hides them.
     */
    public void setLabel(String aLabel) {


        if (binding.textviewStatus != null) {
            binding.textviewStatus.setText(aLabel);
            binding.ipaddrlabel.setVisibility(View.GONE);
            binding.ipaddrcontent.setVisibility(View.GONE);
            binding.ipaddrcontenticon.setVisibility(View.GONE);
        }

    }

    @Override
    public void wifiNameChanged(String ssid) {
        // Finds the label through the activity's view tree and not through the binding.
        TextView t = getActivity().findViewById(R.id.textview_wifi_name);
        t.setTextColor(Color.GRAY);
        if (null != ssid && ssid.length() > 0) {

            t.setText(ssid);

        } else {
            t.setText(getResources().getString(R.string.wifinameunavailable));
            // The radio state is checked only when the SSID is empty. A failure in the lookup is
            // logged and leaves the unavailable text in place.
            try {
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                if (!wifiManager.isWifiEnabled()) {

                    t.setTextColor(Color.RED);
                    t.setText(getResources().getString(R.string.no_wifi_available_short));

                }
            } catch (Exception e) {
                Log.e(TAG, "buttonServer", e);
            }
        }
    }


    @Override
    public void onUpdateUI(ArrayList<String> oplist) {
        // runOnUiThread lets the server call this method from a non-UI thread, because the view
        // updates below must run on the UI thread.
        getActivity().runOnUiThread(() -> {

            try {
                StringBuilder sb = new StringBuilder();
                int i, count;

                // Show at most the 50 newest entries, newest first
                if (null != oplist) {

                    count = oplist.size();
                    // count is reused as a counter of appended lines. With 60 entries, indices 59
                    // down to 10 are appended, and at index 9 count reaches 51 and the loop
                    // breaks. A null list shows empty text.
                    for (i = count - 1, count = 0; i >= 0; i--) {
                        count++;
                        if (count <= 50)
                            sb.append(oplist.get(i) + "\n");
                        else
                            break;
                    }
                }

                binding.textviewStatus.setVisibility(View.VISIBLE);

                binding.textviewStatus.setGravity(Gravity.LEFT);
                binding.textviewStatus.setText(sb.toString());
                binding.textviewStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Makes the log scrollable, since 50 lines can be taller than the status view.
                binding.textviewStatus.setMovementMethod(new ScrollingMovementMethod());
                binding.ipaddrlabel.setVisibility(View.GONE);
                binding.ipaddrcontent.setVisibility(View.GONE);
                binding.ipaddrcontenticon.setVisibility(View.GONE);

            } catch (Exception e) {
                Log.e(TAG, "onUpdateUI", e);
            }

        });

    }

    private void copy2clipboard(String aString) {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The URL is used as both the clip's label and its text.
        cm.setPrimaryClip(ClipData.newPlainText(aString, aString));
    }

    private void shareContent(String aString) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, aString);
        share.setType("text/plain");
        startActivity(share);
    }
}
