/*
 * Stand-in for the speech SDK "udtsid3", a maker's native library that can't be had here and is
 * no part of this app. It implements only the natives that Recog's callers use, doing plain work
 * on the audio it is given: it finds each take by the level of its 10 ms frames, rates it, keeps a
 * good take as a 16 kHz mono WAV file, compares a user's three takes by their spectra, and writes
 * the enrollment files from them. It recognises no words.
 *
 * Its expiry time has passed, so initSession answers 0 and secondsUntilExpiration a negative
 * number. Only a test's own call moves it (SdkExpiry, a test-scope class in stubs/test).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RATE 16000
#define FRAME 160                /* 10 ms */
#define BLOCK 320                /* 20 ms, for the spectrum */
#define BANDS 16
#define MAX_TAKE (RATE * 6)      /* a take ends after 6 s whatever it holds */
#define SPEECH_RMS 500.0         /* frame level that counts as speech */
#define END_SILENCE 30           /* frames of silence that end a take */
#define MARGIN 20                /* frames kept before and after the speech */
#define USERS 4
#define TAKES 3

/* bits of getResultEnroll, as Recog.run reads them */
#define R_QUIET 0x0001
#define R_LOUD 0x0004
#define R_NOISY 0x0010
#define R_SHORT 0x0040
#define R_LONG 0x0100
#define R_EARLY 0x0400
#define R_DIFFERENT 0x0800

static long long expiry = 1577836800LL; /* 2020-01-01 00:00 UTC */

typedef struct {
	int present;
	int frames;                  /* speech length in frames */
	double spec[BANDS];          /* mean band level over the speech, dB */
} take_t;

typedef struct {
	char dump[1024];
	double snr_floor;
	int mode, pause;
	short *pcm;                  /* the take being recorded */
	int len;
	int start, last;             /* first and last speech frame, -1 before speech */
	int frames_done;
	int ended;
	take_t takes[USERS][TAKES];
} session_t;

static session_t *S(jlong trig) { return (session_t *) (intptr_t) trig; }

static void reset_take(session_t *s) {
	s->len = 0;
	s->start = s->last = -1;
	s->frames_done = 0;
	s->ended = 0;
}

static double frame_rms(const short *p) {
	double e = 0;
	for (int i = 0; i < FRAME; i++)
		e += (double) p[i] * p[i];
	return sqrt(e / FRAME);
}

