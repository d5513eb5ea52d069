/*
 * Builds an XCodesApi Retrofit client for one server. An OkHttp interceptor appends the username
 * and password to every request, so no interface method passes credentials itself. Responses are
 * parsed by Gson, with a SimpleXML converter registered after it, and each call is wrapped as an
 * RxJava 2 Observable.
 */
package com.brabetor.core.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.io.IOException

class XCodesAdapter {

    companion object {
        fun create(baseUrl: String, username: String, password: String): XCodesApi {

            val client = OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val original = chain.request()
                        // Parameters are added after any existing query, so
                        // player_api.php?action=get_live_categories becomes
                        // ...&username=u&password=p.
                        val newUrl = original.url().newBuilder()
                            .addQueryParameter("username", username)
                            .addQueryParameter("password", password)
                            .build()
                        val requestBuilder = original.newBuilder()
                            .url(newUrl)
                        return chain.proceed(requestBuilder.build())
                    }
                })
                .build()

            // Retrofit rejects a baseUrl whose path does not end in a slash, and relative paths
            // such as player_api.php resolve under it.
            val retrofit = Retrofit.Builder().baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

            return retrofit.create(XCodesApi::class.java)
        }
    }
}
