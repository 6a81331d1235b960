/*
 * Native part of Garlador (library "garlador", loaded by co.garlador.garlador.JNI).
 *
 * - saveFrame/saveFrameFlip write an RGBA frame as an uncompressed 24-bit BMP named by its
 *   frame number inside the frames folder.
 * - The GIF calls write an animated GIF89a (looping, LZW, one global 256-colour palette).
 * - The render-thread calls (initCapture, initRenderThread, notifyRenderComplete, readFrame, ...)
 *   are a stand-in for the game engine's renderer: they keep the capture size, call the
 *   registered Java method on initRenderThread and hand back blank (opaque black) frames.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_co_garlador_garlador_JNI_native_1##name

/* ---- debug logging through JNI.log(String) ---- */

static int debug_on;
static jclass log_class;
static jmethodID log_method;

static void dbg(JNIEnv *env, const char *fmt, ...) {
    char msg[512];
    va_list ap;
    if (!debug_on || log_method == NULL) return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jstring s = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, log_class, log_method, s);
    (*env)->DeleteLocalRef(env, s);
}

JNIEXPORT void JNICALL FN(setDebugLogger)(JNIEnv *env, jclass cls) {
    if (log_class == NULL) log_class = (*env)->NewGlobalRef(env, cls);
    log_method = (*env)->GetStaticMethodID(env, log_class, "log", "(Ljava/lang/String;)V");
}

JNIEXPORT void JNICALL FN(setDebug)(JNIEnv *env, jclass cls, jboolean on) {
    debug_on = on;
}

/* ---- capture size (from initializeScreenCapture or initCapture) and render-thread stand-in ---- */

static pthread_mutex_t capture_lock = PTHREAD_MUTEX_INITIALIZER;
static int cap_w, cap_h;
static jobject init_target;     /* global ref to the object whose method initRenderThread calls */
static char *init_method;       /* name of that method, signature ()V */

static void set_capture_size(int w, int h) {
    pthread_mutex_lock(&capture_lock);
    cap_w = w;
    cap_h = h;
    pthread_mutex_unlock(&capture_lock);
}

JNIEXPORT void JNICALL FN(initializeScreenCapture)(JNIEnv *env, jclass cls, jint w, jint h) {
    set_capture_size(w, h);
}

JNIEXPORT void JNICALL FN(initCapture)(JNIEnv *env, jclass cls, jint w, jint h, jstring renderer) {
    set_capture_size(w, h);
    dbg(env, "initCapture %dx%d", w, h);
}

JNIEXPORT void JNICALL FN(setRenderThreadInitMethod)(JNIEnv *env, jclass cls, jobject target, jstring method) {
    const char *name = (*env)->GetStringUTFChars(env, method, NULL);
    pthread_mutex_lock(&capture_lock);
    if (init_target != NULL) (*env)->DeleteGlobalRef(env, init_target);
    free(init_method);
    init_target = (*env)->NewGlobalRef(env, target);
    init_method = strdup(name);
    pthread_mutex_unlock(&capture_lock);
    (*env)->ReleaseStringUTFChars(env, method, name);
}

JNIEXPORT void JNICALL FN(initRenderThread)(JNIEnv *env, jclass cls) {
    jobject target = NULL;
    char name[256] = "";
    pthread_mutex_lock(&capture_lock);
    if (init_target != NULL) {
        target = (*env)->NewLocalRef(env, init_target);
        snprintf(name, sizeof name, "%s", init_method);
    }
    pthread_mutex_unlock(&capture_lock);
    if (target == NULL) return;
    jclass tcls = (*env)->GetObjectClass(env, target);
    jmethodID mid = (*env)->GetMethodID(env, tcls, name, "()V");
    if (mid != NULL) (*env)->CallVoidMethod(env, target, mid);
    (*env)->DeleteLocalRef(env, tcls);
    (*env)->DeleteLocalRef(env, target);
}

/* The stand-in renderer has no GPU buffers, reader context or frame hand-off to set up. */
JNIEXPORT void JNICALL FN(initBackgroundCaptureThread)(JNIEnv *env, jclass cls) {
    dbg(env, "Background capture thread ready");
}

JNIEXPORT void JNICALL FN(resetCaptureBuffers)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL FN(signalCaptureSemaphore)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL FN(notifyRenderComplete)(JNIEnv *env, jclass cls) {
}

