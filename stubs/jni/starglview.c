/*
 * Stand-in for the native sky engine libstarglview, a renderer: it draws nothing, but keeps the
 * engine's state from what the app sends it: where the view looks and its field of view, the
 * sky's time and its speed, the location and the 12 settings. It reads its catalogue from the
 * files path given to nativeGLConfig (the copied assets) and picks the object under a tap.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>
#include <time.h>

#define MAX_OBJECTS 256
#define UNIX_EPOCH_JD 2440587.5
#define FOV_MIN 0.005
#define FOV_MAX 120.0
#define PICK_REACH_DP 16.0
#define RAD (M_PI / 180.0)

typedef struct {
    char key[64];
    char name[128];
    double ra;   /* hours, J2000 */
    double dec;  /* degrees, J2000 */
    char distance[64];
} SkyObject;

static char filesPath[1024];
static int surfaceWidth = 1, surfaceHeight = 1;

static SkyObject objects[MAX_OBJECTS];
static int objectCount;

static double viewAzimuth, viewAltitude, fov = 75.0;
static double latitude, longitude;
/* The 12 settings in nativeChangeSettings' order, at the engine's defaults until the app sends its own. */
static const int defaultSettings[12] = { 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0 };
static int settings[12];

/* The sky's time runs at timeSpeed from skyJDay, set at the clock's clockJDay. */
static double skyJDay, clockJDay, timeSpeed = 1.0;

enum { LANDSCAPE_LANDSCAPE = 6 };

static double clockNow(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return UNIX_EPOCH_JD + (tv.tv_sec + tv.tv_usec / 1e6) / 86400.0;
}

static double skyNow(void) {
    return skyJDay + (clockNow() - clockJDay) * timeSpeed;
}

static void setSky(double jday) {
    clockJDay = clockNow();
    skyJDay = jday;
}

static void turn(double dAzimuth, double dAltitude) {
    viewAzimuth = fmod(fmod(viewAzimuth + dAzimuth, 360.0) + 360.0, 360.0);
    viewAltitude = fmax(-90.0, fmin(90.0, viewAltitude + dAltitude));
}

/* A drag's dp times the field of view; a whole surface width turns the view by one field. */
static double dragDegrees(double angle) {
    return angle / surfaceWidth;
}

static void readConfig(void) {
    char path[1100], name[64];
    double value;
    snprintf(path, sizeof path, "%s/config/view.ini", filesPath);
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return;
    }
    while (fscanf(f, "%63s %lf", name, &value) == 2) {
        if (strcmp(name, "azimuth") == 0) {
            viewAzimuth = value;
        } else if (strcmp(name, "altitude") == 0) {
            viewAltitude = value;
        }
    }
    fclose(f);
}

/* Lines KEY|name|RA hours|DEC degrees|distance ("-" for none); "#" starts a comment. */
static void readCatalogue(void) {
    char path[1100], line[512];
    snprintf(path, sizeof path, "%s/data/catalog.dat", filesPath);
    objectCount = 0;
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return;
    }
    while (objectCount < MAX_OBJECTS && fgets(line, sizeof line, f) != NULL) {
        SkyObject *o = &objects[objectCount];
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] == '#' || sscanf(line, "%63[^|]|%127[^|]|%lf|%lf|%63[^|]", o->key, o->name, &o->ra, &o->dec, o->distance) != 5) {
            continue;
        }
        if (strcmp(o->distance, "-") == 0) {
            o->distance[0] = 0;
        }
        objectCount++;
    }
    fclose(f);
}

/* Altitude and azimuth (north 0, east 90) of an object at the sky's time and the location. */
static void horizontal(const SkyObject *o, double jday, double *altitude, double *azimuth) {
    double gmst = 280.46061837 + 360.98564736629 * (jday - 2451545.0);
    double hourAngle = (gmst + longitude - o->ra * 15.0) * RAD;
    double dec = o->dec * RAD, lat = latitude * RAD;
    *altitude = asin(sin(dec) * sin(lat) + cos(dec) * cos(lat) * cos(hourAngle)) / RAD;
    *azimuth = atan2(-cos(dec) * sin(hourAngle), sin(dec) * cos(lat) - cos(dec) * sin(lat) * cos(hourAngle)) / RAD;
}

