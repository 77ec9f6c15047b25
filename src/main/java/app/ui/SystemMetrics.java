/*
 * Static helpers for the home screen's status readings and network calls. CPU load is worked out
 * from two successive reads of /proc/stat, with per-core frequency ratios as a fallback, and
 * temperature is the hottest sensible thermal zone. fetchJson and the OpenSky token request share
 * readAll and an 8 MiB cap on response bodies. The token is cached in static fields under the
 * class lock, and lastCpuTimes carries state between CPU reads, so the first load reading has no
 * baseline.
 */
package app.ui;

public abstract class SystemMetrics {
   public static final java.util.HashSet allowedHosts;
   /**
    * Time in SystemClock.elapsedRealtime milliseconds after which cachedToken must be fetched
    * again.
    */
   public static long tokenExpiry;
   public static java.lang.String cachedToken;
   public static java.lang.String cachedText;
   public static long cachedTextTime;
   /**
    * Holds {idle, total} jiffies from the previous /proc/stat read, or null before the first one.
    */
   public static long[] lastCpuTimes;
   public static long lastThermalTime;
   public static long cpuPollTime;
   public static long netPollTime;
   
   static {
      String[] hosts = new String[]{"api.open-meteo.com", "api.adsb.lol", "api.adsbdb.com", "api.wheretheiss.at", "services.swpc.noaa.gov", "ll.thespacedevs.com", "celestrak.org", "air-quality-api.open-meteo.com", "earthquake.usgs.gov", "api.github.com", "opensky-network.org"};
      allowedHosts = new java.util.HashSet(java.util.Arrays.asList(hosts));
      cpuPollTime = -1L;
      netPollTime = -1L;
   }
   
   /**
    * Reads until read returns 0 or -1 and yields an empty array for null input; once more than
    * 8388608 bytes have been buffered it throws, so a body may grow to just over 8 MiB before
    * failing.
    */
   public static byte[] readAll(java.io.InputStream input) throws java.io.IOException {
      java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
      if(input != null) {
         byte[] buffer = new byte[16384];
         while(true) {
            int read = input.read(buffer);
            if(read <= 0) {
               break;
            }
            output.write(buffer, 0, read);
            int size = output.size();
            if(size > 8388608) {
               java.io.IOException error = new java.io.IOException("too big");
               throw error;
            }
         }
         input.close();
      }
      return output.toByteArray();
   }
   