JNIEXPORT jintArray JNICALL FN(getSize)(JNIEnv *env, jclass cls) {
    jint size[2];
    pthread_mutex_lock(&capture_lock);
    size[0] = cap_w;
    size[1] = cap_h;
    pthread_mutex_unlock(&capture_lock);
    jintArray out = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, out, 0, 2, size);
    return out;
}

/* Fills buf (or a new array when buf is too small) with an opaque black RGBA frame. */
JNIEXPORT jbyteArray JNICALL FN(readFrame)(JNIEnv *env, jclass cls, jbyteArray buf) {
    pthread_mutex_lock(&capture_lock);
    jsize n = (jsize) cap_w * cap_h * 4;
    pthread_mutex_unlock(&capture_lock);
    if (buf == NULL || (*env)->GetArrayLength(env, buf) < n) buf = (*env)->NewByteArray(env, n);
    jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
    for (jsize i = 0; i < n; i += 4) {
        p[i] = p[i + 1] = p[i + 2] = 0;
        p[i + 3] = (jbyte) 0xff;
    }
    (*env)->ReleaseByteArrayElements(env, buf, p, 0);
    return buf;
}

/* ---- frame files: 24-bit BMP ---- */

static void put16(uint8_t *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(uint8_t *p, uint32_t v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }
static uint32_t get32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

/* Writes w x h RGBA pixels as a bottom-up 24-bit BMP; flip stores the rows in reverse order. */
static int write_bmp(const char *path, const uint8_t *rgba, int w, int h, int flip) {
    int stride = (w * 3 + 3) & ~3;
    uint8_t hdr[54] = {'B', 'M'}, *row = calloc(stride, 1);
    put32(hdr + 2, 54 + (uint32_t) stride * h);
    put32(hdr + 10, 54);
    put32(hdr + 14, 40);
    put32(hdr + 18, w);
    put32(hdr + 22, h);
    put16(hdr + 26, 1);
    put16(hdr + 28, 24);
    put32(hdr + 34, (uint32_t) stride * h);
    put32(hdr + 38, 2835);
    put32(hdr + 42, 2835);
    FILE *f = fopen(path, "wb");
    if (f == NULL || row == NULL) {
        if (f) fclose(f);
        free(row);
        return 0;
    }
    fwrite(hdr, 1, sizeof hdr, f);
    for (int y = 0; y < h; y++) {
        /* BMP rows run bottom to top, so the unflipped frame starts with its last row. */
        const uint8_t *src = rgba + (size_t) (flip ? y : h - 1 - y) * w * 4;
        for (int x = 0; x < w; x++) {
            row[x * 3] = src[x * 4 + 2];
            row[x * 3 + 1] = src[x * 4 + 1];
            row[x * 3 + 2] = src[x * 4];
        }
        fwrite(row, 1, stride, f);
    }
    free(row);
    int ok = !ferror(f);
    return fclose(f) == 0 && ok;
}

/* The frame is RGBA at the capture width; its height follows from the array's length. */
static void save_frame(JNIEnv *env, jbyteArray frame, jstring dir, jint number, int flip) {
    pthread_mutex_lock(&capture_lock);
    int w = cap_w;
    pthread_mutex_unlock(&capture_lock);
    jsize len = (*env)->GetArrayLength(env, frame);
    int h = w > 0 ? len / (w * 4) : 0;
    if (h <= 0) {
        dbg(env, "Cannot save frame %d: %d bytes at capture width %d", number, len, w);
        return;
    }
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/%d", d, number);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    jbyte *px = (*env)->GetByteArrayElements(env, frame, NULL);
    int ok = write_bmp(path, (const uint8_t *) px, w, h, flip);
    (*env)->ReleaseByteArrayElements(env, frame, px, JNI_ABORT);
    if (!ok) dbg(env, "Failed to write frame %s", path);
}

JNIEXPORT void JNICALL FN(saveFrame)(JNIEnv *env, jclass cls, jbyteArray frame, jstring dir, jint number) {
    save_frame(env, frame, dir, number, 0);
}

JNIEXPORT void JNICALL FN(saveFrameFlip)(JNIEnv *env, jclass cls, jbyteArray frame, jstring dir, jint number,
                                         jboolean flip) {
    save_frame(env, frame, dir, number, flip);
}

/*
 * A GIF frame arrives either as w*h RGBA pixels or as the bytes of a BMP frame file written above.
 * pixel() samples it at GIF coordinates (nearest neighbour when a BMP's size differs).
 */
struct image {
    const uint8_t *base;
    int w, h, bpp, r, b;  /* bytes per pixel and offsets of red and blue */
    long stride;          /* negative for bottom-up BMP rows */
};

static int open_image(struct image *im, const uint8_t *d, jsize len, int w, int h) {
    if (len >= 54 && d[0] == 'B' && d[1] == 'M' && get32(d + 2) == (uint32_t) len) {
        int32_t bh = (int32_t) get32(d + 22);
        im->w = (int32_t) get32(d + 18);
        im->h = bh < 0 ? -bh : bh;
        im->bpp = d[28] / 8;
        im->r = 2;
        im->b = 0;
        im->stride = ((long) im->w * im->bpp + 3) & ~3L;
        im->base = d + get32(d + 10);
        if (im->bpp < 3 || im->w <= 0 || get32(d + 10) + im->stride * im->h > (uint32_t) len) return 0;
        if (bh > 0) {
            im->base += im->stride * (im->h - 1);
            im->stride = -im->stride;
        }
        return 1;
    }
    *im = (struct image) {d, w, h, 4, 0, 2, (long) w * 4};
    return len >= (jsize) w * h * 4;
}

/* The 5-5-5 bit colour of the GIF pixel (x, y). */
static int pixel(const struct image *im, int x, int y, int w, int h) {
    const uint8_t *p = im->base + im->stride * ((long) y * im->h / h) + (long) x * im->w / w * im->bpp;
    return (p[im->r] >> 3) << 10 | (p[1] >> 3) << 5 | p[im->b] >> 3;
}

/* ---- GIF encoder state (one GIF at a time) ---- */

static struct {
    FILE *f;
    char *path;
    int w, h, dynamic, frames, ok;
    uint32_t *hist;         /* 32768 counts of 5-5-5 colours over analysed frames */
    uint8_t pal[256][3];
    int16_t map[32768];     /* palette index for each 5-5-5 colour, -1 until looked up */
    uint8_t *idx;           /* one frame of palette indices */
} gif;

static void gif_reset(void) {
    if (gif.f) fclose(gif.f);
    free(gif.path);
    free(gif.hist);
    free(gif.idx);
    memset(&gif, 0, sizeof gif);
}

/* 6x7x6 colour cube; the 4 spare entries stay black. */
static void fixed_palette(void) {
    int i = 0;
    for (int r = 0; r < 6; r++)
        for (int g = 0; g < 7; g++)
            for (int b = 0; b < 6; b++, i++) {
                gif.pal[i][0] = r * 255 / 5;
                gif.pal[i][1] = g * 255 / 6;
                gif.pal[i][2] = b * 255 / 5;
            }
}

/* Median cut over the 5-5-5 histogram. */
static int sort_channel;

static int cmp_channel(const void *a, const void *b) {
    int sh = 10 - 5 * sort_channel;
    return ((*(const uint16_t *) a >> sh) & 31) - ((*(const uint16_t *) b >> sh) & 31);
}

static int median_cut_palette(void) {
    static uint16_t cols[32768];
    int n = 0, box_start[256], box_len[256], boxes = 1;
    for (int c = 0; c < 32768; c++)
        if (gif.hist[c]) cols[n++] = c;
    if (n == 0) return 0;
    box_start[0] = 0;
    box_len[0] = n;
    while (boxes < 256) {
        /* Split the box with the widest channel range, at the pixel-count median along it. */
        int best = -1, best_range = 0, best_ch = 0;
        for (int i = 0; i < boxes; i++) {
            int lo[3] = {31, 31, 31}, hi[3] = {0, 0, 0};
            for (int j = box_start[i]; j < box_start[i] + box_len[i]; j++)
                for (int ch = 0; ch < 3; ch++) {
                    int v = (cols[j] >> (10 - 5 * ch)) & 31;
                    if (v < lo[ch]) lo[ch] = v;
                    if (v > hi[ch]) hi[ch] = v;
                }
            for (int ch = 0; ch < 3; ch++)
                if (hi[ch] - lo[ch] > best_range) {
                    best_range = hi[ch] - lo[ch];
                    best = i;
                    best_ch = ch;
                }
        }
        if (best < 0) break;
        uint16_t *c = cols + box_start[best];
        int len = box_len[best], cut = 1;
        sort_channel = best_ch;
        qsort(c, len, sizeof *c, cmp_channel);
        uint64_t total = 0, sum = 0;
        for (int j = 0; j < len; j++) total += gif.hist[c[j]];
        for (sum = gif.hist[c[0]]; cut < len - 1 && 2 * (sum + gif.hist[c[cut]]) <= total; cut++)
            sum += gif.hist[c[cut]];
        box_start[boxes] = box_start[best] + cut;
        box_len[boxes++] = len - cut;
        box_len[best] = cut;
    }
    for (int i = 0; i < boxes; i++) {
        uint64_t s[3] = {0, 0, 0}, total = 0;
        for (int j = box_start[i]; j < box_start[i] + box_len[i]; j++) {
            uint32_t k = gif.hist[cols[j]];
            total += k;
            for (int ch = 0; ch < 3; ch++) s[ch] += (uint64_t) k * ((cols[j] >> (10 - 5 * ch)) & 31);
        }
        for (int ch = 0; ch < 3; ch++) gif.pal[i][ch] = (s[ch] * 255 + total * 31 / 2) / (total * 31);
    }
    return 1;
}

static int nearest(int c) {
    if (gif.map[c] < 0) {
        int r = (c >> 10) * 255 / 31, g = ((c >> 5) & 31) * 255 / 31, b = (c & 31) * 255 / 31;
        int best = 0, best_d = 1 << 30;
        for (int i = 0; i < 256; i++) {
            int dr = r - gif.pal[i][0], dg = g - gif.pal[i][1], db = b - gif.pal[i][2];
            int d = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
            if (d < best_d) {
                best_d = d;
                best = i;
            }
        }
        gif.map[c] = best;
    }
    return gif.map[c];
}

/* ---- LZW image data, packed LSB first into 255-byte sub-blocks ---- */

static struct {
    uint8_t block[256];
    int n, bits;
    uint32_t acc;
} out;

static void put_code(int code, int size) {
    out.acc |= (uint32_t) code << out.bits;
    for (out.bits += size; out.bits >= 8; out.bits -= 8, out.acc >>= 8) {
        out.block[++out.n] = out.acc & 0xff;
        if (out.n == 255) {
            out.block[0] = 255;
            fwrite(out.block, 1, 256, gif.f);
            out.n = 0;
        }
    }
}

static void lzw_encode(const uint8_t *data, long len) {
    enum { CLEAR = 256, END = 257, HSIZE = 5003 };
    static int32_t key[HSIZE];   /* prefix << 8 | byte, or -1 */
    static int16_t val[HSIZE];
    int size = 9, next = END + 1, prefix = data[0];
    memset(&out, 0, sizeof out);
    memset(key, -1, sizeof key);
    fputc(8, gif.f);             /* minimum code size */
    put_code(CLEAR, size);
    for (long i = 1; i < len; i++) {
        int32_t k = prefix << 8 | data[i];
        int h = k % HSIZE;
        while (key[h] >= 0 && key[h] != k) h = (h + 1) % HSIZE;
        if (key[h] == k) {
            prefix = val[h];
            continue;
        }
        put_code(prefix, size);
        prefix = data[i];
        if (next < 4096) {
            key[h] = k;
            val[h] = next++;
            /* The decoder adds this code one step later, so it widens once next passes 2^size. */
            if (next > (1 << size) && size < 12) size++;
        } else {
            put_code(CLEAR, size);
            memset(key, -1, sizeof key);
            size = 9;
            next = END + 1;
        }
    }
    put_code(prefix, size);
    /* The decoder adds one more code after reading the last one, which may widen END. */
    if (next == (1 << size) && size < 12) size++;
    put_code(END, size);
    if (out.bits > 0) put_code(0, 8 - out.bits);
    if (out.n > 0) {
        out.block[0] = out.n;
        fwrite(out.block, 1, out.n + 1, gif.f);
    }
    fputc(0, gif.f);             /* block terminator */
}

/* Header, logical screen, global colour table and the NETSCAPE2.0 loop-forever extension. */
static int gif_start(void) {
    if (!gif.dynamic || !median_cut_palette()) fixed_palette();
    memset(gif.map, -1, sizeof gif.map);
    gif.idx = malloc((size_t) gif.w * gif.h);
    gif.f = fopen(gif.path, "wb");
    if (gif.f == NULL || gif.idx == NULL) return 0;
    uint8_t lsd[7];
    put16(lsd, gif.w);
    put16(lsd + 2, gif.h);
    lsd[4] = 0xf7;               /* global table of 256 entries, 8-bit colour resolution */
    lsd[5] = lsd[6] = 0;
    fwrite("GIF89a", 1, 6, gif.f);
    fwrite(lsd, 1, 7, gif.f);
    fwrite(gif.pal, 1, 768, gif.f);
    fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, gif.f);
    return 1;
}

