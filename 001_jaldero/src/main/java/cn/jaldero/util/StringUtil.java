/*
 * String helpers for random alphanumeric tokens, hex MD5 digests and whole-string regex matching.
 */
package cn.jaldero.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.springframework.util.DigestUtils;

public abstract class StringUtil {
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits via SecureRandom;
            // length 0 gives an empty string.
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static String md5(String text) {
        // Digests the UTF-8 bytes and returns 32 lowercase hex characters.
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 整个 text 是否匹配正则
     */
    public static boolean regMatch(String text, String regex, boolean ignoreCase) {
        // matches() needs the whole text to match, unlike find; the pattern is compiled on each
        // call.
        return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(text).matches();
    }
}
