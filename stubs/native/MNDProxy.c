/*
 * Stand-in for the native library libMNDProxy (the program's native core, which can't be had).
 * It replaces the event hub that com.dallenia.smevent.SMEventJNIManager talks to: the hub keeps
 * the manager, keeps the names of the Java engines, and hands a command (COMMAND_MSG) sent to it
 * back to Java (as a copy) when its module is a registered Java engine; commands for other modules
 * are dropped, and every response (RESPONSE_MSG) from Java, an answer or a report, is for the
 * core's adaptors and ends at the hub.
 * The same library is loaded by com.dallenia.mnd.MNDProxy. Its StartMND reads the decrypted
 * policy that go() wrote to <dataDirectory>policy.mndx and returns "<policyVersion>\n<customerName>"
 * (the texts of the policy's own <policyversion> and <customername>; "\n" when the file can't be
 * read). As the core does, it has the Java side put the policy's radio policy DB in place
 * (MNDService.extractFileFromPolicyZipArchive("radiopolicy.db", "databases")), then, once its
 * adaptors are up, sends the commands "radiopolicydata" and "adaptorsready" to the Java engine
 * "smpolicysettingseng" through the kept manager (the engine's answers end at the hub). The
 * policy's values go into "radiopolicydata" as the core sets fields: each
 * <param name="N" type="T">V</param> of the policy's <radiopolicydata> section becomes
 * SetStringJNI(N, V, "FIELDTYPE_" T, page) (T one of ParamValue.FieldType's names without the
 * prefix, V as CSEvent keeps it, e.g. "true"/"false" for BOOL); page is 0 (the common
 * parameters) outside any <item>, and n inside the n-th <item>..</item>, the list item the Java
 * reads after SetListBegin/NextItem (e.g. IFR home networks: IFRHomeNetworkCount on page 0, mcc
 * and mnc in each item). Texts are decoded as an XML reader does (entities, character references,
 * CDATA). Values the policy leaves out keep the engine's defaults.
 * StopMND has nothing to stop, as the stand-in runs no core of its own.
 */
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- event hub (com.dallenia.smevent.SMEventJNIManager) ---- */

static jobject g_manager;                       /* global ref to the SMEventJNIManager */
static char **g_engines;                        /* names of the registered Java engines */
static int g_engine_count;
static pthread_mutex_t g_hub_lock = PTHREAD_MUTEX_INITIALIZER;

static int find_engine(const char *name)
{
	int i;
	for (i = 0; i < g_engine_count; i++)
		if (strcmp(g_engines[i], name) == 0)
			return i;
	return -1;
}

static void remove_engine(int i)
{
	free(g_engines[i]);
	g_engines[i] = g_engines[--g_engine_count];
}

JNIEXPORT void JNICALL Java_com_dallenia_smevent_SMEventJNIManager_StartSMEvent(JNIEnv *env, jobject self, jobject manager)
{
	jobject ref = (*env)->NewGlobalRef(env, manager);
	pthread_mutex_lock(&g_hub_lock);
	if (g_manager != NULL)
		(*env)->DeleteGlobalRef(env, g_manager);
	g_manager = ref;
	pthread_mutex_unlock(&g_hub_lock);
}

JNIEXPORT void JNICALL Java_com_dallenia_smevent_SMEventJNIManager_NotifySMEventOfNewEngine(JNIEnv *env, jobject self, jstring jname)
{
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (name == NULL)
		return;
	pthread_mutex_lock(&g_hub_lock);
	if (find_engine(name) < 0) {
		char **grown = realloc(g_engines, (g_engine_count + 1) * sizeof(char *));
		if (grown != NULL) {
			g_engines = grown;
			g_engines[g_engine_count++] = strdup(name);
		}
	}
	pthread_mutex_unlock(&g_hub_lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_com_dallenia_smevent_SMEventJNIManager_NotifySMEventOfDeletedEngine(JNIEnv *env, jobject self, jstring jname)
{
	int i;
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (name == NULL)
		return;
	pthread_mutex_lock(&g_hub_lock);
	i = find_engine(name);
	if (i >= 0)
		remove_engine(i);
	pthread_mutex_unlock(&g_hub_lock);
	(*env)->ReleaseStringUTFChars(env, jname, name);
}

/* Whether evt is a RESPONSE_MSG. */
static int is_response(JNIEnv *env, jobject evt, jclass evtClass)
{
	jobject type = (*env)->CallObjectMethod(env, evt,
		(*env)->GetMethodID(env, evtClass, "GetType", "()Lcom/dallenia/smevent/ISEvent$SMEvtMessageType;"));
	jstring jname;
	const char *name;
	int response;

	if (type == NULL)
		return 0;
	jname = (*env)->CallObjectMethod(env, type,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, type), "name", "()Ljava/lang/String;"));
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	response = name != NULL && strcmp(name, "RESPONSE_MSG") == 0;
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, jname, name);
	return response;
}

