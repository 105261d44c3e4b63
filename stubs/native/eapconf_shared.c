/*
 * Stand-in for the native library libeapconf_shared (part of the program's native core, which
 * can't be had), used by com.dallenia.EapConf.EapConf. A context keeps the EAP-SIM/AKA settings
 * and the user data set on it; the exports render what was set as plain "key=value" lines under
 * a "[sim]" or "[aka]" heading (empty when nothing was set).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct eap_conf {
	int set;
	jboolean fast_reauth, pseudonym, result_indication, checkcodes, aka_prime_downgrade;
	jint max_reauth_count;
};

struct eap_user {
	int set;
	char *realm, *chv;
};

struct eapconf_context {
	struct eap_conf sim_conf, aka_conf;
	struct eap_user sim_user, aka_user;
};

#define CTX(h) ((struct eapconf_context *)(intptr_t)(h))

static void set_conf(struct eap_conf *c, jboolean fast_reauth, jint max_reauth_count, jboolean pseudonym,
	jboolean result_indication, jboolean checkcodes, jboolean aka_prime_downgrade)
{
	c->set = 1;
	c->fast_reauth = fast_reauth;
	c->max_reauth_count = max_reauth_count;
	c->pseudonym = pseudonym;
	c->result_indication = result_indication;
	c->checkcodes = checkcodes;
	c->aka_prime_downgrade = aka_prime_downgrade;
}

static char *copy_string(JNIEnv *env, jstring s)
{
	const char *utf;
	char *copy;
	if (s == NULL)
		return strdup("");
	utf = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(utf != NULL ? utf : "");
	if (utf != NULL)
		(*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

static void free_user(struct eap_user *u)
{
	free(u->realm);
	free(u->chv);
	u->realm = u->chv = NULL;
}

static void set_user(JNIEnv *env, struct eap_user *u, jstring realm, jstring chv)
{
	free_user(u);
	u->set = 1;
	u->realm = copy_string(env, realm);
	u->chv = copy_string(env, chv);
}

static int render_conf(char *buf, size_t len, const char *name, const struct eap_conf *c, int aka)
{
	int n;
	if (!c->set)
		return 0;
	n = snprintf(buf, len, "[%s]\nfast_reauth=%d\nmax_reauth_count=%d\npseudonym=%d\nresult_indication=%d\n",
		name, c->fast_reauth, (int)c->max_reauth_count, c->pseudonym, c->result_indication);
	if (aka)
		n += snprintf(buf + n, len - n, "checkcodes=%d\naka_prime_downgrade=%d\n", c->checkcodes, c->aka_prime_downgrade);
	return n;
}

static int render_user(char *buf, size_t len, const char *name, const struct eap_user *u)
{
	if (!u->set)
		return 0;
	return snprintf(buf, len, "[%s]\nrealm=%s\nchv=%s\n", name, u->realm, u->chv);
}

static jbyteArray to_bytes(JNIEnv *env, const char *text, int n)
{
	jbyteArray out = (*env)->NewByteArray(env, n);
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)text);
	return out;
}

JNIEXPORT jlong JNICALL Java_com_dallenia_EapConf_EapConf_NewEapConfContext(JNIEnv *env, jobject self)
{
	return (jlong)(intptr_t)calloc(1, sizeof(struct eapconf_context));
}

JNIEXPORT void JNICALL Java_com_dallenia_EapConf_EapConf_DeleteEapConfContext(JNIEnv *env, jobject self, jlong h)
{
	if (h == 0)
		return;
	free_user(&CTX(h)->sim_user);
	free_user(&CTX(h)->aka_user);
	free(CTX(h));
}

JNIEXPORT jint JNICALL Java_com_dallenia_EapConf_EapConf_SetEapAkaConfData(JNIEnv *env, jobject self, jlong h,
	jboolean fast_reauth_enabled, jint max_reauth_count, jboolean pseudonym_enabled, jboolean use_result_indication,
	jboolean use_checkcodes, jboolean aka_prime_downgrade)
{
	set_conf(&CTX(h)->aka_conf, fast_reauth_enabled, max_reauth_count, pseudonym_enabled, use_result_indication,
		use_checkcodes, aka_prime_downgrade);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dallenia_EapConf_EapConf_SetEapSimConfData(JNIEnv *env, jobject self, jlong h,
	jboolean fast_reauth_enabled, jint max_reauth_count, jboolean pseudonym_enabled, jboolean use_result_indication)
{
	set_conf(&CTX(h)->sim_conf, fast_reauth_enabled, max_reauth_count, pseudonym_enabled, use_result_indication,
		JNI_FALSE, JNI_FALSE);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dallenia_EapConf_EapConf_SetEapAkaUserData(JNIEnv *env, jobject self, jlong h,
	jstring auth_realm, jstring chv_code)
{
	set_user(env, &CTX(h)->aka_user, auth_realm, chv_code);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dallenia_EapConf_EapConf_SetEapSimUserData(JNIEnv *env, jobject self, jlong h,
	jstring auth_realm, jstring chv_code)
{
	set_user(env, &CTX(h)->sim_user, auth_realm, chv_code);
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_dallenia_EapConf_EapConf_ExportEapConfData(JNIEnv *env, jobject self, jlong h)
{
	char buf[512];
	int n = render_conf(buf, sizeof buf, "sim", &CTX(h)->sim_conf, 0);
	n += render_conf(buf + n, sizeof buf - n, "aka", &CTX(h)->aka_conf, 1);
	return to_bytes(env, buf, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_dallenia_EapConf_EapConf_ExportEapUserData(JNIEnv *env, jobject self, jlong h)
{
	struct eapconf_context *c = CTX(h);
	size_t len = 64 + (c->sim_user.set ? strlen(c->sim_user.realm) + strlen(c->sim_user.chv) : 0)
		+ (c->aka_user.set ? strlen(c->aka_user.realm) + strlen(c->aka_user.chv) : 0);
	char *buf = malloc(len);
	jbyteArray out;
	int n;
	if (buf == NULL)
		return NULL;
	n = render_user(buf, len, "sim", &c->sim_user);
	n += render_user(buf + n, len - n, "aka", &c->aka_user);
	out = to_bytes(env, buf, n);
	free(buf);
	return out;
}
