/*
 * Turns an Instagram post, story or highlight link into a MediaResult that lists downloadable
 * media, each with the request headers needed to fetch it. getMedia handles posts itself: it
 * requests the page with ?__a=1 and walks the graphql shortcode_media JSON. It hands story and /s/
 * links to extractStoryDownloadUrls. That story path first resolves the owner through
 * fetchUserIdAndName, then queries the reels_media API and keeps the matching reel item. Both
 * paths rewrite urlItem.pageUrl in place, and both mark a non-2xx or login-redirected response
 * with requiresLogin instead of throwing.
 */
package app.extractors

import android.net.Uri
import android.webkit.MimeTypeMap
import app.AppConfig
import app.downloader.model.MediaItem
import app.downloader.model.MediaKind
import app.downloader.model.MediaResult
import app.downloader.model.Site
import app.downloader.model.UrlItem
import app.downloader.model.WebSource
import app.files.UserAgents
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

/**
 * Builds a MediaResult for an Instagram post, story or highlight link. Any exception thrown inside
 * getMedia, including one from the story path, ends with the default result returned, with
 * success still false.
 */
class InstagramExtractor2(): MediaPageSource {

    override fun getAlternateSource(): WebSource
    {
        return secondarySite
    }

    override fun getDefaultSource(): WebSource
    {
        return primarySite
    }

    /**
     * Both sources are Site.INSTAGRAM.webSource, so the default and alternate accessors resolve to
     * the same site.
     */
    val primarySite = Site.INSTAGRAM.webSource
    val secondarySite = Site.INSTAGRAM.webSource

