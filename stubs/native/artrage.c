/*
 * libartrage: a plain stand-in for the app's native painting engine (a renderer, not rebuilt
 * here). It gives each native method that BaseActivity declares its JNI symbol and does plain,
 * real work on what it is handed: layers of ARGB pixels kept in C, round dabs along each stroke in
 * the current colour and size, an eraser, a flood fill and a colour sampler, undo and redo
 * snapshots, reference and tracing images, tool properties and presets, and painting files in its
 * own simple format (see write_doc). There is no brush engine and none of the original formats.
 *
 * Bitmaps are read and written only through their Java methods (getWidth, getPixels, setPixels,
 * ...). The state is global and guarded by one mutex; the activity's callbacks (doInvalidate,
 * redrawLayers, ...) are called on the calling activity after the mutex is released.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <stdarg.h>
#include <math.h>
#include <dirent.h>
#include <sys/stat.h>
#include <sys/types.h>

#define FN(name) Java_com_elbevia_artrage_BaseActivity_##name
#define K(x) (3001000000LL + (x))	/* engine message keys */
#define P(x) (3000000000u + (x))	/* tool property ids, matched on their low 32 bits */
#define SIZE_ID P(100)
#define OPACITY_ID P(101)
#define ERASER 4906
#define SAMPLER 4909
#define FILL 4921
#define MAXL 64		/* layers */
#define MAXUNDO 20
#define MAXREFS 20
#define MAXPROPS 512
#define MAXPRESETS 256
#define PATHLEN 1024

typedef struct { int refs; uint32_t px[]; } Pix;	/* shared by snapshots, copied on write */
typedef struct { Pix *pix; float opacity; int visible, blend, bump, option; } Layer;
typedef struct { int w, h, n, sel; Layer l[MAXL]; } Stack;
typedef struct {
	Stack s;
	uint32_t canvas;			/* 0xFFRRGGBB */
	float metal, rough, scale, opac;
	int grain_index, gw, gh;
	unsigned grain_seed;			/* the grain pattern's seed, 0 for none */
	uint32_t *grain;
	int recording;
	char *script;
	size_t script_len;
} Doc;
typedef struct { int x0, y0, x1, y1; } Box;
typedef struct { int w, h; uint32_t *px; float dx, dy, rot; int sw, sh; } Ref;

/* callbacks collected under the lock and made after it is released */
typedef struct {
	int invalidate, redraw, reassign, warn, sampling, sampler, ui, opacity_of, visibility_of;
	uint32_t rgb;
	long sx, sy;
} Calls;

static struct {
	pthread_mutex_t lock;
	jobject canvas_bmp, preview_bmp, proxy_bmp;
	int cw, ch;				/* size of canvas_bmp */
	char files[PATHLEN], ext[PATHLEN];	/* internal files dir and external root, both ending in "/" */
	Doc doc;
	Stack *undo[MAXUNDO], *redo[MAXUNDO];
	int nundo, nredo;
	unsigned long edit, clean;		/* dirty while they differ */
	int tool;
	uint32_t colour;			/* 0xRRGGBB */
	struct { int tool; uint32_t id; float v; } props[MAXPROPS];
	int nprops;
	float metallic, trace_opacity, trace_scale, ui_scale;
	long trace_ox, trace_oy, orientation, proxy_size;
	int flag[16], flag_set[16], flag7;
	char preset[PATHLEN];
	char *presets[MAXPRESETS];
	int npresets;
	int stroking, sample_stroke;		/* stroking: 0 none, 1 paint, 2 sample, 3 ignored */
	float lx, ly;
	int tw, th, trace_mode;			/* placement: 0 manual, 1 fit, 2 fill, 3 stretch, 4 actual size */
	uint32_t *trace;
	Ref refs[MAXREFS];
	int nrefs;
} g = { PTHREAD_MUTEX_INITIALIZER, .tool = 4900, .trace_opacity = 0.5f, .trace_scale = 1, .trace_mode = 1 };

static void lock(void) { pthread_mutex_lock(&g.lock); }
static void unlock(void) { pthread_mutex_unlock(&g.lock); }

/* ---------------------------------------------------------------- JNI helpers */

static int exc(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	if (!obj)
		return;
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	if (m) {
		va_list ap;
		va_start(ap, sig);
		(*env)->CallVoidMethodV(env, obj, m, ap);
		va_end(ap);
	}
	exc(env);
	(*env)->DeleteLocalRef(env, c);
}

static jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jobject r = NULL;
	if (!obj)
		return NULL;
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	if (m) {
		va_list ap;
		va_start(ap, sig);
		r = (*env)->CallObjectMethodV(env, obj, m, ap);
		va_end(ap);
	}
	if (exc(env))
		r = NULL;
	(*env)->DeleteLocalRef(env, c);
	return r;
}

static int jstr(JNIEnv *env, jstring s, char *out, size_t n)
{
	out[0] = 0;
	if (!s)
		return 0;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c) {
		exc(env);
		return 0;
	}
	snprintf(out, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return 1;
}

static jlongArray longs(JNIEnv *env, const jlong *v, int n)
{
	jlongArray a = (*env)->NewLongArray(env, n);
	if (a)
		(*env)->SetLongArrayRegion(env, a, 0, n, v);
	return a;
}

static jlongArray long2(JNIEnv *env, long a, long b)
{
	jlong v[2] = { a, b };
	return longs(env, v, 2);
}

