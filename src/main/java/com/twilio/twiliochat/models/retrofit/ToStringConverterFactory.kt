/*
 * Retrofit converter factory that handles only the String type. Response bodies are read whole as
 * text, and String request bodies are sent as text/plain in UTF-8. Returning null for any other
 * type lets Retrofit try the next registered factory.
 */
package com.twilio.twiliochat.models.retrofit

import java.lang.reflect.Type

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Converts String bodies as plain text both ways and declines every other type.
 */
class ToStringConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>,
                                       retrofit: Retrofit): Converter<ResponseBody, *>? =
        if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>,
                                      methodAnnotations: Array<Annotation>,
                                      retrofit: Retrofit): Converter<*, RequestBody>? =
        if (type == String::class.java)
            Converter<String, RequestBody> { RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), it) }
        else null
}