/*
 * Called on the manager's listener thread; the caller finalizes evt right after, so the event
 * handed back is a new one from manager.CreateEvent() filled with CSEvent.Copy, type and time.
 * No lock is held while Java runs (SendEventToJava takes none either).
 */
JNIEXPORT void JNICALL Java_com_dallenia_smevent_SMEventJNIManager_SendEventToNative(JNIEnv *env, jobject self, jobject evt)
{
	jclass evtClass, mgrClass;
	jstring jmodule;
	jobject manager = NULL, copy;
	const char *module;

	if (evt == NULL)
		return;
	evtClass = (*env)->GetObjectClass(env, evt);
	/* a response from Java, an answer or a report, is for the core's adaptors: it ends here */
	if (is_response(env, evt, evtClass))
		return;
	jmodule = (*env)->CallObjectMethod(env, evt,
		(*env)->GetMethodID(env, evtClass, "GetModule", "()Ljava/lang/String;"));
	if (jmodule == NULL)
		return;
	module = (*env)->GetStringUTFChars(env, jmodule, NULL);
	if (module == NULL)
		return;
	pthread_mutex_lock(&g_hub_lock);
	if (find_engine(module) >= 0 && g_manager != NULL)
		manager = (*env)->NewLocalRef(env, g_manager);
	pthread_mutex_unlock(&g_hub_lock);
	(*env)->ReleaseStringUTFChars(env, jmodule, module);
	if (manager == NULL)
		return;

	mgrClass = (*env)->GetObjectClass(env, manager);
	copy = (*env)->CallObjectMethod(env, manager,
		(*env)->GetMethodID(env, mgrClass, "CreateEvent", "()Lcom/dallenia/smevent/CSEvent;"));
	if (copy == NULL)
		return;
	(*env)->CallVoidMethod(env, copy,
		(*env)->GetMethodID(env, evtClass, "Copy", "(Lcom/dallenia/smevent/CSEvent;Z)V"), evt, JNI_TRUE);
	(*env)->CallVoidMethod(env, copy,
		(*env)->GetMethodID(env, evtClass, "SetType", "(Lcom/dallenia/smevent/ISEvent$SMEvtMessageType;)V"),
		(*env)->CallObjectMethod(env, evt,
			(*env)->GetMethodID(env, evtClass, "GetType", "()Lcom/dallenia/smevent/ISEvent$SMEvtMessageType;")));
	(*env)->CallVoidMethod(env, copy,
		(*env)->GetMethodID(env, evtClass, "SetTime", "(Ljava/lang/String;)V"),
		(*env)->CallObjectMethod(env, evt,
			(*env)->GetMethodID(env, evtClass, "GetTime", "()Ljava/lang/String;")));
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->CallVoidMethod(env, manager,
		(*env)->GetMethodID(env, mgrClass, "SendEventToJava", "(Lcom/dallenia/smevent/CSEvent;)V"), copy);
}

JNIEXPORT void JNICALL Java_com_dallenia_smevent_SMEventJNIManager_StopSMEvent(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_hub_lock);
	if (g_manager != NULL)
		(*env)->DeleteGlobalRef(env, g_manager);
	g_manager = NULL;
	while (g_engine_count > 0)
		remove_engine(g_engine_count - 1);
	free(g_engines);
	g_engines = NULL;
	pthread_mutex_unlock(&g_hub_lock);
}

/* ---- MND entry points (com.dallenia.mnd.MNDProxy) ---- */

/* Text between <tag> and the next </tag> in text, or "" when missing. Caller frees. */
static char *tag_text(const char *text, const char *tag)
{
	char open[64], close[64];
	const char *start, *end;

	snprintf(open, sizeof open, "<%s>", tag);
	snprintf(close, sizeof close, "</%s>", tag);
	start = text != NULL ? strstr(text, open) : NULL;
	if (start == NULL || (end = strstr(start += strlen(open), close)) == NULL)
		return strdup("");
	return strndup(start, end - start);
}

static char *read_file(const char *path)
{
	FILE *f = fopen(path, "rb");
	char *text = NULL;
	long size;

	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
			&& (text = malloc(size + 1)) != NULL)
		text[fread(text, 1, size, f)] = '\0';
	fclose(f);
	return text;
}