static void set_ref(JNIEnv *env, jobject *ref, jobject obj)
{
	if (*ref)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* a live bitmap's size; 0 for null or recycled bitmaps */
static int bm_size(JNIEnv *env, jobject b, int *w, int *h)
{
	if (!b)
		return 0;
	jclass c = (*env)->GetObjectClass(env, b);
	jmethodID rec = (*env)->GetMethodID(env, c, "isRecycled", "()Z");
	jmethodID gw = (*env)->GetMethodID(env, c, "getWidth", "()I");
	jmethodID gh = (*env)->GetMethodID(env, c, "getHeight", "()I");
	int ok = rec && gw && gh && !(*env)->CallBooleanMethod(env, b, rec) && !exc(env);
	if (ok) {
		*w = (*env)->CallIntMethod(env, b, gw);
		ok = !exc(env);
	}
	if (ok) {
		*h = (*env)->CallIntMethod(env, b, gh);
		ok = !exc(env);
	}
	ok = !exc(env) && ok && *w > 0 && *h > 0;
	(*env)->DeleteLocalRef(env, c);
	return ok;
}

/* the bitmap's pixels as a malloc'd ARGB array */
static uint32_t *bm_read(JNIEnv *env, jobject b, int *w, int *h)
{
	if (!bm_size(env, b, w, h))
		return NULL;
	size_t n = (size_t) *w * *h;
	uint32_t *px = malloc(n * 4);
	jintArray a = (*env)->NewIntArray(env, (jsize) n);
	jclass c = (*env)->GetObjectClass(env, b);
	jmethodID m = (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V");
	if (px && a && m) {
		(*env)->CallVoidMethod(env, b, m, a, 0, *w, 0, 0, *w, *h);
		if (!exc(env))
			(*env)->GetIntArrayRegion(env, a, 0, (jsize) n, (jint *) px);
		else {
			free(px);
			px = NULL;
		}
	} else {
		exc(env);
		free(px);
		px = NULL;
	}
	if (a)
		(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, c);
	return px;
}

/* writes a w x h block (rows stride apart) at x, y */
static int bm_write(JNIEnv *env, jobject b, const uint32_t *px, int stride, int x, int y, int w, int h)
{
	int ok = 0;
	jintArray a = (*env)->NewIntArray(env, w * h);
	jclass c = (*env)->GetObjectClass(env, b);
	jmethodID m = (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V");
	if (a && m) {
		for (int r = 0; r < h; r++)
			(*env)->SetIntArrayRegion(env, a, r * w, w, (const jint *) px + (size_t) r * stride);
		(*env)->CallVoidMethod(env, b, m, a, 0, w, x, y, w, h);
		ok = 1;
	}
	ok = !exc(env) && ok;
	if (a)
		(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, c);
	return ok;
}

/* ---------------------------------------------------------------- pixels */

static uint32_t over(uint32_t d, uint32_t s, int op)
{
	int sa = (int) (s >> 24) * op / 255;
	if (!sa)
		return d;
	int da = d >> 24;
	if (sa == 255 || !da)
		return (uint32_t) sa << 24 | (s & 0xFFFFFF);
	int oa = sa + da * (255 - sa) / 255;
	uint32_t o = (uint32_t) oa << 24;
	for (int sh = 0; sh < 24; sh += 8) {
		int sc = s >> sh & 255, dc = d >> sh & 255;
		o |= (uint32_t) ((sc * sa + dc * da * (255 - sa) / 255) / oa) << sh;
	}
	return o;
}

/* box average when shrinking, nearest pixel when growing */
static void scale_into(const uint32_t *src, int sw, int sh, uint32_t *dst, int dw, int dh)
{
	for (int y = 0; y < dh; y++) {
		int y0 = (int) ((long) y * sh / dh), y1 = (int) ((long) (y + 1) * sh / dh);
		if (y1 <= y0)
			y1 = y0 + 1;
		for (int x = 0; x < dw; x++) {
			int x0 = (int) ((long) x * sw / dw), x1 = (int) ((long) (x + 1) * sw / dw);
			if (x1 <= x0)
				x1 = x0 + 1;
			unsigned long sum[4] = { 0, 0, 0, 0 }, n = 0;
			for (int yy = y0; yy < y1; yy++)
				for (int xx = x0; xx < x1; xx++, n++) {
					uint32_t p = src[(size_t) yy * sw + xx];
					for (int k = 0; k < 4; k++)
						sum[k] += p >> (k * 8) & 255;
				}
			uint32_t o = 0;
			for (int k = 0; k < 4; k++)
				o |= (uint32_t) (sum[k] / n) << (k * 8);
			dst[(size_t) y * dw + x] = o;
		}
	}
}

/* fills the bitmap with src scaled to the bitmap's size */
static int bm_put_scaled(JNIEnv *env, jobject b, const uint32_t *src, int sw, int sh)
{
	int w, h;
	if (!src || !bm_size(env, b, &w, &h))
		return 0;
	if (w == sw && h == sh)
		return bm_write(env, b, src, sw, 0, 0, w, h);
	uint32_t *t = malloc((size_t) w * h * 4);
	int ok = t != NULL;
	if (ok) {
		scale_into(src, sw, sh, t, w, h);
		ok = bm_write(env, b, t, w, 0, 0, w, h);
	}
	free(t);
	return ok;
}

static uint32_t *grain_pattern(unsigned seed, int w, int h)
{
	uint32_t *p = malloc((size_t) w * h * 4);
	unsigned s = seed * 2654435761u + 12345u;
	for (int i = 0; p && i < w * h; i++) {
		s = s * 1103515245u + 12345u;
		p[i] = 0xFF000000u | (200 + (s >> 16) % 56) * 0x010101u;
	}
	return p;
}

static unsigned hash(const char *s)
{
	unsigned h = 5381;
	while (*s)
		h = h * 33 + (unsigned char) *s++;
	return h;
}

/* the canvas colour at x, y, darkened where the grain is dark */
static uint32_t grain_shade(uint32_t rgb, const uint32_t *gr, int gw, int gh, float scale, float opac, int x, int y)
{
	rgb |= 0xFF000000u;
	if (!gr || gw <= 0 || gh <= 0 || opac <= 0)
		return rgb;
	float f = 0.5f + (scale > 0 ? scale : 0);
	uint32_t gp = gr[((int) (y / f) % gh) * gw + (int) (x / f) % gw];
	/* a transparent grain pixel (the blank grain of a canvas without one) leaves the colour flat */
	int lum = gp >> 24 ? ((gp >> 16 & 255) + (gp >> 8 & 255) + (gp & 255)) / 3 : 255;
	int k = 255 - (int) (opac * (255 - lum)) / 2;
	return 0xFF000000u | ((rgb >> 16 & 255) * k / 255) << 16 | ((rgb >> 8 & 255) * k / 255) << 8 | (rgb & 255) * k / 255;
}

/* layers [from, to) over the canvas (with_bg) or over nothing, for the box, into out */
static void composite(const Doc *d, int from, int to, int with_bg, Box b, uint32_t *out)
{
	const Stack *s = &d->s;
	int ow = b.x1 - b.x0;
	for (int y = b.y0; y < b.y1; y++)
		for (int x = b.x0; x < b.x1; x++) {
			uint32_t c = with_bg ? grain_shade(d->canvas, d->grain, d->gw, d->gh, d->scale, d->opac, x, y) : 0;
			for (int i = from; i < to; i++)
				if (s->l[i].visible)
					c = over(c, s->l[i].pix->px[(size_t) y * s->w + x], (int) (s->l[i].opacity * 255 + 0.5f));
			out[(size_t) (y - b.y0) * ow + x - b.x0] = c;
		}
}

static Box full(const Doc *d) { Box b = { 0, 0, d->s.w, d->s.h }; return b; }

static uint32_t *composite_all(const Doc *d, int from, int to, int with_bg)
{
	uint32_t *o = malloc((size_t) d->s.w * d->s.h * 4);
	if (o)
		composite(d, from, to, with_bg, full(d), o);
	return o;
}

/* the painting (and the tracing image while it shows) pushed into the canvas bitmap */
/* the tracing image's scale on the canvas in its placement mode */
static void trace_scales(float *sx, float *sy)
{
	*sx = (float) g.doc.s.w / g.tw;
	*sy = (float) g.doc.s.h / g.th;
	if (g.trace_mode != 3)
		*sx = *sy = g.trace_mode == 0 ? g.trace_scale : g.trace_mode == 4 ? 1 : g.trace_mode == 2 ? fmaxf(*sx, *sy) : fminf(*sx, *sy);
}

/* the tracing image's pixel over canvas point x, y: centred, moved by the manual offset; 0 outside */
static uint32_t trace_at(int x, int y)
{
	float sx, sy;
	trace_scales(&sx, &sy);
	long ox = g.trace_mode ? 0 : g.trace_ox, oy = g.trace_mode ? 0 : g.trace_oy;
	int tx = (int) floorf((x + 0.5f - g.doc.s.w / 2.f - ox) / sx + g.tw / 2.f);
	int ty = (int) floorf((y + 0.5f - g.doc.s.h / 2.f - oy) / sy + g.th / 2.f);
	return tx >= 0 && ty >= 0 && tx < g.tw && ty < g.th ? g.trace[(size_t) ty * g.tw + tx] : 0;
}

static void show(JNIEnv *env, const Box *box)
{
	Doc *d = &g.doc;
	int w, h;
	if (!d->s.n || !bm_size(env, g.canvas_bmp, &w, &h))
		return;
	g.cw = w;
	g.ch = h;
	Box b = full(d);
	if (box && w == d->s.w && h == d->s.h) {
		b.x0 = box->x0 > 0 ? box->x0 : 0;
		b.y0 = box->y0 > 0 ? box->y0 : 0;
		b.x1 = box->x1 < w ? box->x1 : w;
		b.y1 = box->y1 < h ? box->y1 : h;
		if (b.x0 >= b.x1 || b.y0 >= b.y1)
			return;
	}
	int bw = b.x1 - b.x0, bh = b.y1 - b.y0;
	uint32_t *o = malloc((size_t) bw * bh * 4);
	if (!o)
		return;
	composite(d, 0, d->s.n, 1, b, o);
	int shown = g.flag[2] && (!g.flag_set[1] || g.flag[1]);
	if (g.trace && shown)
		for (int y = b.y0; y < b.y1; y++)
			for (int x = b.x0; x < b.x1; x++) {
				uint32_t t = trace_at(x, y);
				uint32_t *p = &o[(size_t) (y - b.y0) * bw + x - b.x0];
				*p = over(*p, t, (int) (g.trace_opacity * 255));
			}
	if (w == d->s.w && h == d->s.h)
		bm_write(env, g.canvas_bmp, o, bw, b.x0, b.y0, bw, bh);
	else
		bm_put_scaled(env, g.canvas_bmp, o, bw, bh);
	free(o);
}

/* after the painting was replaced: a new canvas bitmap if the size changed, else a redraw */
static void refresh(JNIEnv *env, Calls *c)
{
	if (g.canvas_bmp && (g.cw != g.doc.s.w || g.ch != g.doc.s.h))
		c->reassign = 1;
	else
		show(env, NULL);
	c->invalidate = 1;
}

/* ---------------------------------------------------------------- layers and snapshots */

static Pix *pix_new(int w, int h)
{
	Pix *p = calloc(1, sizeof(Pix) + (size_t) w * h * 4);
	if (p)
		p->refs = 1;
	return p;
}

static void pix_drop(Pix *p)
{
	if (p && --p->refs == 0)
		free(p);
}

/* the layer's pixels, copied first if a snapshot shares them */
static uint32_t *own(Stack *s, int i)
{
	Layer *l = &s->l[i];
	if (l->pix->refs > 1) {
		Pix *c = pix_new(s->w, s->h);
		if (!c)
			return NULL;
		memcpy(c->px, l->pix->px, (size_t) s->w * s->h * 4);
		pix_drop(l->pix);
		l->pix = c;
	}
	return l->pix->px;
}

static int layer_insert(Stack *s, int at, Layer l)
{
	if (s->n >= MAXL || !l.pix)
		return 0;
	memmove(&s->l[at + 1], &s->l[at], (size_t) (s->n - at) * sizeof(Layer));
	s->l[at] = l;
	s->n++;
	return 1;
}

static Layer blank(Pix *p) { Layer l = { p, 1, 1, 0, 0, 0 }; return l; }

static void layer_remove(Stack *s, int at)
{
	pix_drop(s->l[at].pix);
	memmove(&s->l[at], &s->l[at + 1], (size_t) (s->n - at - 1) * sizeof(Layer));
	s->n--;
	if (s->sel > at || s->sel >= s->n)
		s->sel--;
	if (s->sel < 0)
		s->sel = 0;
}

static void stack_clear(Stack *s)
{
	for (int i = 0; i < s->n; i++)
		pix_drop(s->l[i].pix);
	s->n = 0;
}

static void push(Stack **st, int *n, const Stack *s)
{
	if (*n == MAXUNDO) {
		stack_clear(st[0]);
		free(st[0]);
		memmove(st, st + 1, (MAXUNDO - 1) * sizeof *st);
		(*n)--;
	}
	Stack *c = malloc(sizeof *c);
	if (!c)
		return;
	*c = *s;
	for (int i = 0; i < c->n; i++)
		c->l[i].pix->refs++;
	st[(*n)++] = c;
}

static void drop_all(Stack **st, int *n)
{
	while (*n) {
		stack_clear(st[--*n]);
		free(st[*n]);
	}
}

/* takes the snapshot an undoable change starts from */
static void checkpoint(void)
{
	push(g.undo, &g.nundo, &g.doc.s);
	drop_all(g.redo, &g.nredo);
}

static void pop_into_doc(Stack **st, int *n)
{
	stack_clear(&g.doc.s);
	g.doc.s = *st[--*n];
	free(st[*n]);
}

static int undo_redo(int is_undo)
{
	Stack **from = is_undo ? g.undo : g.redo, **to = is_undo ? g.redo : g.undo;
	int *nf = is_undo ? &g.nundo : &g.nredo, *nt = is_undo ? &g.nredo : &g.nundo;
	if (!*nf || !g.doc.s.n)
		return 0;
	push(to, nt, &g.doc.s);
	pop_into_doc(from, nf);
	g.edit++;
	return 1;
}

static void doc_free(Doc *d)
{
	stack_clear(&d->s);
	free(d->grain);
	free(d->script);
	memset(d, 0, sizeof *d);
}

static int doc_init(Doc *d, int w, int h, uint32_t rgb)
{
	memset(d, 0, sizeof *d);
	d->s.w = w;
	d->s.h = h;
	d->canvas = 0xFF000000u | rgb;
	d->rough = d->scale = 0.5f;
	d->opac = 1;
	d->grain_index = -1;
	return layer_insert(&d->s, 0, blank(pix_new(w, h)));
}

static void doc_grain(Doc *d, unsigned seed)
{
	free(d->grain);
	d->grain_seed = seed;
	d->grain = seed ? grain_pattern(seed, 128, 128) : NULL;
	d->gw = d->gh = d->grain ? 128 : 0;
}

/* an installed grain (index) or a canvas preset's, else the grain stays */
static void doc_set_grain(Doc *d, int index, const char *preset)
{
	if (index < 0 && !(preset && *preset))
		return;
	d->grain_index = index;
	doc_grain(d, index >= 0 ? (unsigned) index + 1 : hash(preset));
}

/* the new painting replaces the current one; undo, the reference images and the tracing image start
   afresh, tracing off */
static void doc_replace(Doc *d)
{
	doc_free(&g.doc);
	g.doc = *d;
	free(g.trace);
	g.trace = NULL;
	while (g.nrefs)
		free(g.refs[--g.nrefs].px);
	g.flag_set[1] = g.flag_set[6] = 0;
	g.flag[2] = 0;
	g.flag_set[2] = 1;
	drop_all(g.undo, &g.nundo);
	drop_all(g.redo, &g.nredo);
	g.clean = g.edit;
	g.stroking = 0;
}

static Box layer_bounds(const Stack *s, int i)
{
	Box b = { s->w, s->h, 0, 0 };
	const uint32_t *px = s->l[i].pix->px;
	for (int y = 0; y < s->h; y++)
		for (int x = 0; x < s->w; x++)
			if (px[(size_t) y * s->w + x] >> 24) {
				if (x < b.x0) b.x0 = x;
				if (y < b.y0) b.y0 = y;
				if (x >= b.x1) b.x1 = x + 1;
				if (y >= b.y1) b.y1 = y + 1;
			}
	if (b.x1 <= b.x0) {
		Box all = { 0, 0, s->w, s->h };
		return all;
	}
	return b;
}

static int layer_empty(const Stack *s, int i)
{
	for (size_t k = 0; k < (size_t) s->w * s->h; k++)
		if (s->l[i].pix->px[k] >> 24)
			return 0;
	return 1;
}

/* layer operations sent as (key, layer index) */
static int layer_op(long long key, long v)
{
	Stack *s = &g.doc.s;
	int i = (int) v;
	if (key == 1) {
		if (i < 0 || i >= s->n)
			return 0;
		s->sel = i;
		return 1;
	}
	if (key == K(81)) {
		g.flag7 = !g.flag7;
		return 1;
	}
	if (i < 0 || i >= s->n)
		return 0;
	if (key == K(20) || key == K(278)) {		/* delete */
		if (s->n < 2)
			return 0;
		checkpoint();
		layer_remove(s, i);
	} else if (key == K(279)) {			/* clear */
		checkpoint();
		uint32_t *px = own(s, i);
		if (px)
			memset(px, 0, (size_t) s->w * s->h * 4);
	} else if (key == K(283)) {			/* merge down */
		if (i < 1)
			return 0;
		checkpoint();
		uint32_t *dst = own(s, i - 1);
		Layer *l = &s->l[i];
		if (dst && l->visible)
			for (size_t k = 0; k < (size_t) s->w * s->h; k++)
				dst[k] = over(dst[k], l->pix->px[k], (int) (l->opacity * 255 + 0.5f));
		layer_remove(s, i);
		s->sel = i - 1;
	} else if (key == K(285)) {			/* duplicate */
		if (s->n >= MAXL)
			return 0;
		checkpoint();
		s->l[i].pix->refs++;
		layer_insert(s, i + 1, s->l[i]);
		s->sel = i + 1;
	} else if (key == K(29)) {			/* merge all layers */
		Pix *p;
		if (s->n < 2 || !(p = pix_new(s->w, s->h)))
			return 0;
		checkpoint();
		composite(&g.doc, 0, s->n, 0, full(&g.doc), p->px);
		stack_clear(s);
		layer_insert(s, 0, blank(p));
		s->sel = 0;
	} else
		return 0;
	g.edit++;
	return 1;
}

static int new_layer(void)
{
	Stack *s = &g.doc.s;
	if (!s->n || s->n >= MAXL)
		return 0;
	checkpoint();
	if (!layer_insert(s, s->sel + 1, blank(pix_new(s->w, s->h))))
		return 0;
	s->sel++;
	g.edit++;
	return 1;
}

static void move_layer(int to, int from)
{
	Stack *s = &g.doc.s;
	if (to == from || to < 0 || from < 0 || to >= s->n || from >= s->n)
		return;
	checkpoint();
	Layer t = s->l[from];
	if (from < to)
		memmove(&s->l[from], &s->l[from + 1], (size_t) (to - from) * sizeof(Layer));
	else
		memmove(&s->l[to + 1], &s->l[to], (size_t) (from - to) * sizeof(Layer));
	s->l[to] = t;
	s->sel = to;
	g.edit++;
}

/* ---------------------------------------------------------------- tools */

static const struct { int tool; uint32_t ids[5]; } tool_lists[] = {
	{ 4900, { SIZE_ID, OPACITY_ID, P(53), P(54), P(63) } },	/* oil brush: thinners, loading, autoclean */
	{ 4901, { SIZE_ID, P(52), P(55), P(95) } },		/* pencil: pressure, softness, precise */
	{ 4902, { SIZE_ID, P(52), P(55) } },			/* crayon */
	{ 4903, { SIZE_ID, P(52), 4903 } },			/* pastel type */
	{ 4904, { SIZE_ID, OPACITY_ID, P(88) } },		/* pen: antialias */
	{ 4905, { SIZE_ID, P(52), P(96) } },			/* knife type */
	{ ERASER, { SIZE_ID, OPACITY_ID, P(55) } },
	{ 4908, { SIZE_ID, P(54) } },				/* tube: loading */
	{ SAMPLER, { P(68), P(69) } },				/* single layer, sample light */
	{ 4913, { SIZE_ID, P(60), P(61), P(62) } },		/* glitter size, type, multicolour */
	{ 4914, { SIZE_ID, OPACITY_ID, P(90), P(59) } },	/* airbrush: falloff, autoflow */
	{ 4915, { SIZE_ID, P(52), P(54) } },			/* roller */
	{ 4916, { SIZE_ID, P(56), P(89) } },			/* watercolour: wetness, paper wet */
	{ 4917, { SIZE_ID, P(75), P(58) } },			/* ink pen: smoothing, taper */
	{ 4918, { SIZE_ID, P(91), P(92), P(93) } },		/* gloop pen: drips */
	{ FILL, { P(80), P(87), P(88) } },			/* fill opacity, spread, antialias */
};
static const uint32_t default_list[5] = { SIZE_ID, OPACITY_ID };

static const uint32_t *tool_list(int tool)
{
	for (size_t i = 0; i < sizeof tool_lists / sizeof *tool_lists; i++)
		if (tool_lists[i].tool == tool)
			return tool_lists[i].ids;
	return default_list;
}

static const char *brush_name(int tool)
{
	switch (tool) {
	case 4901: return "Pencil";
	case 4902: return "Crayon";
	case 4904: return "Pen";
	case 4905: return "Knife";
	case ERASER: return "Eraser";
	case 4908: return "Tube";
	case SAMPLER: return "Sampler";
	case 4913: return "Glitter";
	case 4914: return "Airbrush";
	case 4915: return "Roller";
	case 4916: return "Watercolor";
	case 4917: return "Ink Pen";
	case 4918: return "Gloop Pen";
	case FILL: return "Fill";
	}
	return "Oil Brush";
}

static float prop(int tool, uint32_t id)
{
	for (int i = 0; i < g.nprops; i++)
		if (g.props[i].tool == tool && g.props[i].id == id)
			return g.props[i].v;
	return id == SIZE_ID ? 0.2f : id == OPACITY_ID || id == P(80) ? 1.0f : id == P(52) ? 0.5f : 0;
}

static void set_prop(int tool, uint32_t id, float v)
{
	for (int i = 0; i < g.nprops; i++)
		if (g.props[i].tool == tool && g.props[i].id == id) {
			g.props[i].v = v;
			return;
		}
	if (g.nprops < MAXPROPS) {
		g.props[g.nprops].tool = tool;
		g.props[g.nprops].id = id;
		g.props[g.nprops++].v = v;
	}
}

static void reset_props(int tool)
{
	int k = 0;
	for (int i = 0; i < g.nprops; i++)
		if (g.props[i].tool != tool)
			g.props[k++] = g.props[i];
	g.nprops = k;
}

static void grow(Box *b, int x0, int y0, int x1, int y1)
{
	if (x0 < b->x0) b->x0 = x0;
	if (y0 < b->y0) b->y0 = y0;
	if (x1 > b->x1) b->x1 = x1;
	if (y1 > b->y1) b->y1 = y1;
}

/* one round dab with a soft 1 px edge, painted (a255 > 0) or erased */
static void dab(uint32_t *px, int w, int h, float cx, float cy, float r, uint32_t rgb, int a255, int erase, Box *b)
{
	int x0 = (int) floorf(cx - r - 1), y0 = (int) floorf(cy - r - 1);
	int x1 = (int) ceilf(cx + r + 1), y1 = (int) ceilf(cy + r + 1);
	if (x0 < 0) x0 = 0;
	if (y0 < 0) y0 = 0;
	if (x1 > w) x1 = w;
	if (y1 > h) y1 = h;
	for (int y = y0; y < y1; y++)
		for (int x = x0; x < x1; x++) {
			float cov = r + 0.5f - hypotf(x + 0.5f - cx, y + 0.5f - cy);
			if (cov <= 0)
				continue;
			int a = (int) (a255 * (cov > 1 ? 1 : cov) + 0.5f);
			uint32_t *p = &px[(size_t) y * w + x];
			if (erase)
				*p = (uint32_t) ((*p >> 24) * (255 - a) / 255) << 24 | (*p & 0xFFFFFF);
			else
				*p = over(*p, (uint32_t) a << 24 | rgb, 255);
		}
	if (x0 < x1 && y0 < y1)
		grow(b, x0, y0, x1, y1);
}

static void segment(uint32_t *px, int w, int h, float x0, float y0, float x1, float y1, float r, uint32_t rgb, int a, int erase, Box *b)
{
	float step = r / 4 > 1 ? r / 4 : 1, dist = hypotf(x1 - x0, y1 - y0);
	int n = (int) ceilf(dist / step);
	for (int i = 1; i <= n; i++)
		dab(px, w, h, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, r, rgb, a, erase, b);
}

static int near(uint32_t a, uint32_t b, int tol)
{
	for (int sh = 0; sh < 32; sh += 8)
		if (abs((int) (a >> sh & 255) - (int) (b >> sh & 255)) > tol)
			return 0;
	return 1;
}

static void flood_fill(uint32_t *px, int w, int h, int x, int y, uint32_t col, int tol, Box *b)
{
	if (x < 0 || y < 0 || x >= w || y >= h)
		return;
	size_t n = (size_t) w * h;
	uint8_t *seen = calloc(n, 1);
	size_t *stack = malloc(n * sizeof *stack), sp = 0;
	uint32_t t = px[(size_t) y * w + x];
	if (seen && stack) {
		stack[sp++] = (size_t) y * w + x;
		seen[stack[0]] = 1;
		while (sp) {
			size_t i = stack[--sp];
			int cx = (int) (i % w), cy = (int) (i / w);
			size_t nb[4] = { i - 1, i + 1, i - w, i + w };
			int ok[4] = { cx > 0, cx < w - 1, cy > 0, cy < h - 1 };
			for (int k = 0; k < 4; k++)
				if (ok[k] && !seen[nb[k]] && near(px[nb[k]], t, tol)) {
					seen[nb[k]] = 1;
					stack[sp++] = nb[k];
				}
			px[i] = over(px[i], col, 255);
			grow(b, cx, cy, cx + 1, cy + 1);
		}
	}
	free(seen);
	free(stack);
}

static float radius(int tool, int maxdim, float p)
{
	float r = 1 + prop(tool, SIZE_ID) * maxdim / 8;
	return p > 0 && p < 1 ? r * (0.4f + 0.6f * p) : r;
}

static uint32_t sample(int x, int y)
{
	Doc *d = &g.doc;
	x = x < 0 ? 0 : x >= d->s.w ? d->s.w - 1 : x;
	y = y < 0 ? 0 : y >= d->s.h ? d->s.h - 1 : y;
	Box b = { x, y, x + 1, y + 1 };
	uint32_t c;
	if (g.tool == SAMPLER && prop(SAMPLER, P(68)) == 1)
		composite(d, d->s.sel, d->s.sel + 1, 1, b, &c);
	else
		composite(d, 0, d->s.n, 1, b, &c);
	return c & 0xFFFFFF;
}

static void record(long type, float x, float y, float p)
{
	char line[128];
	Doc *d = &g.doc;
	int n = snprintf(line, sizeof line, "%ld %.1f %.1f %.3f %d %06X %.3f\n", type, x, y, p, g.tool, (unsigned) g.colour, prop(g.tool, SIZE_ID));
	char *s = d->script_len < (8u << 20) ? realloc(d->script, d->script_len + n + 1) : NULL;
	if (s) {
		memcpy(s + d->script_len, line, n + 1);
		d->script = s;
		d->script_len += n;
	}
}

/* one stroke event at painting coordinates x, y (bx, by on the canvas bitmap) */
static void stroke_event(JNIEnv *env, Calls *c, long type, float x, float y, float p, long bx, long by)
{
	Stack *s = &g.doc.s;
	if (type == 3) {				/* cancelled: back to the state before the stroke */
		if (g.stroking == 1 && g.nundo) {
			pop_into_doc(g.undo, &g.nundo);
			show(env, NULL);
			c->invalidate = 1;
		}
		g.stroking = g.sample_stroke = 0;
		return;
	}
	int first = !g.stroking;
	if (first) {
		g.lx = x;
		g.ly = y;
		if (g.tool == SAMPLER || g.sample_stroke)
			g.stroking = 2;
		else if (!s->l[s->sel].visible || s->l[s->sel].opacity <= 0) {
			g.stroking = 3;
			c->warn = 1;
		} else {
			g.stroking = 1;
			checkpoint();
		}
	}
	if (g.stroking == 2) {
		uint32_t col = sample((int) x, (int) y);
		c->sampler = 1;
		c->rgb = col;
		c->sx = bx;
		c->sy = by;
		if (type == 1) {
			g.colour = col;
			c->ui = 1;
		}
	} else if (g.stroking == 1) {
		Box b = { s->w, s->h, 0, 0 };
		uint32_t *px = own(s, s->sel);
		int erase = g.tool == ERASER, a = (int) (prop(g.tool, OPACITY_ID) * 255 + 0.5f);
		float r = radius(g.tool, s->w > s->h ? s->w : s->h, p);
		/* with the tracing colour on, the paint takes the tracing image's colour under the stroke */
		uint32_t col = g.trace && g.flag[2] && g.flag[6] ? trace_at((int) x, (int) y) & 0xFFFFFF : g.colour;
		if (px && g.tool == FILL) {
			if (first)
				flood_fill(px, s->w, s->h, (int) x, (int) y, (uint32_t) (prop(FILL, P(80)) * 255 + 0.5f) << 24 | g.colour,
						8 + (int) (prop(FILL, P(87)) * 120), &b);
		} else if (px && first)
			dab(px, s->w, s->h, x + 0.5f, y + 0.5f, r, erase ? 0 : col, a, erase, &b);
		else if (px)
			segment(px, s->w, s->h, g.lx + 0.5f, g.ly + 0.5f, x + 0.5f, y + 0.5f, r, erase ? 0 : col, a, erase, &b);
		if (b.x0 < b.x1) {
			show(env, &b);
			c->invalidate = 1;
		}
		if (g.doc.recording)
			record(type, x, y, p);
		g.edit++;
	}
	g.lx = x;
	g.ly = y;
	if (type == 1)
		g.stroking = g.sample_stroke = 0;
}

/* ---------------------------------------------------------------- files */

typedef struct { uint8_t *p; size_t n, cap; int bad; } Buf;
typedef struct { const uint8_t *p, *end; int bad; } Rd;

static void put(Buf *b, const void *src, size_t n)
{
	if (b->bad)
		return;
	if (b->n + n > b->cap) {
		size_t cap = (b->cap ? b->cap * 2 : 1 << 16) + n;
		uint8_t *p = realloc(b->p, cap);
		if (!p) {
			b->bad = 1;
			return;
		}
		b->p = p;
		b->cap = cap;
	}
	memcpy(b->p + b->n, src, n);
	b->n += n;
}

static void put32(Buf *b, uint32_t v)
{
	uint8_t t[4] = { (uint8_t) v, (uint8_t) (v >> 8), (uint8_t) (v >> 16), (uint8_t) (v >> 24) };
	put(b, t, 4);
}

static void putf(Buf *b, float f) { uint32_t v; memcpy(&v, &f, 4); put32(b, v); }

/* pixels as packets: a byte c < 128 is followed by c + 1 literal pixels, c >= 128 by one pixel
   repeated c - 126 times; each pixel is 4 bytes, ARGB little-endian */
static void put_px(Buf *b, const uint32_t *px, size_t n)
{
	size_t i = 0;
	while (i < n) {
		size_t r = 1;
		while (i + r < n && r < 129 && px[i + r] == px[i])
			r++;
		if (r >= 2) {
			uint8_t c = (uint8_t) (r + 126);
			put(b, &c, 1);
			put32(b, px[i]);
			i += r;
			continue;
		}
		size_t j = i + 1;
		while (j < n && j - i < 128 && !(j + 1 < n && px[j] == px[j + 1]))
			j++;
		uint8_t c = (uint8_t) (j - i - 1);
		put(b, &c, 1);
		for (; i < j; i++)
			put32(b, px[i]);
	}
}

static uint32_t get32(Rd *r)
{
	if (r->end - r->p < 4) {
		r->bad = 1;
		return 0;
	}
	uint32_t v = r->p[0] | r->p[1] << 8 | r->p[2] << 16 | (uint32_t) r->p[3] << 24;
	r->p += 4;
	return v;
}

static float getf(Rd *r) { uint32_t v = get32(r); float f; memcpy(&f, &v, 4); return f; }

static int get_px(Rd *r, uint32_t *px, size_t n)
{
	size_t i = 0;
	while (i < n && !r->bad) {
		if (r->p >= r->end)
			return 0;
		unsigned c = *r->p++;
		size_t k = c < 128 ? c + 1 : c - 126;
		if (k > n - i)
			return 0;
		if (c < 128)
			while (k--)
				px[i++] = get32(r);
		else
			for (uint32_t v = get32(r); k--;)
				px[i++] = v;
	}
	return !r->bad;
}

/*
 * The painting file, all numbers 32-bit little-endian (floats as their IEEE bits):
 *   "SPTG", version 1, width, height, canvas colour 0xFFRRGGBB, layer count, selected layer,
 *   metallic, roughness, grain scale, grain opacity (floats), grain index (-1 none),
 *   seed of the generated grain pattern (0 none),
 *   recording flag, script length, script text (one line per stroke event),
 *   then per layer from the bottom: visible, opacity (float), blend mode, bump mode,
 *   option flag, width x height pixels (packets).
 */
static void write_doc(Buf *b, const Doc *d)
{
	const Stack *s = &d->s;
	put(b, "SPTG", 4);
	put32(b, 1);
	put32(b, s->w);
	put32(b, s->h);
	put32(b, d->canvas);
	put32(b, s->n);
	put32(b, s->sel);
	putf(b, d->metal);
	putf(b, d->rough);
	putf(b, d->scale);
	putf(b, d->opac);
	put32(b, (uint32_t) d->grain_index);
	put32(b, d->grain_seed);
	put32(b, d->recording);
	put32(b, (uint32_t) d->script_len);
	if (d->script_len)
		put(b, d->script, d->script_len);
	for (int i = 0; i < s->n; i++) {
		const Layer *l = &s->l[i];
		put32(b, l->visible);
		putf(b, l->opacity);
		put32(b, l->blend);
		put32(b, l->bump);
		put32(b, l->option);
		put_px(b, l->pix->px, (size_t) s->w * s->h);
	}
}

static uint8_t *read_file(const char *path, size_t *n)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	uint8_t *p = NULL;
	long len = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
	if (len > 0 && fseek(f, 0, SEEK_SET) == 0 && (p = malloc(len)) && fread(p, 1, len, f) != (size_t) len) {
		free(p);
		p = NULL;
	}
	fclose(f);
	*n = p ? (size_t) len : 0;
	return p;
}

static int sane(long w, long h) { return w > 0 && h > 0 && w <= 16384 && h <= 16384; }

static int parse_doc(const uint8_t *data, size_t len, Doc *d)
{
	Rd r = { data, data + len, 0 };
	memset(d, 0, sizeof *d);
	if (len < 8 || memcmp(data, "SPTG", 4))
		return 0;
	r.p += 4;
	Stack *s = &d->s;
	get32(&r);
	s->w = (int) get32(&r);
	s->h = (int) get32(&r);
	d->canvas = get32(&r);
	int n = (int) get32(&r);
	s->sel = (int) get32(&r);
	d->metal = getf(&r);
	d->rough = getf(&r);
	d->scale = getf(&r);
	d->opac = getf(&r);
	d->grain_index = (int) get32(&r);
	d->grain_seed = get32(&r);
	if (r.bad || !sane(s->w, s->h) || n < 1 || n > MAXL || s->sel < 0 || s->sel >= n)
		return 0;
	doc_grain(d, d->grain_seed);
	d->recording = (int) get32(&r);
	d->script_len = get32(&r);
	if (r.bad || d->script_len > (size_t) (r.end - r.p))
		goto bad;
	if (d->script_len) {
		if (!(d->script = malloc(d->script_len + 1)))
			goto bad;
		memcpy(d->script, r.p, d->script_len);
		d->script[d->script_len] = 0;
		r.p += d->script_len;
	}
	for (int i = 0; i < n; i++) {
		Layer l = blank(NULL);
		l.visible = (int) get32(&r);
		l.opacity = getf(&r);
		l.blend = (int) get32(&r);
		l.bump = (int) get32(&r);
		l.option = (int) get32(&r);
		if (r.bad || !(l.pix = pix_new(s->w, s->h)))
			goto bad;
		s->l[s->n++] = l;
		if (!get_px(&r, l.pix->px, (size_t) s->w * s->h))
			goto bad;
	}
	return 1;
bad:
	doc_free(d);
	return 0;
}

static int load_doc(const char *path, Doc *d)
{
	size_t n;
	uint8_t *p = read_file(path, &n);
	int ok = p && parse_doc(p, n, d);
	free(p);
	return ok;
}

static void mkdirs(const char *path)
{
	char t[PATHLEN];
	snprintf(t, sizeof t, "%s", path);
	for (char *p = t + 1; *p; p++)
		if (*p == '/') {
			*p = 0;
			mkdir(t, 0777);
			*p = '/';
		}
}

static int write_file(const char *path, const Buf *b)
{
	if (b->bad)
		return 0;
	mkdirs(path);
	FILE *f = fopen(path, "wb");
	if (!f)
		return 0;
	int ok = fwrite(b->p, 1, b->n, f) == b->n;
	return (fclose(f) == 0) && ok;
}

/* the external storage root with "/", from SetupEnv or else from android.os.Environment */
static void ext_root(JNIEnv *env, char *out, size_t n)
{
	lock();
	snprintf(out, n, "%s", g.ext);
	unlock();
	if (*out)
		return;
	jclass e = (*env)->FindClass(env, "android/os/Environment");
	jmethodID m = e ? (*env)->GetStaticMethodID(env, e, "getExternalStorageDirectory", "()Ljava/io/File;") : NULL;
	jobject f = m ? (*env)->CallStaticObjectMethod(env, e, m) : NULL;
	if (exc(env) || !f)
		return;
	jstring s = call_obj(env, f, "getPath", "()Ljava/lang/String;");
	if (jstr(env, s, out, n - 1))
		strcat(out, "/");
}

/* a bare painting name lies in dir under the internal or external root; a path is taken as it is */
static int painting_path(JNIEnv *env, jstring name, const char *dir, int external, char *out)
{
	char base[PATHLEN], root[PATHLEN];
	if (!jstr(env, name, base, sizeof base) || !*base)
		return 0;
	if (strchr(base, '/')) {
		snprintf(out, PATHLEN, "%s", base);
		return 1;
	}
	if (external)
		ext_root(env, root, sizeof root);
	else {
		lock();
		snprintf(root, sizeof root, "%s", g.files);
		unlock();
	}
	return snprintf(out, PATHLEN, "%s%s%s", root, dir, base) < PATHLEN && *root;
}

static void progress(JNIEnv *env, jobject thiz, long pct, const char *msg)
{
	jstring m = (*env)->NewStringUTF(env, msg);
	call_void(env, thiz, "showProgress", "(JJLjava/lang/String;)V", (jlong) 0, (jlong) pct, m);
	if (m)
		(*env)->DeleteLocalRef(env, m);
}

static Pix *rotated(const uint32_t *src, int w, int h, int q)
{
	Pix *p = pix_new(q & 1 ? h : w, q & 1 ? w : h);
	for (int y = 0; p && y < h; y++)
		for (int x = 0; x < w; x++) {
			uint32_t v = src[(size_t) y * w + x];
			if (q == 1)
				p->px[(size_t) x * h + h - 1 - y] = v;
			else if (q == 2)
				p->px[(size_t) (h - 1 - y) * w + w - 1 - x] = v;
			else
				p->px[(size_t) (w - 1 - x) * h + y] = v;
		}
	return p;
}

/* ---------------------------------------------------------------- callbacks */

static void fire(JNIEnv *env, jobject a, const Calls *c)
{
	if (c->warn)
		call_void(env, a, "showWarningIcon", "(J)V", (jlong) 0);
	if (c->sampling)
		call_void(env, a, "onSamplingToolChanged", "()V");
	if (c->sampler)
		call_void(env, a, "showColourSampler", "(JJJJJ)V", (jlong) (c->rgb >> 16 & 255), (jlong) (c->rgb >> 8 & 255),
				(jlong) (c->rgb & 255), (jlong) c->sx, (jlong) c->sy);
	if (c->ui) {
		jint rgb[3] = { (jint) (c->rgb >> 16 & 255), (jint) (c->rgb >> 8 & 255), (jint) (c->rgb & 255) };
		jintArray arr = (*env)->NewIntArray(env, 3);
		if (arr) {
			(*env)->SetIntArrayRegion(env, arr, 0, 3, rgb);
			call_void(env, a, "changeColourUI", "([IZ)V", arr, JNI_TRUE);
			(*env)->DeleteLocalRef(env, arr);
		}
	}
	if (c->opacity_of)
		call_void(env, a, "updateLayerOpacity", "(J)V", (jlong) (c->opacity_of - 1));
	if (c->visibility_of)
		call_void(env, a, "updateLayerVisibility", "(J)V", (jlong) (c->visibility_of - 1));
	if (c->reassign)
		call_void(env, a, "doReassignBitmap", "()V");
	else if (c->invalidate)
		call_void(env, a, "doInvalidate", "()V");
	if (c->redraw)
		call_void(env, a, "redrawLayers", "()V");
}

/* ---------------------------------------------------------------- start-up */

JNIEXPORT jboolean JNICALL FN(SetupEnv)(JNIEnv *env, jobject thiz, jobject canvas, jobject preview, jlong cores,
		jstring language, jobject assets, jstring files, jstring ext, jstring pictures, jstring dcim,
		jstring music, jlong rotation, jfloat scale, jboolean flag, jstring version)
{
	lock();
	set_ref(env, &g.canvas_bmp, canvas);
	set_ref(env, &g.preview_bmp, preview);
	if (!bm_size(env, canvas, &g.cw, &g.ch))
		g.cw = g.ch = 0;
	jstr(env, files, g.files, sizeof g.files);
	jstr(env, ext, g.ext, sizeof g.ext);
	g.orientation = (long) rotation;
	unlock();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(SetupProject)(JNIEnv *env, jobject thiz)
{
	Doc d;
	lock();
	int ok = doc_init(&d, g.cw > 0 ? g.cw : 1024, g.ch > 0 ? g.ch : 768, 0xFFFFFA);
	if (ok) {
		doc_replace(&d);
		show(env, NULL);
	} else
		doc_free(&d);
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(SetCurrentEnv)(JNIEnv *env, jobject thiz) {}	/* callbacks go to the calling activity */
JNIEXPORT void JNICALL FN(SetCurrentProgressEnv)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jboolean JNICALL FN(ChangeEnv)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(StartBackgroundThread)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(StopBackgroundThread)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(OnIdleTimer)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(TestJniCall)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jfloat JNICALL FN(TestFunction)(JNIEnv *env, jobject thiz, jlong a, jlong b, jlong c) { return 0; }
JNIEXPORT void JNICALL FN(ToggleSingleMultiThreading)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(LoadImageForSource)(JNIEnv *env, jobject thiz, jstring path, jlong source) {}
JNIEXPORT void JNICALL FN(BlurCanvas)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jboolean JNICALL FN(AddPresetCategory)(JNIEnv *env, jobject thiz, jstring category) { return JNI_FALSE; }

JNIEXPORT void JNICALL FN(SetUIScale)(JNIEnv *env, jobject thiz, jfloat s) { lock(); g.ui_scale = s; unlock(); }
JNIEXPORT void JNICALL FN(SetCurrentOrientation)(JNIEnv *env, jobject thiz, jlong o) { lock(); g.orientation = (long) o; unlock(); }
JNIEXPORT void JNICALL FN(ResetOrientation)(JNIEnv *env, jobject thiz, jlong o) { lock(); g.orientation = (long) o; unlock(); }

/* the bitmap strokes paint into and the painting shows in */
JNIEXPORT void JNICALL FN(ReassignBitmap)(JNIEnv *env, jobject thiz, jobject bmp)
{
	lock();
	set_ref(env, &g.canvas_bmp, bmp);
	if (!bm_size(env, bmp, &g.cw, &g.ch))
		g.cw = g.ch = 0;
	show(env, NULL);
	unlock();
}

JNIEXPORT void JNICALL FN(SizeChange)(JNIEnv *env, jobject thiz, jobject bmp) { FN(ReassignBitmap)(env, thiz, bmp); }

JNIEXPORT void JNICALL FN(PassRedraw)(JNIEnv *env, jobject thiz)
{
	lock();
	show(env, NULL);
	unlock();
	call_void(env, thiz, "doInvalidate", "()V");
}

/* ---------------------------------------------------------------- strokes, tools, colour */

JNIEXPORT void JNICALL FN(OnMouseEventDroid)(JNIEnv *env, jobject thiz, jlong type, jfloat x, jfloat y, jfloat pressure,
		jfloat tilt, jfloat orientation, jfloat stylus)
{
	Calls c = { 0 };
	lock();
	Doc *d = &g.doc;
	if (d->s.n) {
		float px = x, py = y;
		if (g.cw > 0 && g.ch > 0 && (g.cw != d->s.w || g.ch != d->s.h)) {
			px = x * d->s.w / g.cw;
			py = y * d->s.h / g.ch;
		}
		stroke_event(env, &c, (long) type, px, py, pressure, (long) x, (long) y);
	}
	unlock();
	fire(env, thiz, &c);
}

/* the finger held still: this stroke samples the colour instead of painting */
JNIEXPORT void JNICALL FN(SampleThisStroke)(JNIEnv *env, jobject thiz, jfloat x, jfloat y)
{
	Calls c = { 0 };
	lock();
	if (g.stroking == 1 && g.nundo) {
		pop_into_doc(g.undo, &g.nundo);
		show(env, NULL);
		c.invalidate = 1;
		g.stroking = 2;
	}
	g.sample_stroke = 1;
	c.sampling = 1;
	unlock();
	fire(env, thiz, &c);
}

JNIEXPORT void JNICALL FN(ToolChanged)(JNIEnv *env, jobject thiz, jlong tool)
{
	lock();
	g.tool = (int) tool;
	g.sample_stroke = 0;
	unlock();
}

JNIEXPORT void JNICALL FN(ColourChanged)(JNIEnv *env, jobject thiz, jint r, jint gr, jint b)
{
	lock();
	g.colour = (uint32_t) (r & 255) << 16 | (uint32_t) (gr & 255) << 8 | (uint32_t) (b & 255);
	unlock();
}

JNIEXPORT jfloat JNICALL FN(GetToolProperty)(JNIEnv *env, jobject thiz, jlong id)
{
	lock();
	float v = prop(g.tool, (uint32_t) id);
	unlock();
	return v;
}

JNIEXPORT void JNICALL FN(SetToolProperty)(JNIEnv *env, jobject thiz, jlong id, jfloat v)
{
	lock();
	set_prop(g.tool, (uint32_t) id, v);
	unlock();
}

JNIEXPORT jlongArray JNICALL FN(GetCurrentToolPropertyList)(JNIEnv *env, jobject thiz)
{
	jlong v[5];
	int n = 0;
	lock();
	const uint32_t *ids = tool_list(g.tool);
	unlock();
	for (; n < 5 && ids[n]; n++)
		v[n] = (jlong) (jint) ids[n];		/* ids travel as signed 32-bit values */
	return longs(env, v, n);
}

/* a wavy sample stroke of the current tool, colour and size in the tool-settings preview */
JNIEXPORT jboolean JNICALL FN(UpdateToolPreviewImage)(JNIEnv *env, jobject thiz)
{
	int w, h, ok = 0;
	lock();
	if (bm_size(env, g.preview_bmp, &w, &h)) {
		uint32_t *px = calloc((size_t) w * h, 4);
		if (px) {
			Box b = { w, h, 0, 0 };
			uint32_t col = g.tool == ERASER || g.tool == SAMPLER ? 0x808080 : g.colour;
			int a = (int) (prop(g.tool, g.tool == FILL ? P(80) : OPACITY_ID) * 255 + 0.5f);
			float r = 1 + prop(g.tool, SIZE_ID) * h * 0.35f;
			if (g.tool == FILL)
				for (size_t i = 0; i < (size_t) w * h; i++)
					px[i] = (uint32_t) a << 24 | col;
			else
				for (float x = r, lx = -1, ly = 0; x <= w - r; x += r / 4 > 1 ? r / 4 : 1) {
					float y = h / 2.0f + sinf(x / w * 6.2832f) * (h / 2.0f - r - 1) * 0.6f;
					if (lx < 0)
						dab(px, w, h, x, y, r, col, a, 0, &b);
					else
						segment(px, w, h, lx, ly, x, y, r, col, a, 0, &b);
					lx = x;
					ly = y;
				}
			ok = bm_write(env, g.preview_bmp, px, w, 0, 0, w, h);
			free(px);
		}
	}
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- presets */

/* a preset (a user file or a built-in asset): "SPRS", version 1, tool, count, (property id, value) pairs, icon width, height
   and icon pixels (packets) */
static int parse_preset(uint8_t *data, size_t n, int apply, int *iw, int *ih, uint32_t **icon)
{
	Rd r = { data, data + n, 0 };
	int ok = data && n >= 8 && !memcmp(data, "SPRS", 4);
	if (ok) {
		r.p += 8;
		int tool = (int) get32(&r), count = (int) get32(&r);
		for (int i = 0; i < count && !r.bad; i++) {
			uint32_t id = get32(&r);
			float v = getf(&r);
			if (apply && !r.bad)
				set_prop(tool, id, v);
		}
		*iw = (int) get32(&r);
		*ih = (int) get32(&r);
		ok = !r.bad;
		if (ok && icon && sane(*iw, *ih) && (*icon = malloc((size_t) *iw * *ih * 4)) && !get_px(&r, *icon, (size_t) *iw * *ih)) {
			free(*icon);
			*icon = NULL;
		}
	}
	free(data);
	return ok;
}

static int read_preset(const char *path, int apply, int *iw, int *ih, uint32_t **icon)
{
	size_t n;
	uint8_t *data = read_file(path, &n);
	return parse_preset(data, n, apply, iw, ih, icon);
}

/* a built-in preset's bytes from the app's assets (stored with ".mp3" added, as the app lists them) */
static uint8_t *read_asset(JNIEnv *env, jobject thiz, const char *path, size_t *n)
{
	char name[PATHLEN];
	size_t l = strlen(path);
	snprintf(name, sizeof name, l > 4 && !strcmp(path + l - 4, ".mp3") ? "%s" : "%s.mp3", path);
	jstring js = (*env)->NewStringUTF(env, name);
	jobject am = call_obj(env, thiz, "getAssets", "()Landroid/content/res/AssetManager;");
	jobject in = am ? call_obj(env, am, "open", "(Ljava/lang/String;)Ljava/io/InputStream;", js) : NULL;
	jbyteArray a = in ? call_obj(env, in, "readAllBytes", "()[B") : NULL;
	if (in)
		call_void(env, in, "close", "()V");
	uint8_t *p = a ? malloc((*n = (size_t) (*env)->GetArrayLength(env, a)) + 1) : NULL;
	if (p)
		(*env)->GetByteArrayRegion(env, a, 0, (jsize) *n, (jbyte *) p);
	return p;
}

/* built-in presets from the assets folder of the current tool, then the user's .prs files */
JNIEXPORT jobjectArray JNICALL FN(GetToolPresets)(JNIEnv *env, jobject thiz)
{
	char dir[PATHLEN], user[PATHLEN], path[PATHLEN], list[16384] = "";
	lock();
	const char *brush = brush_name(g.tool);
	unlock();
	snprintf(dir, sizeof dir, "Resources_NDK/Tool Presets/%s", brush);
	jstring jd = (*env)->NewStringUTF(env, dir);
	jstring names = call_obj(env, thiz, "getDirectoryContents", "(Ljava/lang/String;Z)Ljava/lang/String;", jd, JNI_TRUE);
	jstr(env, names, list, sizeof list);
	ext_root(env, user, sizeof user);
	snprintf(user + strlen(user), sizeof user - strlen(user), "ArtRage/Resources/Tool Presets/%s/", brush);

	lock();
	while (g.npresets)
		free(g.presets[--g.npresets]);
	char *save;
	for (char *t = strtok_r(list, ";", &save); t && g.npresets < MAXPRESETS; t = strtok_r(NULL, ";", &save))
		if (strstr(t, ".prs") && snprintf(path, sizeof path, "%s/%s", dir, t) < (int) sizeof path
				&& (g.presets[g.npresets] = strdup(path)))
			g.npresets++;
	DIR *dp = opendir(user);
	for (struct dirent *e; dp && (e = readdir(dp)) && g.npresets < MAXPRESETS;) {
		size_t l = strlen(e->d_name);
		if (l > 4 && !strcmp(e->d_name + l - 4, ".prs") && snprintf(path, sizeof path, "%s%s", user, e->d_name) < (int) sizeof path
				&& (g.presets[g.npresets] = strdup(path)))
			g.npresets++;
	}
	if (dp)
		closedir(dp);
	int n = g.npresets;
	char **copy = malloc((n + 1) * sizeof *copy);
	for (int i = 0; copy && i < n; i++)
		copy[i] = strdup(g.presets[i]);
	unlock();

	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray a = sc ? (*env)->NewObjectArray(env, copy ? n : 0, sc, NULL) : NULL;
	for (int i = 0; a && copy && i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, copy[i] ? copy[i] : "");
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	for (int i = 0; copy && i < n; i++)
		free(copy[i]);
	free(copy);
	exc(env);
	return a;
}

JNIEXPORT jboolean JNICALL FN(ActivatePreset)(JNIEnv *env, jobject thiz, jstring target)
{
	char path[PATHLEN];
	int iw, ih, ok;
	if (!jstr(env, target, path, sizeof path) || !*path)
		return JNI_FALSE;
	if (path[0] == '/') {
		lock();
		ok = read_preset(path, 1, &iw, &ih, NULL);
		unlock();
	} else {
		size_t n = 0;
		uint8_t *data = read_asset(env, thiz, path, &n);
		lock();
		ok = parse_preset(data, n, 1, &iw, &ih, NULL);
		unlock();
	}
	if (ok) {
		lock();
		snprintf(g.preset, sizeof g.preset, "%s", path);
		unlock();
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* writes <name>.prs with the tool's values into the tool's folder under MainActivity.getToolPresetsDir() */
JNIEXPORT jboolean JNICALL FN(CreatePreset)(JNIEnv *env, jobject thiz, jstring name, jobject icon)
{
	char n[256], path[PATHLEN];
	int iw = 0, ih = 0;
	if (!jstr(env, name, n, sizeof n) || !*n || strchr(n, '/'))
		return JNI_FALSE;
	uint32_t *px = bm_read(env, icon, &iw, &ih);
	ext_root(env, path, sizeof path);
	Buf b = { 0 };
	lock();
	snprintf(path + strlen(path), sizeof path - strlen(path), "ArtRage/Resources/Tool Presets/%s/%s.prs", brush_name(g.tool), n);
	const uint32_t *ids = tool_list(g.tool);
	int count = 0;
	while (count < 5 && ids[count])
		count++;
	put(&b, "SPRS", 4);
	put32(&b, 1);
	put32(&b, g.tool);
	put32(&b, count);
	for (int i = 0; i < count; i++) {
		put32(&b, ids[i]);
		putf(&b, prop(g.tool, ids[i]));
	}
	put32(&b, px ? iw : 0);
	put32(&b, px ? ih : 0);
	if (px)
		put_px(&b, px, (size_t) iw * ih);
	int ok = write_file(path, &b);
	if (ok)
		snprintf(g.preset, sizeof g.preset, "%s", path);
	unlock();
	free(b.p);
	free(px);
	return ok ? JNI_TRUE : JNI_FALSE;
}

static int preset_at(long i, char *path)
{
	lock();
	int ok = i >= 0 && i < g.npresets;
	if (ok)
		snprintf(path, PATHLEN, "%s", g.presets[i]);
	unlock();
	return ok && path[0] == '/';
}

JNIEXPORT jlongArray JNICALL FN(GetPresetIconSize)(JNIEnv *env, jobject thiz, jlong i)
{
	char path[PATHLEN];
	int w = 0, h = 0;
	if (!preset_at((long) i, path) || !read_preset(path, 0, &w, &h, NULL))
		w = h = 0;
	return long2(env, w, h);
}

JNIEXPORT jboolean JNICALL FN(GetPresetIcon)(JNIEnv *env, jobject thiz, jlong i, jobject bmp)
{
	char path[PATHLEN];
	int w, h, ok = 0;
	uint32_t *icon = NULL;
	if (preset_at((long) i, path) && read_preset(path, 0, &w, &h, &icon) && icon)
		ok = bm_put_scaled(env, bmp, icon, w, h);
	free(icon);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- engine data by key */

/* 1 layer count, 2 selected layer, 3 reference images */
JNIEXPORT jlong JNICALL FN(GetBackboneDataInt)(JNIEnv *env, jobject thiz, jlong key)
{
	lock();
	long v = key == 1 ? g.doc.s.n : key == 2 ? g.doc.s.sel : key == 3 ? g.nrefs : key == 4 ? g.trace_mode : 0;
	unlock();
	return v;
}

JNIEXPORT jlong JNICALL FN(GetBackboneDataLong)(JNIEnv *env, jobject thiz, jlong key) { return FN(GetBackboneDataInt)(env, thiz, key); }

/* 1 the tracing image's opacity, 2 tool size, 3 the paint's metallic value, 6 the tracing image's
   scale, 5 its turn and 7 canvas rotation (none) */
JNIEXPORT jfloat JNICALL FN(GetBackboneDataFloat)(JNIEnv *env, jobject thiz, jlong key)
{
	float sx = 1, sy;
	lock();
	if (key == 6 && g.trace)
		trace_scales(&sx, &sy);
	float v = key == 1 ? g.trace_opacity : key == 2 ? prop(g.tool, SIZE_ID) : key == 3 ? g.metallic : key == 6 ? sx : 0;
	unlock();
	return v;
}

JNIEXPORT jfloat JNICALL FN(GetBackboneMessageFloat)(JNIEnv *env, jobject thiz, jlong key) { return FN(GetBackboneDataFloat)(env, thiz, key); }

JNIEXPORT jstring JNICALL FN(GetBackboneDataString)(JNIEnv *env, jobject thiz, jlong key)
{
	char s[PATHLEN];
	lock();
	snprintf(s, sizeof s, "%s", key == 1 ? g.preset : "");
	unlock();
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jlongArray JNICALL FN(GetBackboneDataColourArray)(JNIEnv *env, jobject thiz, jlong key)
{
	lock();
	jlong v[3] = { g.colour >> 16 & 255, g.colour >> 8 & 255, g.colour & 255 };
	unlock();
	return longs(env, v, 3);
}

JNIEXPORT jfloatArray JNICALL FN(GetBackboneDataFloatColourArray)(JNIEnv *env, jobject thiz, jlong key)
{
	lock();
	jfloat v[3] = { (g.colour >> 16 & 255) / 255.f, (g.colour >> 8 & 255) / 255.f, (g.colour & 255) / 255.f };
	unlock();
	jfloatArray a = (*env)->NewFloatArray(env, 3);
	if (a)
		(*env)->SetFloatArrayRegion(env, a, 0, 3, v);
	return a;
}

JNIEXPORT jlongArray JNICALL FN(GetCanvasColour)(JNIEnv *env, jobject thiz)
{
	lock();
	jlong v[3] = { g.doc.canvas >> 16 & 255, g.doc.canvas >> 8 & 255, g.doc.canvas & 255 };
	unlock();
	return longs(env, v, 3);
}

/* 3 can undo, 4 can redo, 5 changed since the last save or load, 7 the all-layers option;
   1, 2 and 6 are the tracing flags the Java side sets */
JNIEXPORT jboolean JNICALL FN(GetBackboneDataFlag)(JNIEnv *env, jobject thiz, jlong key, jboolean fallback)
{
	int v = fallback;
	lock();
	if (key == 3)
		v = g.nundo > 0;
	else if (key == 4)
		v = g.nredo > 0;
	else if (key == 5)
		v = g.edit != g.clean;
	else if (key == 7)
		v = g.flag7;
	else if (key >= 0 && key < 16 && g.flag_set[key])
		v = g.flag[key];
	unlock();
	return v ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL FN(GetCurrentCanvasSize)(JNIEnv *env, jobject thiz)
{
	lock();
	long w = g.doc.s.w, h = g.doc.s.h;
	unlock();
	return long2(env, w, h);
}

/* 2 the tracing image's manual offset from the canvas centre, else its size */
JNIEXPORT jlongArray JNICALL FN(GetBackboneDataIntArray)(JNIEnv *env, jobject thiz, jlong key, jint test)
{
	lock();
	long w = g.trace ? g.tw : g.doc.s.w, h = g.trace ? g.th : g.doc.s.h;
	if (key == 2)
		w = g.trace_mode ? 0 : g.trace_ox, h = g.trace_mode ? 0 : g.trace_oy;
	unlock();
	return long2(env, w, h);
}

/* the layer's bounds: left, top, right, bottom */
JNIEXPORT jlongArray JNICALL FN(GetBackboneDataIntArray4)(JNIEnv *env, jobject thiz, jlong key, jint layer)
{
	Box b = { 0, 0, 0, 0 };
	lock();
	if (layer >= 0 && layer < g.doc.s.n)
		b = layer_bounds(&g.doc.s, layer);
	unlock();
	jlong v[4] = { b.x0, b.y0, b.x1, b.y1 };
	return longs(env, v, 4);
}

JNIEXPORT jlongArray JNICALL FN(GetActiveLayerSize)(JNIEnv *env, jobject thiz, jlong layer)
{
	Box b = { 0, 0, 0, 0 };
	lock();
	if (layer >= 0 && layer < g.doc.s.n)
		b = layer_bounds(&g.doc.s, (int) layer);
	unlock();
	return long2(env, b.x1 - b.x0, b.y1 - b.y0);
}

JNIEXPORT jlongArray JNICALL FN(GetSelectedLayerBitmapSize)(JNIEnv *env, jobject thiz, jlong layer, jboolean preview)
{
	return FN(GetCurrentCanvasSize)(env, thiz);
}

/* the tracing image (or else the painting) into the bitmap */
JNIEXPORT jboolean JNICALL FN(GetBackboneDataBitmap)(JNIEnv *env, jobject thiz, jlong key, jobject bmp, jlong fallback)
{
	int ok = 0;
	lock();
	if (g.trace)
		ok = bm_put_scaled(env, bmp, g.trace, g.tw, g.th);
	else if (g.doc.s.n) {
		uint32_t *px = composite_all(&g.doc, 0, g.doc.s.n, 1);
		ok = bm_put_scaled(env, bmp, px, g.doc.s.w, g.doc.s.h);
		free(px);
	}
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

static int int_msg(JNIEnv *env, long long key, long v, Calls *c)
{
	int ok = g.doc.s.n && layer_op(key, v);
	if (ok && key != 1 && key != K(81)) {
		show(env, NULL);
		c->invalidate = 1;
		c->redraw = 1;
	}
	return ok;
}

JNIEXPORT jboolean JNICALL FN(SetBackboneDataIntValue)(JNIEnv *env, jobject thiz, jlong key, jlong v)
{
	Calls c = { 0 };
	lock();
	int ok = int_msg(env, key, (long) v, &c);
	unlock();
	fire(env, thiz, &c);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(SetBackboneMessageInt)(JNIEnv *env, jobject thiz, jlong key, jlong v) { FN(SetBackboneDataIntValue)(env, thiz, key, v); }
JNIEXPORT void JNICALL FN(SetBackboneDataInt)(JNIEnv *env, jobject thiz, jlong key, jlong v) { FN(SetBackboneDataIntValue)(env, thiz, key, v); }
JNIEXPORT void JNICALL FN(SetBackboneMessageLong)(JNIEnv *env, jobject thiz, jlong key, jlong v) { FN(SetBackboneDataIntValue)(env, thiz, key, v); }

/* 3001000019 adds a layer above the selected one; 3001000167 shows or hides the tracing image;
   small keys are flags GetBackboneDataFlag answers */
JNIEXPORT void JNICALL FN(SetBackboneDataBool)(JNIEnv *env, jobject thiz, jlong key, jboolean v)
{
	Calls c = { 0 };
	lock();
	if (key == K(19)) {
		if (new_layer())
			c.redraw = 1;
	} else {
		int k = key == K(167) ? 6 : (int) key;
		if (k >= 0 && k < 16) {
			g.flag[k] = v;
			g.flag_set[k] = 1;
		}
		if (k == 6 || k == 1) {
			show(env, NULL);
			c.invalidate = 1;
		}
	}
	unlock();
	fire(env, thiz, &c);
}

JNIEXPORT void JNICALL FN(SetBackboneMessageBool)(JNIEnv *env, jobject thiz, jlong key, jboolean v) { FN(SetBackboneDataBool)(env, thiz, key, v); }

/* 1 resets the current tool's properties */
JNIEXPORT void JNICALL FN(SetBackboneData)(JNIEnv *env, jobject thiz, jlong key)
{
	lock();
	if (key == 1)
		reset_props(g.tool);
	unlock();
}

/* tracing commands: 3001000170 drops the tracing image, 3001000171 paints it into the selected
   layer, 3001000172 resets its placement, 3001000173..177 place it manually, fitted, filling,
   stretched or at its actual size */
JNIEXPORT jboolean JNICALL FN(SetBackboneDataNull)(JNIEnv *env, jobject thiz, jlong key)
{
	Calls c = { 0 };
	lock();
	Stack *s = &g.doc.s;
	if (key == K(170)) {
		free(g.trace);
		g.trace = NULL;
	} else if (key == K(171) && g.trace && s->n) {
		checkpoint();
		uint32_t *px = own(s, s->sel);
		for (int y = 0; px && y < s->h; y++)
			for (int x = 0; x < s->w; x++)
				px[(size_t) y * s->w + x] = over(px[(size_t) y * s->w + x], trace_at(x, y), 255);
		g.edit++;
		c.redraw = 1;
	} else if (key >= K(172) && key <= K(177) && g.trace) {
		float sx, sy;
		trace_scales(&sx, &sy);
		g.trace_scale = sx;
		if (g.trace_mode || key != K(173))
			g.trace_ox = g.trace_oy = 0;
		g.trace_mode = key == K(172) ? 1 : (int) (key - K(173));
	}
	show(env, NULL);
	c.invalidate = 1;
	unlock();
	fire(env, thiz, &c);
	return JNI_TRUE;
}

/* 3001000088 undo, 3001000089 redo, 3001000168 toggles the tracing image, 3001000325 the paint's
   metallic value, 3001000334 the tracing image's opacity */
JNIEXPORT jboolean JNICALL FN(SetBackboneDataFloat)(JNIEnv *env, jobject thiz, jlong key, jfloat v)
{
	Calls c = { 0 };
	int ok = 1;
	lock();
	if (key == K(88) || key == K(89)) {
		ok = undo_redo(key == K(88));
		if (ok) {
			refresh(env, &c);
			c.redraw = 1;
		}
	} else if (key == K(168) || key == K(334)) {
		if (key == K(334))
			g.trace_opacity = v < 0 ? 0 : v > 1 ? 1 : v;
		else {
			g.flag[1] = g.flag_set[1] ? !g.flag[1] : 0;
			g.flag_set[1] = 1;
		}
		show(env, NULL);
		c.invalidate = 1;
	} else if (key == K(325))
		g.metallic = v;
	else
		ok = 0;
	unlock();
	fire(env, thiz, &c);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* the tracing image */
JNIEXPORT jboolean JNICALL FN(SetBackboneMessageBitmap)(JNIEnv *env, jobject thiz, jlong key, jobject bmp)
{
	int w, h;
	uint32_t *px = key == 0 ? bm_read(env, bmp, &w, &h) : NULL;
	if (!px)
		return JNI_FALSE;
	lock();
	free(g.trace);
	g.trace = px;
	g.tw = w;
	g.th = h;
	g.trace_mode = 1;
	g.flag[1] = g.flag[2] = g.flag[6] = 1;
	g.flag_set[1] = g.flag_set[2] = g.flag_set[6] = 1;
	show(env, NULL);
	unlock();
	call_void(env, thiz, "doInvalidate", "()V");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(ManualScaleTraceImage)(JNIEnv *env, jobject thiz, jfloat s, jlong x, jlong y)
{
	lock();
	g.trace_scale = s;
	g.trace_ox = (long) x;
	g.trace_oy = (long) y;
	unlock();
}

/* 1 saves the painting as <files>/Paintings/<name>, 2 loads it from there */
JNIEXPORT jboolean JNICALL FN(SetBackboneDataString)(JNIEnv *env, jobject thiz, jlong key, jstring name)
{
	char path[PATHLEN];
	Calls c = { 0 };
	Doc d;
	if ((key != 1 && key != 2) || !painting_path(env, name, "Paintings/", 0, path))
		return JNI_FALSE;
	if (key == 1) {
		Buf b = { 0 };
		lock();
		unsigned long edit = g.edit;
		if (g.doc.s.n)
			write_doc(&b, &g.doc);
		unlock();
		progress(env, thiz, 50, "Saving File");
		int ok = b.n && write_file(path, &b);
		free(b.p);
		if (ok) {
			lock();
			g.clean = edit;
			unlock();
		}
		progress(env, thiz, 100, "Saving File");
		return ok ? JNI_TRUE : JNI_FALSE;
	}
	if (!load_doc(path, &d))
		return JNI_FALSE;
	progress(env, thiz, 50, "Loading File");
	lock();
	doc_replace(&d);
	refresh(env, &c);
	c.redraw = 1;
	unlock();
	progress(env, thiz, 100, "Loading File");
	fire(env, thiz, &c);
	return JNI_TRUE;
}

/* ---------------------------------------------------------------- layers */

/* (property, layer): 1 opacity, 2 visible, 3 angle, 4 blend mode, 5 bump mode, 6 the option flag,
   8 has paint, 9 can be deleted */
JNIEXPORT jfloat JNICALL FN(GetLayerPropFloat)(JNIEnv *env, jobject thiz, jlong key, jlong layer)
{
	float v = 0;
	lock();
	Stack *s = &g.doc.s;
	if (layer >= 0 && layer < s->n) {
		Layer *l = &s->l[layer];
		switch (key) {
		case 1: v = l->opacity; break;
		case 2: v = l->visible ? 1 : 0; break;
		case 4: v = (float) l->blend; break;
		case 5: v = (float) l->bump; break;
		case 6: v = (float) l->option; break;
		case 8: v = !layer_empty(s, (int) layer); break;
		case 9: v = s->n > 1; break;
		}
	}
	unlock();
	return v;
}

JNIEXPORT void JNICALL FN(SetLayerPropFloat)(JNIEnv *env, jobject thiz, jlong key, jfloat v, jlong layer)
{
	Calls c = { 0 };
	lock();
	Stack *s = &g.doc.s;
	if (layer >= 0 && layer < s->n && (key == K(289) || key == K(291) || key == K(292))) {
		Layer *l = &s->l[layer];
		if (key == K(289)) {
			l->opacity = v < 0 ? 0 : v > 1 ? 1 : v;
			c.opacity_of = (int) layer + 1;
		} else if (key == K(291)) {
			l->visible = v >= 0.5f;
			c.visibility_of = (int) layer + 1;
		} else
			l->option = v >= 0.5f;
		g.edit++;
		show(env, NULL);
		c.invalidate = 1;
	}
	unlock();
	fire(env, thiz, &c);
}

/* 3001000294 blend mode, 3001000295 bump mode, from the ids of the Java lists */
JNIEXPORT void JNICALL FN(SetLayerPropLong)(JNIEnv *env, jobject thiz, jlong key, jlong id, jlong layer)
{
	lock();
	Stack *s = &g.doc.s;
	if (layer >= 0 && layer < s->n) {
		if (key == K(294) && id >= 3000000169LL && id <= 3000000195LL)
			s->l[layer].blend = id == 3000000195LL ? 27 : (int) (id - 3000000169LL);
		else if (key == K(295) && id >= 3000000197LL && id <= 3000000199LL)
			s->l[layer].bump = (int) (id - 3000000197LL);
		g.edit++;
	}
	unlock();
}

/* 3001000296 moves layer a to position b (the dragged row's index, then its drop place) */
JNIEXPORT void JNICALL FN(DoTwoLayerOperation)(JNIEnv *env, jobject thiz, jlong op, jlong a, jlong b)
{
	Calls c = { 0 };
	lock();
	if (op == K(296) && a != b && a >= 0 && b >= 0 && a < g.doc.s.n && b < g.doc.s.n) {
		move_layer((int) b, (int) a);
		show(env, NULL);
		c.invalidate = c.redraw = 1;
	}
	unlock();
	fire(env, thiz, &c);
}

/* the layer's own pixels, whatever its visibility, scaled into the bitmap */
JNIEXPORT jboolean JNICALL FN(GetLayerBitmap)(JNIEnv *env, jobject thiz, jobject bmp, jlong layer)
{
	int ok = 0;
	lock();
	if (layer >= 0 && layer < g.doc.s.n)
		ok = bm_put_scaled(env, bmp, g.doc.s.l[layer].pix->px, g.doc.s.w, g.doc.s.h);
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* layers [from, to) composited into the bitmap; to < 0 means up to the top */
static jboolean put_layers(JNIEnv *env, jobject bmp, long from, long to, int with_bg)
{
	int ok = 0;
	lock();
	if (to < 0)
		to = g.doc.s.n;
	if (g.doc.s.n && from >= 0 && from <= to && to <= g.doc.s.n) {
		uint32_t *px = composite_all(&g.doc, (int) from, (int) to, with_bg);
		ok = bm_put_scaled(env, bmp, px, g.doc.s.w, g.doc.s.h);
		free(px);
	}
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(GetAboveLayerBitmap)(JNIEnv *env, jobject thiz, jobject bmp, jlong layer)
{
	return layer < 0 ? JNI_FALSE : put_layers(env, bmp, (long) layer + 1, -1, 0);
}

JNIEXPORT jboolean JNICALL FN(GetBelowLayerBitmap)(JNIEnv *env, jobject thiz, jobject bmp, jlong layer)
{
	return put_layers(env, bmp, 0, (long) layer, 1);
}

JNIEXPORT jboolean JNICALL FN(GetAllLayersBitmap)(JNIEnv *env, jobject thiz, jobject bmp) { return put_layers(env, bmp, 0, -1, 0); }
JNIEXPORT jboolean JNICALL FN(GetCompositeBitmap)(JNIEnv *env, jobject thiz, jobject bmp) { return put_layers(env, bmp, 0, -1, 1); }

/* the layer's pixels inside its bounds */
JNIEXPORT jboolean JNICALL FN(GetActiveLayerBitmap)(JNIEnv *env, jobject thiz, jobject bmp, jlong layer)
{
	int ok = 0;
	lock();
	Stack *s = &g.doc.s;
	if (layer >= 0 && layer < s->n) {
		Box b = layer_bounds(s, (int) layer);
		int w = b.x1 - b.x0, h = b.y1 - b.y0;
		uint32_t *px = malloc((size_t) w * h * 4);
		for (int y = 0; px && y < h; y++)
			memcpy(px + (size_t) y * w, s->l[layer].pix->px + (size_t) (y + b.y0) * s->w + b.x0, (size_t) w * 4);
		ok = bm_put_scaled(env, bmp, px, w, h);
		free(px);
	}
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* layer export: its pixels, laid on white for a JPEG */
JNIEXPORT jboolean JNICALL FN(GetSelectedLayerBitmap)(JNIEnv *env, jobject thiz, jobject bmp, jlong layer, jboolean jpeg)
{
	int ok = 0;
	lock();
	Stack *s = &g.doc.s;
	size_t n = (size_t) s->w * s->h;
	uint32_t *px = layer >= 0 && layer < s->n ? malloc(n * 4) : NULL;
	for (size_t k = 0; px && k < n; k++)
		px[k] = jpeg ? over(0xFFFFFFFFu, s->l[layer].pix->px[k], 255) : s->l[layer].pix->px[k];
	if (px)
		ok = bm_put_scaled(env, bmp, px, s->w, s->h);
	free(px);
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* the image in a new layer above the selected one, centred */
JNIEXPORT jboolean JNICALL FN(ImportImageToNewLayer)(JNIEnv *env, jobject thiz, jobject bmp)
{
	int w, h, ok = 0;
	Calls c = { 0 };
	uint32_t *img = bm_read(env, bmp, &w, &h);
	if (!img)
		return JNI_FALSE;
	lock();
	Stack *s = &g.doc.s;
	if (s->n && new_layer()) {
		uint32_t *px = s->l[s->sel].pix->px;
		int ox = (s->w - w) / 2, oy = (s->h - h) / 2;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (x + ox >= 0 && y + oy >= 0 && x + ox < s->w && y + oy < s->h)
					px[(size_t) (y + oy) * s->w + x + ox] = img[(size_t) y * w + x];
		show(env, NULL);
		c.invalidate = ok = 1;
	}
	unlock();
	free(img);
	fire(env, thiz, &c);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* a new painting of the image's size holding the image */
JNIEXPORT jboolean JNICALL FN(ImportImageToNewPainting)(JNIEnv *env, jobject thiz, jobject bmp)
{
	int w, h, ok;
	Doc d;
	uint32_t *img = bm_read(env, bmp, &w, &h);
	if (!img)
		return JNI_FALSE;
	ok = doc_init(&d, w, h, 0xFFFFFF);
	if (ok) {
		memcpy(d.s.l[0].pix->px, img, (size_t) w * h * 4);
		lock();
		doc_replace(&d);
		g.edit++;
		unlock();
	}
	free(img);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* moves, turns (radians), scales and flips a layer (or all, -1) about origin x, y */
JNIEXPORT jboolean JNICALL FN(ApplyLayerTransform)(JNIEnv *env, jobject thiz, jlong layer, jfloat ox, jfloat oy,
		jfloat rot, jfloat scale, jboolean fh, jboolean fv, jfloat cx, jfloat cy)
{
	if (scale <= 0)
		return JNI_FALSE;
	if (ox == 0 && oy == 0 && rot == 0 && scale == 1 && !fh && !fv)
		return JNI_TRUE;
	int ok = 0;
	lock();
	Stack *s = &g.doc.s;
	if (layer >= -1 && layer < s->n && s->n) {
		float co = cosf(rot), si = sinf(rot);
		checkpoint();
		for (int i = layer < 0 ? 0 : (int) layer; i < (layer < 0 ? s->n : layer + 1); i++) {
			Pix *src = s->l[i].pix, *dst = pix_new(s->w, s->h);
			if (!dst)
				continue;
			for (int y = 0; y < s->h; y++)
				for (int x = 0; x < s->w; x++) {
					float dx = x + 0.5f - cx - ox, dy = y + 0.5f - cy - oy;
					float ux = (co * dx + si * dy) / scale, uy = (co * dy - si * dx) / scale;
					int sx = (int) floorf(cx + (fh ? -ux : ux)), sy = (int) floorf(cy + (fv ? -uy : uy));
					if (sx >= 0 && sy >= 0 && sx < s->w && sy < s->h)
						dst->px[(size_t) y * s->w + x] = src->px[(size_t) sy * s->w + sx];
				}
			s->l[i].pix = dst;
			pix_drop(src);
		}
		g.edit++;
		show(env, NULL);
		ok = 1;
	}
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- reference images */

JNIEXPORT jboolean JNICALL FN(AddRefImage)(JNIEnv *env, jobject thiz, jobject bmp)
{
	int w, h, ok = 0;
	uint32_t *px = bm_read(env, bmp, &w, &h);
	lock();
	if (px && g.nrefs < MAXREFS) {
		Ref r = { w, h, px, 0, 0, 0, w, h };
		g.refs[g.nrefs++] = r;
		ok = 1;
	}
	unlock();
	if (!ok)
		free(px);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(DeleteRefImage)(JNIEnv *env, jobject thiz, jlong i)
{
	int ok = 1;
	lock();
	if (i == -1)
		while (g.nrefs)
			free(g.refs[--g.nrefs].px);
	else if (i >= 0 && i < g.nrefs) {
		free(g.refs[i].px);
		memmove(&g.refs[i], &g.refs[i + 1], (size_t) (g.nrefs - i - 1) * sizeof(Ref));
		g.nrefs--;
	} else
		ok = 0;
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(SetRefImageData)(JNIEnv *env, jobject thiz, jlong i, jfloat dx, jfloat dy, jfloat rot, jlong w, jlong h)
{
	lock();
	if (i >= 0 && i < g.nrefs) {
		Ref *r = &g.refs[i];
		r->dx = dx;
		r->dy = dy;
		r->rot = rot;
		r->sw = (int) w;
		r->sh = (int) h;
	}
	unlock();
}

JNIEXPORT jboolean JNICALL FN(GetRefImageBmp)(JNIEnv *env, jobject thiz, jobject bmp, jlong i)
{
	int ok = 0;
	lock();
	if (i >= 0 && i < g.nrefs)
		ok = bm_put_scaled(env, bmp, g.refs[i].px, g.refs[i].w, g.refs[i].h);
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloatArray JNICALL FN(GetRefImageData)(JNIEnv *env, jobject thiz, jlong i)
{
	jfloat v[5] = { 0, 0, 0, 0, 0 };
	lock();
	if (i >= 0 && i < g.nrefs) {
		Ref *r = &g.refs[i];
		v[0] = r->dx, v[1] = r->dy, v[2] = r->rot, v[3] = (jfloat) r->sw, v[4] = (jfloat) r->sh;
	}
	unlock();
	jfloatArray a = (*env)->NewFloatArray(env, 5);
	if (a)
		(*env)->SetFloatArrayRegion(env, a, 0, 5, v);
	return a;
}

JNIEXPORT jlongArray JNICALL FN(GetRefImageDimen)(JNIEnv *env, jobject thiz, jlong i)
{
	lock();
	long w = i >= 0 && i < g.nrefs ? g.refs[i].w : 0, h = i >= 0 && i < g.nrefs ? g.refs[i].h : 0;
	unlock();
	return long2(env, w, h);
}

/* ---------------------------------------------------------------- new painting and canvas */

JNIEXPORT jboolean JNICALL FN(CreateNewPainting)(JNIEnv *env, jobject thiz, jlong w, jlong h, jlong r, jlong gr, jlong b,
		jlong grain, jstring preset, jfloat rough, jfloat metal, jfloat scale, jfloat opac, jboolean record, jstring name)
{
	char p[PATHLEN];
	Doc d;
	if (!sane((long) w, (long) h) || !doc_init(&d, (int) w, (int) h, (uint32_t) ((r & 255) << 16 | (gr & 255) << 8 | (b & 255))))
		return JNI_FALSE;
	jstr(env, preset, p, sizeof p);
	d.rough = rough;
	d.metal = metal;
	d.scale = scale;
	d.opac = opac;
	d.recording = record;
	doc_set_grain(&d, (int) grain, p);
	lock();
	doc_replace(&d);
	unlock();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(SetCanvasValues)(JNIEnv *env, jobject thiz, jlong r, jlong gr, jlong b, jfloat metal,
		jfloat rough, jfloat scale, jfloat opac, jlong grain, jstring preset)
{
	char p[PATHLEN];
	Calls c = { 0 };
	jstr(env, preset, p, sizeof p);
	lock();
	Doc *d = &g.doc;
	d->canvas = 0xFF000000u | (uint32_t) ((r & 255) << 16 | (gr & 255) << 8 | (b & 255));
	d->metal = metal;
	d->rough = rough;
	d->scale = scale;
	d->opac = opac;
	doc_set_grain(d, (int) grain, p);
	g.edit++;
	show(env, NULL);
	c.invalidate = 1;
	unlock();
	fire(env, thiz, &c);
	return JNI_TRUE;
}

JNIEXPORT jlongArray JNICALL FN(GetCanvasValues)(JNIEnv *env, jobject thiz)
{
	lock();
	Doc *d = &g.doc;
	jlong v[9] = { d->canvas >> 16 & 255, d->canvas >> 8 & 255, d->canvas & 255, lroundf(d->metal * 100),
		lroundf(d->rough * 100), d->grain ? d->gw : 0, d->grain ? d->gh : 0, lroundf(d->scale * 100), lroundf(d->opac * 100) };
	unlock();
	return longs(env, v, 9);
}

JNIEXPORT jboolean JNICALL FN(GetCanvasGrainBitmap)(JNIEnv *env, jobject thiz, jobject bmp)
{
	lock();
	int ok = g.doc.grain && bm_put_scaled(env, bmp, g.doc.grain, g.doc.gw, g.doc.gh);
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* an installed grain (index) or the canvas' own (-1 with its bitmap), handed back in the bitmap
   the activity's getGrainBitmapForSize allocates */
JNIEXPORT jboolean JNICALL FN(SetGrainImageByIndex)(JNIEnv *env, jobject thiz, jlong index, jobject bmp)
{
	int w = 128, h = 128, ok = 0;
	uint32_t *px = index < 0 ? bm_read(env, bmp, &w, &h) : grain_pattern((unsigned) index + 1, w, h);
	if (!px)
		return JNI_FALSE;
	jclass c = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, c, "getGrainBitmapForSize", "(JJ)Landroid/graphics/Bitmap;");
	jobject out = m ? (*env)->CallObjectMethod(env, thiz, m, (jlong) w, (jlong) h) : NULL;
	if (!exc(env) && out)
		ok = bm_write(env, out, px, w, 0, 0, w, h);
	free(px);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* plain values for an installed canvas preset, derived from its name */
static void preset_values(const char *path, jlong *v)
{
	unsigned h = hash(path);
	v[0] = 215 + h % 41;
	v[1] = 215 + (h >> 6) % 41;
	v[2] = 205 + (h >> 12) % 51;
	v[3] = 0;
	v[4] = 20 + (h >> 18) % 60;
	v[5] = 50;
	v[6] = 60 + (h >> 24) % 41;
}

JNIEXPORT jlongArray JNICALL FN(GetPresetValues)(JNIEnv *env, jobject thiz, jstring preset)
{
	char p[PATHLEN];
	jlong v[7];
	jstr(env, preset, p, sizeof p);
	preset_values(p, v);
	return longs(env, v, 7);
}

JNIEXPORT void JNICALL FN(SetupCanvasPresetProxyCanvas)(JNIEnv *env, jobject thiz, jlong a, jlong b) { lock(); g.proxy_size = (long) a; unlock(); }

static int render_canvas(JNIEnv *env, jobject bmp, uint32_t rgb, const uint32_t *gr, int gw, int gh, float scale, float opac)
{
	int w, h, ok = 0;
	if (!bm_size(env, bmp, &w, &h))
		return 0;
	uint32_t *px = malloc((size_t) w * h * 4);
	for (int y = 0; px && y < h; y++)
		for (int x = 0; x < w; x++)
			px[(size_t) y * w + x] = grain_shade(rgb, gr, gw, gh, scale, opac, x, y);
	if (px)
		ok = bm_write(env, bmp, px, w, 0, 0, w, h);
	free(px);
	return ok;
}

JNIEXPORT jboolean JNICALL FN(GetCanvasPresetBitmap)(JNIEnv *env, jobject thiz, jstring preset, jobject bmp)
{
	char p[PATHLEN];
	jlong v[7];
	if (!jstr(env, preset, p, sizeof p) || !*p)
		return JNI_FALSE;
	preset_values(p, v);
	uint32_t *gr = grain_pattern(hash(p), 128, 128);
	int ok = gr && render_canvas(env, bmp, (uint32_t) (v[0] << 16 | v[1] << 8 | v[2]), gr, 128, 128, v[5] / 100.f, v[6] / 100.f);
	free(gr);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(SetupCanvasProxyImage)(JNIEnv *env, jobject thiz, jobject bmp, jboolean retain)
{
	int w, h;
	lock();
	set_ref(env, &g.proxy_bmp, bmp);
	int ok = bm_size(env, bmp, &w, &h);
	unlock();
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* the canvas preview: (r, g, b, grain bitmap, metallic, roughness, scale, opacity) */
JNIEXPORT jboolean JNICALL FN(RenderCanvasProxyImageWithBitmap)(JNIEnv *env, jobject thiz, jlong r, jlong gr, jlong b,
		jobject grain, jfloat metal, jfloat rough, jfloat scale, jfloat opac)
{
	int gw = 0, gh = 0;
	uint32_t *px = grain ? bm_read(env, grain, &gw, &gh) : NULL;
	lock();
	int ok = render_canvas(env, g.proxy_bmp, (uint32_t) ((r & 255) << 16 | (gr & 255) << 8 | (b & 255)), px, gw, gh, scale, opac);
	unlock();
	free(px);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- painting files for the gallery */

JNIEXPORT jlongArray JNICALL FN(GetPaintingDimensions)(JNIEnv *env, jobject thiz, jstring name)
{
	char path[PATHLEN];
	uint8_t head[16];
	long w = -1, h = -1;
	FILE *f = jstr(env, name, path, sizeof path) ? fopen(path, "rb") : NULL;
	if (f && fread(head, 1, 16, f) == 16 && !memcmp(head, "SPTG", 4)) {
		w = head[8] | head[9] << 8 | head[10] << 16 | (long) head[11] << 24;
		h = head[12] | head[13] << 8 | head[14] << 16 | (long) head[15] << 24;
		if (!sane(w, h))
			w = h = -1;
	}
	if (f)
		fclose(f);
	return long2(env, w, h);
}

/* the saved painting rendered into the bitmap at the bitmap's size */
JNIEXPORT jlongArray JNICALL FN(GetPTGBitmapForBitmap)(JNIEnv *env, jobject thiz, jobject bmp, jstring name, jlong cw, jlong ch)
{
	char path[PATHLEN];
	Doc d;
	long w = -1, h = -1;
	if (jstr(env, name, path, sizeof path) && load_doc(path, &d)) {
		uint32_t *px = composite_all(&d, 0, d.s.n, 1);
		if (bm_put_scaled(env, bmp, px, d.s.w, d.s.h))
			w = d.s.w, h = d.s.h;
		free(px);
		doc_free(&d);
	}
	return long2(env, w, h);
}

/* turns a saved painting by 90, -90 or 180 degrees */
JNIEXPORT jboolean JNICALL FN(DoBackgroundFileRotation)(JNIEnv *env, jobject thiz, jstring name, jlong deg, jstring current)
{
	char path[PATHLEN];
	Doc d;
	int q = (int) (((deg / 90) % 4 + 4) % 4), ok = 0;
	if (!painting_path(env, name, "ArtRagePaintings/", 1, path) || !load_doc(path, &d))
		return JNI_FALSE;
	progress(env, thiz, 50, "Loading File");
	ok = 1;
	for (int i = 0; q && i < d.s.n; i++) {
		Pix *p = rotated(d.s.l[i].pix->px, d.s.w, d.s.h, q);
		if (!p) {
			ok = 0;
			break;
		}
		pix_drop(d.s.l[i].pix);
		d.s.l[i].pix = p;
	}
	if (ok && (q & 1)) {
		int t = d.s.w;
		d.s.w = d.s.h;
		d.s.h = t;
	}
	Buf b = { 0 };
	if (ok) {
		write_doc(&b, &d);
		ok = write_file(path, &b);
	}
	free(b.p);
	doc_free(&d);
	progress(env, thiz, 100, "Saving File");
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* the stroke script recorded with a saved painting, written as text to currentFile */
JNIEXPORT jboolean JNICALL FN(SaveScriptIfRecording)(JNIEnv *env, jobject thiz, jstring painting, jstring currentFile,
		jstring name, jboolean keep)
{
	char path[PATHLEN], out[PATHLEN], n[256];
	Doc d;
	int ok = 0;
	if (!painting_path(env, painting, "ArtRagePaintings/", 1, path) || !jstr(env, currentFile, out, sizeof out) || !*out
			|| !load_doc(path, &d))
		return JNI_FALSE;
	if (d.script_len) {
		Buf b = { 0 };
		jstr(env, name, n, sizeof n);
		char head[512];
		snprintf(head, sizeof head, "# %s %dx%d canvas %06X\n# event x y pressure tool colour size\n", n, d.s.w, d.s.h,
				(unsigned) (d.canvas & 0xFFFFFF));
		put(&b, head, strlen(head));
		put(&b, d.script, d.script_len);
		ok = write_file(out, &b);
		free(b.p);
	}
	doc_free(&d);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(PaintingHasScript)(JNIEnv *env, jobject thiz, jstring name)
{
	char path[PATHLEN];
	Doc d;
	int ok = jstr(env, name, path, sizeof path) && load_doc(path, &d);
	int has = ok && d.script_len > 0;
	if (ok)
		doc_free(&d);
	return has ? JNI_TRUE : JNI_FALSE;
}