    /**
     * Builds items from the post JSON, one per media node plus an optional cover photo, then fills
     * id, thumbnail, duration and title on the shared result before setting success.
     */
    override suspend fun getMedia(urlItem: UrlItem, online: Boolean): MediaResult {
        val items = ArrayList<MediaItem>()
        // The result starts with success false and an empty JSONObject as extraData; every early
        // return hands it back with only requiresLogin possibly changed.
        val result = MediaResult(urlItem.pageUrl, "", "", "", 0, JSONObject(), items, false)
        val referer = primarySite.baseUrl+"/"
        try{
            // This check runs before the query is stripped, because extractStoryDownloadUrls still
            // needs the story_media_id query parameter of highlight links.
            if(urlItem.pageUrl.contains("/stories/") || urlItem.pageUrl.contains("/s/")){
                return extractStoryDownloadUrls(urlItem)
            }
            // For example ".../p/ABC/?igshid=x" becomes ".../p/ABC/", so the request below goes to
            // ".../p/ABC/?__a=1"; the caller's urlItem keeps the stripped form.
            if(urlItem.pageUrl.indexOf("?")>-1){
                urlItem.pageUrl = urlItem.pageUrl.substring(0,urlItem.pageUrl.indexOf("?"))
            }
            urlItem.pageUrl = urlItem.pageUrl.replace("comments/","")
            // newBuilder copies the shared client's configuration with shorter timeouts, leaving
            // AppConfig.httpClient itself unchanged.
            val client = AppConfig.httpClient.newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
            var url_gql = urlItem.pageUrl+"?__a=1"
            var req = Request.Builder()
                    .header("User-Agent","Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                    .header("Referer", referer)
                    .url(url_gql)
            // The Cookie header is sent only when the item carries one; without it the request
            // runs anonymously.
            if(urlItem.cookie.isNotEmpty()){
                req.header("Cookie",urlItem.cookie)
            }
            val response = client.newCall(req.build()).execute()
            // response.request is the final request after redirects, so landing on a login page
            // sets requiresLogin even with a 2xx status.
            if(!response.isSuccessful){
                result.requiresLogin = true
                response.close()
                return result
            } else
            if(response.request.url.toString().contains("/login/")){
                result.requiresLogin = true
                response.close()
                return result
            }
            var jsonArray: JSONArray? = null
            var provider: String? = null
            val response_str =  response.body?.string()
            response.body?.close()
            // A null body returns the default result without setting requiresLogin.
            if(response_str==null)
                return result
            // getJSONObject throws when "graphql" or "shortcode_media" is absent, for instance on
            // an HTML reply, and the outer catch then returns the default result.
            val jsonObj = JSONObject(response_str)
            val jsonDataObj = jsonObj.getJSONObject("graphql")
            val shortcode_media = jsonDataObj.getJSONObject("shortcode_media")
            jsonArray = shortcode_media.optJSONArray("display_resources")
            val product_type = shortcode_media.optString("product_type")
            provider = shortcode_media.optString("__typename")
            val id = shortcode_media.getString("id")
            val web_item_user_id = shortcode_media.getJSONObject("owner").getString("id")
            val is_video = shortcode_media.optBoolean("is_video", false)
            val video_url = shortcode_media.optString("video_url")
            var is_photos_only = false
            if(provider == "GraphSidecar"){
                // a sidecar post keeps its media in child nodes
                is_photos_only = true
            }
            // A single post is wrapped as a one-element array holding shortcode_media itself, so
            // the loop below handles single and sidecar posts the same way.
            var childrenArray = if(!is_photos_only){JSONArray().put(shortcode_media)}else shortcode_media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
            var childrenCount = childrenArray.length()
            for(i in 0 until childrenCount){
                // Sidecar children are wrapped as edges[i].node, so only that branch unwraps
                // "node".
                var media_obj = if(!is_photos_only){childrenArray.get(i) as JSONObject}else (childrenArray.get(i) as JSONObject).getJSONObject("node")
                val is_video_vid = media_obj.optBoolean("is_video", false)
                // Gives text such as "1080x1350"; if the dimensions object is missing, the
                // resolution is an empty string and the item is still added.
                val resolution = try{
                    media_obj.getJSONObject("dimensions").getString("width")+"x"+media_obj.getJSONObject("dimensions").getString("height")
                }catch (ex:Exception){
                    Timber.d(ex)
                    ""
                }
                val thumbnail = media_obj.optString("display_url")
                var url =""
                // Titles are numbered from 1: a video reads "MP4 - Video1", and the image branch
                // below replaces the title with "Image1".
                var title ="MP4 - Video"+(i+1)
                var format = MediaKind.IMAGE.format
                var size = try{
                    "${(0L / 1024).toInt()}KB"
                }catch (ex:Exception){
                    Timber.d(ex)
                    DecimalFormat("0.0#").format(0L / 1048576.0)+"MB"
                }
                if(is_video_vid){
                    url = media_obj.optString("video_url")
                    format = MediaKind.VIDEO.format
                } else {
                    url = media_obj.optString("display_url")
                    title = "Image" +(i+1)
                }
                var ext = ""
                try{
                    // The extension is taken from the URL path; if the lookup fails, ext stays
                    // empty.
                    ext = MimeTypeMap.getFileExtensionFromUrl(url)
                }catch (ex:Exception){
                    ex.printStackTrace()
                }
                // A fresh header object is built for each item, so no two MediaItems share one.
                // The Cookie entry is added even when the cookie is empty.
                var imgHeaders =  JSONObject()
                imgHeaders.put("Referer", referer)
                imgHeaders.put("Cookie", urlItem.cookie)
                imgHeaders.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                imgHeaders.put("X-IG-App-ID", "YOUR_IG_APP_ID")
                items.add(MediaItem(url, title, format, ext, size, 0, resolution, imgHeaders, thumbnail))
            }

            // Only a video post with one node gets a cover: the last display_resources entry,
            // titled with its size, such as "Cover Photo - 640x800".
            if(childrenCount == 1 && is_video && jsonArray != null){
                // get cover photo for only videos that has 1 item
                var photo = jsonArray.get(jsonArray.length()-1) as JSONObject
                var url = photo.getString("src")
                var resolution = photo.getString("config_width")+"x"+photo.getString("config_height")
                var size = try{
                    "${(0L / 1024).toInt()}KB"
                }catch (ex:Exception){
                    Timber.d(ex)
                    DecimalFormat("0.0#").format(0L / 1048576.0)+"MB"
                }
                var format = MediaKind.IMAGE.format
                var title = "Cover Photo - "+resolution
                var ext = ""
                try{
                    ext = MimeTypeMap.getFileExtensionFromUrl(url)
                }catch (ex:Exception){
                    ex.printStackTrace()
                }
                var imgHeaders =  JSONObject()
                imgHeaders.put("Referer", referer)
                imgHeaders.put("Cookie", urlItem.cookie)
                imgHeaders.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                imgHeaders.put("X-IG-App-ID", "YOUR_IG_APP_ID")
                items.add(MediaItem(url, title, format, ext, size, 0, resolution, imgHeaders))
            }
            // extraData was created as an empty JSONObject above, so the owner id is stored under
            // web_item_user_id.
            result.extraData?.put("web_item_user_id", web_item_user_id)
            result.id  = id
            result.thumbnail = shortcode_media.getString("display_url")
            // video_duration is read as whole seconds and scaled to milliseconds, so 12.5 becomes
            // 12 and then 12000, which formatDuration shows as "0:12".
            result.duration = (shortcode_media.optInt("video_duration",0)*1000).toLong()
            result.durationText = formatDuration(result.duration)
            // The first caption edge's text becomes the title; a missing caption or an empty edges
            // array throws, and the owner's username is used instead.
            try{
                val media_caption = shortcode_media.getJSONObject("edge_media_to_caption")
                val  media_caption_arr = media_caption.getJSONArray("edges")
                val caption_obj = media_caption_arr.get(0) as JSONObject
                val caption_node_obj = caption_obj.getJSONObject("node")
                val caption_title = caption_node_obj.getString("text")
                result.title = caption_title
            }catch (ex:Exception){
                Timber.d(ex)
                result.title = shortcode_media.getJSONObject("owner").getString("username")
            }
            result.items = items

            // success is set only after every required field has parsed; any earlier throw leaves
            // it false.
            result.success = true

        }catch(ex:Exception){
            Timber.d(ex)
            return result
        }
        return result
    }

    /**
     * Formats milliseconds as [h:]m:ss with the seconds always two digits: 75000 gives "1:15",
     * 3725000 gives "1:2:05", and 0 or 1 gives an empty string.
     */
    private fun formatDuration(duration: Long): String {
        var durStr = ""
        if (duration > 1) {
            val millis = duration
            val hr = ((millis / (1000 * 60 * 60)).toInt())
            val min = (((millis / (1000 * 60)) % 60).toInt())
            val sec = (((millis / (1000)) % 60 % 60).toInt())
            durStr = (if (hr > 0) "$hr:" else "") + "$min:" + if (sec < 10) "0" + sec.toString() else sec.toString()
        }
        return durStr
    }

    /**
     * Finds the reel id, resolves the owner through fetchUserIdAndName, fetches reels_media, and
     * collects the video and image of the selected item or items.
     */
    suspend fun extractStoryDownloadUrls(urlItem: UrlItem): MediaResult {
        val items = ArrayList<MediaItem>()
        val result = MediaResult(urlItem.pageUrl, "", "", "", 0, JSONObject(), items, false)
        val referer = primarySite.baseUrl+"/"
        var story_id = ""
        var story_item_id: String? = null
        // Both /s/ links and /highlights/ links are treated as highlights; any other link is a
        // user story.
        val is_highlight = urlItem.pageUrl.contains("/s/") || urlItem.pageUrl.contains("/highlights/")
        if(is_highlight){
            // The media id is read before the query is removed, because it is what picks one item
            // out of the highlight reel.
            story_item_id = Uri.parse(urlItem.pageUrl).getQueryParameter("story_media_id")
            if(urlItem.pageUrl.indexOf("?")>-1){
                urlItem.pageUrl = urlItem.pageUrl.substring(0,urlItem.pageUrl.indexOf("?"))
            }

            // Redirects are followed so that the final URL, stored into pageUrl below, is the
            // resolved page and not the short /s/ link.
            var client = AppConfig.httpClient.newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .build()

            val request = Request.Builder()
                    .header("Referer", Site.INSTAGRAM.webSource.baseUrl+"/")
                    .header("User-Agent", UserAgents.userAgent())
                    .header("cache-control", "no-cache")
                    .url(urlItem.pageUrl)
                    .build()
            val response = client.newCall(request).execute()
            urlItem.pageUrl = response.request.url.toString()
            response.close()


            var url_parts  = urlItem.pageUrl.replace("https://","").replace("http://","").replace(".html","").trim('/').split("/")
            story_id = url_parts[3]
        } else{

            if(urlItem.pageUrl.indexOf("?")>-1){
                urlItem.pageUrl = urlItem.pageUrl.substring(0,urlItem.pageUrl.indexOf("?"))
            }

            var url_parts  = urlItem.pageUrl.replace("https://","").replace("http://","").replace(".html","").trim('/').split("/")
            story_id = url_parts[3]
        }



        // Any failure here becomes (null, null), which the next check turns into requiresLogin.
        val userInfo = try{
            fetchUserIdAndName(urlItem)
        }catch (ex:Exception){
            Timber.d(ex)
            Pair(null, null)
        }
        // A null id becomes empty, so every lookup failure ends in the requiresLogin return below.
        val userId = userInfo.first ?: ""
        val userName = userInfo.second ?: ""
        if(userId.isNullOrEmpty()){
            result.success = false
            result.requiresLogin = true
            return result
        }
        // User stories are fetched by owner id, while highlights are fetched by "highlight:" plus
        // the id taken from the URL.
        var  url = "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids="+userId
        if(is_highlight){
            url = "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=highlight:"+story_id
        }
        val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        val req = Request.Builder()
                .header("User-Agent","Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+")
                .header("Referer", referer)
                .header("X-IG-App-ID", "YOUR_IG_APP_ID")
                .url(url)
        if(urlItem.cookie.isNotEmpty()){
            req.header("Cookie",urlItem.cookie)
        }
        val response = client.newCall(req.build()).execute()
        if(!response.isSuccessful){
            result.success = false
            result.requiresLogin = true
            response.close()
            return result
        } else if(response.request.url.toString().contains("/login/")){
            result.success = false
            result.requiresLogin = true
            response.close()
            return result
        }

        val response_str =  response.body?.string()
        response.body?.close()
        // A missing body returns without requiresLogin, unlike the status and login checks above.
        if(response_str==null)
            return result

        val jsonObj = JSONObject(response_str)
        val reels_media = jsonObj.getJSONArray("reels_media")
        // Only the first reel is read; an empty reels_media array throws, and getMedia's catch
        // returns the default result.
        val reel = reels_media.getJSONObject(0)

        val data = reel.getJSONArray("items")
        var item_found = false
        for(i in 0 until data.length()){
            var item: JSONObject? = data.getJSONObject(i)
            // this is for highlights
            if(is_highlight){
                // Without a story_media_id no item is filtered out and item_found stays false, so
                // every item in the highlight is added and the loop runs to the end.
                if(story_item_id.isNullOrEmpty()){
                    item_found = false
                }else if(item!!.getString("id") == story_item_id) {
                    item_found = true
                } else{
                    item = null
                }
            } else { // handle stories
                // For stories, only the item whose pk equals the id from the URL is kept; all
                // others are skipped.
                val story_current_id = item!!.getString("pk")
                if(story_current_id == story_id) {
                    item_found = true
                } else{
                    item = null
                }
            }

            if(item!=null){
                // For a video, only the first video_versions entry is taken, with the first image
                // candidate as its thumbnail.
                val video_versions = item.optJSONArray("video_versions")
                var image_versions = try{item.getJSONObject("image_versions2").getJSONArray("candidates")}catch(ex: Exception){
                    Timber.d(ex)
                    null
                }
                if(video_versions != null){
                    // has video , image obj is the thumbnail for video
                    val thumbnail = if(image_versions!=null && image_versions.length()>0){image_versions.getJSONObject(0).getString("url")}else ""
                    if(video_versions.length()>0){
                        val first_video = video_versions.getJSONObject(0)
                        var url = first_video.getString("url")
                        var resolution = (first_video.getString("width")+"x"+first_video.getString("height"))
                        var format = MediaKind.VIDEO.format
                        var title = resolution
                        var size = ""
                        var ext = ""
                        try{
                            ext = MimeTypeMap.getFileExtensionFromUrl(url)
                        }catch (e: java.lang.Exception){
                            e.printStackTrace()
                        }
                        var imgHeaders =  JSONObject()
                        imgHeaders.put("Referer", referer)
                        imgHeaders.put("Cookie", urlItem.cookie )
                        imgHeaders.put("User-Agent", "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+")
                        imgHeaders.put("X-IG-App-ID", "YOUR_IG_APP_ID")
                        items.add(MediaItem(url, title, format, ext, size, 0, resolution, imgHeaders, thumbnail))
                    }

                }

                // The first image candidate is also added as its own item; for a video it is
                // titled as the cover photo, and its thumbnail is its own URL.
                if(image_versions != null && image_versions.length()>0){
                    var photo = image_versions.getJSONObject(0)
                    var url = photo.getString("url")
                    var resolution = photo.getString("width")+"x"+photo.getString("height")
                    var format = MediaKind.IMAGE.format
                    var title = if(video_versions != null && video_versions.length() > 0 ) "Video "+"Cover Photo - 1" else resolution
                    var ext = ""
                    try{
                        ext = MimeTypeMap.getFileExtensionFromUrl(url)
                    }catch (e: java.lang.Exception){
                        e.printStackTrace()
                    }
                    var imgHeaders =  JSONObject()
                    imgHeaders.put("Referer", referer)
                    imgHeaders.put("Cookie", urlItem.cookie)
                    imgHeaders.put("X-IG-App-ID", "YOUR_IG_APP_ID")
                    items.add(MediaItem(url, title, format, ext, "", 0, resolution, imgHeaders, url))
                }

                // Once the matching item has been added, the loop stops, so later items are never
                // scanned.
                if(item_found){
                    break
                }
            }
        }

        try{
            // With exactly one item, that item's thumbnail replaces the empty result thumbnail; an
            // empty thumbnail leaves it unchanged.
            if(result.items.size == 1){ // if we have only 1 item make the cover the thumbnail
                val thumb = result.items[0].thumbnail
                result.thumbnail = if(thumb.isNullOrEmpty()){
                    result.thumbnail
                } else{
                    thumb
                }
            }
        }catch (ex:Exception){
        }

        // success is set even when no item matched, in which case items is empty.
        result.apply {
            extraData?.put("web_item_user_id", userId)
            id = story_id
            duration = 0
            durationText = ""
            title = userName
            this.items = items
            this.success = true
            try{
                // The reel's own title is used first, then the reel user's username; if those
                // lookups throw, the title keeps whatever value it had reached.
                title = reel.optString("title","")
                if(title.isNullOrEmpty()){
                    title = reel.getJSONObject("user").getString("username")
                }
            }catch (ex:Exception){
                Timber.d(ex)
            }
        }

        return result
    }

    @Throws(IOException::class, JSONException::class)
    suspend fun fetchUserIdAndName(urlItem: UrlItem): Pair<String?, String?> {
        var gql_url = urlItem.pageUrl
        if(urlItem.pageUrl.contains("/highlights/")){
            // Only highlight URLs, after redirect resolution, are read as JSON, with the owner in
            // a top-level "user" object.
            gql_url = urlItem.pageUrl+"?__a=1"
        } else{

            // For ".../stories/user/123/" index 2 is "user", so the profile page baseUrl +
            // "/user/" is requested.
            var url_parts  = urlItem.pageUrl.replace("https://","").replace("http://","").replace(".html","").trim('/').split("/")
            gql_url = primarySite.baseUrl+"/"+url_parts[2]+"/"
        }
        if(gql_url.isNullOrEmpty()){
            return Pair(null,null)
        }

        val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        val req = Request.Builder()
                .header("User-Agent","Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+")
                .header("Referer", primarySite.baseUrl+"/")
                .url(gql_url)
        if(urlItem.cookie.isNotEmpty()){
            req.header("Cookie",urlItem.cookie)
        }
        val response = client.newCall(req.build()).execute()
        // A non-2xx status becomes (null, null), which extractStoryDownloadUrls turns into
        // requiresLogin.
        if(!response.isSuccessful){
            response.close()
            return Pair(null,null)
        }
        val response_str =  response.body?.string()
        response.body?.close()
        if(response_str==null)
            return Pair(null,null)

        if(urlItem.pageUrl.contains("/highlights/")){
            val jsonObj = JSONObject(response_str)
            val hl_user = jsonObj.getJSONObject("user")
            return Pair(hl_user.getString("id"),hl_user.getString("username"))
        }

        // The profile page is HTML, so the JSON is cut out of the text between "window._sharedData
        // =" and the next "</script>". If the marker is missing, the text is empty and JSONObject
        // throws.
        val jsonData = response_str.substringAfter("window._sharedData =","").substringBefore("</script>","").trim()
        val jsonObj = JSONObject(jsonData)
        // The owner sits at entry_data.ProfilePage[0].graphql.user; any missing step throws a
        // JSONException to the caller.
        val user = jsonObj.getJSONObject("entry_data").getJSONArray("ProfilePage").getJSONObject(0).getJSONObject("graphql").getJSONObject("user")
        return Pair(user.getString("id"),user.getString("username"))

    }

}
