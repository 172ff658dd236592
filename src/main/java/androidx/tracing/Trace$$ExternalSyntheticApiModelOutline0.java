/*
 * Static helpers that each build and return one new object: two file-system exceptions carrying a
 * message, a media-session remote-user record and a notification style, plus two empty methods.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.session.MediaSessionManager;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * Arguments go straight to the constructor as package name, process id and user id; nothing is
     * checked here.
     */
    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    /**
     * Empty body, so calling it has no effect.
     */
    public static void m$1() {
    }

    public static Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static void m_3() {
    }
}
