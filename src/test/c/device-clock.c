/*
 * The start's device clock (see host/Start.java): preloaded into the JVM that runs AppHost, it adds
 * to the wall clock (CLOCK_REALTIME, which System.currentTimeMillis, Date and Calendar read) the
 * seconds that AppHost writes, as a native long, to the file named by RADYOKULESI_CLOCK. The
 * monotonic clocks, which the JVM's timers use, keep real time.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <fcntl.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <sys/time.h>
#include <time.h>

static volatile long *offset;
static int (*real_clock_gettime)(clockid_t, struct timespec *);

int clock_gettime(clockid_t id, struct timespec *ts) {
    if (!real_clock_gettime) real_clock_gettime = dlsym(RTLD_NEXT, "clock_gettime");
    if (!offset && getenv("RADYOKULESI_CLOCK")) {
        int fd = open(getenv("RADYOKULESI_CLOCK"), O_RDONLY);
        void *map = fd < 0 ? MAP_FAILED : mmap(NULL, sizeof(long), PROT_READ, MAP_SHARED, fd, 0);
        if (map != MAP_FAILED) offset = map;
    }
    int result = real_clock_gettime(id, ts);
    if (result == 0 && offset && (id == CLOCK_REALTIME || id == CLOCK_REALTIME_COARSE)) ts->tv_sec += *offset;
    return result;
}

int gettimeofday(struct timeval *tv, void *tz) {
    struct timespec ts;
    int result = clock_gettime(CLOCK_REALTIME, &ts);
    tv->tv_sec = ts.tv_sec;
    tv->tv_usec = ts.tv_nsec / 1000;
    return result;
}
