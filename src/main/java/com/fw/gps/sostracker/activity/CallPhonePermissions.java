/*
 * Runs a menu action on the Conversation screen only once the CALL_PHONE runtime permission is
 * held. callPhoneWithCheck runs the action at once if the permission is granted. Otherwise it
 * stores a CallPhoneRequest in the shared static pendingRequest and either shows the screen's
 * rationale dialog or asks the system directly. The screen must pass its permission result to
 * onCallPhonePermissionResult, which either grants the pending request or shows the denied or
 * never-ask-again message.
 */
package com.fw.gps.sostracker.activity;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 撥打電話
 * */
final class CallPhonePermissions {

  private static final String[] CALL_PHONE_PERMISSIONS = new String[]{"android.permission.CALL_PHONE"};
  /**
   * Holds one outstanding request at a time. A second call before the result arrives replaces it,
   * and handling request code 0 clears it.
   */
  private static GrantableRequest pendingRequest;

  static void callPhoneWithCheck(Conversation target, int position) {
    if (PermissionUtils.hasSelfPermissions(target, CALL_PHONE_PERMISSIONS)) {
      target.performMenuAction(position);
    } else {
      // Stored before branching so both the rationale dialog (through proceed or cancel) and the
      // later system result can reach the same request.
      pendingRequest = new CallPhoneRequest(target, position);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, CALL_PHONE_PERMISSIONS)) {
        target.showRationaleDialog(pendingRequest);
      } else {
        // Request code 0 must match the only case handled in onCallPhonePermissionResult. Any
        // other code is ignored there.
        ActivityCompat.requestPermissions(target, CALL_PHONE_PERMISSIONS, 0);
      }
    }
  }

  static void onCallPhonePermissionResult(Conversation target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case 0:
        // When targeting below M, grantResults are not consulted; the permission is re-read
        // directly. On this path the early return leaves pendingRequest set.
        if ((target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) && !PermissionUtils.hasSelfPermissions(target, CALL_PHONE_PERMISSIONS)) {
          target.showPermissionDenied();
          return;
        }
        else {
          if (PermissionUtils.verifyPermissions(grantResults)) {
            if (pendingRequest != null) {
              pendingRequest.grant();
            }
          } else {
            // A denial with no rationale to show means the user chose not to be asked again.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(target, CALL_PHONE_PERMISSIONS)) {
              target.showNeverAskAgain();
            }
            else {
              target.showPermissionDenied();
            }
          }
        }
        pendingRequest = null;
        break;
    }
  }

  private static final class CallPhoneRequest implements GrantableRequest {

    /**
     * The weak reference does not keep the screen from being collected; each callback below does
     * nothing once it is gone.
     */
    private final WeakReference<Conversation> conversationRef;
    private final int position;

    private CallPhoneRequest(Conversation conversation, int position) {
      conversationRef = new WeakReference<Conversation>(conversation);
      this.position = position;
    }


    @Override
    public void proceed() {
      Conversation conversation = conversationRef.get();
      if (conversation == null) return;
      // Uses request code 0 again, so the answer returns through onCallPhonePermissionResult.
      ActivityCompat.requestPermissions(conversation, CALL_PHONE_PERMISSIONS, 0);
    }

    @Override
    public void cancel() {
      Conversation conversation = conversationRef.get();
      if (conversation == null) return;
      conversation.showPermissionDenied();
    }

    @Override
    public void grant() {
      Conversation conversation = conversationRef.get();
      if (conversation == null) return;
      conversation.performMenuAction(position);
    }
  }
}
