/*
 * Stand-in for the native audio library (an audio modem that plays a frame to the card reader
 * through the audio jack and records its answer) and for the card reader at the other end.
 * Built twice, as libAudioComm.so and libSYD_AudioComm.so, with LIBRARY set to the name.
 * AudioComm's natives and JniComm's (old mode) share one implementation.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define STR_(x)		#x
#define STR(x)		STR_(x)
#define SUCCESS		0x00
#define COMM_TIMEOUT	(-601)
#define COMM_STOP	(-701)

static int frequency, amplitude, pre_record_ms, empty_ms, rubbish_ms;
static volatile int stop_requested;
static int awake;			/* the reader wakes on Open and stays awake */
static unsigned char answer[5 + 65535];
static int answer_length;

static void answer_with(int type, int cmd, int status, const unsigned char *payload, int length)
{
	answer[0] = type;
	answer[1] = cmd;
	answer[2] = status;
	answer[3] = (length >> 8) & 0xff;
	answer[4] = length & 0xff;
	memcpy(answer + 5, payload, length);
	answer_length = 5 + length;
}

/* The reader: answers a well-formed request, else stays silent */
static int reader(const unsigned char *frame, int length)
{
	if (length < 4 || ((frame[2] << 8) | frame[3]) != length - 4)
		return 0;
	if (frame[0] == 0xe0 && frame[1] == 0x01) {
		awake = 1;
		answer_with(frame[0], frame[1], 0x00, (const unsigned char *) "welbera", 7);
	} else if (!awake) {
		answer_with(frame[0], frame[1], 0xfe, frame + 4, 0);
	} else {
		answer_with(frame[0], frame[1], 0x00, frame + 4, length - 4);
	}
	return 1;
}

static jint send_frame(JNIEnv *env, jbyteArray frame, jint timeout_s)
{
	static unsigned char request[4 + 65535];
	jsize length = (*env)->GetArrayLength(env, frame);
	int ms;

	if (length <= (jsize) sizeof(request)) {
		(*env)->GetByteArrayRegion(env, frame, 0, length, (jbyte *) request);
		if (reader(request, length))
			return SUCCESS;
	}
	for (ms = 0; ms < timeout_s * 1000; ms += 10) {
		if (stop_requested)
			return COMM_STOP;
		usleep(10000);
	}
	return COMM_TIMEOUT;
}

static jbyteArray receive_answer(JNIEnv *env)
{
	jbyteArray result = (*env)->NewByteArray(env, answer_length);
	(*env)->SetByteArrayRegion(env, result, 0, answer_length, (const jbyte *) answer);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_welbera_audio_AudioComm_GetVersion(JNIEnv *env, jclass cls)
{
	char version[256];
	snprintf(version, sizeof(version), "%s stand-in: frequency %d, amplitude %d, pre-record %d ms, "
			"empty %d ms, rubbish %d ms", STR(LIBRARY), frequency, amplitude, pre_record_ms, empty_ms, rubbish_ms);
	return (*env)->NewStringUTF(env, version);
}

JNIEXPORT void JNICALL Java_com_welbera_audio_AudioComm_SetCommFrequency(JNIEnv *env, jclass cls, jint v) { frequency = v; }
JNIEXPORT void JNICALL Java_com_welbera_audio_AudioComm_SetCommAmplitude(JNIEnv *env, jclass cls, jshort v) { amplitude = v; }
JNIEXPORT void JNICALL Java_com_welbera_audio_AudioComm_SetPreRecordTime(JNIEnv *env, jclass cls, jint v) { pre_record_ms = v; }
JNIEXPORT void JNICALL Java_com_welbera_audio_AudioComm_SetEmptyLength(JNIEnv *env, jclass cls, jint v) { empty_ms = v; }
JNIEXPORT void JNICALL Java_com_welbera_audio_AudioComm_SetRubbishLength(JNIEnv *env, jclass cls, jint v) { rubbish_ms = v; }

/* The track and recorder are only held for the run; the stand-in plays and records nothing */
#define NATIVES(CLASS, SELF)									\
JNIEXPORT void JNICALL Java_com_welbera_audio_##CLASS##_stop(JNIEnv *env, SELF self)			\
{ stop_requested = 1; }										\
JNIEXPORT void JNICALL Java_com_welbera_audio_##CLASS##_setAudio(JNIEnv *env, SELF self, jobject track, jobject record) \
{ stop_requested = 0; }										\
JNIEXPORT void JNICALL Java_com_welbera_audio_##CLASS##_freeAudio(JNIEnv *env, SELF self) {}		\
JNIEXPORT jint JNICALL Java_com_welbera_audio_##CLASS##_send(JNIEnv *env, SELF self, jbyteArray frame, jint timeout_s) \
{ return send_frame(env, frame, timeout_s); }							\
JNIEXPORT jbyteArray JNICALL Java_com_welbera_audio_##CLASS##_receive(JNIEnv *env, SELF self)	\
{ return receive_answer(env); }

NATIVES(AudioComm, jobject)
NATIVES(JniComm, jclass)
