/*
 * Builds codec adapters and summarizes connection state as short messages. createAdapter takes the
 * asynchronous adapter path on newer SDKs and otherwise hands the request to DefaultCodecFactory.
 * getNetworkStatus returns a SparseBooleanBuilder that pairs a message with a success flag, for
 * the "net" (active network) and "pc" (paired link clients) kinds. For both kinds, includeDetails
 * decides whether some outcomes without good news yield a message or null.
 */
package app.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.ui.LinkService;
import app.ui.SparseBooleanBuilder;
import app.web.PairedClient;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.List;

import n.J_2;

import q.a_2;
import q.v_2;

public final class MediaDeviceProvider implements CodecFactory {
    public final Context context;
    public MediaDeviceProvider(Context context) { this.context = context; }
    @Override
    public CodecAdapter createAdapter(CodecRequest request) throws IOException {
        int sdk = v_2.a;
        // Async needs SDK 23 and either SDK 31+ or SDK 28–30 with the named system feature.
        // Example: SDK 30 without the feature uses the sync path, SDK 33 always uses async, and
        // SDK 27 stays sync even with the feature.
        boolean useAsync =
                sdk >= 23
                        && (sdk >= 31
                        || (context != null
                        && sdk >= 28
                        && context
                        .getPackageManager()
                        .hasSystemFeature("com.amazon.hardware.tv_screen")));
        if (!useAsync) {
            return new DefaultCodecFactory(1)
                    .createAdapter(request);
        }
        int trackType = J_2.g(request.format.n_3);
        a_2.q("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + v_2.C(trackType));
        // Both callbacks carry the request's track type and differ only in their second argument.
        AsyncCallback primary = new AsyncCallback(trackType, 0);
        AsyncCallback secondary = new AsyncCallback(trackType, 1);
        AsyncCodecFactory factory = new AsyncCodecFactory();
        factory.primaryCallback = primary;
        factory.secondaryCallback = secondary;
        factory.enabled = true;
        return factory.createAdapter(request);
    }

    public SparseBooleanBuilder getNetworkStatus(String networkType, boolean includeDetails) {
        if ("net".equals(networkType)) {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            // Each lookup is null-guarded, so a missing manager, active network or capabilities
            // all read as no connection.
            Network active = (cm != null) ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = (active != null) ? cm.getNetworkCapabilities(active) : null;
            if (caps == null) {
                return includeDetails ? new SparseBooleanBuilder("Network Manager: no connection yet.", false) : null;
            } else {
                LinkProperties lp = cm.getLinkProperties(active);
                String ip = null;
                if (lp != null) {
                    // Keeps the last IPv4 address found, so with several addresses the final one
                    // wins; non-IPv4 addresses are ignored.
                    for (LinkAddress addr : lp.getLinkAddresses()) {
                        if (addr.getAddress() instanceof Inet4Address) ip = addr.getAddress().getHostAddress();
                    }
                }
                // A connection without an IPv4 address returns null unless details are requested.
                if (ip != null || includeDetails) {
                    String ipSuffix = (ip != null) ? ", " + ip : "";
                    // Ethernet is checked before Wi-Fi, so a network with both transports is
                    // reported as Ethernet; without an address, ipSuffix is empty and the sentence
                    // ends right after the transport.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return new SparseBooleanBuilder(Utils.concat3("Connected via Ethernet", ipSuffix, "."), true);
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        String ssid = null;
                        // A RuntimeException during the SSID lookup only leaves ssid null, so the
                        // message omits the network name.
                        try {
                            WifiManager wm = context.getSystemService(WifiManager.class);
                            WifiInfo info = (wm != null) ? wm.getConnectionInfo() : null;
                            if (info != null) ssid = info.getSSID();
                        } catch (RuntimeException ignore) {}
                        if (ssid != null) ssid = ssid.replace("\"", "").trim();
                        // Quotes are stripped first; an empty name, one containing "unknown", or
                        // exactly "0x" is treated as no name.
                        boolean hasSsid = ssid != null && !ssid.isEmpty() && !ssid.contains("unknown") && !ssid.equals("0x");
                        return new SparseBooleanBuilder(
                                "Connected to Wi-Fi" + (hasSsid ? Utils.concat3(" \"", ssid, "\"") : "") + ipSuffix + ".", true);
                    } else {
                        return new SparseBooleanBuilder(Utils.concat3("Connected", ipSuffix, "."), true);
                    }
                } else {
                    return null;
                }
            }
        } else if ("pc".equals(networkType)) {
            LinkService link = LinkService.instance;
            // A missing service, or either running check failing, counts as not started.
            if (link == null || !link.isServerRunning() || !link.isRunning()) {
                return includeDetails ? new SparseBooleanBuilder("omarchy-link.service did not start.", false) : null;
            } else {
                List<PairedClient> agents = link.server.pairedClients.pairedPcs();
                if (agents.isEmpty()) {
                    return new SparseBooleanBuilder("Started omarchy-link.service (no PC paired yet).", true);
                } else {
                    // The first paired client the server reports online produces the success
                    // message. The instance is re-read on each pass, so if it disappears mid-loop,
                    // no later client counts as online. Null or blank names fall back to "your
                    // PC".
                    for (PairedClient agent : agents) {
                        String id = agent.id;
                        LinkService live = LinkService.instance;
                        if (live != null && live.isServerRunning() && live.server.isOnline(id)) {
                            String name = agent.name;
                            String display = (name != null && !name.trim().isEmpty()) ? agent.name.trim() : "your PC";
                            return new SparseBooleanBuilder(Utils.appendTwo(new StringBuilder().append("omarchy-link: connected to "), display, "."), true);
                        }
                    }
                    // With no client online and details requested, only the first paired client is
                    // named as unreachable.
                    if (!includeDetails) return null;
                    PairedClient first = agents.get(0);
                    String name = first.name;
                    String display = (name != null && !name.trim().isEmpty()) ? first.name.trim() : "your PC";
                    return new SparseBooleanBuilder(Utils.appendTwo(new StringBuilder().append("omarchy-link: "), display, " not reachable."), false);
                }
            }
        } else {
            // Any other kind, null included, yields an empty message marked successful.
            return new SparseBooleanBuilder("", true);
        }
    }
}
