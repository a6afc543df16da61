/*
 * Stand-in for the Windows native library behind ssgetRunningProcessClassW32, for Linux: returns
 * the distinct names (/proc/PID/comm) of the processes whose executable or one of whose open
 * files is one of the given files. A file that cannot be found is skipped, or raises
 * OiilNativeException when haltonerr is "true".
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int isGiven(const char *link, char **paths, int count) {
  char target[PATH_MAX];
  ssize_t len = readlink(link, target, sizeof(target) - 1);
  int i;
  if (len < 0)
    return 0;
  target[len] = '\0';
  for (i = 0; i < count; i++) {
    if (paths[i] != NULL && strcmp(paths[i], target) == 0)
      return 1;
  }
  return 0;
}

static int runsFrom(const char *pid, char **paths, int count) {
  char link[PATH_MAX];
  DIR *fds;
  struct dirent *fd;
  int found = 0;
  snprintf(link, sizeof(link), "/proc/%s/exe", pid);
  if (isGiven(link, paths, count))
    return 1;
  snprintf(link, sizeof(link), "/proc/%s/fd", pid);
  fds = opendir(link);
  if (fds == NULL)
    return 0;
  while (!found && (fd = readdir(fds)) != NULL) {
    snprintf(link, sizeof(link), "/proc/%s/fd/%s", pid, fd->d_name);
    found = isGiven(link, paths, count);
  }
  closedir(fds);
  return found;
}

JNIEXPORT jobjectArray JNICALL Java_ssgetRunningProcessClassW32_ssgetRunningProcessW32(
    JNIEnv *env, jclass cls, jobjectArray fileNames, jstring haltonerr) {
  int count = (*env)->GetArrayLength(env, fileNames);
  char **paths = calloc(count + 1, sizeof(char *));
  char **names = NULL;
  int nameCount = 0, halt = 0, i;
  jobjectArray result = NULL;
  DIR *proc;
  struct dirent *entry;

  if (haltonerr != NULL) {
    const char *h = (*env)->GetStringUTFChars(env, haltonerr, NULL);
    halt = strcmp(h, "true") == 0;
    (*env)->ReleaseStringUTFChars(env, haltonerr, h);
  }
  for (i = 0; i < count; i++) {
    jstring js = (jstring) (*env)->GetObjectArrayElement(env, fileNames, i);
    const char *name = (*env)->GetStringUTFChars(env, js, NULL);
    paths[i] = realpath(name, NULL);
    if (paths[i] == NULL && halt) {
      char message[PATH_MAX + 32];
      snprintf(message, sizeof(message), "File not found: %s", name);
      (*env)->ReleaseStringUTFChars(env, js, name);
      (*env)->ThrowNew(env, (*env)->FindClass(env, "oracle/sysman/oii/oiil/OiilNativeException"), message);
      goto done;
    }
    (*env)->ReleaseStringUTFChars(env, js, name);
  }

  proc = opendir("/proc");
  while (proc != NULL && (entry = readdir(proc)) != NULL) {
    char file[PATH_MAX], comm[64] = "";
    FILE *f;
    int known = 0;
    if (strspn(entry->d_name, "0123456789") != strlen(entry->d_name) || !runsFrom(entry->d_name, paths, count))
      continue;
    snprintf(file, sizeof(file), "/proc/%s/comm", entry->d_name);
    f = fopen(file, "r");
    if (f == NULL)
      continue;
    if (fgets(comm, sizeof(comm), f) != NULL)
      comm[strcspn(comm, "\n")] = '\0';
    fclose(f);
    for (i = 0; i < nameCount; i++)
      known = known || strcmp(names[i], comm) == 0;
    if (!known) {
      names = realloc(names, (nameCount + 1) * sizeof(char *));
      names[nameCount++] = strdup(comm);
    }
  }
  if (proc != NULL)
    closedir(proc);

  result = (*env)->NewObjectArray(env, nameCount, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (i = 0; i < nameCount; i++)
    (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[i]));
done:
  for (i = 0; i < nameCount; i++)
    free(names[i]);
  free(names);
  for (i = 0; i < count; i++)
    free(paths[i]);
  free(paths);
  return result;
}
