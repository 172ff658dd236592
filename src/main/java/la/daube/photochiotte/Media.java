/*
 * Sorts a file address into picture, video or music by the extension at its end, and a Media pairs
 * one address with whether it is online; typeAccepted admits any of the three kinds.
 */
package la.daube.photochiotte;

import java.util.Locale;

/**
 * One file of a folder of the Gallery's folder model.
 */
public class Media {

    private static final String[] PICTURES = {"jpg", "jpeg", "png", "gif", "webp", "bmp", "heic"};
    private static final String[] VIDEOS = {"mp4", "mkv", "webm", "avi", "mov", "m4v", "3gp", "ts"};
    private static final String[] MUSIC = {"mp3", "ogg", "opus", "flac", "m4a", "wav", "aac", "wma"};

    public final String address;
    public final boolean isonline;

    public Media(String address, boolean isonline) {
        this.address = address;
        this.isonline = isonline;
    }

    private static boolean hasextension(String address, String[] extensions) {
        if (address == null) {
            return false;
        }
        // Lower-casing with Locale.ROOT lets "PHOTO.JPG" match "jpg" in any device language, and
        // testing for the dot as well keeps a name ending in "xjpg" from matching; a null address
        // is never accepted.
        String name = address.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean typeAcceptedForMusic(String address) {
        return hasextension(address, MUSIC);
    }

    /**
     * The files a collection records: pictures, videos and music.
     */
    public static boolean typeAccepted(String address) {
        return hasextension(address, PICTURES) || hasextension(address, VIDEOS) || typeAcceptedForMusic(address);
    }
}
