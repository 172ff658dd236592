/*
 * Stand-in for the native player library "player" (libplayer.so) that MPVLib wraps: a player with
 * no output, built by gcc during the Maven build. Each MPVLib index is one player: its properties
 * are kept as text, loadfile keeps a playlist, a file that exists starts (START_FILE, FILE_LOADED
 * and the changes of the observed properties), a WAV file plays for the length that its header
 * gives with time-pos following the clock, other media for no time, then END_FILE and the next
 * file of the playlist starts. A file that can't be opened ends with the log message of a failed
 * load. Events are written as MPVLib.getEvents reads them, big-endian as a Java ByteBuffer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SLOTS 32
#define MAXPLAYLIST 256

enum { EV_LOG = 2, EV_START = 6, EV_END = 7, EV_LOADED = 8, EV_PROPERTY = 22 };
enum { F_NONE = 0, F_STRING = 1, F_OSD = 2, F_FLAG = 3, F_INT64 = 4, F_DOUBLE = 5 };

typedef struct prop { char *name, *value; struct prop *next; } prop;
typedef struct observed { int reply, format; char *name; struct observed *next; } observed;
typedef struct event { size_t size; struct event *next; unsigned char data[]; } event;

typedef struct {
    int used;
    prop *props;
    observed *observe;
    event *first, *last;
    char *playlist[MAXPLAYLIST];
    int count, current;      /* current: index in the playlist, -1 when idle */
    double length;           /* seconds of the current file */
    double position;         /* seconds played before started */
    double started;          /* clock when it last went on playing, < 0 while paused */
    long lastsecond;
} player;

