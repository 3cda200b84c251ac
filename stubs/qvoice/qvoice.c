/*
 * Stand-in for libQvoice, the native speech engine and audio device of qvoice, which can't be
 * had. It is not a speech engine. It speaks text by a run-length code (each UTF-8 byte b is b+1
 * samples of amplitude A, then one sample of 0; a longer run is noise) and reads that code back,
 * and its microphone and speaker are files named by audio.cfg. Every answer is computed from its
 * input; no network is used. Audio is PCM 16 kHz, 16-bit little-endian.
 *
 * Sessions: QSession's natives. Engines (QEngine), by role: vad, asr, tts, semdlg, eval, bfio.
 * Audio device (QAudio): newAudio reads "mic=<file>" and "spk=<file>" lines, relative to the
 * cfg's folder; the recorder plays the mic file in real time, the player plays in real time and
 * appends what it plays to the spk file.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define RATE 16000
#define FRAME 320          /* samples in a 20 ms vad frame */
#define CHUNK 3200         /* bytes in 100 ms */
#define VAD_THRESHOLD 200  /* a frame whose mean absolute sample is over this is speech */
#define MAX_RUN 256        /* a longer run of samples is noise */
#define MAX_PAIRS 32
#define MAX_TEXT 4096
#define MAX_CH 8
#define MAX_ERRS 64
#define ERR_LEVEL 1

/* ---- key=value; parameter strings ---- */

typedef struct {
	char *buf;
	char *key[MAX_PAIRS], *val[MAX_PAIRS];
	int n;
} params_t;

/* Splits s into ps (a value may be quoted: "a;b"); -1 when s is no such string. */
static int params_parse(const char *s, params_t *ps)
{
	char *c = ps->buf = strdup(s), *end;
	ps->n = 0;
	while (*c) {
		char *key = c, *eq = strchr(c, '=');
		if (!eq || eq == c || ps->n == MAX_PAIRS)
			return -1;
		*eq = 0;
		if (strchr(key, ';'))
			return -1;
		c = eq + 1;
		if (*c == '"') {
			ps->val[ps->n] = ++c;
			end = strstr(c, "\";");
			if (!end && (!(end = strrchr(c, '"')) || end[1]))
				return -1;
			*end = 0;
			c = end + 1;
			if (*c == ';')
				c++;
		} else {
			ps->val[ps->n] = c;
			end = strchr(c, ';');
			if (end) {
				*end = 0;
				c = end + 1;
			} else {
				c += strlen(c);
			}
		}
		ps->key[ps->n++] = key;
	}
	return ps->n;
}

/* The last value given to key, or NULL. */
static const char *param(const params_t *ps, const char *key)
{
	const char *v = NULL;
	for (int i = 0; i < ps->n; i++)
		if (!strcmp(ps->key[i], key))
			v = ps->val[i];
	return v;
}

static char *jstr(JNIEnv *env, jstring js)
{
	if (!js)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, js, NULL);
	char *s = strdup(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return s;
}

/* ---- sessions ---- */

typedef struct {
	pthread_mutex_t lock;
	pthread_cond_t cond;
	int valid, exited, level;
	int errs[MAX_ERRS], head, count;
} session_t;

#define SESSION(h) ((session_t *)(intptr_t)(h))

static void session_err(session_t *s, int id)
{
	pthread_mutex_lock(&s->lock);
	if (ERR_LEVEL >= s->level && !s->exited && s->count < MAX_ERRS) {
		s->errs[(s->head + s->count++) % MAX_ERRS] = id;
		pthread_cond_broadcast(&s->cond);
	}
	pthread_mutex_unlock(&s->lock);
}

/* Marks s unusable for engines and audio, and reports id. */
static void session_fail(session_t *s, int id)
{
	s->valid = 0;
	session_err(s, id);
}

JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QSession_init(JNIEnv *env, jclass cls, jstring jparams)
{
	session_t *s = calloc(1, sizeof *s);
	pthread_mutex_init(&s->lock, NULL);
	pthread_cond_init(&s->cond, NULL);
	s->valid = 1;
	char *str = jstr(env, jparams);
	params_t ps = {0};
	if (!str || params_parse(str, &ps) < 0) {
		session_fail(s, 11001);
	} else {
		const char *v = param(&ps, "appid");
		if (!v || !*v)
			session_fail(s, 11003);
		v = param(&ps, "secretkey");
		if (!v || !*v)
			session_fail(s, 11004);
	}
	free(ps.buf);
	free(str);
	return (jlong)(intptr_t)s;
}

/* A session is never freed: its poll thread may still be waiting on it. */
JNIEXPORT void JNICALL Java_com_galretra_qvoice_QSession_exit(JNIEnv *env, jclass cls, jlong h)
{
	session_t *s = SESSION(h);
	if (!s)
		return;
	pthread_mutex_lock(&s->lock);
	s->exited = 1;
	pthread_cond_broadcast(&s->cond);
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_galretra_qvoice_QSession_setErrLevel(JNIEnv *env, jclass cls, jlong h, jint level)
{
	if (h)
		SESSION(h)->level = level;
}

/* Waits for the next error, as {"errID":N,"errLevel":L}; null once the session has exited. */
JNIEXPORT jstring JNICALL Java_com_galretra_qvoice_QSession_getErrCode(JNIEnv *env, jclass cls, jlong h)
{
	session_t *s = SESSION(h);
	char buf[64] = "";
	if (!s)
		return NULL;
	pthread_mutex_lock(&s->lock);
	while (!s->exited && !s->count)
		pthread_cond_wait(&s->cond, &s->lock);
	if (!s->exited) {
		snprintf(buf, sizeof buf, "{\"errID\":%d,\"errLevel\":%d}", s->errs[s->head], ERR_LEVEL);
		s->head = (s->head + 1) % MAX_ERRS;
		s->count--;
	}
	pthread_mutex_unlock(&s->lock);
	return *buf ? (*env)->NewStringUTF(env, buf) : NULL;
}

/* ---- the run-length "speech" and JSON ---- */

typedef struct {
	int run, len, hinted;
	unsigned char text[MAX_TEXT];
} decoder_t;

static int sample(const unsigned char *p)
{
	return (int16_t)(p[0] | p[1] << 8);
}

static void decode_sample(decoder_t *d, int s)
{
	if (s) {
		d->run++;
		return;
	}
	if (d->run > 0 && d->run <= MAX_RUN && d->len < MAX_TEXT - 1)
		d->text[d->len++] = (unsigned char)(d->run - 1);
	d->run = 0;
}

/* How many of t's n bytes make whole UTF-8 characters. */
static int utf8_whole(const unsigned char *t, int n)
{
	int i = n, k = 0;
	while (i > 0 && k < 3 && (t[i - 1] & 0xC0) == 0x80) {
		i--;
		k++;
	}
	if (i > 0 && t[i - 1] >= 0xC0 && k < (t[i - 1] >= 0xF0 ? 3 : t[i - 1] >= 0xE0 ? 2 : 1))
		return i - 1;
	return n;
}

/* t's n bytes as a quoted JSON string, malloc'd. */
static char *json_quote(const char *t, int n)
{
	char *q = malloc(6 * n + 3), *o = q;
	*o++ = '"';
	for (int i = 0; i < n; i++) {
		unsigned char c = t[i];
		if (c == '"' || c == '\\')
			o += sprintf(o, "\\%c", c);
		else if (c < 0x20)
			o += sprintf(o, "\\u%04x", c);
		else
			*o++ = c;
	}
	strcpy(o, "\"");
	return q;
}

/* The unescaped string value of "rec" in the JSON object json, malloc'd; NULL when it has none. */
static char *json_rec(const char *json)
{
	const char *c = strstr(json, "\"rec\"");
	if (!c)
		return NULL;
	c += 5;
	while (*c == ' ')
		c++;
	if (*c++ != ':')
		return NULL;
	while (*c == ' ')
		c++;
	if (*c++ != '"')
		return NULL;
	char *out = malloc(strlen(c) + 1), *o = out;
	for (; *c && *c != '"'; c++) {
		if (*c == '\\' && c[1]) {
			c++;
			*o++ = *c == 'n' ? '\n' : *c == 'r' ? '\r' : *c == 't' ? '\t' : *c;
		} else {
			*o++ = *c;
		}
	}
	*o = 0;
	if (*c != '"') {
		free(out);
		return NULL;
	}
	return out;
}

/* ---- engines ---- */

enum { VAD, ASR, TTS, SEMDLG, EVAL, BFIO, ROLES };
static const char *ROLE_NAMES[ROLES] = {"vad", "asr", "tts", "semdlg", "eval", "bfio"};

typedef struct {
	pthread_mutex_t lock;
	jobject obj;
	jmethodID on_event;
	session_t *s;
	int role, started;
	char *cfg;
	/* vad and bfio: the frames kept before speech, a frame not yet whole */
	int left, right, channels, in_speech, silent, ring_n, part_n;
	unsigned char *ring, *part;
	double energy[MAX_CH];
	char wake[MAX_TEXT];
	/* asr, eval, bfio */
	decoder_t dec;
	/* tts */
	double volume, speed;
	char text[MAX_TEXT];
	int text_n;
	/* eval */
	char evaltxt[MAX_TEXT];
} engine_t;

#define ENGINE(h) ((engine_t *)(intptr_t)(h))

/* Hands one event to the QEngine, which posts it to its Handler. */
static void post(JNIEnv *env, engine_t *e, int what, const void *data, int len)
{
	jbyteArray arr = NULL;
	if (data) {
		arr = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, arr, 0, len, data);
	}
	(*env)->CallVoidMethod(env, e->obj, e->on_event, what, arr);
	if (arr)
		(*env)->DeleteLocalRef(env, arr);
}

