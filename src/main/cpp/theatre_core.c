/*
 * The theatre_core library behind TheatreCore: builds the backend's search URL and the player
 * URLs, and turns the backend's search page into the app's flat result list (JSON through cJSON).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <cjson/cJSON.h>

#define API_ORIGIN "https://media-host.example"
#define PLAYER_ORIGIN "https://primesrc.me"

/* Appends the percent-encoded UTF-8 bytes of one code point; only RFC 3986 unreserved ASCII stays. */
static char *put_code_point(char *out, unsigned int cp) {
  unsigned char bytes[4];
  int n;
  if (cp < 0x80) {
    if ((cp >= 'A' && cp <= 'Z') || (cp >= 'a' && cp <= 'z') || (cp >= '0' && cp <= '9') || (cp && strchr("-_.~", (int) cp))) {
      *out++ = (char) cp;
      return out;
    }
    bytes[0] = (unsigned char) cp;
    n = 1;
  } else if (cp < 0x800) {
    bytes[0] = 0xC0 | (cp >> 6);
    bytes[1] = 0x80 | (cp & 0x3F);
    n = 2;
  } else if (cp < 0x10000) {
    bytes[0] = 0xE0 | (cp >> 12);
    bytes[1] = 0x80 | ((cp >> 6) & 0x3F);
    bytes[2] = 0x80 | (cp & 0x3F);
    n = 3;
  } else {
    bytes[0] = 0xF0 | (cp >> 18);
    bytes[1] = 0x80 | ((cp >> 12) & 0x3F);
    bytes[2] = 0x80 | ((cp >> 6) & 0x3F);
    bytes[3] = 0x80 | (cp & 0x3F);
    n = 4;
  }
  for (int i = 0; i < n; i++) out += sprintf(out, "%%%02X", bytes[i]);
  return out;
}

JNIEXPORT jstring JNICALL Java_lol_w4ttz_jinxstheatre_beta_TheatreCore_searchUrl(JNIEnv *env, jclass cls, jstring query, jint page) {
  jsize length = (*env)->GetStringLength(env, query);
  const jchar *chars = (*env)->GetStringChars(env, query, NULL);
  /* A UTF-16 unit becomes at most 3 UTF-8 bytes, each written as 3 characters. */
  char *url = malloc(sizeof(API_ORIGIN) + 64 + (size_t) length * 9);
  char *out = url + sprintf(url, "%s/_api/search.php?query=", API_ORIGIN);
  for (jsize i = 0; i < length; i++) {
    unsigned int cp = chars[i];
    if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < length && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
      cp = 0x10000 + ((cp - 0xD800) << 10) + (chars[++i] - 0xDC00);
    }
    out = put_code_point(out, cp);
  }
  sprintf(out, "&page=%d", (int) page);
  (*env)->ReleaseStringChars(env, query, chars);
  jstring result = (*env)->NewStringUTF(env, url);
  free(url);
  return result;
}

JNIEXPORT jstring JNICALL Java_lol_w4ttz_jinxstheatre_beta_TheatreCore_playerUrl(JNIEnv *env, jclass cls, jstring type, jlong id, jint season, jint episode) {
  const char *kind = (*env)->GetStringUTFChars(env, type, NULL);
  char url[160];
  if (strcmp(kind, "movie") == 0) {
    snprintf(url, sizeof url, "%s/embed/movie?tmdb=%lld", PLAYER_ORIGIN, (long long) id);
  } else {
    snprintf(url, sizeof url, "%s/embed/tv?tmdb=%lld&season=%d&episode=%d", PLAYER_ORIGIN, (long long) id, (int) season, (int) episode);
  }
  (*env)->ReleaseStringUTFChars(env, type, kind);
  return (*env)->NewStringUTF(env, url);
}

/* The first of two keys that holds a string, or "" when neither does (missing or null). */
static const char *text(const cJSON *item, const char *key, const char *fallback) {
  const cJSON *value = cJSON_GetObjectItemCaseSensitive(item, key);
  if (!cJSON_IsString(value) && fallback) value = cJSON_GetObjectItemCaseSensitive(item, fallback);
  return cJSON_IsString(value) ? value->valuestring : "";
}

JNIEXPORT jstring JNICALL Java_lol_w4ttz_jinxstheatre_beta_TheatreCore_normalizeResults(JNIEnv *env, jclass cls, jstring json) {
  const char *input = (*env)->GetStringUTFChars(env, json, NULL);
  cJSON *page = cJSON_Parse(input);
  (*env)->ReleaseStringUTFChars(env, json, input);
  cJSON *list = cJSON_CreateArray();
  const cJSON *results = cJSON_GetObjectItemCaseSensitive(page, "results");
  const cJSON *result;
  if (!cJSON_IsArray(results)) results = NULL;
  cJSON_ArrayForEach(result, results) {
    const char *mediaType = text(result, "media_type", NULL);
    int movie = strcmp(mediaType, "movie") == 0;
    if (!movie && strcmp(mediaType, "tv") != 0) continue;
    cJSON *title = cJSON_CreateObject();
    cJSON_AddStringToObject(title, "type", movie ? "movie" : "series");
    const cJSON *id = cJSON_GetObjectItemCaseSensitive(result, "id");
    cJSON_AddNumberToObject(title, "id", cJSON_IsNumber(id) ? id->valuedouble : 0);
    cJSON_AddStringToObject(title, "name", text(result, "title", "name"));
    cJSON_AddStringToObject(title, "overview", text(result, "overview", NULL));
    cJSON_AddStringToObject(title, "date", text(result, "release_date", "first_air_date"));
    cJSON_AddStringToObject(title, "posterPath", text(result, "poster_path", NULL));
    cJSON_AddItemToArray(list, title);
  }
  char *out = cJSON_PrintUnformatted(list);
  jstring answer = (*env)->NewStringUTF(env, out);
  cJSON_free(out);
  cJSON_Delete(list);
  cJSON_Delete(page);
  return answer;
}
