/*
 * Wraps the main activity layout: it inflates or receives the layout's root view, looks up twelve
 * child views by resource ID, and exposes them as final fields so callers read views without their
 * own lookups. Both inflate overloads end in bind, which is the one place views are found and
 * checked, so a binding object exists only if every lookup succeeded. The root is kept separately
 * and returned by getRoot.
 */
package com.solrilor.salarie.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solrilor.salarie.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMainBinding implements ViewBinding {
   /**
    * The root is stored as a ConstraintLayout because bind casts the passed view to that type; it
    * is private and reached only through getRoot.
    */
   @NonNull
   private final ConstraintLayout rootView;

   /**
    * Each view field is set once in the constructor and is non-null, since bind refuses to build
    * the binding when any lookup returns null.
    */
   @NonNull
   public final AnalogClock analogClock;

   @NonNull
   public final LinearLayout appHeader;

   @NonNull
   public final AppCompatImageButton btnOpenSettings;

   @NonNull
   public final MaterialButton btnPointageToggle;

   @NonNull
   public final FloatingActionButton fabSync;

   @NonNull
   public final LinearLayout footerStrip;

   @NonNull
   public final NestedScrollView scrollMain;

   @NonNull
   public final TextView textDeviceId;

   @NonNull
   public final TextView textFooterBrand;

   @NonNull
   public final TextView textStatus;

   @NonNull
   public final TextView textTimer;

   @NonNull
   public final View viewStatusDot;

   /**
    * Private so that instances come only from bind, after every view has been found.
    */
   private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull AnalogClock analogClock,
       @NonNull LinearLayout appHeader, @NonNull AppCompatImageButton btnOpenSettings,
       @NonNull MaterialButton btnPointageToggle, @NonNull FloatingActionButton fabSync,
       @NonNull LinearLayout footerStrip, @NonNull NestedScrollView scrollMain,
       @NonNull TextView textDeviceId, @NonNull TextView textFooterBrand, @NonNull TextView textStatus,
       @NonNull TextView textTimer, @NonNull View viewStatusDot) {
     this.rootView = rootView;
     this.analogClock = analogClock;
     this.appHeader = appHeader;
     this.btnOpenSettings = btnOpenSettings;
     this.btnPointageToggle = btnPointageToggle;
     this.fabSync = fabSync;
     this.footerStrip = footerStrip;
     this.scrollMain = scrollMain;
     this.textDeviceId = textDeviceId;
     this.textFooterBrand = textFooterBrand;
     this.textStatus = textStatus;
     this.textTimer = textTimer;
     this.viewStatusDot = viewStatusDot;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
     // With a null parent the inflated root has no parent to resolve its layout_ attributes
     // against, and nothing is attached.
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     // Attaching is always off here and done by addView below, because inflating with attach on
     // would return the parent instead of the layout's own root, which bind needs; the parent is
     // still passed so layout parameters can be created for it.
     View root = inflater.inflate(R.layout.activity_main, parent, false);
     // When attachToParent is true, parent must be non-null or addView throws a
     // NullPointerException.
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ActivityMainBinding bind(@NonNull View rootView) {
     // Any missing view breaks out of the block and reports its resource name.
     int id;
     missingId: {
       // id is overwritten before each lookup, so at a break it holds the ID of the first view
       // that was not found; lookups run in this fixed order and stop at the first miss.
       id = R.id.analogClock;
       AnalogClock analogClock = ViewBindings.findChildViewById(rootView, id);
       if (analogClock == null) {
         break missingId;
       }

       id = R.id.appHeader;
       LinearLayout appHeader = ViewBindings.findChildViewById(rootView, id);
       if (appHeader == null) {
         break missingId;
       }

       id = R.id.btnOpenSettings;
       AppCompatImageButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
       if (btnOpenSettings == null) {
         break missingId;
       }

       id = R.id.btnPointageToggle;
       MaterialButton btnPointageToggle = ViewBindings.findChildViewById(rootView, id);
       if (btnPointageToggle == null) {
         break missingId;
       }

       id = R.id.fabSync;
       FloatingActionButton fabSync = ViewBindings.findChildViewById(rootView, id);
       if (fabSync == null) {
         break missingId;
       }

       id = R.id.footerStrip;
       LinearLayout footerStrip = ViewBindings.findChildViewById(rootView, id);
       if (footerStrip == null) {
         break missingId;
       }

       id = R.id.scrollMain;
       NestedScrollView scrollMain = ViewBindings.findChildViewById(rootView, id);
       if (scrollMain == null) {
         break missingId;
       }

       id = R.id.textDeviceId;
       TextView textDeviceId = ViewBindings.findChildViewById(rootView, id);
       if (textDeviceId == null) {
         break missingId;
       }

       id = R.id.textFooterBrand;
       TextView textFooterBrand = ViewBindings.findChildViewById(rootView, id);
       if (textFooterBrand == null) {
         break missingId;
       }

       id = R.id.textStatus;
       TextView textStatus = ViewBindings.findChildViewById(rootView, id);
       if (textStatus == null) {
         break missingId;
       }

       id = R.id.textTimer;
       TextView textTimer = ViewBindings.findChildViewById(rootView, id);
       if (textTimer == null) {
         break missingId;
       }

       id = R.id.viewStatusDot;
       View viewStatusDot = ViewBindings.findChildViewById(rootView, id);
       if (viewStatusDot == null) {
         break missingId;
       }

       // The cast is unchecked: a root of another type throws ClassCastException here, after all
       // twelve views were found.
       return new ActivityMainBinding((ConstraintLayout) rootView, analogClock, appHeader,
           btnOpenSettings, btnPointageToggle, fabSync, footerStrip, scrollMain, textDeviceId,
           textFooterBrand, textStatus, textTimer, viewStatusDot);
     }
     // For example, if only textStatus is missing, id still holds R.id.textStatus and the message
     // ends with its resource name in package:id/textStatus form, so the error names the view
     // rather than a bare integer.
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