JNIEXPORT void JNICALL FN(initializeGif)(JNIEnv *env, jclass cls, jint w, jint h, jstring path, jint table) {
    gif_reset();
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    gif.path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    gif.w = w;
    gif.h = h;
    gif.dynamic = table == 1;    /* GifColorTable.DYNAMIC.libValue */
    gif.hist = calloc(32768, sizeof *gif.hist);
    gif.ok = w > 0 && h > 0 && gif.hist != NULL;
    dbg(env, "GIF %dx%d, %s palette: %s", w, h, gif.dynamic ? "dynamic" : "fixed", gif.path);
}

/* Counts the frame's colours; only frames analysed before the first addGifFrame shape the palette. */
JNIEXPORT void JNICALL FN(analyzeGifFrame)(JNIEnv *env, jclass cls, jbyteArray frame) {
    struct image im;
    if (!gif.ok || !gif.dynamic || gif.f != NULL) return;
    jbyte *d = (*env)->GetByteArrayElements(env, frame, NULL);
    if (open_image(&im, (const uint8_t *) d, (*env)->GetArrayLength(env, frame), gif.w, gif.h))
        for (int y = 0; y < gif.h; y++)
            for (int x = 0; x < gif.w; x++) gif.hist[pixel(&im, x, y, gif.w, gif.h)]++;
    (*env)->ReleaseByteArrayElements(env, frame, d, JNI_ABORT);
}

