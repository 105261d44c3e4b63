/*
 * Stand-in for the native library libMNDProxy (the program's native core, which can't be had).
 * It replaces the event hub that com.dallenia.smevent.SMEventJNIManager talks to: the hub keeps
 * the manager, keeps the names of the Java engines, and hands every event sent to it back to Java
 * (as a copy) when its module is a registered Java engine; events for other modules are dropped.
 * The same library is loaded by com.dallenia.mnd.MNDProxy; its entry points go in their own
 * section below the hub.
 */
#include <jni.h>
#include <pthread.h>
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
	int known;

	if (evt == NULL)
		return;
	evtClass = (*env)->GetObjectClass(env, evt);
	jmodule = (*env)->CallObjectMethod(env, evt,
		(*env)->GetMethodID(env, evtClass, "GetModule", "()Ljava/lang/String;"));
	if (jmodule == NULL)
		return;
	module = (*env)->GetStringUTFChars(env, jmodule, NULL);
	if (module == NULL)
		return;
	pthread_mutex_lock(&g_hub_lock);
	known = find_engine(module) >= 0;
	if (known && g_manager != NULL)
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