/* Mean level, in dB, of BANDS bands from 200 Hz to 4 kHz over the samples, by Goertzel filters. */
static void spectrum(const short *p, int n, double *out) {
	int blocks = n / BLOCK;
	for (int b = 0; b < BANDS; b++) {
		double f = 200.0 * pow(20.0, (double) b / (BANDS - 1));
		double c = 2 * cos(2 * M_PI * f / RATE), sum = 0;
		for (int k = 0; k < blocks; k++) {
			double s1 = 0, s2 = 0;
			for (int i = 0; i < BLOCK; i++) {
				double s0 = p[k * BLOCK + i] + c * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			sum += s1 * s1 + s2 * s2 - c * s1 * s2;
		}
		out[b] = 10 * log10(sum / (blocks > 0 ? blocks : 1) + 1e-9);
	}
}

/* 1 for the same spectral shape and length, falling to 0 as they differ. */
static double likeness(const take_t *a, const take_t *b) {
	double ma = 0, mb = 0, d = 0;
	for (int i = 0; i < BANDS; i++) {
		ma += a->spec[i] / BANDS;
		mb += b->spec[i] / BANDS;
	}
	for (int i = 0; i < BANDS; i++) {
		double x = (a->spec[i] - ma) - (b->spec[i] - mb);
		d += x * x / BANDS;
	}
	double sim = 1 - sqrt(d) / 20;
	double ratio = (double) (a->frames < b->frames ? a->frames : b->frames)
			/ (a->frames > b->frames ? a->frames : b->frames);
	return (sim < 0 ? 0 : sim) * (0.5 + 0.5 * ratio);
}

static int user_ok(int u) { return u >= 0 && u < USERS; }

static void put16(FILE *f, int v) { fputc(v & 0xff, f); fputc((v >> 8) & 0xff, f); }
static void put32(FILE *f, long v) { put16(f, (int) (v & 0xffff)); put16(f, (int) ((v >> 16) & 0xffff)); }

static int write_wav(const char *path, const short *p, int n) {
	FILE *f = fopen(path, "wb");
	if (!f)
		return 0;
	fwrite("RIFF", 1, 4, f); put32(f, 36 + 2L * n); fwrite("WAVEfmt ", 1, 8, f);
	put32(f, 16); put16(f, 1); put16(f, 1); put32(f, RATE); put32(f, RATE * 2L); put16(f, 2); put16(f, 16);
	fwrite("data", 1, 4, f); put32(f, 2L * n);
	for (int i = 0; i < n; i++)
		put16(f, p[i]);
	return fclose(f) == 0;
}

/* Appends a file's bytes to out, after its length; 0 when it can't be read. */
static int append_file(FILE *out, const char *path) {
	FILE *in = fopen(path, "rb");
	if (!in)
		return 0;
	fseek(in, 0, SEEK_END);
	long n = ftell(in);
	fseek(in, 0, SEEK_SET);
	put32(out, n);
	for (int c; (c = fgetc(in)) != EOF;)
		fputc(c, out);
	fclose(in);
	return 1;
}

static const char *str(JNIEnv *env, jstring j) { return j ? (*env)->GetStringUTFChars(env, j, 0) : NULL; }
static void unstr(JNIEnv *env, jstring j, const char *c) { if (j) (*env)->ReleaseStringUTFChars(env, j, c); }

#define FN(name) JNICALL Java_com_belsatia_enrollment_Recog_##name

JNIEXPORT jlong FN(initSession)(JNIEnv *env, jobject o) {
	if ((long long) time(NULL) >= expiry)
		return 0;
	session_t *s = calloc(1, sizeof(session_t));
	s->pcm = malloc(sizeof(short) * MAX_TAKE);
	reset_take(s);
	return (jlong) (intptr_t) s;
}

JNIEXPORT jlong FN(secondsUntilExpiration)(JNIEnv *env, jobject o) {
	return (jlong) (expiry - (long long) time(NULL));
}

JNIEXPORT jlong FN(initRecog)(JNIEnv *env, jobject o, jlong trig, jstring db, jstring enrollDb,
		jstring idMap, jstring confusions, jfloat alpha, jfloat beta, jfloat snrFloor, jstring ftNet,
		jstring ftSearch, jstring ftAnti, jfloat svt, jfloat svtStep, jstring dump, jshort maxUsers,
		jshort maxExamples) {
	session_t *s = S(trig);
	if (!s)
		return 0;
	jstring files[] = { db, enrollDb, idMap, confusions, ftNet, ftSearch, ftAnti };
	for (int i = 0; i < 7; i++) {
		if (!files[i])
			continue;
		const char *path = str(env, files[i]);
		FILE *f = fopen(path, "rb");
		unstr(env, files[i], path);
		if (!f)
			return 0;
		fclose(f);
	}
	const char *d = str(env, dump);
	snprintf(s->dump, sizeof s->dump, "%s", d ? d : "");
	unstr(env, dump, d);
	s->snr_floor = snrFloor;
	return trig;
}

JNIEXPORT jint FN(configEnroll)(JNIEnv *env, jobject o, jlong trig, jshort pause) {
	if (!S(trig))
		return -1;
	S(trig)->pause = pause;
	return 0;
}

JNIEXPORT jint FN(setMode)(JNIEnv *env, jobject o, jlong trig, jshort mode) {
	if (!S(trig))
		return -1;
	S(trig)->mode = mode;
	return 0;
}

/* Users are not kept between sessions: the number of users with takes in this one. */
JNIEXPORT jint FN(loadUsers)(JNIEnv *env, jobject o, jlong trig) {
	session_t *s = S(trig);
	int n = 0;
	for (int u = 0; s && u < USERS; u++)
		n += s->takes[u][0].present || s->takes[u][1].present || s->takes[u][2].present;
	return n;
}

JNIEXPORT void FN(resetRecog)(JNIEnv *env, jobject o, jlong trig) {
	if (S(trig))
		reset_take(S(trig));
}

JNIEXPORT void FN(closeRecog)(JNIEnv *env, jobject o, jlong trig) {
	if (S(trig))
		reset_take(S(trig));
}

/* Takes 16-bit little-endian PCM; 2 once the take has ended (speech then silence, or its time). */
JNIEXPORT jint FN(pipeRecogEnroll)(JNIEnv *env, jobject o, jlong trig, jobject buf, jshort idx) {
	session_t *s = S(trig);
	if (!s || !buf)
		return -1;
	if (s->ended)
		return 2;
	const unsigned char *b = (*env)->GetDirectBufferAddress(env, buf);
	long n = (*env)->GetDirectBufferCapacity(env, buf) / 2;
	for (long i = 0; i < n && s->len < MAX_TAKE; i++)
		s->pcm[s->len++] = (short) (b[2 * i] | (b[2 * i + 1] << 8));
	for (; (s->frames_done + 1) * FRAME <= s->len && !s->ended; s->frames_done++) {
		int f = s->frames_done;
		if (frame_rms(s->pcm + f * FRAME) >= SPEECH_RMS) {
			if (s->start < 0)
				s->start = f;
			s->last = f;
		} else if (s->start >= 0 && f - s->last >= END_SILENCE) {
			s->ended = 1;
		}
	}
	if (s->len >= MAX_TAKE)
		s->ended = 1;
	return s->ended ? 2 : 1;
}

/* 0 for a good take, which is kept and written as udt<user>_<take>.wav; else the reason bits. */
JNIEXPORT jint FN(getResultEnroll)(JNIEnv *env, jobject o, jlong trig, jshort takeIdx, jshort idx) {
	session_t *s = S(trig);
	int user = idx - 1, frames = s ? s->len / FRAME : 0, r = 0;
	if (!s || !user_ok(user))
		return R_QUIET;
	if (s->start < 0) {
		reset_take(s);
		return R_QUIET;
	}
	int speech = s->last - s->start + 1, clipped = 0, quiet_frames = 0;
	double noise = 0, level = 0;
	for (int f = 0; f < frames; f++) {
		double rms = frame_rms(s->pcm + f * FRAME);
		if (f >= s->start && f <= s->last) {
			level += rms / speech;
		} else {
			noise += rms;
			quiet_frames++;
		}
	}
	for (int i = s->start * FRAME; i < (s->last + 1) * FRAME; i++)
		clipped += s->pcm[i] >= 32000 || s->pcm[i] <= -32000;
	if (quiet_frames)
		noise /= quiet_frames;
	if (clipped > speech)
		r |= R_LOUD;
	if (noise > 0 && 20 * log10(level / noise) < s->snr_floor)
		r |= R_NOISY;
	if (speech < 30)
		r |= R_SHORT;
	if (speech > 300 || s->last >= frames - 1)
		r |= R_LONG;
	if (s->start < 10)
		r |= R_EARLY;
	if (r == 0) {
		int from = s->start > MARGIN ? s->start - MARGIN : 0;
		int to = s->last + MARGIN < frames ? s->last + MARGIN : frames;
		char path[1200];
		snprintf(path, sizeof path, "%s/udt%d_%d.wav", s->dump, user, takeIdx);
		if (!write_wav(path, s->pcm + from * FRAME, (to - from) * FRAME))
			r = R_QUIET;
		else if (takeIdx >= 1 && takeIdx <= TAKES) {
			take_t *t = &s->takes[user][takeIdx - 1];
			t->present = 1;
			t->frames = speech;
			spectrum(s->pcm + s->start * FRAME, speech * FRAME, t->spec);
		}
	}
	reset_take(s);
	return r;
}

/* The number of takes that the user has. */
JNIEXPORT jint FN(checkNewRecordings)(JNIEnv *env, jobject o, jlong trig, jshort user) {
	session_t *s = S(trig);
	int n = 0;
	for (int k = 0; s && user_ok(user) && k < TAKES; k++)
		n += s->takes[user][k].present;
	return n;
}

/* How alike the user's takes are, 0 to 1: the mean likeness of each pair. */
JNIEXPORT jfloat FN(getPhraseQuality)(JNIEnv *env, jobject o, jlong trig, jshort user) {
	session_t *s = S(trig);
	double sum = 0;
	int pairs = 0;
	for (int a = 0; s && user_ok(user) && a < TAKES; a++)
		for (int b = a + 1; b < TAKES; b++)
			if (s->takes[user][a].present && s->takes[user][b].present) {
				sum += likeness(&s->takes[user][a], &s->takes[user][b]);
				pairs++;
			}
	return pairs ? (jfloat) (sum / pairs) : 0.0f;
}

/* One entry a take: 0 when fine, R_QUIET when missing, R_DIFFERENT when unlike the others. */
JNIEXPORT jlongArray FN(getFeedbackDetails)(JNIEnv *env, jobject o, jlong trig, jshort user) {
	session_t *s = S(trig);
	jlong out[TAKES];
	for (int k = 0; k < TAKES; k++) {
		if (!s || !user_ok(user) || !s->takes[user][k].present) {
			out[k] = R_QUIET;
			continue;
		}
		double sum = 0;
		int n = 0;
		for (int j = 0; j < TAKES; j++)
			if (j != k && s->takes[user][j].present) {
				sum += likeness(&s->takes[user][k], &s->takes[user][j]);
				n++;
			}
		out[k] = n && sum / n < 0.5 ? R_DIFFERENT : 0;
	}
	jlongArray arr = (*env)->NewLongArray(env, TAKES);
	(*env)->SetLongArrayRegion(env, arr, 0, TAKES, out);
	return arr;
}

/*
 * Writes dir/gram.bin (each user's take lengths, then the fixed trigger's search file) and
 * dir/net.bin (each user's mean spectrum, then the fixed trigger's net file) from the users whose
 * three takes are kept. 0 on failure: no such user, a user with only some takes, or a file that
 * can't be read or written.
 */
JNIEXPORT jint FN(doEnroll)(JNIEnv *env, jobject o, jlong trig, jstring dir, jstring fixedNet,
		jstring fixedSearch, jstring target) {
	session_t *s = S(trig);
	if (!s)
		return 0;
	int users[USERS], n = 0;
	for (int u = 0; u < USERS; u++) {
		int k = s->takes[u][0].present + s->takes[u][1].present + s->takes[u][2].present;
		if (k == TAKES)
			users[n++] = u;
		else if (k > 0)
			return 0;
	}
	if (n == 0)
		return 0;
	const char *d = str(env, dir), *net = str(env, fixedNet), *search = str(env, fixedSearch),
			*tgt = str(env, target);
	char path[1200];
	int ok = 1;
	snprintf(path, sizeof path, "%s/gram.bin", d);
	FILE *g = fopen(path, "wb");
	snprintf(path, sizeof path, "%s/net.bin", d);
	FILE *nf = fopen(path, "wb");
	if (g && nf) {
		char t[8] = { 0 };
		strncpy(t, tgt ? tgt : "", sizeof t);
		fwrite("GRAM", 1, 4, g); fwrite(t, 1, 8, g); put16(g, n);
		fwrite("NETB", 1, 4, nf); put16(nf, n);
		for (int i = 0; i < n; i++) {
			take_t *tk = s->takes[users[i]];
			put16(g, users[i]);
			put16(nf, users[i]);
			for (int k = 0; k < TAKES; k++)
				put16(g, tk[k].frames * 10);
			for (int b = 0; b < BANDS; b++) {
				float m = (float) ((tk[0].spec[b] + tk[1].spec[b] + tk[2].spec[b]) / TAKES);
				fwrite(&m, sizeof m, 1, nf);
			}
		}
		if (search)
			ok = append_file(g, search);
		if (net)
			ok = ok && append_file(nf, net);
	}
	if (!g || !nf)
		ok = 0;
	if (g && fclose(g) != 0)
		ok = 0;
	if (nf && fclose(nf) != 0)
		ok = 0;
	unstr(env, dir, d); unstr(env, fixedNet, net); unstr(env, fixedSearch, search); unstr(env, target, tgt);
	return ok;
}

/* result = the lengths of gram and net (4 bytes each, little-endian), then gram, then net. */
JNIEXPORT jint FN(MergeFile)(JNIEnv *env, jobject o, jstring gram, jstring net, jstring result) {
	const char *g = str(env, gram), *n = str(env, net), *r = str(env, result);
	FILE *in[2] = { fopen(g, "rb"), fopen(n, "rb") }, *out = NULL;
	long len[2] = { 0, 0 };
	int ok = in[0] && in[1] && (out = fopen(r, "wb"));
	for (int i = 0; ok && i < 2; i++) {
		fseek(in[i], 0, SEEK_END);
		len[i] = ftell(in[i]);
		fseek(in[i], 0, SEEK_SET);
		put32(out, len[i]);
	}
	for (int i = 0; ok && i < 2; i++)
		for (int c; (c = fgetc(in[i])) != EOF;)
			fputc(c, out);
	for (int i = 0; i < 2; i++)
		if (in[i])
			fclose(in[i]);
	if (out && fclose(out) != 0)
		ok = 0;
	unstr(env, gram, g); unstr(env, net, n); unstr(env, result, r);
	return ok;
}

/* Test scope only: SdkExpiry.setExpiresIn, declared in stubs/test, moves the expiry from now. */
JNIEXPORT void JNICALL Java_com_belsatia_enrollment_SdkExpiry_setExpiresIn(JNIEnv *env, jclass c,
		jlong seconds) {
	expiry = (long long) time(NULL) + seconds;
}
