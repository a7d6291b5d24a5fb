/*
 * Stand-in for the host's native library nwbg: the natives of SetBG, Png, Xpm and NToolkit, on
 * Xlib (the display named by DISPLAY), libpng and libXpm. One decoded PNG and one XPM are held at a
 * time, as the Java callers fetch their parts one call after another.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <png.h>
#include <X11/Xlib.h>
#include <X11/xpm.h>

static Display *dpy;

static Display *display(void)
{
    if (!dpy)
        dpy = XOpenDisplay(NULL);
    return dpy;
}

/* SetBG */

JNIEXPORT jstring JNICALL Java_SetBG_getJavaHomeEnv(JNIEnv *env, jclass cls)
{
    const char *home = getenv("JAVA_HOME");
    return home ? (*env)->NewStringUTF(env, home) : NULL;
}

JNIEXPORT jint JNICALL Java_SetBG_getOSLanguageID(JNIEnv *env, jclass cls)
{
    const char *id = getenv("OS_LANGUAGE_ID");
    return id ? atoi(id) : 4;
}

/* The pixel of a color name or #RRGGBB on the default colormap; black when it is no color. */
static unsigned long colorPixel(JNIEnv *env, jstring color)
{
    Display *d = display();
    XColor xc;
    const char *name = (*env)->GetStringUTFChars(env, color, NULL);
    unsigned long pixel = BlackPixel(d, DefaultScreen(d));
    if (XParseColor(d, DefaultColormap(d, DefaultScreen(d)), name, &xc) &&
        XAllocColor(d, DefaultColormap(d, DefaultScreen(d)), &xc))
        pixel = xc.pixel;
    (*env)->ReleaseStringUTFChars(env, color, name);
    return pixel;
}

JNIEXPORT jint JNICALL Java_SetBG_paintBG(JNIEnv *env, jclass cls, jboolean image, jboolean center,
    jint pixmap, jstring color)
{
    Display *d = display();
    int s = DefaultScreen(d);
    Window root = RootWindow(d, s);
    unsigned long pixel = colorPixel(env, color);

    if (!image)
        XSetWindowBackground(d, root, pixel);
    else if (!center)
        XSetWindowBackgroundPixmap(d, root, pixmap);
    else
    {
        Window r;
        int x, y;
        unsigned int w, h, border, depth;
        int sw = DisplayWidth(d, s), sh = DisplayHeight(d, s);
        Pixmap bg = XCreatePixmap(d, root, sw, sh, DefaultDepth(d, s));
        GC gc = XCreateGC(d, bg, 0, NULL);

        XGetGeometry(d, pixmap, &r, &x, &y, &w, &h, &border, &depth);
        XSetForeground(d, gc, pixel);
        XFillRectangle(d, bg, gc, 0, 0, sw, sh);
        XCopyArea(d, pixmap, bg, gc, 0, 0, w, h, (sw - (int)w) / 2, (sh - (int)h) / 2);
        XSetWindowBackgroundPixmap(d, root, bg);
        XFreeGC(d, gc);
        XFreePixmap(d, bg);
    }
    XClearWindow(d, root);
    XSync(d, False);
    return 0;
}

/* NToolkit: pixels are 0xAARRGGBB, on a TrueColor screen whose pixels are 0xRRGGBB. */

JNIEXPORT jint JNICALL Java_com_novell_awt_nawt_NToolkit_makePixmap(JNIEnv *env, jclass cls,
    jintArray pixels, jint width, jint height)
{
    Display *d = display();
    int s = DefaultScreen(d);
    Pixmap p = XCreatePixmap(d, RootWindow(d, s), width, height, DefaultDepth(d, s));
    XImage *img = XCreateImage(d, DefaultVisual(d, s), DefaultDepth(d, s), ZPixmap, 0,
        malloc((size_t)width * height * 4), width, height, 32, 0);
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    GC gc = XCreateGC(d, p, 0, NULL);
    int x, y;

    for (y = 0; y < height; y++)
        for (x = 0; x < width; x++)
            XPutPixel(img, x, y, px[y * width + x] & 0xffffff);
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    XPutImage(d, p, gc, img, 0, 0, 0, 0, width, height);
    XDestroyImage(img);
    XFreeGC(d, gc);
    XSync(d, False);
    return (jint)p;
}

