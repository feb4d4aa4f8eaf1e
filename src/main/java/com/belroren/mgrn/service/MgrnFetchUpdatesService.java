/*
 * Runs one background pass that fetches updates, then configuration, then reference and
 * purchase-order data, checking the session before each stage. After a successful, uncancelled
 * update fetch it records a flag value and either dispatches it in a bundle to the current
 * activity when the app is visible, or posts a notification that reopens the app. A successful
 * configuration fetch records and dispatches a second flag the same way, but never posts a
 * notification. The last stage runs syncs only if at least one of the two hide settings is false,
 * and it picks which syncs by those settings and by the selected purchase order header.
 */
package com.belroren.mgrn.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import lib.mobile.commons.service.BaseIntentService;
import app.auth.ui.BaseApplication;
import app.util.SyncResponse;
import app.cache.PurchaseOrderSync;

import com.belroren.mgrn.MgrnApplication;
import com.coinsglobal.poreceipts.R;
import com.belroren.mgrn.model.PurchaseOrderHeader;

public class MgrnFetchUpdatesService extends BaseIntentService {

    public MgrnFetchUpdatesService() {
        super(MgrnFetchUpdatesService.class.getSimpleName());
    }

    @Override
    public void onHandleIntent() {
        MgrnApplication mgrnApplication = (MgrnApplication) getApplication();

        // An inactive session skips the update fetch and calls onSessionInactive; the later stages
        // recheck isSessionActive, so they also do nothing unless the session became active in
        // between.
        if(!mgrnApplication.isSessionActive()) {
            mgrnApplication.onSessionInactive();
        } //if
        else {
            SyncResponse response = mgrnApplication.communicationHelper.fetchUpdates(true);

            if(!response.hasError() && !response.isCancelled()) {
                // The same int goes into updateFlags and into the bundle's "type" key, so the
                // receiving activity can match what changed.
                mgrnApplication.updateFlags.add(-2147483645);
                mgrnApplication.onUpdatesFetched();

                // Tell the visible activity directly, otherwise post a notification
                if(mgrnApplication.visible) {
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("type", -2147483645);
                    mgrnApplication.dispatchToActivity(BaseApplication.currentActivity, bundle, -1, null);
                } //if
                else {
                    String title = mgrnApplication.getString(R.string.updates);
                    String notificationText = mgrnApplication.getString(R.string.notification_updates);
                    String channel = mgrnApplication.getString(R.string.mcm_default_notification_channel_id);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(mgrnApplication, channel)
                            .setSmallIcon(R.drawable.mcm_ic_stat_notify)
                            .setContentTitle(title)
                            .setColor(ContextCompat.getColor(mgrnApplication, R.color.coins_logo_orange))
                            .setStyle(
                                    new NotificationCompat
                                            .BigTextStyle()
                                            .bigText(notificationText))
                            .setContentText(notificationText);

                    NotificationManager notificationManager = (NotificationManager) mgrnApplication.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent intent;
                    // Tapping reopens the session's recorded activity class, or the launch intent
                    // when there is no session or no recorded class.
                    if(mgrnApplication.session != null && mgrnApplication.session.currentActivityClass != null)
                        intent = new Intent(mgrnApplication, mgrnApplication.session.currentActivityClass);
                    else
                        intent = mgrnApplication.getLaunchIntent();

                    intent.putExtra("fromNotification", true);
                    // REORDER_TO_FRONT brings an existing instance of that activity forward
                    // instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    builder.setContentIntent(PendingIntent.getActivity(mgrnApplication, 0, intent, 0));

                    // A null tag with the fixed id -1 means each new update notification replaces
                    // the previous one.
                    notificationManager.notify(null, -1, builder.build());
                } //else
            } //if
        } //else

        // Configuration is fetched only when config sync is enabled globally.
        if(mgrnApplication.isSessionActive() && BaseApplication.configSyncEnabled) {
            SyncResponse response = mgrnApplication.communicationHelper.fetchConfiguration(true);

            if(!response.hasError() && !response.isCancelled()) {
                mgrnApplication.updateFlags.add(-2147483644);
                mgrnApplication.onConfigurationFetched();

                if(mgrnApplication.visible) {
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("type", -2147483644);
                    mgrnApplication.dispatchToActivity(BaseApplication.currentActivity, bundle, -1, null);
                } //if
            } //if
        } //if

        // Both settings are read even with no active session, but they are only acted on when the
        // session is active.
        boolean hideGrnReceipts = mgrnApplication.getConfigBoolean(MgrnApplication.KEY_GRN_HIDE_RECEIPTS, null);
        boolean hideRequisitions = mgrnApplication.getConfigBoolean(MgrnApplication.KEY_GRN_HIDE_REQUISITIONS, null);

        if(mgrnApplication.isSessionActive() && (!hideRequisitions || !hideGrnReceipts)) {
            PurchaseOrderSync sync = (PurchaseOrderSync) mgrnApplication.communicationHelper;

            // Requisition reference data syncs whenever requisitions are shown, whether or not a
            // header is selected.
            if(!hideRequisitions) {
                sync.syncRequisitionPriorities();
                sync.syncCommodityCodes();
                sync.processStandardCostHeads();

                // Requisition types sync only when the version check passes.
                if(mgrnApplication.isVersionSupported(11, 13))
                    sync.syncRequisitionTypes();
            }

            PurchaseOrderHeader header = mgrnApplication.getSelectedPurchaseOrderHeader();

            // Receipt syncs need a selected header, because they are scoped to its code.
            if(!hideGrnReceipts && header != null) {
                if(header.useWbs)
                    sync.syncWbs(mgrnApplication.getSessionUser(), header.code);

                // Job cost code changes always sync; the full code list also syncs when the
                // auto-change setting is on and GRN permission is held.
                if(mgrnApplication.getConfigBoolean(MgrnApplication.KEY_JC_AUTOCH, null) && mgrnApplication.hasGrnPermission()) {
                    sync.syncJobCostCodes(mgrnApplication.getSessionUser(), header.code);
                    sync.syncJobCostCodeChanges(mgrnApplication.getSessionUser(), header.code);
                }
                else
                    sync.syncJobCostCodeChanges(mgrnApplication.getSessionUser(), header.code);

                // Purchase orders sync last, filtered by the header's type and code.
                sync.syncPurchaseOrders(mgrnApplication.getSessionUser(), header.type, header.code, false);
            }

            // GRN headers sync under the same version check, independent of the header and the
            // receipts setting.
            if(mgrnApplication.isVersionSupported(11, 13))
                sync.syncGrnHeaders();
        }
    }
}
