/*
 * Sends Firebase Analytics events, each logged as "select_content" with a content_type and an
 * item_id. Helper methods fill one of the two fields from fixed labels in the nested
 * AnalyticsAction and AnalyticsError classes. Errors and exceptions put the label in content_type
 * and the message in item_id. Success and failure put the caller's action in content_type and
 * "Success" or "Failure" in item_id.
 */
package com.calratec.imagefinder.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

public final class AnalyticsTracker
{
    /**
     * Set once in the constructor from the app-wide FirebaseAnalytics instance.
     */
    private FirebaseAnalytics analytics;
    
    public AnalyticsTracker(final Context context) {
        // A null context throws NullPointerException here, before Firebase is reached.
        Objects.requireNonNull(context);
        final FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        this.analytics = instance;
    }
    
    /**
     * Every helper ends here. Example: logFailure("Billing Status") logs content_type "Billing
     * Status" with item_id "Failure".
     */
    public final void logContentSelection(final String contentType, final String itemId) {
        final Bundle bundle = new Bundle();
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", itemId);
        this.analytics.logEvent("select_content", bundle);
    }
    
    /**
     * Example: logError("timeout") logs content_type "Error" with item_id "timeout".
     */
    public final void logError(final String message) {
        this.logContentSelection(AnalyticsAction.instance.getErrorLabel(), message);
    }
    
    public final void logException(final String message) {
        this.logContentSelection(AnalyticsAction.appException, message);
    }
    
    public final void logFailure(final String action) {
        this.logContentSelection(action, AnalyticsError.instance.getFailureLabel());
    }
    
    public final void logSuccess(final String action) {
        this.logContentSelection(action, AnalyticsError.instance.getSuccessLabel());
    }
    
    /**
     * Holds content-type labels. errorLabel is private and is read through the singleton's
     * getErrorLabel; the others are public fields that callers pass in as the action.
     */
    public static final class AnalyticsAction
    {
        public static final AnalyticsAction instance;
        public static String appException;
        public static String appFeature;
        public static String billingError;
        public static String billingStatus;
        public static String browserAction;
        private static String errorLabel;
        public static String searchMode;
        public static String uploadingStatus;
        public static String userRating;
        
        static {
            instance = new AnalyticsAction();
            AnalyticsAction.uploadingStatus = "Uploading Status";
            AnalyticsAction.billingStatus = "Billing Status";
            AnalyticsAction.appException = "App Exception";
            AnalyticsAction.errorLabel = "Error";
            AnalyticsAction.appFeature = "App Feature";
            AnalyticsAction.billingError = "Billing Error";
            AnalyticsAction.searchMode = "Search Mode";
            AnalyticsAction.userRating = "User Rating";
            AnalyticsAction.browserAction = "Browser Action";
        }

        private AnalyticsAction() {}
        
        public final String getErrorLabel() {
            return AnalyticsAction.errorLabel;
        }
    }
    
    /**
     * Holds item-id labels. "Success" and "Failure" are private and reached through getters; the
     * public fields are available for callers.
     */
    public static final class AnalyticsError
    {
        public static String bitmapCrop = "Bitmap Crop";
        public static String billingInitialize = "Billing Initialize";
        public static String browserNullUrl = "Browser Null Url";
        public static final AnalyticsError instance;
        public static String prepareImageFile = "Prepare Image File";
        private static String successLabel = "Success";
        private static String failureLabel = "Failure";
        public static String fileChooserActivity;
        public static String imagePickActivity;
        public static String imageNotReadable;

        static {
            instance = new AnalyticsError();
            fileChooserActivity = "File Chooser Activity";
            imagePickActivity = "Image Pick Activity";
            imageNotReadable = "Image not Readable";
        }

        private AnalyticsError() {}
        
        public final String getFailureLabel() {
            return AnalyticsError.failureLabel;
        }
        
        public final String getSuccessLabel() {
            return AnalyticsError.successLabel;
        }
    }
}