JNIEXPORT void JNICALL Java_com_novell_awt_nawt_NToolkit_freeNativePixmap(JNIEnv *env, jobject tk,
    jint pixmap)
{
    XFreePixmap(display(), pixmap);
    XSync(display(), False);
}

/* Png */

static png_image png;
static png_bytep pngPixels;

JNIEXPORT jint JNICALL Java_Png_pngInit(JNIEnv *env, jclass cls, jbyteArray fileName)
{
    jbyte *name = (*env)->GetByteArrayElements(env, fileName, NULL);
    int ok;

    free(pngPixels);
    pngPixels = NULL;
    memset(&png, 0, sizeof png);
    png.version = PNG_IMAGE_VERSION;
    ok = png_image_begin_read_from_file(&png, (const char *)name);
    if (ok)
    {
        /* B, G, R, A bytes make one 0xAARRGGBB int on this little-endian machine. */
        png.format = PNG_FORMAT_BGRA;
        pngPixels = malloc(PNG_IMAGE_SIZE(png));
        ok = png_image_finish_read(&png, NULL, pngPixels, 0, NULL);
    }
    (*env)->ReleaseByteArrayElements(env, fileName, name, JNI_ABORT);
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_Png_getPngWidth(JNIEnv *env, jclass cls)
{
    return png.width;
}

JNIEXPORT jint JNICALL Java_Png_getPngHeight(JNIEnv *env, jclass cls)
{
    return png.height;
}

JNIEXPORT jint JNICALL Java_Png_getPngPixelData(JNIEnv *env, jclass cls, jintArray pixels)
{
    (*env)->SetIntArrayRegion(env, pixels, 0, png.width * png.height, (jint *)pngPixels);
    return 0;
}

/* Xpm */

static XpmImage xpm;

JNIEXPORT jint JNICALL Java_Xpm_getXpmImage(JNIEnv *env, jclass cls, jbyteArray fileName)
{
    jbyte *name = (*env)->GetByteArrayElements(env, fileName, NULL);
    int rc = XpmReadFileToXpmImage((char *)name, &xpm, NULL);
    (*env)->ReleaseByteArrayElements(env, fileName, name, JNI_ABORT);
    return rc;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmWidth(JNIEnv *env, jclass cls)
{
    return xpm.width;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmHeight(JNIEnv *env, jclass cls)
{
    return xpm.height;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmNumberOfColors(JNIEnv *env, jclass cls)
{
    return xpm.ncolors;
}

JNIEXPORT jstring JNICALL Java_Xpm_getXpmIndexedColorStr(JNIEnv *env, jclass cls, jint index)
{
    XpmColor *c = &xpm.colorTable[index];
    char *color = c->c_color ? c->c_color : c->g_color ? c->g_color : c->g4_color ? c->g4_color : c->m_color;
    return color ? (*env)->NewStringUTF(env, color) : NULL;
}

JNIEXPORT jobject JNICALL Java_Xpm_getColorRGB(JNIEnv *env, jclass cls, jstring colorStr)
{
    Display *d = display();
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
    jint rgb = 0;
    XColor xc;

    if (colorStr)
    {
        const char *name = (*env)->GetStringUTFChars(env, colorStr, NULL);
        if (XParseColor(d, DefaultColormap(d, DefaultScreen(d)), name, &xc))
            rgb = (xc.red >> 8) << 16 | (xc.green >> 8) << 8 | xc.blue >> 8;
        (*env)->ReleaseStringUTFChars(env, colorStr, name);
    }
    return (*env)->CallStaticObjectMethod(env, integer, valueOf, rgb);
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmPixelData(JNIEnv *env, jclass cls, jintArray pixels)
{
    (*env)->SetIntArrayRegion(env, pixels, 0, xpm.width * xpm.height, (jint *)xpm.data);
    return 0;
}

JNIEXPORT void JNICALL Java_Xpm_freeXpmImage(JNIEnv *env, jclass cls)
{
    XpmFreeXpmImage(&xpm);
}
