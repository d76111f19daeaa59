/* Stand-in for Android's log header. */
#include <stdio.h>
#define __android_log_print(priority, tag, ...) fprintf(stderr, __VA_ARGS__)
