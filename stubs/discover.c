/*
 * Stand-in for the native discover server (libdiscover.so) that ThreadDiscover wraps, built by gcc
 * during the Maven build. A node of a peer-to-peer network reached over Tor is not rebuilt: no
 * socket, no network. LaunchServer makes a key of six bytes and blocks until StopServer;
 * SearchDiscover counts its keywords; GetDiscoverStats writes the key and the twelve counters,
 * big-endian as ThreadDiscover reads them through Collection.toInt.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { SEARCH_KEYWORDS = 8, COUNTERS = 12 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int running = 0;
static unsigned char key[6];
static int counters[COUNTERS];

#define JNI(name) JNIEXPORT jint JNICALL Java_la_daube_photochiotte_ThreadDiscover_##name

JNI(LaunchServer)(JNIEnv *env, jclass c, jstring dir, jstring bootstraps, jint socks, jint listen, jint server, jint client, jint control) {
    pthread_mutex_lock(&lock);
    srand((unsigned) time(NULL) ^ (unsigned) (size_t) &key);
    for (int i = 0; i < 6; i++) key[i] = (unsigned char) rand();
    running = 1;
    while (running) pthread_cond_wait(&stopped, &lock);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI(StopServer)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    running = 0;
    // the next server begins at 0; a search given before it starts counts for it
    memset(counters, 0, sizeof(counters));
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI(RetrievedSearchResults)(JNIEnv *env, jclass c) { return 0; }

JNI(SearchDiscover)(JNIEnv *env, jclass c, jstring jkeywords, jstring nhits) {
    if (!jkeywords) return -1;
    const char *keywords = (*env)->GetStringUTFChars(env, jkeywords, NULL);
    int n = 0;
    for (const char *k = keywords; *k; k++) {
        if (*k != ' ' && (k == keywords || k[-1] == ' ')) n++;
    }
    (*env)->ReleaseStringUTFChars(env, jkeywords, keywords);
    pthread_mutex_lock(&lock);
    counters[SEARCH_KEYWORDS] += n;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNI(GetDiscoverStats)(JNIEnv *env, jclass c, jobject buffer) {
    unsigned char *out = (*env)->GetDirectBufferAddress(env, buffer);
    if (!out || (*env)->GetDirectBufferCapacity(env, buffer) < 6 + 4 * COUNTERS) return 0;
    pthread_mutex_lock(&lock);
    memcpy(out, key, 6);
    for (int i = 0; i < COUNTERS; i++) {
        unsigned int v = (unsigned int) counters[i];
        for (int b = 0; b < 4; b++) out[6 + 4 * i + b] = (unsigned char) (v >> (24 - 8 * b));
    }
    pthread_mutex_unlock(&lock);
    return 6 + 4 * COUNTERS;
}
