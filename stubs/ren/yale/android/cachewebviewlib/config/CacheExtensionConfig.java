// Stand-in for the web cache library's extension settings (the library is served by no registry
// here): a small working replacement.
package ren.yale.android.cachewebviewlib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The file extensions that are cached: static web files by default, plus those added. Media is
 * never cached.
 */
public class CacheExtensionConfig {
    private static final Set<String> MEDIA = new HashSet<>(
            Arrays.asList("mp3", "mp4", "ogg", "wav", "m4a", "aac", "webm"));

    private final Set<String> extensions = new HashSet<>(
            Arrays.asList("js", "css", "gif", "webp", "svg", "ico", "woff", "woff2", "ttf", "otf"));

    public CacheExtensionConfig addExtension(String ext) {
        extensions.add(ext.toLowerCase(Locale.ROOT));
        return this;
    }

    public boolean isMedia(String ext) {
        return ext != null && MEDIA.contains(ext.toLowerCase(Locale.ROOT).trim());
    }

    public boolean canCache(String ext) {
        return ext != null && extensions.contains(ext.toLowerCase(Locale.ROOT)) && !isMedia(ext);
    }
}
