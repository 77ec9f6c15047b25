/*
 * Holds a named byte payload together with its SHA-256 digest as 64 lowercase hex characters,
 * computed once in the constructor.
 */
package app.ui;

public final class HashedPayload {
   public final java.lang.String name;
   public final java.lang.String hash;
   public final byte[] data;
   
   public HashedPayload(java.lang.String name, byte[] data) {
      this.data = data;
      this.name = name;
      java.lang.String hash = "";
      try {
         java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
         byte[] bytes = digest.digest(data);
         java.lang.StringBuilder builder = new java.lang.StringBuilder(64);
         int length = bytes.length;
         for(int index = 0; index < length; index++) {
            java.lang.Object[] args = new java.lang.Object[1];
            // Masking with 255 turns a signed byte into 0..255, so byte -1 prints as "ff" rather
            // than a sign-extended value.
            args[0] = Integer.valueOf(bytes[index] & 255);
            builder.append(java.lang.String.format(java.util.Locale.ROOT, "%02x", args));
         }
         hash = builder.toString();
      } catch (Exception e) {
      }
      this.hash = hash;
   }
}
