/*
 * Holds direct references to the views of the file-manager fragment's layout, looked up once from
 * its root so that callers reach them by field. inflate builds the view tree and passes it to
 * bind, which finds each child by its id and casts the root to LinearLayout.
 */
package com.mellalor.filemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellalor.filemanager.R;

/** View binding for res/layout/fragment_file_manager.xml, written in the form that the generator gives. */
public final class FragmentFileManagerBinding {
  /**
   * The top view of the layout, which getRoot returns for the fragment to use as its view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonStartWebServer;

  @NonNull
  public final TextView ipaddrcontent;

  @NonNull
  public final TextView ipaddrcontenticon;

  @NonNull
  public final TextView ipaddrlabel;

  @NonNull
  public final TextView textviewSetting;

  @NonNull
  public final TextView textviewStatus;

  /**
   * Private, so instances come only from bind, which fills every field.
   */
  private FragmentFileManagerBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonStartWebServer, @NonNull TextView ipaddrcontent,
      @NonNull TextView ipaddrcontenticon, @NonNull TextView ipaddrlabel,
      @NonNull TextView textviewSetting, @NonNull TextView textviewStatus) {
    this.rootView = rootView;
    this.buttonStartWebServer = buttonStartWebServer;
    this.ipaddrcontent = ipaddrcontent;
    this.ipaddrcontenticon = ipaddrcontenticon;
    this.ipaddrlabel = ipaddrlabel;
    this.textviewSetting = textviewSetting;
    this.textviewStatus = textviewStatus;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFileManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so attachToParent alone decides whether parent.addView runs.
    // parent must be non-null when that flag is true.
    View root = inflater.inflate(R.layout.fragment_file_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFileManagerBinding bind(@NonNull View rootView) {
    // The cast needs the layout's root to be a LinearLayout, otherwise it throws
    // ClassCastException. Each child is found by its id in the inflated tree.
    return new FragmentFileManagerBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.button_start_web_server),
        rootView.findViewById(R.id.ipaddrcontent),
        rootView.findViewById(R.id.ipaddrcontenticon),
        rootView.findViewById(R.id.ipaddrlabel),
        rootView.findViewById(R.id.textview_setting),
        rootView.findViewById(R.id.textview_status));
  }
}
