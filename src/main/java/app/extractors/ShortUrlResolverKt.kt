/*
 * Follows a short link's redirects with a GET and returns the final URL reached, cutting off a
 * trailing invite part.
 */
package app.extractors

import app.AppConfig
import app.downloader.model.Site
import app.files.UserAgents
import okhttp3.Request
import java.util.concurrent.TimeUnit

fun resolveShortUrl(shortUrl: String): String? {
	// Derived from the shared client with its own timeouts and redirects enabled.
	val clientBuilder = AppConfig.httpClient.newBuilder()
	clientBuilder.connectTimeout(8, TimeUnit.SECONDS)
	clientBuilder.readTimeout(10, TimeUnit.SECONDS)
	clientBuilder.followRedirects(true)
	val client = clientBuilder.build()

	val request = Request.Builder()
	request.header(
		"Referer", Site.PINTEREST.webSource.baseUrl + "/"
	)
	request.header("User-Agent", UserAgents.userAgent())
	request.header("cache-control", "no-cache")
	request.url(shortUrl)


	val response = client.newCall(request.build()).execute()
	// After redirects this is the last request's URL; the body is never read.
	var resolveUrl = response.request.url.toString()
	response.close()

	// if pin addition found
	// c'mon pinterest !!
	// cut out unwanted append
	if (resolveUrl.contains("sent/?invite_code")) {
		// For example '.../pin/1/sent/?invite_code=x' becomes '.../pin/1/'.
		resolveUrl = resolveUrl.substringBefore("sent/?invite_code")
	}

	return resolveUrl
}