   public static double readCpuLoad(org.json.JSONArray perCore) {
      int cpu = 0;
      double total = 0.0;
      int cores = 0;
      try {
         // Takes the aggregate "cpu" line; fields[0] is that label, so times holds only the
         // counters.
         java.lang.String[] fields = readFileText(new java.io.File("/proc/stat")).split("\n")[0].trim().split("\\s+");
         int count = fields.length - 1;
         long[] times = new long[count];
         for(int index = 1; index < fields.length; index++) {
            times[index - 1] = java.lang.Long.parseLong(fields[index]);
         }
         // idle + iowait
         long idle = times[3] + (count > 4 ? times[4] : 0L);
         long sum = 0L;
         for(int index = 0; index < count; index++) {
            sum += times[index];
         }
         long[] previous = lastCpuTimes;
         lastCpuTimes = new long[]{idle, sum};
         if(previous != null) {
            long previousSum = previous[1];
            if(sum > previousSum) {
               // With a previous sample of idle 800 and total 1000, and a current one of 850 and
               // 1100, load is (1 - 50 / 100) * 100 = 50; the first call, or a total that has not
               // grown, gives 0.0.
               return (1.0 - (double)(idle - previous[0]) / (sum - previousSum)) * 100.0;
            }
         }
         return 0.0;
      } catch (Exception e) {
         // Fall back to per-core frequency ratios when /proc/stat cannot be read
         while(cpu < 16) {
            try {
               long currentFreq = java.lang.Long.parseLong(readFileText(new java.io.File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq")).trim());
               long maxFreq = java.lang.Long.parseLong(readFileText(new java.io.File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq")).trim());
               if(maxFreq > 0L) {
                  double load = java.lang.Math.min(100.0, currentFreq * 100.0 / maxFreq);
                  perCore.put(java.lang.Math.round(load));
                  total += load;
                  cores++;
               }
               cpu++;
               continue;
            } catch (Exception e1) {
            }
            break;
         }
         // Returns the average of the ratios collected, or -1.0 when no core could be read;
         // perCore is filled only in this fallback.
         return cores > 0 ? total / cores : -1.0;
      }
   }
   
   /**
    * Returns {Integer status code, byte[] body}; for codes of 400 and up the error stream is read
    * instead, and a null stream there gives an empty body.
    */
   public static java.lang.Object[] fetchJson(java.lang.String url, java.lang.String token) throws java.io.IOException {
      java.net.HttpURLConnection connection = null;
      java.lang.Object[] result;
      try {
         connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(30000);
         connection.setRequestProperty("User-Agent", "DorraVio-Pulse");
         connection.setRequestProperty("Accept", "application/json");
         if(token != null) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
         }
         int responseCode = connection.getResponseCode();
         java.io.InputStream stream;
         if(responseCode >= 400) {
            stream = connection.getErrorStream();
         } else {
            stream = connection.getInputStream();
         }
         result = new java.lang.Object[]{Integer.valueOf(responseCode), readAll(stream)};
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }
      return result;
   }
   
   /**
    * Drops the alpha byte and prints six lowercase hex digits, so 0xFF336699 becomes "#336699" and
    * -1 becomes "#ffffff".
    */
   public static java.lang.String toHexColor(int color) {
      java.lang.Object[] args = new java.lang.Object[1];
      int rgb = color & 16777215;
      java.lang.Integer value = Integer.valueOf(rgb);
      args[0] = value;
      java.lang.String format = "#%06x";
      java.util.Locale locale = java.util.Locale.ROOT;
      return java.lang.String.format(locale, format, args);
   }
   
   /**
    * Returns the first IPv4 address of the active network's link, or an empty string when there is
    * no network, no IPv4 address, or any failure along the way.
    */
   public static java.lang.String localIpAddress(android.content.Context context) {
      try {
         android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context.getSystemService("connectivity");
         android.net.Network network = manager.getActiveNetwork();
         android.net.LinkProperties properties = null;
         if(network != null) {
            properties = manager.getLinkProperties(network);
         }
         if(properties != null) {
            for(android.net.LinkAddress address : properties.getLinkAddresses()) {
               if(address.getAddress() instanceof java.net.Inet4Address) {
                  return address.getAddress().getHostAddress();
               }
            }
         }
      } catch (Exception e) {
      }
      return "";
   }
   
   /**
    * Reads opensky.json from the app's external files directory; camelCase keys win over
    * snake_case ones, and null comes back unless both values are non-empty after trimming.
    */
   public static java.lang.String[] loadOpenSkyCredentials(android.content.Context context) {
      java.lang.String[] credentials = null;
      try {
         java.io.File file = new java.io.File(context.getExternalFilesDir(null), "opensky.json");
         if(!file.isFile()) {
            return null;
         }
         org.json.JSONObject config = new org.json.JSONObject(new java.lang.String(readAll(new java.io.FileInputStream(file)), "UTF-8"));
         java.lang.String clientId = config.optString("clientId", config.optString("client_id", "")).trim();
         java.lang.String clientSecret = config.optString("clientSecret", config.optString("client_secret", "")).trim();
         if(!clientId.isEmpty() && !clientSecret.isEmpty()) {
            credentials = new java.lang.String[]{clientId, clientSecret};
         }
      } catch (Exception e) {
      }
      return credentials;
   }
   
   /**
    * Synchronized, so concurrent callers share one cached token and one refresh at a time.
    */
   public static synchronized java.lang.String getOpenSkyToken(android.content.Context context, boolean forceRefresh) {
      if(!forceRefresh && cachedToken != null && android.os.SystemClock.elapsedRealtime() < tokenExpiry) {
         return cachedToken;
      }
      java.net.HttpURLConnection connection = null;
      // The cache is cleared before refetching, so any failed refresh leaves no token cached and
      // returns null.
      cachedToken = null;
      java.lang.String[] credentials = loadOpenSkyCredentials(context);
      if(credentials == null) {
         return null;
      }
      try {
         connection = (java.net.HttpURLConnection) new java.net.URL("https://auth.opensky-network.org/auth/realms/opensky-network/protocol/openid-connect/token").openConnection();
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(30000);
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestProperty("User-Agent", "DorraVio-Pulse");
         String body = "grant_type=client_credentials&client_id=" + java.net.URLEncoder.encode(credentials[0], "UTF-8") + "&client_secret=" + java.net.URLEncoder.encode(credentials[1], "UTF-8");
         connection.getOutputStream().write(body.getBytes("UTF-8"));
         if(connection.getResponseCode() != 200) {
            return null;
         }
         org.json.JSONObject response = new org.json.JSONObject(new java.lang.String(readAll(connection.getInputStream()), "UTF-8"));
         java.lang.String token = response.optString("access_token", "");
         if(token.isEmpty()) {
            return null;
         }
         cachedToken = token;
         long now = android.os.SystemClock.elapsedRealtime();
         // Refresh two minutes before the token expires, but keep it at least a minute
         tokenExpiry = java.lang.Math.max(60, response.optInt("expires_in", 1800) - 120) * 1000L + now;
         return cachedToken;
      } catch (Exception e) {
         return null;
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }
   }
   
   /**
    * Returns only what a single read delivers, at most 4096 bytes, decoded with the platform
    * default charset; that is enough for the small proc and sysfs files read here.
    */
   public static java.lang.String readFileText(java.io.File file) throws java.io.IOException {
      try (java.io.FileInputStream stream = new java.io.FileInputStream(file)) {
         byte[] buffer = new byte[4096];
         int read = stream.read(buffer);
         return read > 0 ? new java.lang.String(buffer, 0, read) : "";
      }
   }
   
   /**
    * Checks thermal_zone0 through thermal_zone11 and keeps the highest reading below 130, rounded
    * to one decimal; a reading of 45123 becomes 45.1.
    */
   public static double readCpuTemp() {
      double max = 0.0;
      for(int zone = 0; zone < 12; zone++) {
         try {
            double value = java.lang.Double.parseDouble(readFileText(new java.io.File("/sys/class/thermal/thermal_zone" + zone + "/temp")).trim());
            // Values above 1000 are in millidegrees
            if(value > 1000.0) {
               value /= 1000.0;
            }
            if(value > max && value < 130.0) {
               max = value;
            }
         } catch (Exception e) {
            // Missing zones 0 to 2 are skipped, but the first failure from zone 3 on ends the
            // scan; 0.0 is returned when nothing valid was found.
            if(zone > 2) {
               break;
            }
         }
      }
      return java.lang.Math.round(max * 10.0) / 10.0;
   }
}