static void unitVector(double altitude, double azimuth, double v[3]) {
    v[0] = cos(altitude * RAD) * sin(azimuth * RAD);
    v[1] = cos(altitude * RAD) * cos(azimuth * RAD);
    v[2] = sin(altitude * RAD);
}

static double dot(const double a[3], const double b[3]) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

/*
 * The object nearest the tap (x, and y from the bottom, in dp) within reach, or -1. The sky is
 * laid out around where the view looks with the angle from the centre kept (a whole surface
 * width spans the field of view); with the landscape on, the ground hides what is below the horizon.
 */
static int pick(int x, int y) {
    double centre[3], right[3], up[3], v[3];
    double perDegree = surfaceWidth / fov, jday = skyNow(), best = PICK_REACH_DP;
    int found = -1;
    unitVector(viewAltitude, viewAzimuth, centre);
    right[0] = cos(viewAzimuth * RAD);
    right[1] = -sin(viewAzimuth * RAD);
    right[2] = 0;
    up[0] = -sin(viewAltitude * RAD) * sin(viewAzimuth * RAD);
    up[1] = -sin(viewAltitude * RAD) * cos(viewAzimuth * RAD);
    up[2] = cos(viewAltitude * RAD);
    for (int i = 0; i < objectCount; i++) {
        double altitude, azimuth;
        horizontal(&objects[i], jday, &altitude, &azimuth);
        if (settings[LANDSCAPE_LANDSCAPE] && altitude < 0) {
            continue;
        }
        unitVector(altitude, azimuth, v);
        double a = dot(v, right), b = dot(v, up), side = sqrt(a * a + b * b);
        double fromCentre = atan2(side, dot(v, centre)) / RAD * perDegree;
        double px = surfaceWidth / 2.0, py = surfaceHeight / 2.0;
        if (side > 0) {
            px += fromCentre * a / side;
            py += fromCentre * b / side;
        }
        double distance = hypot(px - x, py - y);
        if (distance < best) {
            best = distance;
            found = i;
        }
    }
    return found;
}

/* A value in whole units, minutes and seconds, rounded to the second; units holds the three marks. */
static void sexagesimal(char *out, size_t size, const char *label, const char *sign, double value, const char *units[3]) {
    int seconds = (int) floor(fabs(value) * 3600 + 0.5);
    snprintf(out, size, "%s: %s%d%s%02d%s%02d%s", label, sign, seconds / 3600, units[0], seconds / 60 % 60, units[1], seconds % 60, units[2]);
}

