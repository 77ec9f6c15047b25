/*
 * Broadcast receiver shared by three roles, chosen by kind, with target cast to match. Kind 0
 * tracks screensaver and screen state for LinkService and then always asks it to refresh its
 * services. Kind 1 maps the active connection to a numeric network code and reports it to a
 * NetworkStateListener. Any other kind parses the intent into an event and passes it to an
 * EventDispatcher.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.events.EventDispatcher;
import app.events.EventParser;

import spinnerIndex.NetworkStateListener;
import spinnerIndex.TelephonyCallbackImpl;
import spinnerIndex.Util;

public final class StateReceiver extends BroadcastReceiver {
  public final int kind;
  public final Object target;

  public StateReceiver(int kind, Object target) {
    super();
    this.kind = kind;
    this.target = target;
  }
  @Override public final void onReceive(Context context, Intent intent) {
    switch (kind) {
      case 0: {
        LinkService service = (LinkService) target;
        String action = intent.getAction();
        // Dream start and stop only flip the static screensaver flag, while screen on and off go
        // through onPreferenceChanged. Other actions go straight to refreshServices.
        if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
          LinkService.screensaver = true;
        } else if (Intent.ACTION_DREAMING_STOPPED.equals(action)) {
          LinkService.screensaver = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
          service.onPreferenceChanged(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
          service.onPreferenceChanged(false);
        }
        service.refreshServices();
        return;
      }
      case 1: {
        NetworkStateListener listener = (NetworkStateListener) target;
        // classifica la rete attiva in un codice numerico
        int network = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
          try {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
              switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                {
                  switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE: {
                      network = 3;
                      break;
                    }
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    {
                      network = 4;
                      break;
                    }
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    {
                      network = 5;
                      break;
                    }
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    {
                      network = 2;
                      break;
                    }
                    case TelephonyManager.NETWORK_TYPE_NR:
                    {
                      // Below SDK 29, NR breaks without assigning, so the code stays 0.
                      if (Util.sdkInt >= 29) {
                        network = 9;
                      }
                      break;
                    }
                    default: {
                      network = 6;
                      break;
                    }
                  }
                  // This break leaves the transport switch; the inner breaks only leave the
                  // subtype switch.
                  break;
                }
                case ConnectivityManager.TYPE_WIFI: {
                  network = 2;
                  break;
                }
                case ConnectivityManager.TYPE_WIMAX: {
                  network = 5;
                  break;
                }
                case ConnectivityManager.TYPE_ETHERNET: {
                  network = 7;
                  break;
                }
                default: {
                  network = 8;
                  break;
                }
              }
            } else {
              network = 1;
            }
          } catch (SecurityException ignored) {
            // senza permesso il tipo di rete resta sconosciuto
          }
        }
        // su API 31+ la rete di tipo 5 viene verificata tramite un TelephonyCallback
        int sdkInt = Util.sdkInt;
        if (sdkInt >= 31 && network == 5) {
          try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // On SDK 31 and up, code 5 is not reported directly but handed to a
            // TelephonyCallbackImpl registered on the main executor. If that throws, code 5 is
            // reported directly instead.
            TelephonyCallbackImpl callback = new TelephonyCallbackImpl(listener);
            tm.registerTelephonyCallback(context.getMainExecutor(), callback);
            tm.unregisterTelephonyCallback(callback);
          } catch (RuntimeException ignored) {
            NetworkStateListener.report(5, listener);
          }
        } else {
          // Every other path reports the code directly, including 0 and 1.
          NetworkStateListener.report(network, listener);
        }
        return;
      }
      default: {
        // Skipping the initial sticky broadcast means the state replayed at registration is not
        // dispatched, only later changes.
        if (isInitialStickyBroadcast()) {
          return;
        }
        EventDispatcher dispatcher = (EventDispatcher) target;
        // The dispatcher's sourceName and sourceId are passed so the parsed event carries its
        // source.
        dispatcher.dispatch(EventParser.parse(context, intent, dispatcher.sourceName, dispatcher.sourceId));
        return;
      }
    }
  }
}