/* Writes c at out in modified UTF-8, as NewStringUTF takes it (a supplementary character as a
   surrogate pair); returns the end. */
static char *put_utf8(char *out, unsigned long c)
{
	if (c >= 0x10000)
		return put_utf8(put_utf8(out, 0xD800 + ((c - 0x10000) >> 10)), 0xDC00 + (c & 0x3FF));
	if (c < 0x80 && c != 0) {
		*out++ = c;
	} else if (c < 0x800) {
		*out++ = 0xC0 | c >> 6;
		*out++ = 0x80 | (c & 0x3F);
	} else {
		*out++ = 0xE0 | c >> 12;
		*out++ = 0x80 | (c >> 6 & 0x3F);
		*out++ = 0x80 | (c & 0x3F);
	}
	return out;
}

/* Decodes XML text in place as an XML reader does: the five predefined entities, character
   references (&#N; and &#xH;) and CDATA sections (taken as written). */
static void decode_text(char *text)
{
	static const char *names[] = { "&lt;", "&gt;", "&amp;", "&quot;", "&apos;" };
	char *in = text, *out = text, *end;
	unsigned long c;
	int i, hex;

	while (*in != '\0') {
		if (strncmp(in, "<![CDATA[", 9) == 0 && (end = strstr(in + 9, "]]>")) != NULL) {
			memmove(out, in + 9, end - in - 9);
			out += end - in - 9;
			in = end + 3;
			continue;
		}
		for (i = 0; i < 5 && strncmp(in, names[i], strlen(names[i])) != 0; i++)
			;
		if (i < 5) {
			*out++ = "<>&\"'"[i];
			in += strlen(names[i]);
			continue;
		}
		if (strncmp(in, "&#", 2) == 0 && isxdigit((unsigned char)in[(hex = in[2] == 'x') + 2])) {
			c = strtoul(in + 2 + hex, &end, hex ? 16 : 10);
			if (*end == ';' && c <= 0x10FFFF) {
				out = put_utf8(out, c);
				in = end + 1;
				continue;
			}
		}
		*out++ = *in++;
	}
	*out = '\0';
}

/* Copies each <param name="N" type="T">V</param> of section into evt, V decoded: those outside any
   <item> into the common parameters (page 0), those of the n-th <item>..</item> into list item n
   (page n), where the Java reads a list (SetListBegin, NextItem). */
