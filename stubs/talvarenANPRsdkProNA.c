/*
 * Stand-in for the native library of the licence plate OCR SDK (libtalvarenANPRsdkProNA.so),
 * which is not available. It implements only the three static natives of
 * com.talvaren.talvarenANPRsdkProNA.TalvarenOCRTask used by the app: the licence check always
 * refuses, the grey conversion does the real work, and the recognition reads no plate.
 */
#include <jni.h>

/* Licence check: always refuses, whatever the key. */
JNIEXPORT jint JNICALL
Java_com_talvaren_talvarenANPRsdkProNA_TalvarenOCRTask_verifyLicenseKey(JNIEnv *env, jclass cls,
	jobject context, jstring key)
{
	return 0;
}

/*
 * Fills outimage (an ALPHA_8 bitmap of the same size) with the grey level of each pixel of image,
 * through the Bitmap Java methods. For ALPHA_8, setPixels stores the alpha byte, so grey << 24.
 */
JNIEXPORT void JNICALL
Java_com_talvaren_talvarenANPRsdkProNA_TalvarenOCRTask_converttogray(JNIEnv *env, jclass cls,
	jobject image, jobject outimage, jobject context, jstring key)
{
	jclass bitmapClass;
	jmethodID getWidth, getHeight, getPixels, setPixels;
	jint width, height, outWidth, outHeight, i, count;
	jintArray pixels;
	jint *data;

	if (image == NULL || outimage == NULL)
		return;
	bitmapClass = (*env)->GetObjectClass(env, image);
	getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
	getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
	getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
	setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
	if (getWidth == NULL || getHeight == NULL || getPixels == NULL || setPixels == NULL)
		return;

	width = (*env)->CallIntMethod(env, image, getWidth);
	height = (*env)->CallIntMethod(env, image, getHeight);
	outWidth = (*env)->CallIntMethod(env, outimage, getWidth);
	outHeight = (*env)->CallIntMethod(env, outimage, getHeight);
	if ((*env)->ExceptionCheck(env))
		return;
	if (outWidth < width)
		width = outWidth;
	if (outHeight < height)
		height = outHeight;
	if (width <= 0 || height <= 0)
		return;

	count = width * height;
	pixels = (*env)->NewIntArray(env, count);
	if (pixels == NULL)
		return;
	(*env)->CallVoidMethod(env, image, getPixels, pixels, 0, width, 0, 0, width, height);
	if ((*env)->ExceptionCheck(env))
		return;

	data = (*env)->GetIntArrayElements(env, pixels, NULL);
	if (data == NULL)
		return;
	for (i = 0; i < count; i++) {
		unsigned int p = (unsigned int)data[i];
		unsigned int r = (p >> 16) & 0xff;
		unsigned int g = (p >> 8) & 0xff;
		unsigned int b = p & 0xff;
		unsigned int grey = (299 * r + 587 * g + 114 * b) / 1000;
		data[i] = (jint)(grey << 24);
	}
	(*env)->ReleaseIntArrayElements(env, pixels, data, 0);

	(*env)->CallVoidMethod(env, outimage, setPixels, pixels, 0, width, 0, 0, width, height);
	(*env)->DeleteLocalRef(env, pixels);
}

/*
 * Recognition engine stand-in (not rebuilt): reads no plate. Returns "", sets meanConf[0] to 0
 * and leaves the boxes at zero.
 */
JNIEXPORT jstring JNICALL
Java_com_talvaren_talvarenANPRsdkProNA_TalvarenOCRTask_doOCRfullInfo2(JNIEnv *env, jclass cls,
	jobject image, jintArray meanConf, jintArray perChar, jintArray bbox, jobject context,
	jstring key, jstring region, jboolean tryLightOnDark)
{
	if (meanConf != NULL && (*env)->GetArrayLength(env, meanConf) > 0) {
		jint zero = 0;
		(*env)->SetIntArrayRegion(env, meanConf, 0, 1, &zero);
	}
	return (*env)->NewStringUTF(env, "");
}
