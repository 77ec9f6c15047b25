/*
 * Reads XMLTV guide data, optionally gzip-compressed, and groups its programmes by channel.
 * readEpgText turns raw bytes into UTF-8 text. parseEpg scans that text with regular expressions
 * rather than an XML parser. parseXmltvTime converts each start and stop attribute to epoch
 * milliseconds, with -1 marking a missing or unparsable time.
 */
package app.playlist;

import app.ui.KeyComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public abstract class XmltvParser {

    /**
     * Flag 32 is Pattern.DOTALL, so a programme body or title may span lines. The lazy .*? stops
     * at the first closing tag.
     */
    public static final Pattern PROGRAMME_PATTERN = Pattern.compile("<programme\\b([^>]*)>(.*?)</programme>", 32);
    public static final Pattern XMLTV_ATTRIBUTE_PATTERN = Pattern.compile("([a-zA-Z_-]+)=\"([^\"]*)\"");
    public static final Pattern TITLE_PATTERN = Pattern.compile("<title\\b[^>]*>(.*?)</title>", 32);

    public static String readEpgText(byte[] bArr) throws Exception {
        // gzip magic bytes 0x1f 0x8b
        if (bArr.length > 2 && (bArr[0] & 255) == 31 && (bArr[1] & 255) == 139) {
            // Decompresses in 16384-byte reads. The size check runs after each write, so output
            // can pass 268435456 bytes (256 MiB) by up to one buffer before failing.
            try (InputStream gZIPInputStream = new GZIPInputStream(new ByteArrayInputStream(bArr))) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr2 = new byte[16384];
                while (true) {
                    int read = gZIPInputStream.read(bArr2);
                    if (read <= 0) {
                        return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
                    }
                    byteArrayOutputStream.write(bArr2, 0, read);
                    if (byteArrayOutputStream.size() > 268435456) {
                        throw new Exception("epg too large");
                    }
                }
            }
        } else {
            // Input that is not gzip, including any of two bytes or fewer, is decoded directly as
            // UTF-8.
            return new String(bArr, StandardCharsets.UTF_8);
        }
    }

    public static HashMap parseEpg(String str) {
        HashMap hashMap = new HashMap();
        Matcher matcher = PROGRAMME_PATTERN.matcher(str);
        while (matcher.find()) {
            HashMap hashMap2 = new HashMap();
            // Attributes come only from the opening tag; an attribute repeated there keeps its
            // last value.
            Matcher matcher2 = XMLTV_ATTRIBUTE_PATTERN.matcher(matcher.group(1));
            while (matcher2.find()) {
                hashMap2.put(matcher2.group(1), matcher2.group(2));
            }
            String str2 = (String) hashMap2.get("channel");
            long parseXmltvTime = parseXmltvTime((String) hashMap2.get("start"));
            long parseXmltvTime2 = parseXmltvTime((String) hashMap2.get("stop"));
            // Programmes without a channel or with an unparsable start are dropped.
            if (str2 != null && parseXmltvTime >= 0) {
                Matcher matcher3 = TITLE_PATTERN.matcher(matcher.group(2));
                // &amp; is decoded last, so "&amp;lt;" yields "&lt;" rather than "<".
                String trim = matcher3.find() ? matcher3.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&") : "";
                // A missing or unparsable stop makes the programme zero-length at its start time.
                if (parseXmltvTime2 < 0) {
                    parseXmltvTime2 = parseXmltvTime;
                }
                ((List) hashMap.computeIfAbsent(str2, new NewListFunction())).add(new EpgProgram(parseXmltvTime, parseXmltvTime2, trim));
            }
        }
        for (List list : (Collection<List>) hashMap.values()) {
            // Each channel's list is sorted once after all programmes are collected.
            list.sort(new KeyComparator(9));
        }
        return hashMap;
    }

    /**
     * Expects a 14-digit yyyyMMddHHmmss timestamp optionally followed by an offset such as +0100.
     * A missing offset defaults to +0000 (UTC). Returns -1 for null, strings shorter than 14
     * characters, or text SimpleDateFormat rejects.
     */
    public static long parseXmltvTime(String str) {
        if (str == null) {
            return -1L;
        }
        String trim = str.trim();
        try {
            if (trim.length() < 14) {
                return -1L;
            }
            String substring = trim.substring(0, 14);
            String trim2 = trim.length() > 14 ? trim.substring(14).trim() : "+0000";
            if (trim2.isEmpty()) {
                trim2 = "+0000";
            }
            // A new formatter is built per call, which keeps each call independent of the others.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ", Locale.ROOT);
            return simpleDateFormat.parse(substring + trim2).getTime();
        } catch (ParseException unused) {
            return -1L;
        }
    }
}