static player players[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static player *get(int i) { return (i >= 0 && i < SLOTS && players[i].used) ? &players[i] : NULL; }

static const char *getprop(player *p, const char *name) {
    for (prop *q = p->props; q; q = q->next) if (!strcmp(q->name, name)) return q->value;
    return NULL;
}

static void push(player *p, const unsigned char *data, size_t size) {
    event *e = malloc(sizeof(event) + size);
    e->size = size;
    e->next = NULL;
    memcpy(e->data, data, size);
    if (p->last) p->last->next = e; else p->first = e;
    p->last = e;
}

static void pushid(player *p, int id) { unsigned char b = (unsigned char) id; push(p, &b, 1); }

static void pushlog(player *p, int level, const char *text) {
    unsigned char b[1024];
    int n = snprintf((char *) b + 2, sizeof(b) - 3, "cplayer%c%s", 0, text);
    b[0] = EV_LOG;
    b[1] = (unsigned char) level;
    push(p, b, n + 3);
}

static void bigendian(unsigned char *at, uint64_t v, int bytes) {
    for (int i = bytes - 1; i >= 0; i--, v >>= 8) at[i] = v & 0xff;
}

/* the change of name for every observer of it, in the observer's format */
static void changed(player *p, const char *name) {
    const char *value = getprop(p, name);
    for (observed *o = p->observe; o; o = o->next) {
        if (strcmp(o->name, name)) continue;
        size_t vlen = value ? strlen(value) : 0;
        unsigned char *b = malloc(strlen(name) + vlen + 16);
        size_t n = 0;
        b[n++] = EV_PROPERTY;
        int format = value ? o->format : F_NONE;
        b[n++] = (unsigned char) format;
        strcpy((char *) b + n, name);
        n += strlen(name) + 1;
        if (format == F_STRING || format == F_OSD) {
            memcpy(b + n, value, vlen + 1);
            n += vlen + 1;
        } else if (format == F_FLAG) {
            bigendian(b + n, !strcmp(value, "yes") || !strcmp(value, "1"), 4);
            n += 4;
        } else if (format == F_INT64) {
            bigendian(b + n, (uint64_t) (int64_t) atof(value), 8);
            n += 8;
        } else if (format == F_DOUBLE) {
            double d = atof(value);
            uint64_t bits;
            memcpy(&bits, &d, 8);
            bigendian(b + n, bits, 8);
            n += 8;
        } else {
            b[1] = F_NONE;
        }
        push(p, b, n);
        free(b);
    }
}

static void setprop(player *p, const char *name, const char *value) {
    prop *q = p->props;
    while (q && strcmp(q->name, name)) q = q->next;
    if (!q) {
        q = calloc(1, sizeof(prop));
        q->name = strdup(name);
        q->next = p->props;
        p->props = q;
    }
    free(q->value);
    q->value = strdup(value);
}

static void setnum(player *p, const char *name, double v) {
    char text[64];
    snprintf(text, sizeof(text), "%f", v);
    setprop(p, name, text);
    changed(p, name);
}

static double position(player *p) {
    double pos = p->position + (p->started >= 0 ? now() - p->started : 0);
    return pos < p->length ? pos : p->length;
}

static int paused(player *p) {
    const char *v = getprop(p, "pause");
    return v && !strcmp(v, "yes");
}

/* seconds of sound that a WAV header gives, 0 for other files */
static double wavlength(FILE *f) {
    unsigned char h[12], c[8];
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return 0;
    uint32_t byterate = 0;
    while (fread(c, 1, 8, f) == 8) {
        uint32_t size = c[4] | c[5] << 8 | c[6] << 16 | (uint32_t) c[7] << 24;
        if (!memcmp(c, "fmt ", 4)) {
            unsigned char fmt[16];
            if (size < 16 || fread(fmt, 1, 16, f) != 16) return 0;
            byterate = fmt[8] | fmt[9] << 8 | fmt[10] << 16 | (uint32_t) fmt[11] << 24;
            fseek(f, size - 16, SEEK_CUR);
        } else if (!memcmp(c, "data", 4)) {
            return byterate ? (double) size / byterate : 0;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    return 0;
}

static void endfile(player *p) {
    if (p->current < 0) return;
    pushid(p, EV_END);
    p->current = -1;
}

/* starts entry i of the playlist, or ends in idle */
static void start(player *p, int i) {
    while (i >= 0 && i < p->count) {
        const char *path = p->playlist[i];
        p->current = i;
        pushid(p, EV_START);
        setnum(p, "playlist-pos", i);
        FILE *f = fopen(path, "rb");
        if (!f) {
            pushlog(p, 20, "finished playback, loading failed (reason 4)\n");
            endfile(p);
            i++;
            continue;
        }
        p->length = wavlength(f);
        fclose(f);
        p->position = 0;
        p->started = paused(p) ? -1 : now();
        p->lastsecond = 0;
        setprop(p, "stream-path", path);
        setprop(p, "path", path);
        pushid(p, EV_LOADED);
        changed(p, "stream-path");
        setnum(p, "duration", p->length);
        setnum(p, "time-pos", 0);
        changed(p, "pause");
        return;
    }
    p->current = -1;
}

/* the current file ends when its time is played; then the next one starts */
static void advance(player *p) {
    if (p->current < 0) return;
    double pos = position(p);
    if ((long) pos != p->lastsecond) {
        p->lastsecond = (long) pos;
        setnum(p, "time-pos", pos);
    }
    if (pos >= p->length) {
        int next = p->current + 1;
        endfile(p);
        start(p, next);
    }
}

static void setpause(player *p, int on) {
    if (on && p->started >= 0) {
        p->position = position(p);
        p->started = -1;
    } else if (!on && p->started < 0 && p->current >= 0) {
        p->started = now();
    }
    setprop(p, "pause", on ? "yes" : "no");
    changed(p, "pause");
}

static void clearlist(player *p, int keepcurrent) {
    int k = 0;
    for (int i = 0; i < p->count; i++) {
        if (keepcurrent && i == p->current) p->playlist[k++] = p->playlist[i];
        else free(p->playlist[i]);
    }
    if (p->current >= 0) p->current = keepcurrent ? 0 : -1;
    p->count = k;
}

static void insert(player *p, int at, const char *path) {
    if (p->count >= MAXPLAYLIST) return;
    memmove(p->playlist + at + 1, p->playlist + at, (p->count - at) * sizeof(char *));
    p->playlist[at] = strdup(path);
    p->count++;
    if (p->current >= at) p->current++;
}

static void freeplayer(player *p) {
    clearlist(p, 0);
    for (prop *q = p->props, *n; q; q = n) { n = q->next; free(q->name); free(q->value); free(q); }
    for (observed *o = p->observe, *n; o; o = n) { n = o->next; free(o->name); free(o); }
    for (event *e = p->first, *n; e; e = n) { n = e->next; free(e); }
    memset(p, 0, sizeof(player));
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_la_daube_photochiotte_MPVLib_##name

JNI(jint, create)(JNIEnv *env, jclass c, jint i) {
    if (i < 0 || i >= SLOTS) return -1;
    pthread_mutex_lock(&lock);
    freeplayer(&players[i]);
    players[i].used = 1;
    players[i].current = -1;
    players[i].started = -1;
    setprop(&players[i], "pause", "no");
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI(jint, init)(JNIEnv *env, jclass c, jint i) { return get(i) ? 0 : -1; }

JNI(jint, destroy)(JNIEnv *env, jclass c, jint i) {
    pthread_mutex_lock(&lock);
    if (get(i)) freeplayer(&players[i]);
    pthread_mutex_unlock(&lock);
    return 0;
}

static jint setstring(JNIEnv *env, jstring jname, jstring jvalue, jint i) {
    pthread_mutex_lock(&lock);
    player *p = get(i);
    if (!p || !jname || !jvalue) { pthread_mutex_unlock(&lock); return -1; }
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *value = (*env)->GetStringUTFChars(env, jvalue, NULL);
    if (!strcmp(name, "pause")) {
        setpause(p, !strcmp(value, "yes"));
    } else if (!strcmp(name, "time-pos") && p->current >= 0) {
        p->position = atof(value);
        if (p->started >= 0) p->started = now();
        advance(p);
    } else if (!strcmp(name, "playlist-pos")) {
        endfile(p);
        start(p, atoi(value));
    } else {
        setprop(p, name, value);
        changed(p, name);
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jvalue, value);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI(jint, setOptionString)(JNIEnv *env, jclass c, jstring n, jstring v, jint i) { return setstring(env, n, v, i); }

JNI(jint, setProperty)(JNIEnv *env, jclass c, jstring n, jstring v, jint i) { return setstring(env, n, v, i); }

JNI(jstring, getProperty)(JNIEnv *env, jclass c, jstring jname, jint i) {
    pthread_mutex_lock(&lock);
    player *p = get(i);
    jstring result = NULL;
    if (p && jname) {
        const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
        char text[64];
        const char *value = NULL;
        if (!strcmp(name, "time-pos") && p->current >= 0) {
            snprintf(text, sizeof(text), "%f", position(p));
            value = text;
        } else if (!strcmp(name, "playlist-count") || !strcmp(name, "playlist-pos")) {
            snprintf(text, sizeof(text), "%d", name[9] == 'c' ? p->count : p->current);
            value = text;
        } else if (strcmp(name, "stream-path") || p->current >= 0) {
            value = getprop(p, name);
        }
        if (value) result = (*env)->NewStringUTF(env, value);
        (*env)->ReleaseStringUTFChars(env, jname, name);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNI(jint, command)(JNIEnv *env, jclass c, jobjectArray jcmd, jint i) {
    int n = jcmd ? (*env)->GetArrayLength(env, jcmd) : 0;
    char *arg[8] = {0};
    for (int k = 0; k < n && k < 8; k++) {
        jstring s = (*env)->GetObjectArrayElement(env, jcmd, k);
        if (!s) continue;
        const char *t = (*env)->GetStringUTFChars(env, s, NULL);
        arg[k] = strdup(t);
        (*env)->ReleaseStringUTFChars(env, s, t);
    }
    pthread_mutex_lock(&lock);
    player *p = get(i);
    int result = 0;
    if (!p || !arg[0]) {
        result = -1;
    } else if (!strcmp(arg[0], "loadfile") && arg[1]) {
        const char *mode = arg[2] ? arg[2] : "replace";
        if (!strcmp(mode, "replace")) {
            endfile(p);
            clearlist(p, 0);
            insert(p, 0, arg[1]);
            start(p, 0);
        } else {
            insert(p, !strcmp(mode, "insert-at") && arg[3] ? atoi(arg[3]) : p->count, arg[1]);
            if (p->current < 0) start(p, p->count - 1);
        }
    } else if (!strcmp(arg[0], "stop")) {
        endfile(p);
        clearlist(p, 0);
    } else if (!strcmp(arg[0], "playlist-clear")) {
        clearlist(p, 1);
    } else if (!strcmp(arg[0], "cycle") && arg[1] && !strcmp(arg[1], "pause")) {
        setpause(p, !paused(p));
    } else if (!strcmp(arg[0], "seek") && arg[1] && p->current >= 0) {
        double to = position(p) + atof(arg[1]);
        p->position = to < 0 ? 0 : to;
        if (p->started >= 0) p->started = now();
        advance(p);
    }
    pthread_mutex_unlock(&lock);
    for (int k = 0; k < 8; k++) free(arg[k]);
    return result;
}

JNI(jint, observeProperty)(JNIEnv *env, jclass c, jstring jname, jint reply, jint format, jint i) {
    pthread_mutex_lock(&lock);
    player *p = get(i);
    if (p && jname) {
        observed *o = calloc(1, sizeof(observed));
        const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
        o->name = strdup(name);
        (*env)->ReleaseStringUTFChars(env, jname, name);
        o->reply = reply;
        o->format = format;
        o->next = p->observe;
        p->observe = o;
    }
    pthread_mutex_unlock(&lock);
    return p ? 0 : -1;
}

JNI(jint, unobserveProperty)(JNIEnv *env, jclass c, jint reply, jint i) {
    pthread_mutex_lock(&lock);
    player *p = get(i);
    for (observed **o = p ? &p->observe : NULL; o && *o;) {
        if ((*o)->reply == reply) {
            observed *gone = *o;
            *o = gone->next;
            free(gone->name);
            free(gone);
        } else {
            o = &(*o)->next;
        }
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI(jint, attachSurface)(JNIEnv *env, jclass c, jobject surface, jint i) { return get(i) ? 0 : -1; }

JNI(jint, detachSurface)(JNIEnv *env, jclass c, jint i) { return get(i) ? 0 : -1; }

JNI(jint, streamcbAddRo)(JNIEnv *env, jclass c, jstring protocol, jobject data, jint i) { return -1; }

JNI(jint, sendBufferRegion)(JNIEnv *env, jclass c, jint end, jint i) { return -1; }

/* the pending events that fit, after a header byte; the number of bytes written */
JNI(jint, getEvents)(JNIEnv *env, jclass c, jint i, jobject buffer) {
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    pthread_mutex_lock(&lock);
    player *p = get(i);
    jint n = 0;
    if (p && out && capacity > 1) {
        advance(p);
        if (p->first) out[n++] = 0;
        while (p->first && n + (jlong) p->first->size <= capacity) {
            event *e = p->first;
            memcpy(out + n, e->data, e->size);
            n += e->size;
            p->first = e->next;
            free(e);
        }
        if (!p->first) p->last = NULL;
    }
    pthread_mutex_unlock(&lock);
    return n;
}
