/*
 * Stand-in for the host's file system, loaded with LD_PRELOAD: it reads '\' as a folder separator.
 * Each call below turns every '\' in the file name into '/' before the C library sees it; a name
 * without '\' passes untouched.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static const char *slashes(const char *name, char *buf)
{
    char *p;

    if (!name || !strchr(name, '\\') || strlen(name) >= PATH_MAX)
        return name;
    strcpy(buf, name);
    for (p = buf; (p = strchr(p, '\\')); p++)
        *p = '/';
    return buf;
}

/* Declares the next definition of f (the C library's) and a buffer for the mended name. */
#define NEXT(f) static __typeof__(f) *next; char buf[PATH_MAX]; if (!next) next = dlsym(RTLD_NEXT, #f)

int open(const char *name, int flags, ...)
{
    va_list ap;
    NEXT(open);
    va_start(ap, flags);
    mode_t mode = (flags & (O_CREAT | O_TMPFILE)) ? va_arg(ap, mode_t) : 0;
    va_end(ap);
    return next(slashes(name, buf), flags, mode);
}

/* On this 64-bit C library open64 is open under another name. */
int open64(const char *name, int flags, ...) __attribute__((alias("open")));

int stat64(const char *name, struct stat64 *st)
{
    NEXT(stat64);
    return next(slashes(name, buf), st);
}

int lstat64(const char *name, struct stat64 *st)
{
    NEXT(lstat64);
    return next(slashes(name, buf), st);
}

DIR *opendir(const char *name)
{
    NEXT(opendir);
    return next(slashes(name, buf));
}

int access(const char *name, int mode)
{
    NEXT(access);
    return next(slashes(name, buf), mode);
}

int remove(const char *name)
{
    NEXT(remove);
    return next(slashes(name, buf));
}

FILE *fopen(const char *name, const char *mode)
{
    NEXT(fopen);
    return next(slashes(name, buf), mode);
}