static void post_str(JNIEnv *env, engine_t *e, int what, char *json)
{
	post(env, e, what, json, strlen(json));
	free(json);
}

/* Posts {"rec":"<text's n bytes>"}. */
static void post_rec(JNIEnv *env, engine_t *e, int what, const char *text, int n)
{
	char *q = json_quote(text, n), *json = malloc(strlen(q) + 9);
	sprintf(json, "{\"rec\":%s}", q);
	free(q);
	post_str(env, e, what, json);
}

/* 50 with what was heard, and 11056 on the session. */
static void no_response(JNIEnv *env, engine_t *e, const char *text, int n)
{
	post_rec(env, e, 50, text, n);
	session_err(e->s, 11056);
}

static void clear(engine_t *e)
{
	memset(&e->dec, 0, sizeof e->dec);
	memset(e->energy, 0, sizeof e->energy);
	e->in_speech = e->silent = e->ring_n = e->part_n = e->text_n = 0;
}

static int number(const char *v, double *out)
{
	char *end;
	double d = strtod(v, &end);
	if (!*v || *end || !isfinite(d))
		return -1;
	*out = d;
	return 0;
}

/* Applies the run-time parameters in ps; -1 when a value is not a number. */
static int engine_apply(engine_t *e, const params_t *ps)
{
	const char *v;
	double pitch;
	if ((v = param(ps, "tts_volume")) && number(v, &e->volume))
		return -1;
	if ((v = param(ps, "tts_speed")) && (number(v, &e->speed) || e->speed <= 0))
		return -1;
	if ((v = param(ps, "tts_pitch")) && number(v, &pitch))
		return -1;
	if ((v = param(ps, "evaltxt")))
		snprintf(e->evaltxt, sizeof e->evaltxt, "%s", v);
	return 0;
}

static int file_exists(const char *path)
{
	struct stat st;
	return !stat(path, &st) && S_ISREG(st.st_mode);
}