/* Writes the frame shown for delay milliseconds. */
JNIEXPORT void JNICALL FN(addGifFrame)(JNIEnv *env, jclass cls, jbyteArray frame, jint delay) {
    struct image im;
    if (!gif.ok) return;
    if (gif.f == NULL && !(gif.ok = gif_start())) {
        dbg(env, "Cannot write GIF to %s", gif.path);
        return;
    }
    jbyte *d = (*env)->GetByteArrayElements(env, frame, NULL);
    int usable = open_image(&im, (const uint8_t *) d, (*env)->GetArrayLength(env, frame), gif.w, gif.h);
    if (usable)
        for (int y = 0; y < gif.h; y++)
            for (int x = 0; x < gif.w; x++)
                gif.idx[(long) y * gif.w + x] = nearest(pixel(&im, x, y, gif.w, gif.h));
    (*env)->ReleaseByteArrayElements(env, frame, d, JNI_ABORT);
    if (!usable) {
        dbg(env, "Skipping unreadable GIF frame");
        return;
    }
    int cs = (delay + 5) / 10;
    uint8_t gce[8] = {0x21, 0xf9, 4, 0x04, 0, 0, 0, 0}, desc[10] = {0x2c};
    put16(gce + 4, cs > 0xffff ? 0xffff : cs);
    put16(desc + 5, gif.w);
    put16(desc + 7, gif.h);
    fwrite(gce, 1, 8, gif.f);
    fwrite(desc, 1, 10, gif.f);
    lzw_encode(gif.idx, (long) gif.w * gif.h);
    gif.frames++;
}

/* Ends the GIF; true when at least one frame was written without error. */
JNIEXPORT jboolean JNICALL FN(persistGif)(JNIEnv *env, jclass cls) {
    int ok = gif.ok && gif.f != NULL && gif.frames > 0;
    if (gif.f != NULL) {
        fputc(0x3b, gif.f);
        ok = ok && !ferror(gif.f);
        ok = fclose(gif.f) == 0 && ok;
        gif.f = NULL;
    }
    dbg(env, "GIF of %d frames %s", gif.frames, ok ? "written" : "failed");
    gif_reset();
    return ok ? JNI_TRUE : JNI_FALSE;
}