static void set_params(JNIEnv *env, jobject evt, jclass evtClass, const char *section)
{
	jmethodID set = (*env)->GetMethodID(env, evtClass, "SetStringJNI",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
	char name[128], type[32], fieldType[48], *value;
	const char *end, *param, *item, *close;
	jstring jname, jvalue, jtype;
	int used, page = 0, items = 0;

	while (section != NULL && (param = strstr(section, "<param ")) != NULL) {
		item = strstr(section, "<item>");
		close = strstr(section, "</item>");
		if (close != NULL && close < param && (item == NULL || close < item)) {
			page = 0;
			section = close + strlen("</item>");
			continue;
		}
		if (item != NULL && item < param) {
			page = ++items;
			section = item + strlen("<item>");
			continue;
		}
		section = param;
		used = 0;
		if (sscanf(section, "<param name=\"%127[^\"]\" type=\"%31[^\"]\">%n", name, type, &used) < 2
				|| used == 0 || (end = strstr(section += used, "</param>")) == NULL)
			return;
		value = strndup(section, end - section);
		decode_text(value);
		snprintf(fieldType, sizeof fieldType, "FIELDTYPE_%s", type);
		jname = (*env)->NewStringUTF(env, name);
		jvalue = (*env)->NewStringUTF(env, value);
		jtype = (*env)->NewStringUTF(env, fieldType);
		(*env)->CallVoidMethod(env, evt, set, jname, jvalue, jtype, page);
		(*env)->DeleteLocalRef(env, jname);
		(*env)->DeleteLocalRef(env, jvalue);
		(*env)->DeleteLocalRef(env, jtype);
		free(value);
		if ((*env)->ExceptionCheck(env))
			return;
		section = end;
	}
}

/* Sends a command of the core, with the values of section (may be NULL), to the policy settings
   engine; SendEventToJava only queues it. */
static void send_to_policy_settings(JNIEnv *env, jint txn, const char *command, const char *section)
{
	jclass mgrClass, evtClass;
	jobject manager = NULL, evt;

	pthread_mutex_lock(&g_hub_lock);
	if (g_manager != NULL)
		manager = (*env)->NewLocalRef(env, g_manager);
	pthread_mutex_unlock(&g_hub_lock);
	if (manager == NULL)
		return;
	mgrClass = (*env)->GetObjectClass(env, manager);
	evt = (*env)->CallObjectMethod(env, manager,
		(*env)->GetMethodID(env, mgrClass, "CreateEvent", "()Lcom/dallenia/smevent/CSEvent;"));
	if (evt == NULL)
		return;
	evtClass = (*env)->GetObjectClass(env, evt);
	/* the commands of one start share one transaction */
	(*env)->CallVoidMethod(env, evt,
		(*env)->GetMethodID(env, evtClass, "SetTransactionID", "(I)V"), txn);
	(*env)->CallVoidMethod(env, evt,
		(*env)->GetMethodID(env, evtClass, "SetModule", "(Ljava/lang/String;)V"),
		(*env)->NewStringUTF(env, "smpolicysettingseng"));
	(*env)->CallVoidMethod(env, evt,
		(*env)->GetMethodID(env, evtClass, "SetCommand", "(Ljava/lang/String;)V"),
		(*env)->NewStringUTF(env, command));
	set_params(env, evt, evtClass, section);
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->CallVoidMethod(env, manager,
		(*env)->GetMethodID(env, mgrClass, "SendEventToJava", "(Lcom/dallenia/smevent/CSEvent;)V"), evt);
}

JNIEXPORT jstring JNICALL Java_com_dallenia_mnd_MNDProxy_StartMND(JNIEnv *env, jobject self,
	jstring uid, jstring iccid, jstring imsi, jstring osVersion, jstring manufacturer, jstring model,
	jstring carrierName, jstring appVersion, jboolean policyPushed, jboolean locationServiceDisabled,
	jboolean googleLocationServiceEnabled, jstring dataDirectory, jstring appLastRestartSource,
	jstring appLastRestartReason, jobject policyOverrides, jstring macId, jstring simOperator,
	jstring simOperatorName, jint simState, jstring serialNum, jstring ntpTimeMs, jint appUpTime,
	jdouble cpuUsagePercentage, jlong totalMemory, jlong availableMemory,
	jboolean locationPermissionGranted, jboolean rooted, jstring hostAppVersionName,
	jstring currentOperatorName)
{
	char *policy = NULL, *version, *customer, *values, *path, *answer;
	const char *dir;
	jstring result;
	jclass serviceClass;

	/* go() extracts and rewrites policy.mndx straight into dataDirectory (which ends in "/"). */
	dir = dataDirectory != NULL ? (*env)->GetStringUTFChars(env, dataDirectory, NULL) : NULL;
	if (dir != NULL) {
		path = malloc(strlen(dir) + sizeof "policy.mndx");
		if (path != NULL) {
			strcpy(path, dir);
			strcat(path, "policy.mndx");
			policy = read_file(path);
			free(path);
		}
		(*env)->ReleaseStringUTFChars(env, dataDirectory, dir);
	}
	version = tag_text(policy, "policyversion");
	customer = tag_text(policy, "customername");
	decode_text(version);
	decode_text(customer);
	answer = malloc(strlen(version) + strlen(customer) + 2);
	sprintf(answer, "%s\n%s", version, customer);
	result = (*env)->NewStringUTF(env, answer);
	free(answer);
	free(customer);
	free(version);
	values = tag_text(policy, "radiopolicydata");
	free(policy);

	/* the core puts the policy's radio policy DB where MNDDBRadioPolicy opens it, */
	serviceClass = (*env)->FindClass(env, "com/dallenia/mnd/MNDService");
	(*env)->CallStaticBooleanMethod(env, serviceClass, (*env)->GetStaticMethodID(env, serviceClass,
		"extractFileFromPolicyZipArchive", "(Ljava/lang/String;Ljava/lang/String;)Z"),
		(*env)->NewStringUTF(env, "radiopolicy.db"), (*env)->NewStringUTF(env, "databases"));

	/* hands the policy's radio settings to the engine, then reports its adaptors up */
	if (g_manager != NULL) {
		jclass evtClass = (*env)->FindClass(env, "com/dallenia/smevent/CSEvent");
		jint txn = (*env)->CallStaticIntMethod(env, evtClass,
			(*env)->GetStaticMethodID(env, evtClass, "GetNextTransactionID", "()I"));
		send_to_policy_settings(env, txn, "radiopolicydata", values);
		send_to_policy_settings(env, txn, "adaptorsready", NULL);
	}
	free(values);
	return result;
}

JNIEXPORT void JNICALL Java_com_dallenia_mnd_MNDProxy_StopMND(JNIEnv *env, jobject self)
{
}