static int init_engine(engine_t *e, const params_t *ps)
{
	const char *v;
	e->volume = e->speed = 1;
	e->left = e->right = 10;
	e->channels = 1;
	if (engine_apply(e, ps))
		return 11022;
	if ((v = param(ps, "left_margin")))
		e->left = atoi(v) < 0 ? 0 : atoi(v);
	if ((v = param(ps, "right_margin")))
		e->right = atoi(v);
	if ((v = param(ps, "channel")))
		e->channels = atoi(v);
	if (e->channels < 1 || e->channels > MAX_CH)
		return 11022;
	if (e->role == BFIO) {
		FILE *f = fopen(e->cfg, "r");
		if (!f)
			return 11026;
		if (!fgets(e->wake, sizeof e->wake, f))
			*e->wake = 0;
		fclose(f);
		e->wake[strcspn(e->wake, "\r\n")] = 0;
	}
	int fb = FRAME * 2 * e->channels;
	e->ring = malloc((size_t)fb * (e->left + 1));
	e->part = malloc(fb);
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QEngine_engineNew(JNIEnv *env, jobject obj, jlong sh, jstring jparams)
{
	session_t *s = SESSION(sh);
	if (!s || !s->valid || s->exited)
		return 0;
	char *str = jstr(env, jparams);
	params_t ps = {0};
	const char *role, *cfg;
	int err = 0, r = 0;
	engine_t *e = NULL;
	if (!str || params_parse(str, &ps) < 0)
		err = 11022;
	else if (!(role = param(&ps, "role")))
		err = 11023;
	if (!err) {
		while (r < ROLES && strcmp(role, ROLE_NAMES[r]))
			r++;
		if (r == ROLES)
			err = 11023;
		else if (!(cfg = param(&ps, "cfg")) || !*cfg)
			err = 11024;
		else if (!file_exists(cfg))
			err = 11025;
	}
	if (!err) {
		e = calloc(1, sizeof *e);
		e->s = s;
		e->role = r;
		e->cfg = strdup(cfg);
		if ((err = init_engine(e, &ps))) {
			free(e->ring);
			free(e->part);
			free(e->cfg);
			free(e);
			e = NULL;
		}
	}
	free(ps.buf);
	free(str);
	if (err) {
		session_err(s, err);
		return 0;
	}
	pthread_mutex_init(&e->lock, NULL);
	e->obj = (*env)->NewGlobalRef(env, obj);
	e->on_event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onEvent", "(I[B)V");
	return (jlong)(intptr_t)e;
}

/* Sends raw vad input (interleaved channels) on as a 1 with its mono mix; bfio also listens. */
static void vad_out(JNIEnv *env, engine_t *e, const unsigned char *raw, int bytes)
{
	int ch = e->channels, n = bytes / (2 * ch);
	unsigned char *mix = malloc(2 * n + 1);
	for (int i = 0; i < n; i++) {
		int sum = 0;
		for (int c = 0; c < ch; c++) {
			int x = sample(raw + 2 * (i * ch + c));
			sum += x;
			e->energy[c] += abs(x);
		}
		sum /= ch;
		mix[2 * i] = sum & 0xff;
		mix[2 * i + 1] = (sum >> 8) & 0xff;
		if (e->role == BFIO)
			decode_sample(&e->dec, sum);
	}
	post(env, e, 1, mix, 2 * n);
	free(mix);
}

/* 2; bfio then tells whether the utterance was its wake word: 3 and 5 (direction), or 4. */
static void vad_end(JNIEnv *env, engine_t *e)
{
	e->in_speech = e->silent = 0;
	post(env, e, 2, NULL, 0);
	if (e->role == BFIO) {
		if (*e->wake && e->dec.len == (int)strlen(e->wake) && !memcmp(e->dec.text, e->wake, e->dec.len)) {
			int loudest = 0;
			char angle[16];
			for (int c = 1; c < e->channels; c++)
				if (e->energy[c] > e->energy[loudest])
					loudest = c;
			post(env, e, 3, NULL, 0);
			snprintf(angle, sizeof angle, "%d", loudest * 360 / e->channels);
			post(env, e, 5, angle, strlen(angle));
		} else {
			post(env, e, 4, NULL, 0);
		}
	}
	memset(&e->dec, 0, sizeof e->dec);
	memset(e->energy, 0, sizeof e->energy);
}

static void vad_frame(JNIEnv *env, engine_t *e, const unsigned char *frame)
{
	int ch = e->channels, fb = FRAME * 2 * ch;
	long sum = 0;
	for (int i = 0; i < FRAME; i++) {
		int mix = 0;
		for (int c = 0; c < ch; c++)
			mix += sample(frame + 2 * (i * ch + c));
		sum += abs(mix / ch);
	}
	int speech = sum / FRAME > VAD_THRESHOLD;
	if (e->in_speech) {
		vad_out(env, e, frame, fb);
		if (speech)
			e->silent = 0;
		else if (++e->silent >= e->right)
			vad_end(env, e);
	} else if (speech) {
		e->in_speech = 1;
		e->silent = 0;
		post(env, e, 0, NULL, 0);
		memcpy(e->ring + e->ring_n * fb, frame, fb);
		vad_out(env, e, e->ring, (e->ring_n + 1) * fb);
		e->ring_n = 0;
	} else if (e->left) {
		if (e->ring_n == e->left)
			memmove(e->ring, e->ring + fb, (size_t)fb * --e->ring_n);
		memcpy(e->ring + e->ring_n++ * fb, frame, fb);
	}
}

static void vad_feed(JNIEnv *env, engine_t *e, const unsigned char *d, int len, int end)
{
	int fb = FRAME * 2 * e->channels;
	while (len > 0) {
		int k = fb - e->part_n < len ? fb - e->part_n : len;
		memcpy(e->part + e->part_n, d, k);
		e->part_n += k;
		d += k;
		len -= k;
		if (e->part_n == fb) {
			e->part_n = 0;
			vad_frame(env, e, e->part);
		}
	}
	if (end) {
		if (e->in_speech) {
			if (e->part_n)
				vad_out(env, e, e->part, e->part_n);
			vad_end(env, e);
		}
		e->part_n = e->ring_n = 0;
	}
}

static void decode(engine_t *e, const unsigned char *d, int len)
{
	for (int i = 0; i + 1 < len; i += 2)
		decode_sample(&e->dec, sample(d + i));
}

/* 11 when new text is heard; at the end 10 with the text, or 50. */
static void asr_feed(JNIEnv *env, engine_t *e, const unsigned char *d, int len, int end)
{
	decode(e, d, len);
	int whole = utf8_whole(e->dec.text, e->dec.len);
	if (whole > e->dec.hinted) {
		e->dec.hinted = whole;
		post_rec(env, e, 11, (char *)e->dec.text, whole);
	}
	if (end) {
		if (e->dec.len)
			post_rec(env, e, 10, (char *)e->dec.text, e->dec.len);
		else
			no_response(env, e, "", 0);
		memset(&e->dec, 0, sizeof e->dec);
	}
}

/* t's n bytes as one number a UTF-8 character; returns how many. */
static int chars(const unsigned char *t, int n, uint32_t *out)
{
	int k = 0;
	for (int i = 0; i < n; i++) {
		if ((t[i] & 0xC0) != 0x80 || !k)
			out[k++] = t[i];
		else
			out[k - 1] = out[k - 1] << 8 | t[i];
	}
	return k;
}

/* 40 with the share (0..100) of evaltxt's characters heard in order, or 50 when nothing was heard. */
static void eval_end(JNIEnv *env, engine_t *e)
{
	if (!e->dec.len) {
		no_response(env, e, "", 0);
		return;
	}
	uint32_t ref[MAX_TEXT], rec[MAX_TEXT];
	int m = chars((unsigned char *)e->evaltxt, strlen(e->evaltxt), ref);
	int n = chars(e->dec.text, e->dec.len, rec);
	int *row = calloc(n + 1, sizeof *row);
	for (int i = 1; i <= m; i++) {
		int diag = 0;
		for (int j = 1; j <= n; j++) {
			int up = row[j];
			row[j] = ref[i - 1] == rec[j - 1] ? diag + 1 : (row[j - 1] > up ? row[j - 1] : up);
			diag = up;
		}
	}
	int best = row[n];
	free(row);
	char *t = json_quote(e->evaltxt, strlen(e->evaltxt));
	char *r = json_quote((char *)e->dec.text, e->dec.len);
	char *json = malloc(strlen(t) + strlen(r) + 48);
	sprintf(json, "{\"evaltxt\":%s,\"rec\":%s,\"score\":%d}", t, r, m ? best * 100 / m : 0);
	free(t);
	free(r);
	post_str(env, e, 40, json);
	memset(&e->dec, 0, sizeof e->dec);
}

/* 20, the text's audio in 21 chunks (with silence before and after), 22. */
static void tts_speak(JNIEnv *env, engine_t *e)
{
	int amp = 4000 * e->volume > 32767 ? 32767 : (int)(4000 * e->volume);
	int pre = (int)(RATE * 0.2 / e->speed), n = pre + (int)(RATE * 0.3 / e->speed), k = pre;
	for (int i = 0; i < e->text_n; i++)
		n += (unsigned char)e->text[i] + 2;
	unsigned char *pcm = calloc(n, 2);
	for (int i = 0; i < e->text_n; i++) {
		for (int j = 0; j <= (unsigned char)e->text[i]; j++, k++) {
			pcm[2 * k] = amp & 0xff;
			pcm[2 * k + 1] = (amp >> 8) & 0xff;
		}
		k++;
	}
	post(env, e, 20, NULL, 0);
	for (int off = 0; off < 2 * n; off += CHUNK)
		post(env, e, 21, pcm + off, 2 * n - off < CHUNK ? 2 * n - off : CHUNK);
	post(env, e, 22, NULL, 0);
	free(pcm);
	e->text_n = 0;
}

/* Answers {"rec":"<text>"} from the cfg's "<words>=<answer>" lines: 30, or 50. */
static void semdlg_answer(JNIEnv *env, engine_t *e, const char *d, int len)
{
	char *json = strndup(d, len), *text = json_rec(json), line[MAX_TEXT], *answer = NULL;
	FILE *f = text && *text ? fopen(e->cfg, "r") : NULL;
	while (f && !answer && fgets(line, sizeof line, f)) {
		char *eq = strchr(line, '=');
		line[strcspn(line, "\r\n")] = 0;
		if (eq && eq > line) {
			*eq = 0;
			if (strstr(text, line))
				answer = json_quote(eq + 1, strlen(eq + 1));
		}
	}
	if (f)
		fclose(f);
	if (answer) {
		char *q = json_quote(text, strlen(text)), *out = malloc(strlen(q) + strlen(answer) + 32);
		sprintf(out, "{\"rec\":%s,\"dlg\":{\"output\":%s}}", q, answer);
		free(q);
		post_str(env, e, 30, out);
	} else {
		no_response(env, e, text ? text : "", text ? strlen(text) : 0);
	}
	free(answer);
	free(text);
	free(json);
}

/* Fed data is ignored, and -1 returned, outside start..reset and after cancel. */
JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_engineFeed(JNIEnv *env, jclass cls, jlong h, jbyteArray jdata, jboolean end)
{
	engine_t *e = ENGINE(h);
	if (!e)
		return -1;
	int len = jdata ? (*env)->GetArrayLength(env, jdata) : 0, ret = -1;
	jbyte *data = jdata ? (*env)->GetByteArrayElements(env, jdata, NULL) : NULL;
	const unsigned char *d = (const unsigned char *)data;
	pthread_mutex_lock(&e->lock);
	if (e->started) {
		ret = 0;
		switch (e->role) {
		case VAD:
		case BFIO:
			vad_feed(env, e, d, len, end);
			break;
		case ASR:
			asr_feed(env, e, d, len, end);
			break;
		case EVAL:
			decode(e, d, len);
			if (end)
				eval_end(env, e);
			break;
		case TTS:
			if (len > (int)sizeof e->text - e->text_n)
				len = sizeof e->text - e->text_n;
			memcpy(e->text + e->text_n, d, len);
			e->text_n += len;
			if (end)
				tts_speak(env, e);
			break;
		case SEMDLG:
			semdlg_answer(env, e, (const char *)d, len);
			break;
		}
	}
	pthread_mutex_unlock(&e->lock);
	if (data)
		(*env)->ReleaseByteArrayElements(env, jdata, data, JNI_ABORT);
	return ret;
}

static jint set_started(jlong h, int started)
{
	engine_t *e = ENGINE(h);
	if (!e)
		return -1;
	pthread_mutex_lock(&e->lock);
	e->started = started;
	clear(e);
	pthread_mutex_unlock(&e->lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_engineStart(JNIEnv *env, jclass cls, jlong h)
{
	return set_started(h, 1);
}

JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_engineReset(JNIEnv *env, jclass cls, jlong h)
{
	return set_started(h, 0);
}

JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_engineCancel(JNIEnv *env, jclass cls, jlong h)
{
	return set_started(h, 0);
}

JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QEngine_engineSet(JNIEnv *env, jclass cls, jlong h, jstring jparams)
{
	engine_t *e = ENGINE(h);
	if (!e)
		return -1;
	char *str = jstr(env, jparams);
	params_t ps = {0};
	pthread_mutex_lock(&e->lock);
	int ret = !str || params_parse(str, &ps) < 0 || engine_apply(e, &ps) ? -1 : 0;
	pthread_mutex_unlock(&e->lock);
	if (ret)
		session_err(e->s, 11032);
	free(ps.buf);
	free(str);
	return ret;
}

JNIEXPORT void JNICALL Java_com_galretra_qvoice_QEngine_engineDelete(JNIEnv *env, jclass cls, jlong h)
{
	engine_t *e = ENGINE(h);
	if (!e)
		return;
	(*env)->DeleteGlobalRef(env, e->obj);
	pthread_mutex_destroy(&e->lock);
	free(e->ring);
	free(e->part);
	free(e->cfg);
	free(e);
}

/* ---- the audio device ---- */

typedef struct {
	pthread_mutex_t lock;
	char mic[1024], spk[1024];
	FILE *mic_f;
	int recording, playing, interrupted;
	struct timespec next;
} audio_t;

#define AUDIO(h) ((audio_t *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_com_galretra_qvoice_QAudio_audioNew(JNIEnv *env, jclass cls, jlong sh, jstring jcfg)
{
	session_t *s = SESSION(sh);
	if (!s || !s->valid || s->exited)
		return 0;
	char *cfg = jstr(env, jcfg), line[1024];
	FILE *f = cfg ? fopen(cfg, "r") : NULL;
	if (!f) {
		session_err(s, 11026);
		free(cfg);
		return 0;
	}
	audio_t *a = calloc(1, sizeof *a);
	pthread_mutex_init(&a->lock, NULL);
	char *slash = strrchr(cfg, '/');
	int dir = slash ? (int)(slash - cfg + 1) : 0;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		char *eq = strchr(line, '=');
		if (!eq)
			continue;
		*eq = 0;
		char *path = !strcmp(line, "mic") ? a->mic : !strcmp(line, "spk") ? a->spk : NULL;
		if (path && eq[1] == '/')
			snprintf(path, sizeof a->mic, "%s", eq + 1);
		else if (path)
			snprintf(path, sizeof a->mic, "%.*s%s", dir, cfg, eq + 1);
	}
	fclose(f);
	free(cfg);
	return (jlong)(intptr_t)a;
}

JNIEXPORT void JNICALL Java_com_galretra_qvoice_QAudio_audioDelete(JNIEnv *env, jclass cls, jlong h)
{
	audio_t *a = AUDIO(h);
	if (!a)
		return;
	if (a->mic_f)
		fclose(a->mic_f);
	pthread_mutex_destroy(&a->lock);
	free(a);
}

/* The microphone plays the mic file from its start. */
JNIEXPORT jboolean JNICALL Java_com_galretra_qvoice_QAudio_recordStart(JNIEnv *env, jclass cls, jlong h)
{
	audio_t *a = AUDIO(h);
	if (!a)
		return JNI_FALSE;
	pthread_mutex_lock(&a->lock);
	if (a->mic_f)
		fclose(a->mic_f);
	a->mic_f = *a->mic ? fopen(a->mic, "rb") : NULL;
	a->recording = 1;
	clock_gettime(CLOCK_MONOTONIC, &a->next);
	pthread_mutex_unlock(&a->lock);
	return JNI_TRUE;
}

/* The next 100 ms, returned once they have passed: the mic file, then silence; null when stopped. */
JNIEXPORT jbyteArray JNICALL Java_com_galretra_qvoice_QAudio_recordRead(JNIEnv *env, jclass cls, jlong h)
{
	audio_t *a = AUDIO(h);
	unsigned char buf[CHUNK] = {0};
	if (!a)
		return NULL;
	pthread_mutex_lock(&a->lock);
	a->next.tv_nsec += 100000000L;
	if (a->next.tv_nsec >= 1000000000L) {
		a->next.tv_sec++;
		a->next.tv_nsec -= 1000000000L;
	}
	struct timespec until = a->next;
	int recording = a->recording;
	pthread_mutex_unlock(&a->lock);
	if (!recording)
		return NULL;
	clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &until, NULL);
	pthread_mutex_lock(&a->lock);
	recording = a->recording;
	if (recording && a->mic_f)
		fread(buf, 1, CHUNK, a->mic_f);
	pthread_mutex_unlock(&a->lock);
	if (!recording)
		return NULL;
	jbyteArray arr = (*env)->NewByteArray(env, CHUNK);
	(*env)->SetByteArrayRegion(env, arr, 0, CHUNK, (jbyte *)buf);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_com_galretra_qvoice_QAudio_recordStop(JNIEnv *env, jclass cls, jlong h)
{
	audio_t *a = AUDIO(h);
	if (!a)
		return JNI_FALSE;
	pthread_mutex_lock(&a->lock);
	a->recording = 0;
	if (a->mic_f)
		fclose(a->mic_f);
	a->mic_f = NULL;
	pthread_mutex_unlock(&a->lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galretra_qvoice_QAudio_playStart(JNIEnv *env, jclass cls, jlong h)
{
	if (!h)
		return JNI_FALSE;
	AUDIO(h)->playing = 1;
	return JNI_TRUE;
}

/* A new format starts a new playback, so it ends an interruption. */
JNIEXPORT jboolean JNICALL Java_com_galretra_qvoice_QAudio_playFormat(JNIEnv *env, jclass cls, jlong h, jint rate, jint channels, jint bytes)
{
	if (!h)
		return JNI_FALSE;
	AUDIO(h)->interrupted = 0;
	return JNI_TRUE;
}

/*
 * The speaker plays in real time: it appends what it plays to the spk file and returns once that
 * has had time to play (CHUNK bytes take 100 ms). It reads nothing of the device while it waits,
 * so the device may be deleted meanwhile. An interrupted playback plays nothing.
 */
JNIEXPORT jint JNICALL Java_com_galretra_qvoice_QAudio_playWrite(JNIEnv *env, jclass cls, jlong h, jbyteArray jdata)
{
	audio_t *a = AUDIO(h);
	if (!a || !a->playing)
		return -1;
	if (!jdata || a->interrupted)
		return 0;
	int len = (*env)->GetArrayLength(env, jdata), ret = 0;
	if (*a->spk) {
		jbyte *data = (*env)->GetByteArrayElements(env, jdata, NULL);
		FILE *f = fopen(a->spk, "ab");
		if (f) {
			fwrite(data, 1, len, f);
			fclose(f);
		}
		(*env)->ReleaseByteArrayElements(env, jdata, data, JNI_ABORT);
		ret = f ? 0 : -1;
	}
	long long ns = len * 100000000LL / CHUNK;
	struct timespec play = {(time_t)(ns / 1000000000LL), (long)(ns % 1000000000LL)};
	while (nanosleep(&play, &play))
		;
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_galretra_qvoice_QAudio_playInterrupt(JNIEnv *env, jclass cls, jlong h)
{
	if (!h || !AUDIO(h)->playing)
		return JNI_FALSE;
	AUDIO(h)->interrupted = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_galretra_qvoice_QAudio_playStop(JNIEnv *env, jclass cls, jlong h)
{
	if (!h)
		return JNI_FALSE;
	AUDIO(h)->playing = 0;
	return JNI_TRUE;
}