static void printable(double jday, struct tm *tm) {
    time_t t = (time_t) floor((jday - UNIX_EPOCH_JD) * 86400.0 + 0.001);
    localtime_r(&t, tm);
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeGLConfig(JNIEnv *env, jclass cls, jstring path, jint width, jint height) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(filesPath, sizeof filesPath, "%s", s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    surfaceWidth = width > 0 ? width : 1;
    surfaceHeight = height > 0 ? height : 1;
}

/* Each start looks where config/view.ini says, with a 75 degree field and the default settings,
 * at the clock's time running at speed 1. */
JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarRenderer_nativeInit(JNIEnv *env, jclass cls) {
    viewAzimuth = 0;
    viewAltitude = 0;
    fov = 75.0;
    setSky(clockNow());
    timeSpeed = 1.0;
    memcpy(settings, defaultSettings, sizeof settings);
    readConfig();
    readCatalogue();
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarRenderer_nativeRender(JNIEnv *env, jclass cls) {
    /* A renderer stand-in: nothing is drawn. */
}

/* The device's heading in radians and its tilt from -1 (down) to 1 (up) set where the view looks. */
JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarRenderer_nativeSetHeading(JNIEnv *env, jclass cls, jdouble heading, jdouble altitude) {
    turn(heading / RAD - viewAzimuth, altitude * 90.0 - viewAltitude);
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_MainActivity_nativeRelease(JNIEnv *env, jclass cls) {
    objectCount = 0;
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeChangeSettings(JNIEnv *env, jclass cls,
        jboolean a, jboolean b, jboolean c, jboolean d, jboolean e, jboolean f,
        jboolean g, jboolean h, jboolean i, jboolean j, jboolean k, jboolean l) {
    jboolean values[12] = { a, b, c, d, e, f, g, h, i, j, k, l };
    for (int n = 0; n < 12; n++) {
        settings[n] = values[n];
    }
}

JNIEXPORT jdouble JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeGetCurrentTime(JNIEnv *env, jclass cls) {
    return clockNow();
}

JNIEXPORT jstring JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeGetPrintableDate(JNIEnv *env, jclass cls, jdouble jday) {
    char text[32];
    struct tm tm;
    printable(jday, &tm);
    snprintf(text, sizeof text, "%d/%d/%d", tm.tm_mon + 1, tm.tm_mday, tm.tm_year + 1900);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeGetPrintableTime(JNIEnv *env, jclass cls, jdouble jday) {
    char text[32];
    struct tm tm;
    printable(jday, &tm);
    snprintf(text, sizeof text, "%02d:%02d:%02d", tm.tm_hour, tm.tm_min, tm.tm_sec);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jdouble JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeGetFov(JNIEnv *env, jclass cls) {
    return fov;
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeSetTimeSpeed(JNIEnv *env, jclass cls, jdouble speed) {
    setSky(skyNow());
    timeSpeed = speed;
}

JNIEXPORT jdouble JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeGetTimeSpeed(JNIEnv *env, jclass cls) {
    return timeSpeed;
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeSetJDay(JNIEnv *env, jclass cls, jdouble jday) {
    setSky(jday);
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeSetLocation(JNIEnv *env, jclass cls, jdouble lat, jdouble lon) {
    latitude = lat;
    longitude = lon;
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeTurnLeft(JNIEnv *env, jclass cls, jdouble angle) {
    turn(-dragDegrees(angle), 0);
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeTurnRight(JNIEnv *env, jclass cls, jdouble angle) {
    turn(dragDegrees(angle), 0);
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeTurnUp(JNIEnv *env, jclass cls, jdouble angle) {
    turn(0, dragDegrees(angle));
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeTurnDown(JNIEnv *env, jclass cls, jdouble angle) {
    turn(0, -dragDegrees(angle));
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeZoomIn(JNIEnv *env, jclass cls, jdouble angle) {
    fov = fmax(FOV_MIN, fov - dragDegrees(angle));
}

JNIEXPORT void JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeZoomOut(JNIEnv *env, jclass cls, jdouble angle) {
    fov = fmin(FOV_MAX, fov + dragDegrees(angle));
}

JNIEXPORT jstring JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeClickForShortInfo(JNIEnv *env, jclass cls, jint x, jint y) {
    int i = pick(x, y);
    return (*env)->NewStringUTF(env, i < 0 ? "" : objects[i].name);
}

/* Lines KEY, RA and DEC ("**" for the degree sign) and the distance where the catalogue has one. */
JNIEXPORT jstring JNICALL Java_net_telrozo_starfree_StarGLSurfaceView_nativeClickForDetailInfo(JNIEnv *env, jclass cls, jint x, jint y) {
    char text[512], ra[64], dec[64];
    int i = pick(x, y);
    if (i < 0) {
        return (*env)->NewStringUTF(env, "");
    }
    SkyObject *o = &objects[i];
    const char *hours[3] = { "h", "m", "s" }, *degrees[3] = { "**", "'", "\"" };
    sexagesimal(ra, sizeof ra, "RA", "", o->ra, hours);
    sexagesimal(dec, sizeof dec, "DEC", o->dec < 0 ? "-" : "+", o->dec, degrees);
    snprintf(text, sizeof text, "%s\n%s\n%s%s%s", o->key, ra, dec, o->distance[0] ? "\nDistance: " : "", o->distance);
    return (*env)->NewStringUTF(env, text);
}
