/*
 * Stand-in for the native side of the Xamarin.Android runtime (libmonodroid), loaded by
 * mono.android.Runtime. register binds each "name:signature:handler" line of a method table to
 * the class's native method of that name and signature, as Xamarin does. There is no managed code:
 * a bound call plays a managed peer that only calls its base. It runs the Java superclass's method
 * of the same name without "n_" and returns its result, or the type's zero value where the
 * superclass has only an abstract one.
 *
 * Every bound method gets a slot of its own. A slot takes its arguments as whole registers, which
 * holds for int, boolean, long and reference arguments on x86-64 and AArch64; other types are
 * refused at registration.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PARAMS 4

typedef struct {
	jclass base;        /* global reference to the registered type's superclass */
	jmethodID method;   /* the base method, or NULL where the superclass has none */
	char params[MAX_PARAMS + 1];
	char ret;
} Binding;

static jlong invoke_base(Binding *b, JNIEnv *env, jobject self, const jlong *raw)
{
	jvalue args[MAX_PARAMS];
	for (int i = 0; b->params[i]; i++) {
		switch (b->params[i]) {
		case 'Z': args[i].z = (jboolean) raw[i]; break;
		case 'I': args[i].i = (jint) raw[i]; break;
		case 'J': args[i].j = raw[i]; break;
		default: args[i].l = (jobject) (intptr_t) raw[i]; break;
		}
	}
	if (b->method == NULL)
		return 0;
	/* An abstract base method throws AbstractMethodError, which call_base turns into zero. */
	switch (b->ret) {
	case 'Z': return (*env)->CallNonvirtualBooleanMethodA(env, self, b->base, b->method, args);
	case 'I': return (*env)->CallNonvirtualIntMethodA(env, self, b->base, b->method, args);
	case 'J': return (*env)->CallNonvirtualLongMethodA(env, self, b->base, b->method, args);
	case 'V': (*env)->CallNonvirtualVoidMethodA(env, self, b->base, b->method, args); return 0;
	default: return (jlong) (intptr_t) (*env)->CallNonvirtualObjectMethodA(env, self, b->base, b->method, args);
	}
}

static jlong call_base(Binding *b, JNIEnv *env, jobject self, const jlong *raw)
{
	jlong result = invoke_base(b, env, self, raw);
	jthrowable thrown = (*env)->ExceptionOccurred(env);
	if (thrown && (*env)->IsInstanceOf(env, thrown, (*env)->FindClass(env, "java/lang/AbstractMethodError"))) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return result;
}

#define SLOT(n) \
	static Binding binding_##n; \
	static jlong slot_##n(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3) \
	{ jlong raw[MAX_PARAMS] = { a0, a1, a2, a3 }; return call_base(&binding_##n, env, self, raw); }
#define SLOTS8(n) SLOT(n##0) SLOT(n##1) SLOT(n##2) SLOT(n##3) SLOT(n##4) SLOT(n##5) SLOT(n##6) SLOT(n##7)
SLOTS8(1) SLOTS8(2) SLOTS8(3) SLOTS8(4)
#define ENTRY(n) { &binding_##n, (void *) slot_##n }
#define ENTRIES8(n) ENTRY(n##0), ENTRY(n##1), ENTRY(n##2), ENTRY(n##3), ENTRY(n##4), ENTRY(n##5), ENTRY(n##6), ENTRY(n##7)

static const struct { Binding *binding; void *fn; } slots[] = { ENTRIES8(1), ENTRIES8(2), ENTRIES8(3), ENTRIES8(4) };
static size_t used;

static int throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
	return -1;
}

/* Reads "(...)R" into b; returns 0, or -1 with an exception pending. */
static int parse_signature(JNIEnv *env, const char *sig, Binding *b)
{
	int n = 0;
	const char *p = sig + 1;
	while (*p && *p != ')') {
		if (n == MAX_PARAMS || !strchr("ZIJL[", *p))
			return throw_new(env, "java/lang/IllegalArgumentException", sig);
		b->params[n++] = *p;
		while (*p == '[') p++;
		if (*p == 'L') p = strchr(p, ';');
		if (p == NULL) return throw_new(env, "java/lang/IllegalArgumentException", sig);
		p++;
	}
	b->params[n] = '\0';
	b->ret = p[0] == ')' ? p[1] : '\0';
	if (!strchr("VZIJL[", b->ret) || b->ret == '\0')
		return throw_new(env, "java/lang/IllegalArgumentException", sig);
	return 0;
}

static int bind_entry(JNIEnv *env, jclass type, jclass base, char *name, char *sig)
{
	if (used == sizeof slots / sizeof slots[0])
		return throw_new(env, "java/lang/IllegalStateException", "monodroid stand-in: no free slot");
	Binding *b = slots[used].binding;
	if (parse_signature(env, sig, b) != 0)
		return -1;
	const char *base_name = strncmp(name, "n_", 2) == 0 ? name + 2 : name;
	b->method = (*env)->GetMethodID(env, base, base_name, sig);
	if (b->method == NULL)
		(*env)->ExceptionClear(env);
	b->base = (*env)->NewGlobalRef(env, base);
	JNINativeMethod native = { name, sig, slots[used].fn };
	if ((*env)->RegisterNatives(env, type, &native, 1) != 0)
		return -1;
	used++;
	return 0;
}

JNIEXPORT void JNICALL Java_mono_android_Runtime_register(JNIEnv *env, jclass runtime, jstring managed_type,
							 jclass type, jstring methods)
{
	const char *utf = (*env)->GetStringUTFChars(env, methods, NULL);
	char *table = strdup(utf);
	(*env)->ReleaseStringUTFChars(env, methods, utf);
	jclass base = (*env)->GetSuperclass(env, type);
	char *line_end;
	for (char *line = table; *line; line = line_end + 1) {
		line_end = strchr(line, '\n');
		if (line_end == NULL) line_end = line + strlen(line) - 1;
		else *line_end = '\0';
		char *sig = strchr(line, ':');
		char *handler = sig ? strchr(sig + 1, ':') : NULL;
		if (handler == NULL) {
			throw_new(env, "java/lang/IllegalArgumentException", line);
			break;
		}
		*sig++ = '\0';
		*handler = '\0';
		if (bind_entry(env, type, base, line, sig) != 0)
			break;
	}
	free(table);
}
