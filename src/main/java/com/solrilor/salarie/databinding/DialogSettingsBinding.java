/*
 * Binds the settings dialog layout, whose root is a ScrollView, to four text input fields. It
 * follows the same flow as the main screen binding: either inflate overload produces the root, and
 * bind looks up each input, building the object only when all four exist.
 */
package com.solrilor.salarie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solrilor.salarie.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogSettingsBinding implements ViewBinding {
   @NonNull
   private final ScrollView rootView;

   @NonNull
   public final TextInputEditText dlgInputEmployeeId;

   @NonNull
   public final TextInputEditText dlgInputReminder;

   @NonNull
   public final TextInputEditText dlgInputSiteId;

   @NonNull
   public final TextInputEditText dlgInputUrl;

   /**
    * Only bind calls this, so the four input fields are never null.
    */
   private DialogSettingsBinding(@NonNull ScrollView rootView,
       @NonNull TextInputEditText dlgInputEmployeeId, @NonNull TextInputEditText dlgInputReminder,
       @NonNull TextInputEditText dlgInputSiteId, @NonNull TextInputEditText dlgInputUrl) {
     this.rootView = rootView;
     this.dlgInputEmployeeId = dlgInputEmployeeId;
     this.dlgInputReminder = dlgInputReminder;
     this.dlgInputSiteId = dlgInputSiteId;
     this.dlgInputUrl = dlgInputUrl;
   }

   @Override
   @NonNull
   public ScrollView getRoot() {
     return rootView;
   }

   @NonNull
   public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     // Attachment is left to addView below so that the inflater returns the layout's own root,
     // which bind casts to ScrollView; a null parent with attachToParent true fails at addView.
     View root = inflater.inflate(R.layout.dialog_settings, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static DialogSettingsBinding bind(@NonNull View rootView) {
     // Any missing view breaks out of the block and reports its resource name.
     int id;
     missingId: {
       // A miss stops at the first absent input, in this order, leaving its ID in id for the error
       // message.
       id = R.id.dlgInputEmployeeId;
       TextInputEditText dlgInputEmployeeId = ViewBindings.findChildViewById(rootView, id);
       if (dlgInputEmployeeId == null) {
         break missingId;
       }

       id = R.id.dlgInputReminder;
       TextInputEditText dlgInputReminder = ViewBindings.findChildViewById(rootView, id);
       if (dlgInputReminder == null) {
         break missingId;
       }

       id = R.id.dlgInputSiteId;
       TextInputEditText dlgInputSiteId = ViewBindings.findChildViewById(rootView, id);
       if (dlgInputSiteId == null) {
         break missingId;
       }

       id = R.id.dlgInputUrl;
       TextInputEditText dlgInputUrl = ViewBindings.findChildViewById(rootView, id);
       if (dlgInputUrl == null) {
         break missingId;
       }

       // A root that is not a ScrollView makes this cast throw ClassCastException even when all
       // four inputs were found.
       return new DialogSettingsBinding((ScrollView) rootView, dlgInputEmployeeId, dlgInputReminder,
           dlgInputSiteId, dlgInputUrl);
     }
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
