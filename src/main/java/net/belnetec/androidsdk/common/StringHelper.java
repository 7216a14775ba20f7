package net.belnetec.androidsdk.common;

public class StringHelper {
    /**
     * Cuts text into pieces of chunkSize chars; the last piece may be shorter.
     */
    public static String[] split(String text, int chunkSize) {
        String[] result = new String[(text.length() + chunkSize - 1) / chunkSize];
        for (int i = 0; i < result.length; ++i)
            result[i] = text.substring(i * chunkSize, Math.min(text.length(), (i + 1) * chunkSize));
        return result;
    }
}
